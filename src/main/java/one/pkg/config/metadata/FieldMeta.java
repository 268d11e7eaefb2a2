package one.pkg.config.metadata;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import one.pkg.config.annotation.config.ConfigTarget;
import one.pkg.config.annotation.config.With;

import org.jetbrains.annotations.Nullable;

/**
 * A configuration field, its key in the file and its @With handlers.
 *
 * @param field        static configuration field
 * @param key          key of the value in the file
 * @param configTarget the field's annotation
 * @param withMetas    the field's @With handlers
 * @param <T>          field type
 */
public record FieldMeta<T>(Field field, String key, ConfigTarget configTarget, WithMeta[] withMetas) {
    /**
     * Get the dotted path of the value in the file.
     *
     * @return path of the value
     */
    public String getGroupKey() {
        // The key is the full path; each dot opens a nested section, so "a.b" is b inside section
        // a.
        return key;
    }

    /**
     * Get the field's current value in the form that goes into the file, passed through the
     * field's WRITE handler when it has one.
     *
     * @return value to write
     */
    public Object getObject() {
        try {
            // The null receiver is valid only for static fields.
            Object value = field.get(null);
            WithMeta writer = getWith(With.Type.WRITE);
            // The WRITE handler also receives null. If it returns null, processWrite writes
            // nothing for the field.
            return writer == null ? value : writer.method().invoke(null, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // A handler's own exception is wrapped here, together with the key, instead of being
            // thrown directly.
            throw new IllegalStateException("Failed to get value of configuration key " + key, e);
        }
    }

    /**
     * Get the field's handler of the given direction.
     *
     * @param type handler direction
     * @return the handler, or null when the field has none
     */
    @Nullable
    public WithMeta getWith(With.Type type) {
        // Only the first handler of a direction is used; any later one of the same direction is
        // ignored.
        for (WithMeta withMeta : withMetas) {
            if (withMeta.type() == type) {
                return withMeta;
            }
        }
        return null;
    }
}
