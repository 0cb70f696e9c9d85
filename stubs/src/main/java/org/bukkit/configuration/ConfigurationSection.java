// Stand-in for the Paper/Bukkit API (org.bukkit.configuration.ConfigurationSection): a node of a configuration with dotted paths.
package org.bukkit.configuration;

import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    void set(String path, Object value);

    ConfigurationSection createSection(String path, Map<?, ?> map);

    String getString(String path, String def);

    boolean getBoolean(String path, boolean def);

    long getLong(String path, long def);

    ConfigurationSection getConfigurationSection(String path);
}
