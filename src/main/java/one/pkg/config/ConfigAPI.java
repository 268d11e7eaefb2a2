/*
 * Turns each ConfigMeta into a ConfigurationContext: the class is validated, its @ConfigEntry is
 * taken, and metadata is built for every static, non-final field annotated with @ConfigTarget. The
 * context and a ConfigurationWatcher are then registered in the owning SewliaConfig's shared maps.
 * performInitialLoad walks those maps, so initializeConfigurations (or another way of filling
 * them) must run first. Loading reads the YAML file into the static fields. When the file is
 * missing or empty, the fields' current values are written to it first. Initialization failures
 * are logged and rethrown as a bare RuntimeException that carries the original stack trace.
 */
package one.pkg.config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import one.pkg.config.annotation.config.ConfigEntry;
import one.pkg.config.annotation.config.ConfigTarget;
import one.pkg.config.metadata.ConfigMeta;
import one.pkg.config.metadata.FieldMeta;
import one.pkg.config.metadata.WithMeta;
import one.pkg.config.tools.LoaderReflect;
import one.pkg.config.tools.Validate;
import one.pkg.config.yaml.YamlConfiguration;

/**
 * Configuration runtime inner API
 *
 */
class ConfigAPI {
    /**
     * Owning manager whose configurations and configWatchers maps this class fills and reads; it
     * is not copied.
     */
    private final SewliaConfig config;

    ConfigAPI(SewliaConfig config) {
        this.config = config;
    }

    /**
     * Initialize configuration classes
     *
     * @param configMetas configuration metadata array
     */
    void initializeConfigurations(ConfigMeta[] configMetas) {
        // The first failing class stops the loop, and classes registered before it stay in both
        // maps.
        for (ConfigMeta configMeta : configMetas) {
            try {
                ConfigurationContext context = createConfigurationContext(configMeta);
                // The context is keyed by Class but the watcher by class name, so a removal must
                // use both keys, as removeConfigurations does.
                config.configurations.put(configMeta.clazz(), context);
                config.configWatchers.put(
                        configMeta.clazz().getName(),
                        new ConfigurationWatcher(context.configFile)
                );
            } catch (Exception e) {
                SewliaConfig.LOGGER.error("Failed to initialize configuration class {}", configMeta.clazz().getSimpleName(), e);
                // The new exception has no message and no cause; only the stack trace is copied,
                // so the original message appears only in the log line above.
                RuntimeException re = new RuntimeException();
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        }
    }

    /**
     * Create configuration context
     *
     * @param configMeta configuration metadata
     * @return configuration context
     */
    ConfigurationContext createConfigurationContext(ConfigMeta configMeta) throws Exception {
        Class<?> configClass = configMeta.clazz();
        // Validation runs before the annotation check, and anything it throws propagates unchanged
        // to the caller.
        Validate.validate(configClass);
        ConfigEntry configEntry = configMeta.getAnnotation();
        if (configEntry == null) {
            throw new IllegalArgumentException("Configuration class missing @ConfigEntry annotation: " + configClass.getName());
        }

        List<FieldMeta<?>> fieldMetas = processConfigFields(configMeta);

        return new ConfigurationContext(configClass, configEntry, configMeta.file(), fieldMetas);
    }

    /**
     * Process configuration fields
     *
     * @param configMeta configuration metadata
     * @return field metadata list
     */
    List<FieldMeta<?>> processConfigFields(ConfigMeta configMeta) throws Exception {
        Class<?> configClass = configMeta.clazz();
        Field[] fields = configMeta.getDeclaredFields();

        // Both lists are fetched once per class and then shrunk in place by collectFieldWithMetas
        // as each field claims its entries.
        List<WithMeta> allWriteMetas = LoaderReflect.getAllWriteWith(configClass);
        List<WithMeta> allReadMetas = LoaderReflect.getAllReadWith(configClass);

        List<FieldMeta<?>> fieldMetas = new ArrayList<>();

        for (Field field : fields) {
            // Only static, non-final fields qualify, so values live on the class itself and can be
            // reassigned by reflection on every reload.
            if (!isStaticConfigField(field)) {
                continue;
            }

            ConfigTarget target = field.getAnnotation(ConfigTarget.class);
            if (target == null) {
                continue;
            }

            // Needed so FieldMeta can later read and write private fields through reflection.
            field.setAccessible(true);

            WithMeta[] withMetas = collectFieldWithMetas(field, allWriteMetas, allReadMetas);
            // A blank value falls back to the field name: @ConfigTarget("") on a field port gives
            // key "port", while @ConfigTarget("server.port") gives "server.port"; whitespace-only
            // values also fall back because isBlank is used.
            String key = target.value().isBlank() ? field.getName() : target.value();
            FieldMeta<?> fieldMeta = new FieldMeta<>(field, key, target, withMetas);
            fieldMetas.add(fieldMeta);

            SewliaConfig.LOGGER.debug("Processing configuration field: {} -> {}", field.getName(), key);
        }

        return fieldMetas;
    }

    /**
     * Check if field is static configuration field
     *
     * @param field field to check
     * @return true if field is static configuration field
     */
    private boolean isStaticConfigField(Field field) {
        return Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers());
    }

    /**
     * Collect @With metadata for field
     *
     * @param field   field to process
     * @param writeMetas write @With metas
     * @param readMetas  read @With metas
     * @return field's @With metadata array
     */
    private WithMeta[] collectFieldWithMetas(Field field, List<WithMeta> writeMetas, List<WithMeta> readMetas) {
        List<WithMeta> result = new ArrayList<>();

        // Matching uses Field.equals, which compares declaring class, name and type. The result
        // lists write entries before read entries.
        writeMetas.removeIf(withMeta -> {
            if (withMeta.field().equals(field)) {
                result.add(withMeta);
                return true;
            }
            return false;
        });

        readMetas.removeIf(withMeta -> {
            if (withMeta.field().equals(field)) {
                result.add(withMeta);
                return true;
            }
            return false;
        });

        // Returns an empty array, never null, when the field has no entries.
        return result.toArray(WithMeta[]::new);
    }

    /**
     * Perform initial configuration load
     */
    void performInitialLoad() {
        // Iterates every registered context, including ones added earlier. The two catch blocks
        // differ only in the log message, and the first failure aborts the remaining loads.
        for (ConfigurationContext context : config.configurations.values()) {
            try {
                loadConfiguration(context, false);
            } catch (IOException e) {
                SewliaConfig.LOGGER.error("Failed to load initial config file: {}", context.configFile.getAbsolutePath(), e);
                RuntimeException re = new RuntimeException();
                re.setStackTrace(e.getStackTrace());
                throw re;
            } catch (Exception e) {
                SewliaConfig.LOGGER.error("Failed to load initial config {}", context.configClass.getSimpleName(), e);
                RuntimeException re = new RuntimeException();
                re.setStackTrace(e.getStackTrace());
                throw re;
            }
        }
    }

    /**
     * Load configuration file
     *
     * @param context  configuration context
     * @param isReload whether it's a reload operation
     */
    void loadConfiguration(ConfigurationContext context, boolean isReload) throws IOException {
        File configFile = context.configFile;
        // A zero-length file is treated like a missing one, so it is overwritten with defaults.
        boolean fileExists = configFile.exists() && configFile.length() > 0;

        YamlConfiguration yamlConfig;

        try {
            if (fileExists) {
                yamlConfig = YamlConfiguration.loadConfiguration(configFile);
                // Missing keys are filled only on the first load; a reload reads the file as it
                // stands.
                if (!isReload) {
                    addMissingDefaults(context, yamlConfig);
                }
            } else {
                yamlConfig = new YamlConfiguration();
                addDefaultValues(context, yamlConfig);
                // Defaults are saved to disk before they are read back into the fields below.
                yamlConfig.save(configFile);
            }
        } catch (IOException e) {
            SewliaConfig.LOGGER.error("Failed to load configuration: {}", configFile.getAbsolutePath(), e);
            throw e;
        }

        // Runs for both branches; for a new file the fields are read from the defaults just built.
        readConfigurationValues(context, yamlConfig, isReload);

        SewliaConfig.LOGGER.debug("{} configuration {}", isReload ? "Reloading" : "Loading", context.configClass.getSimpleName());
    }

    /**
     * Add missing default values to existing configuration
     *
     * @param context    configuration context
     * @param yamlConfig configuration file object
     */
    private void addMissingDefaults(ConfigurationContext context, YamlConfiguration yamlConfig) {
        // Set header
        if (context.configEntry.header().length > 0 && !yamlConfig.options().isHeaderWritten()) {
            // The header is set only if the loaded file has not already written one, so an
            // existing header is kept.
            yamlConfig.options().setHeader(List.of(context.configEntry.header()));
        }

        // Only set missing field values
        for (FieldMeta<?> fieldMeta : context.fieldMetas) {
            String path = fieldMeta.getGroupKey();

            if (!yamlConfig.contains(path)) {
                // This is the field's current static value, so on a first load it is the class's
                // own initializer value; a null value adds no key.
                Object value = fieldMeta.getObject();
                if (value != null) {
                    yamlConfig.set(path, value);

                    String[] comments = fieldMeta.configTarget().comments();
                    String comment = fieldMeta.configTarget().comment();

                    // The comments array wins over the single comment: with comments {"a","b"} and
                    // comment "c", the key gets ["a","b"].
                    if (comments.length > 0) {
                        yamlConfig.setComments(path, List.of(comments));
                    } else if (!comment.isEmpty()) {
                        yamlConfig.setComments(path, List.of(comment));
                    }
                }
            }
        }
    }

    /**
     * Add default values
     *
     * @param context    configuration context
     * @param yamlConfig configuration file object
     */
    private void addDefaultValues(ConfigurationContext context, YamlConfiguration yamlConfig) {
        // Set header
        if (context.configEntry.header().length > 0) {
            yamlConfig.options().setHeader(List.of(context.configEntry.header()));
        }

        // Set all field default values
        for (FieldMeta<?> fieldMeta : context.fieldMetas) {
            // Each field is written through FieldProcessor.processWrite rather than by setting its
            // raw value, as addMissingDefaults does.
            FieldProcessor.processWrite(fieldMeta, yamlConfig);
        }

        yamlConfig.options().copyDefaults(true);
    }

    /**
     * Read configuration values
     *
     * @param context    configuration context
     * @param yamlConfig configuration file object
     * @param isReload   whether it's a reload operation
     */
    private void readConfigurationValues(ConfigurationContext context, YamlConfiguration yamlConfig, boolean isReload) {
        // Fields are read in the order getSortedMetas returns, not in the order of
        // context.fieldMetas.
        List<FieldMeta<?>> sortedMetas = context.dependencyManager.getSortedMetas();

        for (FieldMeta<?> fieldMeta : sortedMetas) {
            FieldProcessor.processRead(fieldMeta, yamlConfig, isReload);
        }
    }
}
