package one.pkg.config.metadata;

import java.io.File;
import java.lang.reflect.Field;

import one.pkg.config.annotation.config.ConfigEntry;

import org.jetbrains.annotations.Nullable;

/**
 * A configuration class together with the file it is kept in.
 *
 * @param clazz configuration class
 * @param file  configuration file
 */
public record ConfigMeta(Class<?> clazz, File file) {
    /**
     * Create configuration metadata.
     *
     * @param clazz configuration class
     * @param file  configuration file
     * @return configuration metadata
     */
    public static ConfigMeta of(Class<?> clazz, File file) {
        return new ConfigMeta(clazz, file);
    }

    /**
     * Get the @ConfigEntry annotation of the class.
     *
     * @return the annotation, or null when absent
     */
    @Nullable
    public ConfigEntry getAnnotation() {
        // ConfigEntry is not @Inherited, so a subclass of a marked class does not count as marked.
        return clazz.getAnnotation(ConfigEntry.class);
    }

    /**
     * Get the fields declared by the class.
     *
     * @return declared fields
     */
    public Field[] getDeclaredFields() {
        // Inherited fields are not included. The Java API promises no particular order for this
        // array.
        return clazz.getDeclaredFields();
    }

    /**
     * Whether the class is marked with @ConfigEntry.
     *
     * @return true if the class carries @ConfigEntry
     */
    public boolean isConfigEntryClass() {
        // This looks the annotation up again on each call.
        return getAnnotation() != null;
    }
}
