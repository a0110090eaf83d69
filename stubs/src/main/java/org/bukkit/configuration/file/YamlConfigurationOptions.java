// Stand-in for the Paper API: options of a YamlConfiguration.
package org.bukkit.configuration.file;

public final class YamlConfigurationOptions {
    /**
     * Defaults to false here; Bukkit defaults to true.
     */
    private boolean parseComments;

    public boolean parseComments() { return parseComments; }

    public YamlConfigurationOptions parseComments(boolean value) {
        parseComments = value;
        return this;
    }
}
