package one.pkg.config.annotation.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static one-parameter method of a configuration class as a handler of one field.
 * A WRITE handler turns the field's value into what goes into the file; a READ handler turns
 * the value read from the file into what the field is set to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface With {
    /**
     * Java name of the field this handler serves.
     *
     * @return field name
     */
    String value();

    /**
     * Direction of the handler.
     *
     * @return handler type
     */
    Type type();

    /**
     * Handler direction.
     */
    enum Type {
        /** From the file into the field. */
        READ,
        /** From the field into the file. */
        WRITE
    }
}
