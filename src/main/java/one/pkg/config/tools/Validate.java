package one.pkg.config.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import one.pkg.config.annotation.config.ConfigTarget;
import one.pkg.config.annotation.config.With;

/**
 * Checks a configuration class before it is managed.
 */
public final class Validate {
    private Validate() {
    }

    /**
     * Validate the @With handlers and the keys of a configuration class.
     *
     * @param clazz configuration class
     * @throws IllegalArgumentException naming the class and member when a @With method is not
     *                                  static, does not take exactly one parameter or names no
     *                                  {@code @ConfigTarget} field, or when two configuration
     *                                  fields resolve to one key
     */
    public static void validate(Class<?> clazz) {
        // Key of each configuration field, mapped to the field's Java name
        Map<String, String> keys = new HashMap<>();
        // Fields are scanned first so every key and name is known before the handlers are checked.
        for (Field field : clazz.getDeclaredFields()) {
            ConfigTarget target = field.getAnnotation(ConfigTarget.class);
            int modifiers = field.getModifiers();
            // Unannotated, instance and final fields get no key and cannot be named by a handler.
            if (target == null || !Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }
            // A blank key falls back to the Java name. @ConfigTarget("a") on field b therefore
            // collides with an unkeyed field a.
            String key = target.value().isBlank() ? field.getName() : target.value();
            // put returns the earlier field's name when the key is taken, which gives the second
            // name for the message.
            String other = keys.put(key, field.getName());
            if (other != null) {
                throw new IllegalArgumentException("Fields " + other + " and " + field.getName() + " of "
                        + clazz.getName() + " resolve to the same key: " + key);
            }
        }

        for (Method method : clazz.getDeclaredMethods()) {
            With with = method.getAnnotation(With.class);
            if (with == null) {
                continue;
            }
            String member = clazz.getName() + "#" + method.getName();
            if (!Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException("@With method " + member + " must be static");
            }
            if (method.getParameterCount() != 1) {
                throw new IllegalArgumentException("@With method " + member + " must take exactly one parameter");
            }
            // Handlers name fields by Java name, which are the map's values, not its keys.
            if (!keys.containsValue(with.value())) {
                throw new IllegalArgumentException("@With method " + member + " names no @ConfigTarget field: " + with.value());
            }
        }
    }
}
