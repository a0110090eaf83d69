// Stand-in for the Paper API: a configuration read from and written to YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;

public class YamlConfiguration extends ConfigurationSection {
    /**
     * Comment parsing starts off here because the options flag defaults to false, while Bukkit's
     * defaults to true.
     */
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    // Comments kept when options().parseComments() is on: block comments above a key and inline comments after its value, by path.
    private final Map<String, List<CommentLine>> blockComments = new HashMap<>();
    /**
     * Comments live only in these path maps and can't be read or changed, unlike Bukkit's
     * getComments and setComments.
     */
    private final Map<String, List<CommentLine>> inlineComments = new HashMap<>();
    private List<CommentLine> endComments;

    public YamlConfiguration() { super(null, ""); }

    public YamlConfigurationOptions options() { return options; }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(options.parseComments());
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        Yaml yaml = new Yaml(loaderOptions);
        Object loaded;
        try {
            loaded = yaml.load(contents);
            blockComments.clear();
            inlineComments.clear();
            endComments = null;
            if (options.parseComments()) {
                Node root = yaml.compose(new StringReader(contents));
                if (root != null) {
                    harvest(root, "");
                    endComments = root.getEndComments();
                }
            }
        } catch (YAMLException error) {
            throw new InvalidConfigurationException(error.getMessage(), error);
        }
        if (loaded != null && !(loaded instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        values.clear();
        if (loaded instanceof Map<?, ?> map)
            map.forEach((key, value) -> {
                if (value instanceof Map<?, ?> inner) createSection(String.valueOf(key), inner);
                else values.put(String.valueOf(key), value);
            });
    }

    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Indent is fixed at 2 and no header is written, unlike Bukkit, whose options set both.
        dumper.setIndent(2);
        dumper.setProcessComments(options.parseComments());
        Yaml yaml = new Yaml(dumper);
        Map<String, Object> data = toMap();
        if (data.isEmpty()) return "";
        if (!options.parseComments()) return yaml.dump(data);
        Node root = yaml.represent(data);
        attach(root, "");
        if (endComments != null) root.setEndComments(endComments);
        StringWriter out = new StringWriter();
        yaml.serialize(root, out);
        return out.toString();
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    private void harvest(Node node, String prefix) {
        if (!(node instanceof MappingNode mapping)) return;
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) continue;
            String path = prefix.isEmpty() ? key.getValue() : prefix + "." + key.getValue();
            if (key.getBlockComments() != null && !key.getBlockComments().isEmpty()) blockComments.put(path, key.getBlockComments());
            Node value = tuple.getValueNode();
            if (value.getInLineComments() != null && !value.getInLineComments().isEmpty()) inlineComments.put(path, value.getInLineComments());
            harvest(value, path);
        }
    }

    private void attach(Node node, String prefix) {
        if (!(node instanceof MappingNode mapping)) return;
        for (NodeTuple tuple : mapping.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) continue;
            String path = prefix.isEmpty() ? key.getValue() : prefix + "." + key.getValue();
            if (blockComments.containsKey(path)) key.setBlockComments(blockComments.get(path));
            if (inlineComments.containsKey(path)) tuple.getValueNode().setInLineComments(inlineComments.get(path));
            attach(tuple.getValueNode(), path);
        }
    }
}
