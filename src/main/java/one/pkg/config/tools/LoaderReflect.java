package one.pkg.config.tools;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import one.pkg.config.annotation.config.With;
import one.pkg.config.metadata.WithMeta;

/**
 * Reflection helpers that collect the @With handlers of a configuration class.
 */
public final class LoaderReflect {
    private LoaderReflect() {
    }

    /**
     * Collect the WRITE handlers of a class.
     *
     * @param clazz configuration class
     * @return a new mutable list of handlers
     * @throws NoSuchFieldException when a handler names no field of the class
     */
    public static List<WithMeta> getAllWriteWith(Class<?> clazz) throws NoSuchFieldException {
        return getAllWith(clazz, With.Type.WRITE);
    }

    /**
     * Collect the READ handlers of a class.
     *
     * @param clazz configuration class
     * @return a new mutable list of handlers
     * @throws NoSuchFieldException when a handler names no field of the class
     */
    public static List<WithMeta> getAllReadWith(Class<?> clazz) throws NoSuchFieldException {
        return getAllWith(clazz, With.Type.READ);
    }

    /**
     * Collect the handlers of one direction, each method made accessible.
     *
     * @param clazz configuration class
     * @param type  handler direction
     * @return a new mutable list of handlers
     * @throws NoSuchFieldException when a handler names no field of the class
     */
    private static List<WithMeta> getAllWith(Class<?> clazz, With.Type type) throws NoSuchFieldException {
        // Each call builds a fresh list, so callers may change it freely.
        List<WithMeta> result = new ArrayList<>();
        // Only methods declared in this class are included; inherited handlers are not collected.
        for (Method method : clazz.getDeclaredMethods()) {
            With with = method.getAnnotation(With.class);
            if (with != null && with.type() == type) {
                // This lets private or package-private handlers be invoked from this package.
                method.setAccessible(true);
                // getDeclaredField only checks that some field of this class has the name; whether
                // it is a @ConfigTarget field is checked in Validate.
                result.add(new WithMeta(clazz.getDeclaredField(with.value()), method, type));
            }
        }
        return result;
    }
}
