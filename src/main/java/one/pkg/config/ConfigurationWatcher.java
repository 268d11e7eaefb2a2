package one.pkg.config;

import java.io.File;

/**
 * Detects changes of a configuration file by its last-modified time and length.
 */
public class ConfigurationWatcher {
    private final File file;
    private long lastModified;
    private long length;

    /**
     * Create a watcher that remembers the file's current state.
     *
     * @param file file to watch
     */
    public ConfigurationWatcher(File file) {
        this.file = file;
        // A missing file gives 0 for both values, so creating it later counts as one change.
        this.lastModified = file.lastModified();
        this.length = file.length();
    }

    /**
     * Whether the file changed since the watcher was made or last asked.
     *
     * @return true once after each change
     */
    public synchronized boolean isModified() {
        long modified = file.lastModified();
        long size = file.length();
        // Length is compared too, so a rewrite that keeps the same timestamp but changes the size
        // is still seen.
        if (modified == lastModified && size == length) {
            return false;
        }
        // The new state is stored before returning, so each change is reported once.
        lastModified = modified;
        length = size;
        return true;
    }
}
