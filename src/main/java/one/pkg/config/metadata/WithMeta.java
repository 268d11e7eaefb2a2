package one.pkg.config.metadata;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import one.pkg.config.annotation.config.With;

/**
 * A @With handler method and the field it serves.
 *
 * @param field  field served by the handler
 * @param method handler method
 * @param type   handler direction
 */
public record WithMeta(Field field, Method method, With.Type type) {
}
