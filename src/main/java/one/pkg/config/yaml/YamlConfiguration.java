package one.pkg.config.yaml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A YAML document addressed by dotted paths, with defaults, a header and comments above keys.
 * Sections keep their insertion order; the file is written in block style without class tags.
 */
public class YamlConfiguration {
    /**
     * Marks a path that the document does not hold
     */
    private static final Object ABSENT = new Object();

    /**
     * Loaded or set values and defaults are kept apart, so get and contains can fall back and save
     * can skip defaults.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    /**
     * Comments are keyed by full dotted path. Write order comes from data, so this map needs no
     * order.
     */
    private final Map<String, List<String>> comments = new HashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /**
     * Load a document from a file. The {@code #} lines at the top up to the first blank line are its header.
     *
     * @param file file to read
     * @return the document
     * @throws IOException when the file cannot be read or is not a valid YAML mapping
     */
    public static YamlConfiguration loadConfiguration(File file) throws IOException {
        // A missing file fails here with an IOException before any parsing.
        String text = Files.readString(file.toPath());
        YamlConfiguration config = new YamlConfiguration();
        Object root;
        try {
            // Parse errors become IOException, so callers handle one kind of failure.
            root = newYaml().load(text);
        } catch (YAMLException e) {
            throw new IOException("Invalid YAML in " + file.getAbsolutePath(), e);
        }
        // An empty or all-comment file loads as null and gives an empty document.
        if (root instanceof Map<?, ?> map) {
            // Keys become strings, so a numeric key 1 is read back as "1".
            config.data.putAll(toSection(map));
        } else if (root != null) {
            throw new IOException("Top level of " + file.getAbsolutePath() + " is not a mapping");
        }

        List<String> lines = text.lines().toList();
        List<String> header = new ArrayList<>();
        // One leading "#" and one following space are stripped per line, so "# a" becomes "a".
        while (header.size() < lines.size() && lines.get(header.size()).startsWith("#")) {
            header.add(lines.get(header.size()).replaceFirst("^# ?", ""));
        }
        // The comment lines count as a header only when a blank line follows them. "# a\n\nk: 1"
        // gives header ["a"], but a file made only of comments gives none.
        if (!header.isEmpty() && header.size() < lines.size() && lines.get(header.size()).isBlank()) {
            config.options.setHeader(header);
            config.options.headerWritten = true;
        }
        return config;
    }

    /**
     * Get the document's options.
     *
     * @return options
     */
    public YamlConfigurationOptions options() {
        return options;
    }

    /**
     * Whether the document or its defaults hold the path.
     *
     * @param path dotted path
     * @return true if a value is set at the path
     */
    public boolean contains(String path) {
        // This is true even when only a default holds the path.
        return find(data, path) != ABSENT || find(defaults, path) != ABSENT;
    }

    /**
     * Get the value at a path, falling back to the defaults.
     *
     * @param path dotted path
     * @return the value, or null when absent
     */
    public Object get(String path) {
        // A value from the file or from set wins over a default.
        Object value = find(data, path);
        if (value == ABSENT) {
            value = find(defaults, path);
        }
        // A stored null also returns null, while contains still reports the path.
        return value == ABSENT ? null : value;
    }

    /**
     * Set the value at a path, creating the sections on the way.
     *
     * @param path  dotted path
     * @param value value to set
     */
    public void set(String path, Object value) {
        // A non-section value on the way is replaced, so set("a.b", 1) after set("a", 5) drops the
        // 5.
        put(data, path, value);
    }

    /**
     * Set the default value at a path.
     *
     * @param path  dotted path
     * @param value default value
     */
    public void addDefault(String path, Object value) {
        put(defaults, path, value);
    }

    /**
     * Set the comment lines written above the key at a path.
     *
     * @param path     dotted path
     * @param comments comment lines
     */
    public void setComments(String path, List<String> comments) {
        // Copied, so later changes to the caller's list do not reach the document.
        this.comments.put(path, List.copyOf(comments));
    }

    /**
     * Write the document to a file, creating missing parent folders. The defaults the document
     * lacks are written only when {@link YamlConfigurationOptions#copyDefaults()} is on.
     *
     * @param file file to write
     * @throws IOException when the file cannot be written
     */
    public void save(File file) throws IOException {
        if (options.copyDefaults()) {
            // Missing defaults are merged into data itself, so after a save get no longer needs
            // the defaults for them.
            copyMissing(data, defaults);
        }
        StringBuilder out = new StringBuilder();
        for (String line : options.header) {
            out.append("# ").append(line).append('\n');
        }
        // The blank line after the header is what loadConfiguration looks for, so a saved header
        // is recognised on the next load.
        if (!options.header.isEmpty()) {
            out.append('\n');
        }
        // Only data is written; without copyDefaults the defaults never reach the file.
        write(out, data, "", "");

        // A bare relative name like "config.yml" has no parent until made absolute, and
        // createDirectories needs one.
        File target = file.getAbsoluteFile();
        Files.createDirectories(target.getParentFile().toPath());
        // The whole file is overwritten, as UTF-8.
        Files.writeString(target.toPath(), out);
    }

    /**
     * Write a section's keys, each under its comments, nested sections indented.
     *
     * @param out     text being built
     * @param section section to write
     * @param prefix  path of the section followed by a dot, or empty at the top
     * @param indent  indent of the section's keys
     */
    private void write(StringBuilder out, Map<?, ?> section, String prefix, String indent) {
        Yaml yaml = newYaml();
        for (Map.Entry<?, ?> entry : section.entrySet()) {
            String key = String.valueOf(entry.getKey());
            // Comments are looked up by full path: key b inside section a uses "a.b".
            for (String comment : comments.getOrDefault(prefix + key, List.of())) {
                out.append(indent).append("# ").append(comment).append('\n');
            }
            // An empty section goes through the dump branch and is written inline as "key: {}".
            if (entry.getValue() instanceof Map<?, ?> map && !map.isEmpty()) {
                out.append(indent).append(key).append(":\n");
                write(out, map, prefix + key + ".", indent + "  ");
            } else {
                // Each value is dumped as a one-entry map so SnakeYAML formats scalars and lists,
                // then each line gets the section's indent.
                yaml.dump(Collections.singletonMap(key, plain(entry.getValue())))
                        .lines().forEach(line -> out.append(indent).append(line).append('\n'));
            }
        }
    }

    /**
     * Create a parser and writer in block style.
     *
     * @return YAML instance
     */
    private static Yaml newYaml() {
        DumperOptions dumperOptions = new DumperOptions();
        // Block style writes lists and maps one item per line instead of inline brackets.
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(dumperOptions);
    }

    /**
     * Turn a value into maps, lists, strings, numbers and booleans only, any other object into its string form.
     *
     * @param value value to write
     * @return plain value
     */
    private static Object plain(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, item) -> result.put(String.valueOf(key), plain(item)));
            return result;
        }
        if (value instanceof Collection<?> collection) {
            // The result is an unmodifiable list; it is only used for dumping.
            return collection.stream().map(YamlConfiguration::plain).toList();
        }
        boolean scalar = value == null || value instanceof String || value instanceof Number || value instanceof Boolean;
        // Other objects are written in string form, so no class tags appear. A Duration of 30 s is
        // written as "PT30S", and an enum as its name.
        return scalar ? value : value.toString();
    }

    /**
     * Copy a parsed map into a section with string keys, nested maps likewise.
     *
     * @param map parsed map
     * @return section
     */
    private static Map<String, Object> toSection(Map<?, ?> map) {
        Map<String, Object> section = new LinkedHashMap<>();
        // Only maps are copied; lists, and maps inside lists, are kept as parsed.
        map.forEach((key, value) -> section.put(String.valueOf(key), value instanceof Map<?, ?> inner ? toSection(inner) : value));
        return section;
    }

    /**
     * Copy into a section the entries of another that it lacks, nested sections likewise.
     *
     * @param target section to fill
     * @param source section to copy from
     */
    @SuppressWarnings("unchecked")
    private static void copyMissing(Map<String, Object> target, Map<String, Object> source) {
        source.forEach((key, value) -> {
            Object existing = target.get(key);
            if (!target.containsKey(key)) {
                // A default section is copied, so later writes into data do not change the
                // defaults.
                target.put(key, value instanceof Map<?, ?> map ? toSection(map) : value);
            } else if (existing instanceof Map<?, ?> && value instanceof Map<?, ?>) {
                copyMissing((Map<String, Object>) existing, (Map<String, Object>) value);
            }
        });
    }

    /**
     * Find the value at a path.
     *
     * @param root top section
     * @param path dotted path
     * @return the value, or {@link #ABSENT}
     */
    private static Object find(Map<String, Object> root, String path) {
        Object current = root;
        for (String part : path.split("\\.")) {
            // A non-section on the way means absent: "a.b" is absent when a holds 5.
            if (!(current instanceof Map<?, ?> section) || !section.containsKey(part)) {
                return ABSENT;
            }
            current = section.get(part);
        }
        return current;
    }

    /**
     * Put a value at a path, creating or replacing the sections on the way.
     *
     * @param root  top section
     * @param path  dotted path
     * @param value value to put
     */
    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> root, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < parts.length - 1; i++) {
            // Missing or non-section steps become new ordered sections.
            section = (Map<String, Object>) section.compute(parts[i],
                    (key, existing) -> existing instanceof Map<?, ?> ? existing : new LinkedHashMap<String, Object>());
        }
        section.put(parts[parts.length - 1], value);
    }
}
