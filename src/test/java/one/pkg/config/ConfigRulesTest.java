/*
 * Each test builds a SewliaConfig over one or more of the nested annotated classes and a YAML file
 * in a fresh temporary folder, then checks the classes' static fields, the file text, the
 * statistics or the failure text. The invalid classes each break one rule enforced by
 * DependencyManager or Validate, and the expected message comes from those classes.
 */
package one.pkg.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import one.pkg.config.annotation.config.ConfigEntry;
import one.pkg.config.annotation.config.ConfigTarget;
import one.pkg.config.annotation.config.With;
import one.pkg.config.metadata.ConfigMeta;
import one.pkg.config.metadata.ConfigStatsMeta;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the manager rests on: type conversion, @With handlers, dependency order and validation.
 */
class ConfigRulesTest {
    /**
     * JUnit gives each test its own folder, so files with the same name in different tests do not
     * meet.
     */
    @TempDir
    Path dir;

    enum Mode { FAST, SAFE }

    @ConfigEntry
    static class Converted {
        @ConfigTarget
        static long primitiveLong;
        @ConfigTarget
        static Long boxedLong;
        @ConfigTarget
        static double ratio;
        @ConfigTarget
        static Mode mode = Mode.FAST;
        @ConfigTarget
        static String text = "";
    }

    @ConfigEntry
    static class Timed {
        @ConfigTarget
        static Duration timeout = Duration.ofSeconds(30);

        /**
         * Through FieldMeta.getObject the file holds the seconds count, 30, never the Duration
         * itself.
         */
        @With(value = "timeout", type = With.Type.WRITE)
        static long writeTimeout(Duration duration) {
            return duration.toSeconds();
        }

        /**
         * The parameter is Number because the parsed file value reaches the handler unconverted,
         * here an Integer.
         */
        @With(value = "timeout", type = With.Type.READ)
        static Duration readTimeout(Number seconds) {
            return Duration.ofSeconds(seconds.longValue());
        }
    }

    @ConfigEntry
    static class Dependent {
        /**
         * greeting is declared first, yet DependencyManager reads name before it; otherwise
         * readGreeting would still see "anon" and yield "hi anon".
         */
        @ConfigTarget(dependsOn = "name")
        static String greeting = "hello";
        @ConfigTarget
        static String name = "anon";

        @With(value = "greeting", type = With.Type.READ)
        static String readGreeting(String greeting) {
            return greeting.replace("{name}", name);
        }
    }

    @ConfigEntry
    static class Port {
        @ConfigTarget
        static int port = 80;
    }

    @ConfigEntry
    static class Cyclic {
        /**
         * visit(a) marks a, visits b, and b reaching a again fails visiting.add, giving "Cyclic
         * dependency at field a".
         */
        @ConfigTarget(dependsOn = "b")
        static int a;
        @ConfigTarget(dependsOn = "a")
        static int b;
    }

    @ConfigEntry
    static class UnknownDependency {
        @ConfigTarget(dependsOn = "missing")
        static int a;
    }

    @ConfigEntry
    static class InstanceHandler {
        @ConfigTarget
        static int a;

        /**
         * Validate builds the member name from Class.getName, which holds
         * "ConfigRulesTest$InstanceHandler", so the message contains "InstanceHandler#read".
         */
        @With(value = "a", type = With.Type.READ)
        int read(Object value) {
            return 0;
        }
    }

    @ConfigEntry
    static class TwoParameterHandler {
        @ConfigTarget
        static int a;

        @With(value = "a", type = With.Type.READ)
        static int read(Object value, Object other) {
            return 0;
        }
    }

    @ConfigEntry
    static class HandlerWithoutField {
        @ConfigTarget
        static int a;

        /**
         * Validate looks the handler's name up among the Java names of the configuration fields,
         * and only "a" is there.
         */
        @With(value = "b", type = With.Type.READ)
        static int read(Object value) {
            return 0;
        }
    }

    @ConfigEntry
    static class SameKey {
        /**
         * The second HashMap.put for "key" returns "a", which triggers the duplicate-key error.
         */
        @ConfigTarget("key")
        static int a;
        @ConfigTarget("key")
        static int b;
    }

    private File write(String name, String text) throws IOException {
        Path file = dir.resolve(name);
        Files.writeString(file, text);
        return file.toFile();
    }

    @Test
    void valuesAreConvertedToFieldTypes() throws IOException {
        // SnakeYAML parses 1, 2, 3 and 42 as Integer, so FieldProcessor.convert must widen them: 1
        // becomes 1L, 3 becomes 3.0, "SAFE" goes through Enum.valueOf, and 42 becomes "42" because
        // the field type is String.
        File file = write("converted.yml", "primitiveLong: 1\nboxedLong: 2\nratio: 3\nmode: SAFE\ntext: 42\n");
        new SewliaConfig(ConfigMeta.of(Converted.class, file));

        assertEquals(1L, Converted.primitiveLong);
        assertEquals(2L, Converted.boxedLong);
        assertEquals(3.0, Converted.ratio);
        assertEquals(Mode.SAFE, Converted.mode);
        assertEquals("42", Converted.text);
        // The enum is stored by YamlConfiguration.plain through toString, which for this enum is
        // its constant name.
        assertTrue(Files.readString(file.toPath()).contains("\nmode: SAFE\n"));
    }

    @Test
    void withHandlersStoreAndReadTheFileForm() throws IOException {
        Path file = dir.resolve("timed.yml");
        SewliaConfig config = new SewliaConfig(ConfigMeta.of(Timed.class, file.toFile()));
        assertEquals("timeout: 30\n", Files.readString(file));

        Files.writeString(file, "timeout: 45\n");
        config.reloadConfigurations(true);
        assertEquals(Duration.ofSeconds(45), Timed.timeout);
        config.saveAllConfigurations();
        config.reloadConfigurations(true);
        assertEquals("timeout: 45\n", Files.readString(file));
        assertEquals(Duration.ofSeconds(45), Timed.timeout);
    }

    @Test
    void dependentFieldIsReadAfterItsDependencyAndCounted() throws IOException {
        // Port is added so the statistics count a class with no dependencies.
        SewliaConfig config = new SewliaConfig(ConfigMeta.of(Dependent.class, write("dependent.yml", "greeting: hi {name}\nname: bob\n")),
                ConfigMeta.of(Port.class, dir.resolve("port.yml").toFile()));

        assertEquals("hi bob", Dependent.greeting);
        // Two classes, three fields (greeting, name, port), and only Dependent has a field with
        // dependsOn.
        assertEquals(new ConfigStatsMeta(2, 3, 1), config.getConfigurationStats());
    }

    @Test
    void valueThatDoesNotFitIsRejectedNamingTheKey() throws IOException {
        // convert leaves "abc" a String, Field.set on the int field throws
        // IllegalArgumentException, and processRead rethrows it as "Value abc of key port does not
        // fit field port".
        File file = write("port.yml", "port: abc\n");
        String log = TestLog.failure(() -> new SewliaConfig(ConfigMeta.of(Port.class, file)));
        assertTrue(log.contains("of key port does not fit"), log);
    }

    @Test
    void invalidClassesAreRejected() {
        // Map.of has no set iteration order; each case uses its own file named after the class, so
        // order does not matter.
        Map<Class<?>, String> reasons = Map.of(
                Cyclic.class, "Cyclic dependency",
                UnknownDependency.class, "depends on unknown field missing",
                InstanceHandler.class, "InstanceHandler#read must be static",
                TwoParameterHandler.class, "must take exactly one parameter",
                HandlerWithoutField.class, "names no @ConfigTarget field: b",
                SameKey.class, "resolve to the same key: key");
        reasons.forEach((configClass, reason) -> {
            File file = dir.resolve(configClass.getSimpleName() + ".yml").toFile();
            String log = TestLog.failure(() -> new SewliaConfig(ConfigMeta.of(configClass, file)));
            assertTrue(log.contains(reason), log);
        });
    }
}
