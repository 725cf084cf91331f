// Stand-in for Bukkit's ConfigurationSection: one level of keys, in a map that SnakeYAML writes as it is.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ConfigurationSection extends LinkedHashMap<String, Object> {

    /**
     * A dotted path is a single key here, while Bukkit splits it into nested sections.
     */
    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        put(path, section);
        return section;
    }

    public void set(String path, Object value) { if (value == null) remove(path); else put(path, value); }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { return Objects.toString(get(path), def); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    /**
     * deep is ignored, so only top-level keys come back; Bukkit with true also lists nested paths.
     */
    public Set<String> getKeys(boolean deep) { return keySet(); }
    public Map<String, Object> getValues(boolean deep) { return this; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    // maps read from a file become sections
    protected void fill(Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> inner) createSection(String.valueOf(key)).fill(inner);
            else put(String.valueOf(key), value);
        });
    }
}
