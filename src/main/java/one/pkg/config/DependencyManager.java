package one.pkg.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.pkg.config.metadata.FieldMeta;

/**
 * Orders the fields of a configuration class so that each is read after the fields it depends on.
 */
public class DependencyManager {
    private final List<FieldMeta<?>> sortedMetas = new ArrayList<>();
    private final boolean hasDependencies;

    /**
     * Resolve the dependencies of the given fields.
     *
     * @param fieldMetas fields in declaration order
     * @throws IllegalArgumentException when a dependency names no field or the dependencies form a cycle
     */
    public DependencyManager(List<FieldMeta<?>> fieldMetas) {
        // Dependencies name fields by Java name, not by key, so the lookup is keyed the same way.
        Map<String, FieldMeta<?>> byName = new LinkedHashMap<>();
        for (FieldMeta<?> fieldMeta : fieldMetas) {
            byName.put(fieldMeta.field().getName(), fieldMeta);
        }
        boolean dependent = false;
        Set<String> visiting = new HashSet<>();
        // Fields without dependencies keep declaration order. In Dependent, greeting depends on
        // name, so visiting greeting adds name first and the order becomes name, greeting.
        for (FieldMeta<?> fieldMeta : fieldMetas) {
            // True as soon as any one field declares a dependency, even if that dependency is
            // already earlier in declaration order.
            dependent |= fieldMeta.configTarget().dependsOn().length > 0;
            visit(fieldMeta, byName, visiting);
        }
        this.hasDependencies = dependent;
    }

    /**
     * Add a field to the order after the fields it depends on.
     *
     * @param fieldMeta field to add
     * @param byName    all fields by Java name
     * @param visiting  names of the fields whose dependencies are being added
     */
    private void visit(FieldMeta<?> fieldMeta, Map<String, FieldMeta<?>> byName, Set<String> visiting) {
        String name = fieldMeta.field().getName();
        // A field reached through several dependents, or visited again from the outer loop, is
        // added only once.
        if (sortedMetas.contains(fieldMeta)) {
            return;
        }
        // visiting holds the fields on the current chain, so seeing one again means a cycle, for
        // example a to b to a.
        if (!visiting.add(name)) {
            throw new IllegalArgumentException("Cyclic dependency at field " + name + " of "
                    + fieldMeta.field().getDeclaringClass().getName());
        }
        for (String dependency : fieldMeta.configTarget().dependsOn()) {
            FieldMeta<?> target = byName.get(dependency);
            if (target == null) {
                throw new IllegalArgumentException("Field " + name + " of " + fieldMeta.field().getDeclaringClass().getName()
                        + " depends on unknown field " + dependency);
            }
            visit(target, byName, visiting);
        }
        // Removed only after its dependencies are placed, so visiting always holds just the
        // current chain.
        visiting.remove(name);
        sortedMetas.add(fieldMeta);
    }

    /**
     * Get the fields in read order.
     *
     * @return fields, each after the fields it depends on
     */
    public List<FieldMeta<?>> getSortedMetas() {
        // This is the internal mutable list, not a copy.
        return sortedMetas;
    }

    /**
     * Whether any field depends on another.
     *
     * @return true if a field declares dependencies
     */
    public boolean hasDependencies() {
        return hasDependencies;
    }
}
