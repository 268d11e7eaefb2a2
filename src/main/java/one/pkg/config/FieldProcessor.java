package one.pkg.config;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import one.pkg.config.annotation.config.With;
import one.pkg.config.metadata.FieldMeta;
import one.pkg.config.metadata.WithMeta;
import one.pkg.config.yaml.YamlConfiguration;

/**
 * Moves values between configuration fields and a YAML document.
 */
final class FieldProcessor {
    private FieldProcessor() {
    }

    /**
     * Put the field's value into the document as a default, with its comments.
     * A null value is skipped.
     *
     * @param fieldMeta  field to write
     * @param yamlConfig document to write into
     */
    static void processWrite(FieldMeta<?> fieldMeta, YamlConfiguration yamlConfig) {
        // This is the value after the WRITE handler. A null value writes no default, so the key
        // only exists if the file already has it.
        Object value = fieldMeta.getObject();
        if (value == null) {
            return;
        }
        String path = fieldMeta.getGroupKey();
        // Stored as a default, not set, so a value already in the file stays. The default reaches
        // the file only when copyDefaults is on.
        yamlConfig.addDefault(path, value);

        String[] comments = fieldMeta.configTarget().comments();
        String comment = fieldMeta.configTarget().comment();
        // The comments array wins over the single comment; both empty means no comment.
        if (comments.length > 0) {
            yamlConfig.setComments(path, List.of(comments));
        } else if (!comment.isEmpty()) {
            yamlConfig.setComments(path, List.of(comment));
        }
    }

    /**
     * Set the field to the document's value, through the field's READ handler or converted to
     * the field's type. The field is left as it is when the document lacks the path.
     *
     * @param fieldMeta  field to read
     * @param yamlConfig document to read from
     * @param isReload   whether it's a reload operation
     * @throws IllegalArgumentException naming the key when the value does not fit the field
     */
    static void processRead(FieldMeta<?> fieldMeta, YamlConfiguration yamlConfig, boolean isReload) {
        String path = fieldMeta.getGroupKey();
        // contains also sees the defaults, so after processWrite the path is found even when the
        // file lacks it. Otherwise the field keeps its current value.
        if (!yamlConfig.contains(path)) {
            return;
        }
        Object value = yamlConfig.get(path);
        WithMeta reader = fieldMeta.getWith(With.Type.READ);
        try {
            // A READ handler gets the raw parsed value with no conversion, and its result is set
            // as it is. Enum.valueOf and Field.set report a bad fit as IllegalArgumentException,
            // and handler failures arrive as InvocationTargetException; all three are rethrown
            // naming the key.
            value = reader != null ? reader.method().invoke(null, value) : convert(value, fieldMeta.field().getType());
            // The null receiver works only because configuration fields are static.
            fieldMeta.field().set(null, value);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Value " + value + " of key " + path + " does not fit field "
                    + fieldMeta.field().getName(), e);
        }
        SewliaConfig.LOGGER.debug("{} {} = {}", isReload ? "Reloaded" : "Loaded", path, value);
    }

    /**
     * Convert a value read from the document to a field type where YAML holds it in another form.
     *
     * @param value value read
     * @param type  field type
     * @return the converted value, or the value as it is
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Class<?> type) {
        // SnakeYAML yields Integer, Long, BigInteger or Double, so "ratio: 3" becomes 3.0.
        // Narrowing can wrap: 300 for a byte becomes 44.
        if (value instanceof Number number) {
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == short.class || type == Short.class) return number.shortValue();
            if (type == byte.class || type == Byte.class) return number.byteValue();
        }
        // The match is by exact constant name, so "safe" does not match SAFE.
        if (type.isEnum() && value instanceof String name) {
            return Enum.valueOf((Class<? extends Enum>) type, name);
        }
        // A scalar such as 42 becomes "42". Maps and lists are passed on, so Field.set rejects
        // them.
        if (type == String.class && value != null && !(value instanceof Map || value instanceof Collection)) {
            return value.toString();
        }
        return value;
    }
}
