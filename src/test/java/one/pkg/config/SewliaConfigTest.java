/*
 * These tests drive SewliaConfig through its public API, using nested classes whose static fields
 * hold the configuration values and whose annotations give keys and comments. Each test builds a
 * manager over files in a temporary directory, changes files or fields, then checks the file text
 * or the static fields. The static fields are shared state: the manager writes loaded values into
 * them and saves from them, and they keep their values from one test to the next.
 */
package one.pkg.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import one.pkg.config.annotation.config.ConfigEntry;
import one.pkg.config.annotation.config.ConfigTarget;
import one.pkg.config.metadata.ConfigMeta;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The manager's operations, each through the public API as a caller uses it.
 */
class SewliaConfigTest {
    /**
     * JUnit injects a fresh temporary directory per test, so file names such as existing.yml or
     * single.yml never collide across tests.
     */
    @TempDir
    Path dir;

    /**
     * The expected text in the first test shows how this maps to YAML: the header becomes a
     * leading comment followed by a blank line, "server.port" nests port under server, and unnamed
     * targets use the field name as key.
     */
    @ConfigEntry(header = {"Test header"})
    static class Created {
        @ConfigTarget(value = "server.port", comment = "Port")
        static int port = 8080;
        // Each entry of comments becomes its own comment line, First then Second, above the key.
        @ConfigTarget(comments = {"First", "Second"})
        static String name = "app";
        @ConfigTarget
        static List<String> hosts = List.of("a", "b");
    }

    @ConfigEntry
    static class Existing {
        /**
         * Only host is present in the test file, so this comment must be inserted above a value
         * the file already holds.
         */
        @ConfigTarget(value = "db.host", comment = "Host")
        static String host = "localhost";
        @ConfigTarget("db.port")
        static int port = 5432;
    }

    @ConfigEntry
    static class Single {
        @ConfigTarget(comment = "Value")
        static int value = 1;
    }

    @ConfigEntry
    static class Other {
        @ConfigTarget
        static int value = 1;
    }

    static class NotEntry {
        @ConfigTarget
        static int value = 1;
    }

    @Test
    void missingOrEmptyFileIsWrittenWithHeaderCommentsAndDefaults() throws IOException {
        // The sub directory does not exist yet, so the constructor has to create parent
        // directories before writing.
        Path file = dir.resolve("sub/created.yml");
        String expected = """
                # Test header

                server:
                  # Port
                  port: 8080
                # First
                # Second
                name: app
                hosts:
                - a
                - b
                """;
        new SewliaConfig(ConfigMeta.of(Created.class, file.toFile()));
        assertEquals(expected, Files.readString(file));

        // An empty file is treated like a missing one and rewritten with the same defaults and
        // comments.
        Files.writeString(file, "");
        new SewliaConfig(ConfigMeta.of(Created.class, file.toFile()));
        assertEquals(expected, Files.readString(file));
    }

    @Test
    void existingFileIsReadAndCompletedWithComments() throws IOException {
        Path file = dir.resolve("existing.yml");
        Files.writeString(file, "db:\n  host: example\n");
        new SewliaConfig(ConfigMeta.of(Existing.class, file.toFile()));

        assertEquals("example", Existing.host);
        // The file's host value is kept and copied into the field, the comment is added above it,
        // and the missing port is appended with its default 5432.
        assertEquals("db:\n  # Host\n  host: example\n  port: 5432\n", Files.readString(file));
    }

    @Test
    void constructorRejectsInvalidYamlAndNonEntryClass() throws IOException {
        Path file = dir.resolve("invalid.yml");
        Files.writeString(file, "value: [unclosed\n");

        // TestLog.failure requires a RuntimeException and returns what was printed to stderr,
        // since the message is only in the log.
        String log = TestLog.failure(() -> new SewliaConfig(ConfigMeta.of(Single.class, file.toFile())));
        assertTrue(log.contains("Invalid YAML"), log);
        // A failed parse leaves the broken file byte for byte as it was.
        assertEquals("value: [unclosed\n", Files.readString(file));
        log = TestLog.failure(() -> new SewliaConfig(ConfigMeta.of(NotEntry.class, file.toFile())));
        assertTrue(log.contains("missing @ConfigEntry"), log);
    }

    @Test
    void addConfigurationsLoadsOnlyNewEntryClasses() throws IOException {
        File single = dir.resolve("single.yml").toFile();
        SewliaConfig config = new SewliaConfig();
        // The class without @ConfigEntry is skipped here without an exception, unlike the
        // constructor case above.
        config.addConfigurations(ConfigMeta.of(Single.class, single), ConfigMeta.of(NotEntry.class, dir.resolve("no.yml").toFile()));
        // Single is already loaded, so this second file is ignored: the size stays 1 and the
        // registered file stays single.yml.
        config.addConfigurations(ConfigMeta.of(Single.class, dir.resolve("again.yml").toFile()));

        assertEquals(1, config.size());
        assertEquals(single, config.getConfigurationFile(Single.class));
        assertTrue(single.exists());
        assertFalse(config.isConfigurationLoaded(NotEntry.class));

        Path broken = dir.resolve("broken.yml");
        Files.writeString(broken, "value: [unclosed\n");
        SewliaConfig retry = new SewliaConfig();
        // The failed load does not register Single, which is why the next call with the same class
        // loads value 7.
        TestLog.failure(() -> retry.addConfigurations(ConfigMeta.of(Single.class, broken.toFile())));
        Files.writeString(broken, "value: 7\n");
        retry.addConfigurations(ConfigMeta.of(Single.class, broken.toFile()));
        assertEquals(7, Single.value);
    }

    @Test
    void removeConfigurationsForgetsClassesAndKeepsFiles() {
        File file = dir.resolve("removed.yml").toFile();
        SewliaConfig config = new SewliaConfig(ConfigMeta.of(Other.class, file));

        assertTrue(config.removeConfigurations(Other.class));
        assertFalse(config.removeConfigurations(Other.class));
        assertFalse(config.isConfigurationLoaded(Other.class));
        assertTrue(file.exists());
    }

    @Test
    void queriesReportManagedClassesAndNullForOthers() {
        File file = dir.resolve("existing.yml").toFile();
        SewliaConfig config = new SewliaConfig(ConfigMeta.of(Existing.class, file));
        // Keys are the full dotted paths and values the current field values.
        Map<String, Object> values = Map.of("db.host", Existing.host, "db.port", 5432);

        assertEquals(values, config.getConfiguration(ConfigMeta.of(Existing.class, file)));
        assertEquals(List.of(values), config.getConfigurations());
        ConfigurationContext context = config.getConfigContexts().get(0);
        assertEquals(Map.of(context, values), config.getConfigurationsWithAll());
        assertEquals(Existing.class, config.getConfigurationsWithContext().get(0).getKey());
        assertNull(config.getConfiguration(NotEntry.class));
        assertNull(config.getConfigurationFile(NotEntry.class));
        // One loaded class with one file gives one watcher.
        assertEquals("SewliaConfig{configurations=1, watchers=1}", config.toString());
    }

    @Test
    void reloadTakesChangedFilesUnlessForcedAndSurvivesBrokenOnes() throws IOException {
        Path single = dir.resolve("single.yml");
        Path other = dir.resolve("other.yml");
        SewliaConfig config = new SewliaConfig(ConfigMeta.of(Single.class, single.toFile()), ConfigMeta.of(Other.class, other.toFile()));
        // The constructor's own writes count once as changes.
        config.reloadConfigurations(false);

        Files.writeString(single, "value: 22\n");
        // Only the field changes; other.yml is unchanged, so an unforced reload leaves 5 in place.
        Other.value = 5;
        config.reloadConfigurations(false);
        assertEquals(22, Single.value);
        assertEquals(5, Other.value);

        Files.writeString(single, "value: abc\n");
        // Forced reload rereads every listed managed class: NotEntry is skipped, abc cannot become
        // an int so Single keeps 22, and Other is reset to 1 from its file.
        config.reloadConfigurations(true, NotEntry.class, Single.class, Other.class);
        assertEquals(22, Single.value);
        assertEquals(1, Other.value);
    }

    @Test
    void saveWritesCurrentValuesWithComments() throws IOException {
        Path file = dir.resolve("saved.yml");
        SewliaConfig config = new SewliaConfig(ConfigMeta.of(Single.class, file.toFile()));
        // Saving writes the in-memory value, not the one last read from the file.
        Single.value = 9000;
        config.saveAllConfigurations();

        assertEquals("# Value\nvalue: 9000\n", Files.readString(file));
    }
}
