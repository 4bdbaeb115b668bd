// Stand-in for the Bukkit/Paper server API type org.bukkit.configuration.file.FileConfigurationOptions: only the members SentientMobs and bStats call.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {

    private boolean copyDefaults;
    private String header;

    /** Whether saved files and key lists include the defaults not set in the configuration. */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public FileConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public String header() {
        return header;
    }

    /** Comment lines written above the saved values. */
    public FileConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
