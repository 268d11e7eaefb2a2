package one.pkg.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import one.pkg.config.metadata.ConfigMeta;
import one.pkg.config.metadata.ConfigStatsMeta;
import one.pkg.config.metadata.FieldMeta;
import one.pkg.config.yaml.YamlConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration Manager.
 * <p>
 * Responsible for:
 * <ul>
 *     <li>Registering and loading the given configuration classes marked with @ConfigEntry</li>
 *     <li>Configuration file loading, default value injection, and structured writing</li>
 *     <li>Providing query API to obtain current configuration status</li>
 *     <li>Detecting file changes and performing reloads on demand</li>
 * </ul>
 *
 * <p>
 * <b>Concurrency and Thread Safety</b>
 * <ul>
 *     <li>The {@code configurations} and {@code configWatchers} collections use {@link ConcurrentHashMap}, safe for concurrent queries</li>
 *     <li>Structural changes (adding/removing configurations) are protected by {@code synchronized}</li>
 *     <li>Query methods return copies of the internal collections</li>
 * </ul>
 * <p>
 * <b>Error Handling</b>
 * <ul>
 *     <li>Exceptions during initialization and adding will be logged and rethrown (fail-fast)</li>
 *     <li>Exceptions during reloading a single configuration are logged and do not stop the reloading of other configurations</li>
 *     <li>Empty/null array inputs are handled as no-ops</li>
 * </ul>
 */
public class SewliaConfig {
    /**
     * Logger for configuration system
     */
    static final Logger LOGGER = LoggerFactory.getLogger(SewliaConfig.class);
    /**
     * Mapping from configuration class to configuration context, core data structure
     */
    final Map<Class<?>, ConfigurationContext> configurations = new ConcurrentHashMap<>();
    /**
     * Configuration file monitors for each configuration
     */
    final Map<String, ConfigurationWatcher> configWatchers = new ConcurrentHashMap<>();

    /**
     * Used for initialization operations
     */
    final ConfigAPI configRuntime;

    /**
     * Constructor: Initialize and load all configurations.
     * Registers provided configuration metadata, creates runtime context, watchers, and performs initial loading.
     *
     * @param configMetas configuration metadata array containing both classes and files
     */
    public SewliaConfig(ConfigMeta... configMetas) {
        // The runtime is created before the empty check, so a manager built with no metas can
        // still take classes later through addConfigurations.
        this.configRuntime = new ConfigAPI(this);
        if (configMetas == null || configMetas.length == 0) {
            return;
        }

        try {
            // 1. Verify configuration and create context and watcher
            configRuntime.initializeConfigurations(configMetas);

            // 2. Load configuration files
            configRuntime.performInitialLoad();

            // 3. Save all configurations
            saveAllConfigurations();
            // 4. Force reload all configurations
            reloadConfigurations(true);

            LOGGER.info("Successfully initialized configuration manager, loaded {} configuration classes", configurations.size());
        } catch (Exception e) {
            LOGGER.error("Failed to initialize configuration manager", e);
            // The new exception carries only the stack trace of the caught exception, with no
            // message and no cause.
            RuntimeException re = new RuntimeException();
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     * Get all configuration entries, returns list of (class, context) entries.
     *
     * @return list of configuration entries
     */
    public List<Map.Entry<Class<?>, ConfigurationContext>> getConfigurationsWithContext() {
        return new ArrayList<>(configurations.entrySet());
    }

    /**
     * Get all configuration contexts list.
     *
     * @return list of configuration contexts
     */
    public List<ConfigurationContext> getConfigContexts() {
        return new ArrayList<>(configurations.values());
    }

    /**
     * Get the number of managed configuration classes.
     *
     * @return number of configuration classes
     */
    public int size() {
        return configurations.size();
    }

    /**
     * Add new configurations at runtime.
     * This is a structured operation, protected by synchronized.
     * If the configuration already exists, it will be ignored.
     *
     * @param configMetas configuration metadata array
     */
    public synchronized void addConfigurations(ConfigMeta... configMetas) {
        if (configMetas == null || configMetas.length == 0) {
            return;
        }

        // Filter out already registered and non-ConfigEntry classes
        List<ConfigMeta> newConfigurations = Arrays.stream(configMetas)
                .filter(meta -> !configurations.containsKey(meta.clazz()) && meta.isConfigEntryClass())
                .toList();

        if (newConfigurations.isEmpty()) {
            return;
        }

        try {
            // Each class is registered before its file is loaded; a class whose load fails is taken
            // out again, so a later call can add it anew.
            for (ConfigMeta configMeta : newConfigurations) {
                // Create context
                ConfigurationContext context = configRuntime.createConfigurationContext(configMeta);
                configurations.put(configMeta.clazz(), context);
                configWatchers.put(
                        configMeta.clazz().getName(),
                        new ConfigurationWatcher(context.configFile)
                );

                // Immediately load configuration
                try {
                    // A class added here gets only the first-load pass; unlike the constructor, it
                    // is not saved and force-reloaded afterwards.
                    configRuntime.loadConfiguration(context, false);
                } catch (IOException e) {
                    LOGGER.error("Failed to load configuration file: {}", context.configFile.getAbsolutePath(), e);
                    removeConfigurations(configMeta.clazz());
                    RuntimeException re = new RuntimeException();
                    re.setStackTrace(e.getStackTrace());
                    throw re;
                }
            }

            LOGGER.info("Successfully added {} new configuration classes", newConfigurations.size());
        } catch (Exception e) {
            LOGGER.error("Failed to add configuration classes", e);
            RuntimeException re = new RuntimeException();
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }

    /**
     * Remove managed configuration classes.
     * Only removes internal mapping, does not delete disk files.
     *
     * @param configClasses configuration classes to remove
     * @return whether any configuration was removed
     */
    public synchronized boolean removeConfigurations(Class<?>... configClasses) {
        if (configClasses == null || configClasses.length == 0) {
            return false;
        }

        boolean removed = false;
        for (Class<?> configClass : configClasses) {
            // The watcher is removed only when a context was removed; the watcher key is the class
            // name, so two classes with the same name would share one watcher.
            if (configurations.remove(configClass) != null) {
                configWatchers.remove(configClass.getName());
                removed = true;
            }
        }

        return removed;
    }

    /**
     * Get the current key->value mapping for the specified configuration class.
     * Values are extracted from the current field values of the configuration object.
     *
     * @param configMeta configuration metadata
     * @return mapping of configuration items, or null if configuration class does not exist
     */
    @Nullable
    public Map<String, Object> getConfiguration(@NotNull ConfigMeta configMeta) {
        return getConfiguration(configMeta.clazz());
    }

    /**
     * Get the current key->value mapping for all configuration classes.
     * Each value is a configuration item mapping for a class, you can further call getConfiguration for details.
     *
     * @return list of all configuration item mappings (may contain nulls, corresponding to missing classes)
     */
    public List<@Nullable Map<String, Object>> getConfigurations() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Class<?> entry : configurations.keySet()) {
            // The keys come from the live map, yet an entry removed concurrently still yields a
            // null in the list.
            result.add(getConfiguration(entry));
        }
        return result;
    }

    /**
     * Get the current key->value mapping for all configuration classes, and also include the corresponding configuration context.
     * Each key is the configuration context, and the value is the configuration item mapping of that class.
     *
     * @return mapping of all configuration item mappings (may contain nulls, corresponding to missing classes)
     */
    @NotNull
    public Map<ConfigurationContext, @Nullable Map<String, Object>> getConfigurationsWithAll() {
        Map<ConfigurationContext, @Nullable Map<String, Object>> result = new HashMap<>();

        for (Map.Entry<Class<?>, ConfigurationContext> entry : configurations.entrySet()) {
            result.put(entry.getValue(), getConfiguration(entry.getKey()));
        }
        return result;
    }

    /**
     * Get the current key->value mapping for the specified configuration class.
     * Values are extracted from the current field values of the configuration object.
     *
     * @param context    configuration context
     * @param configClass configuration class to query
     * @return mapping of configuration items, or null if configuration class does not exist
     */
    @Nullable
    private Map<String, Object> getConfiguration(ConfigurationContext context, Class<?> configClass) {
        if (context == null) {
            LOGGER.warn("Configuration class {} not found", configClass.getSimpleName());
            return null;
        }

        Map<String, Object> result = new HashMap<>();

        for (FieldMeta<?> fieldMeta : context.fieldMetas) {
            // The keys are group keys, and null field values are kept, unlike the save path, which
            // skips them.
            result.put(fieldMeta.getGroupKey(), fieldMeta.getObject());
        }

        return result;
    }

    /**
     * Get the current key->value mapping for the specified configuration class.
     * Values are extracted from the current field values of the configuration object.
     *
     * @param configClass configuration class to query
     * @return mapping of configuration items, or null if configuration class does not exist
     */
    @Nullable
    public Map<String, Object> getConfiguration(@NotNull Class<?> configClass) {
        return getConfiguration(configurations.get(configClass), configClass);
    }

    /**
     * Reload all configurations that need to be reloaded.
     * Reloads those whose watcher reports a modification. If forced, reload all.
     *
     * @param forceReload whether to force reload
     * @param configClasses configuration classes to reload
     */
    public void reloadConfigurations(boolean forceReload, Class<?>... configClasses) {
        // A null or empty argument means every registered class; the keys are copied to an array
        // so that concurrent changes do not affect the loop.
        Class<?>[] targetClasses = (configClasses == null || configClasses.length == 0) ?
                configurations.keySet().toArray(Class<?>[]::new) : configClasses;

        for (Class<?> configClass : targetClasses) {
            ConfigurationContext context = configurations.get(configClass);
            if (context == null) {
                LOGGER.warn("Configuration class {} not found", configClass.getSimpleName());
                continue;
            }

            try {
                ConfigurationWatcher watcher = configWatchers.get(configClass.getName());
                // A missing watcher skips the reload unless it is forced.
                if (forceReload || (watcher != null && watcher.isModified())) {
                    try {
                        configRuntime.loadConfiguration(context, true);
                        LOGGER.info("Reloaded configuration: {}", configClass.getSimpleName());
                    } catch (IOException e) {
                        LOGGER.error("Failed to reload config file: {}", context.configFile.getAbsolutePath(), e);
                        throw e;
                    }
                }
            } catch (Exception e) {
                // Failures are logged per class and do not stop the other classes; the IOException
                // is rethrown above only so that it reaches this handler.
                LOGGER.error("Failed to reload configuration {}", configClass.getSimpleName(), e);
            }
        }
    }

    /**
     * Manually trigger save operation for all configurations.
     * Writes current field values back, together with their comments.
     */
    public void saveAllConfigurations() throws IOException {
        for (ConfigurationContext context : configurations.values()) {
            try {
                File configFile = context.configFile;

                // Re-read field metadata, falling back to the cached metadata on failure
                List<FieldMeta<?>> currentFieldMetas;
                try {
                    // The field metadata is rebuilt from the class on every save, falling back to
                    // the cached list if that fails.
                    currentFieldMetas = configRuntime.processConfigFields(ConfigMeta.of(context.configClass, configFile));
                } catch (Exception e) {
                    currentFieldMetas = context.fieldMetas;
                    LOGGER.warn("Failed to refresh field metadata for {}, using cached metadata", context.configClass.getSimpleName(), e);
                }

                // A fresh document is built on each save, so only keys backed by a non-null field
                // survive in the file.
                YamlConfiguration yamlConfig = new YamlConfiguration();

                if (context.configEntry.header().length > 0) {
                    yamlConfig.options().setHeader(List.of(context.configEntry.header()));
                }

                for (FieldMeta<?> fieldMeta : currentFieldMetas) {
                    Object value = fieldMeta.getObject();

                    if (value != null) {
                        String path = fieldMeta.getGroupKey();
                        yamlConfig.set(path, value);

                        // Set comments
                        String[] comments = fieldMeta.configTarget().comments();
                        String comment = fieldMeta.configTarget().comment();

                        if (comments.length > 0) {
                            yamlConfig.setComments(path, List.of(comments));
                        } else if (!comment.isEmpty()) {
                            yamlConfig.setComments(path, List.of(comment));
                        }
                    }
                }
                yamlConfig.save(configFile);
            } catch (IOException e) {
                LOGGER.error("Failed to save configuration file: {}", context.configFile.getAbsolutePath(), e);
                // An IOException stops the loop, so configurations after the failing one are not
                // saved.
                throw e;
            }
        }
        LOGGER.info("All configurations saved");
    }

    /**
     * Get statistics.
     * Includes number of configuration classes, number of fields, number of classes with dependencies.
     *
     * @return configuration statistics information
     */
    @NotNull
    public ConfigStatsMeta getConfigurationStats() {
        return new ConfigStatsMeta(
                configurations.size(),
                configurations.values().stream().mapToInt(ctx -> ctx.fieldMetas.size()).sum(),
                configurations.values().stream().mapToLong(ctx -> ctx.dependencyManager.hasDependencies() ? 1 : 0).sum()
        );
    }

    /**
     * Whether the specified configuration class is managed.
     *
     * @param configClass configuration class to query
     * @return whether the configuration class is managed
     */
    public boolean isConfigurationLoaded(@NotNull Class<?> configClass) {
        return configurations.containsKey(configClass);
    }

    /**
     * Get the file path of the specified configuration class.
     *
     * @param configClass configuration class to query
     * @return configuration file, or null if configuration does not exist
     */
    @Nullable
    public File getConfigurationFile(@NotNull Class<?> configClass) {
        ConfigurationContext context = configurations.get(configClass);
        return context != null ? context.configFile : null;
    }

    /**
     * Returns the string representation of the configuration manager.
     *
     * @return string representation
     */
    @Override
    public String toString() {
        return String.format("SewliaConfig{configurations=%d, watchers=%d}",
                configurations.size(), configWatchers.size());
    }
}
