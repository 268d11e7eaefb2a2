package one.pkg.config.example;

import java.io.File;
import java.time.Duration;
import java.util.List;

import one.pkg.config.SewliaConfig;
import one.pkg.config.annotation.config.ConfigEntry;
import one.pkg.config.annotation.config.ConfigTarget;
import one.pkg.config.annotation.config.With;
import one.pkg.config.metadata.ConfigMeta;

/**
 * Example configuration class: run with the YAML file's path as the argument; the first run
 * writes the file, a later run prints the values edited in it.
 */
@ConfigEntry(header = {"Example configuration", "Edit a value and run again"})
public class ExampleConfig {
    /**
     * Log level of the server
     */
    public enum Level { DEBUG, INFO, WARN }

    // The dotted key nests port under a server mapping.
    @ConfigTarget(value = "server.port", comment = "Port the server listens on")
    static int port = 8080;

    @ConfigTarget(value = "server.hosts", comments = {"Hosts that may connect", "One a line"})
    static List<String> hosts = List.of("localhost", "127.0.0.1");

    // With no key given, the entry is stored under the field name, level.
    @ConfigTarget(comment = "One of DEBUG, INFO, WARN")
    static Level level = Level.INFO;

    @ConfigTarget(comment = "Request timeout in seconds")
    static Duration timeout = Duration.ofSeconds(30);

    /**
     * Store the timeout as seconds.
     *
     * @param duration the field's value
     * @return seconds
     */
    @With(value = "timeout", type = With.Type.WRITE)
    static long writeTimeout(Duration duration) {
        // The part below a second is dropped, so 1500 ms is stored as 1.
        return duration.toSeconds();
    }

    /**
     * Read the timeout from seconds.
     *
     * @param seconds the value in the file
     * @return the duration
     */
    @With(value = "timeout", type = With.Type.READ)
    static Duration readTimeout(Number seconds) {
        // Taking a Number accepts both Integer and Long. A fractional 1.5 becomes 1 second.
        return Duration.ofSeconds(seconds.longValue());
    }

    /**
     * Load the file given as the argument and print its values and statistics.
     *
     * @param args the YAML file's path
     */
    public static void main(String[] args) {
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException.
        SewliaConfig config = new SewliaConfig(ConfigMeta.of(ExampleConfig.class, new File(args[0])));
        System.out.println(config.getConfiguration(ExampleConfig.class));
        System.out.println(config.getConfigurationStats());
    }
}
