package one.pkg.config.annotation.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static non-final field of a {@link ConfigEntry} class as a configuration value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigTarget {
    /**
     * Key of the value in the file; blank means the field's name, a dotted key nests in sections.
     *
     * @return key
     */
    String value() default "";

    /**
     * Single comment line written above the key, used when {@link #comments()} is empty.
     *
     * @return comment
     */
    String comment() default "";

    /**
     * Comment lines written above the key.
     *
     * @return comment lines
     */
    String[] comments() default {};

    /**
     * Java names of other configuration fields of the same class that must be read before this one.
     *
     * @return field names
     */
    String[] dependsOn() default {};
}
