package one.pkg.config;

import java.io.File;
import java.util.List;

import one.pkg.config.annotation.config.ConfigEntry;
import one.pkg.config.metadata.FieldMeta;

/**
 * Runtime state of one managed configuration class.
 */
public class ConfigurationContext {
    /**
     * Configuration class
     */
    public final Class<?> configClass;
    /**
     * The class's @ConfigEntry annotation
     */
    public final ConfigEntry configEntry;
    /**
     * File the class is kept in
     */
    public final File configFile;
    /**
     * The class's configuration fields, in declaration order
     */
    public final List<FieldMeta<?>> fieldMetas;
    /**
     * Read order of the fields
     */
    public final DependencyManager dependencyManager;

    /**
     * Create a context; the field dependencies are resolved here.
     *
     * @param configClass configuration class
     * @param configEntry the class's @ConfigEntry annotation
     * @param configFile  file the class is kept in
     * @param fieldMetas  the class's configuration fields
     * @throws IllegalArgumentException when a dependency is unknown or cyclic
     */
    public ConfigurationContext(Class<?> configClass, ConfigEntry configEntry, File configFile, List<FieldMeta<?>> fieldMetas) {
        // The list is kept as given, not copied; the dependency order built below holds the same
        // FieldMeta objects.
        this.configClass = configClass;
        this.configEntry = configEntry;
        this.configFile = configFile;
        this.fieldMetas = fieldMetas;
        // Built last, and it can throw, so a class with an unknown or cyclic dependency never gets
        // a context.
        this.dependencyManager = new DependencyManager(fieldMetas);
    }
}
