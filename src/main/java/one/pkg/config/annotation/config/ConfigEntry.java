package one.pkg.config.annotation.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose static {@link ConfigTarget} fields are kept in step with one YAML file.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigEntry {
    /**
     * Header lines written at the top of the configuration file.
     *
     * @return header lines
     */
    String[] header() default {};
}
