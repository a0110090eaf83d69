// Stand-in for the Paper API: a mapping of values addressed by dotted paths; nested mappings are sections.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Paths always split on '.', and there are no defaults, so a missing value yields the caller's
 * fallback where Paper would first consult defaults added to the root configuration.
 */
public class ConfigurationSection {
    private final ConfigurationSection parent;
    private final String name;
    protected final Map<String, Object> values = new LinkedHashMap<>();

    protected ConfigurationSection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() { return name; }

    public ConfigurationSection getParent() { return parent; }

    public String getCurrentPath() {
        if (parent == null) return "";
        String above = parent.getCurrentPath();
        return above.isEmpty() ? name : above + "." + name;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (var entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section)
                for (String inner : section.getKeys(true)) keys.add(entry.getKey() + "." + inner);
        }
        return keys;
    }

    public boolean contains(String path) { return get(path) != null; }

    public Object get(String path) { return get(path, null); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.values.get(parts[i]) instanceof ConfigurationSection next)) return def;
            section = next;
        }
        Object value = section.values.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.values.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection(section, parts[i]);
                section.values.put(parts[i], next);
            }
            section = (ConfigurationSection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) section.values.remove(key);
        else if (value instanceof Map<?, ?> map) section.createSection(key, map);
        else section.values.put(key, value);
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection owner = this;
        if (dot >= 0) {
            String above = path.substring(0, dot);
            owner = getConfigurationSection(above);
            if (owner == null) owner = createSection(above);
        }
        String key = path.substring(dot + 1);
        ConfigurationSection section = new ConfigurationSection(owner, key);
        owner.values.put(key, section);
        return section;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> inner) section.createSection(String.valueOf(key), inner);
            else section.values.put(String.valueOf(key), value);
        });
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public boolean isString(String path) { return get(path) instanceof String; }

    public String getString(String path) { return getString(path, null); }

    /**
     * Only scalar values are turned into text here, so a section or list gives def, whereas Paper
     * returns toString of any non-null value.
     */
    public String getString(String path, String def) {
        Object value = get(path);
        return value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character ? value.toString() : def;
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) { return get(path) instanceof Number number ? number.intValue() : def; }

    public long getLong(String path) { return getLong(path, 0); }

    public long getLong(String path, long def) { return get(path) instanceof Number number ? number.longValue() : def; }

    public double getDouble(String path) { return getDouble(path, 0); }

    public double getDouble(String path, double def) { return get(path) instanceof Number number ? number.doubleValue() : def; }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }

    public List<?> getList(String path) { return get(path) instanceof List<?> list ? list : null; }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (getList(path) != null) for (Object value : getList(path))
            if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) result.add(value.toString());
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (getList(path) != null) for (Object value : getList(path)) if (value instanceof Map<?, ?> map) result.add(map);
        return result;
    }

    /** Plain Java maps and lists for the YAML writer. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> result.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return result;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + getCurrentPath() + "']"; }
}
