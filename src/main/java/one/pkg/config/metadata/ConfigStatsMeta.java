package one.pkg.config.metadata;

/**
 * Statistics of a configuration manager.
 *
 * @param configCount          number of configuration classes
 * @param fieldCount           number of configuration fields
 * @param dependentConfigCount number of classes with field dependencies
 */
public record ConfigStatsMeta(int configCount, int fieldCount, long dependentConfigCount) {
}
