package one.pkg.config.yaml;

import java.util.List;

/**
 * Options of a {@link YamlConfiguration}: its header and whether defaults are saved.
 */
public class YamlConfigurationOptions {
    /**
     * Header lines written at the top of the file
     */
    List<String> header = List.of();
    /**
     * Whether the header was read from a file
     */
    boolean headerWritten;
    /**
     * Off by default, so save writes only data.
     */
    private boolean copyDefaults;

    /**
     * Set the header lines written at the top of the file.
     *
     * @param header header lines
     */
    public void setHeader(List<String> header) {
        // Copied, so the caller's list can change without affecting the header.
        this.header = List.copyOf(header);
    }

    /**
     * Whether the document was loaded from a file that has a header.
     *
     * @return true if a header was read
     */
    public boolean isHeaderWritten() {
        // Set only by loadConfiguration when it recognises a header; the field is package-private
        // so nothing outside this package sets it.
        return headerWritten;
    }

    /**
     * Set whether save writes the defaults that the document lacks.
     *
     * @param copyDefaults whether defaults are saved
     */
    public void copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
    }

    /**
     * Whether save writes the defaults that the document lacks.
     *
     * @return true if defaults are saved
     */
    public boolean copyDefaults() {
        return copyDefaults;
    }
}
