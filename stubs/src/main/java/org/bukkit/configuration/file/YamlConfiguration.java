// Stand-in for the Paper/Bukkit API (org.bukkit.configuration.file.YamlConfiguration): YAML via snakeyaml, block style, comments written as # lines.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setSplitLines(false);
        dumper.setAllowUnicode(true);
        dumper.setProcessComments(true);
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        Representer representer = new Representer(dumper);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        yaml = new Yaml(new SafeConstructor(loader), representer, dumper, loader);
    }

    @Override
    public String saveToString() {
        // No header and no inline comments are written, and the indent is fixed at 2, whereas
        // Bukkit takes these from options() and getInlineComments.
        Map<String, Object> data = toPlainMap();
        if (data.isEmpty()) return "";
        Node node = yaml.represent(data);
        addComments(node, "");
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        return out.toString();
    }

    private void addComments(Node node, String prefix) {
        if (!(node instanceof MappingNode mapping)) return;
        for (NodeTuple t : mapping.getValue()) {
            if (!(t.getKeyNode() instanceof ScalarNode key)) continue;
            String path = prefix + key.getValue();
            List<String> comments = getComments(path);
            if (!comments.isEmpty()) {
                List<CommentLine> lines = new ArrayList<>();
                for (String c : comments) {
                    lines.add(c == null || c.isEmpty()
                            ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                            : new CommentLine(null, null, " " + c, CommentType.BLOCK));
                }
                key.setBlockComments(lines);
            }
            addComments(t.getValueNode(), path + ".");
        }
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            // Loading drops every comment in the text, so getComments gives nothing after a load;
            // Bukkit reads comments back when options().parseComments() is true, its default.
            input = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        map.clear();
        if (input == null) return;
        if (!(input instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a Map.");
        for (Map.Entry<?, ?> e : m.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> child) createSection(key, child);
            else set(key, e.getValue());
        }
    }

    /** Loads a file; a missing or broken file gives an empty configuration (broken ones are logged), never an exception. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException | RuntimeException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException | RuntimeException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
