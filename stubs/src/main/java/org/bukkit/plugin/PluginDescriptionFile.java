// Stand-in for the Paper API: plugin.yml read through SnakeYAML.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile implements PluginMeta {
    /** A command from plugin.yml: its aliases, the permission it needs (or null) and its usage text. */
    public record CommandInfo(String name, List<String> aliases, String permission, String usage) {}

    private final String name;
    private final String version;
    private final String main;
    private final List<String> softDepend;
    private final List<String> depend;
    private final List<CommandInfo> commands = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    /**
     * This takes YAML text and throws IllegalArgumentException. Bukkit's constructor reads a
     * stream or reader and throws InvalidDescriptionException.
     */
    public PluginDescriptionFile(String yamlText) {
        Object loaded = new Yaml().load(yamlText);
        if (!(loaded instanceof Map<?, ?> root)) throw new IllegalArgumentException("plugin.yml is not a mapping");
        // The name is kept as written. Bukkit also checks its characters and turns spaces into
        // underscores.
        name = required(root, "name");
        // A missing version gives an empty string here. Bukkit rejects a plugin.yml that has no
        // version.
        version = String.valueOf(root.containsKey("version") ? root.get("version") : "");
        main = required(root, "main");
        softDepend = strings(root.get("softdepend"));
        depend = strings(root.get("depend"));
        if (root.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, spec) -> {
                Map<?, ?> values = spec instanceof Map<?, ?> m ? m : Map.of();
                Object permission = values.get("permission"), usage = values.get("usage");
                commands.add(new CommandInfo(String.valueOf(command), strings(values.get("aliases")), permission == null ? null : String.valueOf(permission), usage == null ? "" : String.valueOf(usage)));
            });
        }
        if (root.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((permission, spec) -> {
                Object value = spec instanceof Map<?, ?> m ? m.get("default") : null;
                permissionDefaults.put(String.valueOf(permission), value == null ? "op" : String.valueOf(value));
            });
        }
    }

    private static String required(Map<?, ?> root, String key) {
        Object value = root.get(key);
        if (value == null) throw new IllegalArgumentException("plugin.yml has no " + key);
        return String.valueOf(value);
    }

    private static List<String> strings(Object value) {
        if (value == null) return List.of();
        if (value instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return List.of(String.valueOf(value));
    }

    @Override public String getName() { return name; }

    @Override public String getVersion() { return version; }

    public String getMain() { return main; }

    public List<String> getSoftDepend() { return softDepend; }

    public List<String> getDepend() { return depend; }

    public List<CommandInfo> getCommands() { return commands; }

    /** Permission name to its plugin.yml default: true, false, op or not op. */
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
