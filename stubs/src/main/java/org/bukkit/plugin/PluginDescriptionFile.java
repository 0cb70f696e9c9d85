// Stand-in for the Paper/Bukkit API (org.bukkit.plugin.PluginDescriptionFile): plugin.yml read with snakeyaml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private String name;
    private String main;
    private String version;
    private String description;
    private String apiVersion;
    private List<String> authors = List.of();
    private List<String> depend = List.of();
    private List<String> softDepend = List.of();
    private Map<String, Map<String, Object>> commands = Map.of();
    private List<Permission> permissions = List.of();
    private PermissionDefault defaultPerm = PermissionDefault.OP;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public PluginDescriptionFile(Reader reader) throws InvalidDescriptionException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(root instanceof Map<?, ?> map)) throw new InvalidDescriptionException("plugin.yml is not a map");
        loadMap(map);
    }

    /** A description built in code, e.g. for the libraries the server presents as loaded plug-ins. */
    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName.replace(' ', '_');
        this.version = pluginVersion;
        this.main = mainClass;
    }

    private void loadMap(Map<?, ?> map) throws InvalidDescriptionException {
        name = required(map, "name");
        if (!name.matches("^[A-Za-z0-9 _.-]+$")) throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        name = name.replace(' ', '_');
        version = required(map, "version");
        main = required(map, "main");
        if (main.startsWith("org.bukkit.")) throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        description = str(map.get("description"));
        apiVersion = str(map.get("api-version"));
        List<String> a = new ArrayList<>(stringList(map.get("authors")));
        if (map.get("author") != null) a.add(0, str(map.get("author")));
        authors = List.copyOf(a);
        depend = stringList(map.get("depend"));
        softDepend = stringList(map.get("softdepend"));
        // Bukkit rejects a commands entry that is not a map as being of the wrong type, but this
        // stub ignores it and keeps no commands.
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            Map<String, Map<String, Object>> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> pm) {
                    for (Map.Entry<?, ?> p : pm.entrySet()) props.put(String.valueOf(p.getKey()), p.getValue());
                }
                out.put(String.valueOf(e.getKey()), Collections.unmodifiableMap(props));
            }
            commands = Collections.unmodifiableMap(out);
        }
        if (map.get("default-permission") != null) {
            PermissionDefault d = PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
            if (d == null) throw new InvalidDescriptionException("default-permission is not a valid choice");
            defaultPerm = d;
        }
        // Bukkit keeps the permissions map and parses it only when getPermissions is first called,
        // but this stub parses it at once. A bad default here therefore fails the whole
        // description, and a permissions value that is not a map is ignored rather than refused.
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            List<Permission> out = new ArrayList<>();
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Map<?, ?> pm = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
                PermissionDefault d = defaultPerm;
                if (pm.get("default") != null) {
                    d = PermissionDefault.getByName(String.valueOf(pm.get("default")));
                    if (d == null) throw new InvalidDescriptionException("'default' of permission " + e.getKey() + " is not valid");
                }
                Map<String, Boolean> children = new LinkedHashMap<>();
                Object ch = pm.get("children");
                if (ch instanceof Map<?, ?> cm) {
                    // Bukkit accepts only a boolean or a nested permission map as a child's value
                    // and refuses anything else, but this stub counts any value other than false
                    // as true.
                    for (Map.Entry<?, ?> c : cm.entrySet()) children.put(String.valueOf(c.getKey()), !Boolean.FALSE.equals(c.getValue()));
                } else {
                    for (String c : stringList(ch)) children.put(c, true);
                }
                out.add(new Permission(String.valueOf(e.getKey()), str(pm.get("description")), d, children));
            }
            permissions = List.copyOf(out);
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object v = map.get(key);
        if (v == null) throw new InvalidDescriptionException(key + " is not defined");
        return v.toString();
    }

    private static String str(Object o) { return o == null ? null : o.toString(); }

    private static List<String> stringList(Object o) {
        if (o == null) return List.of();
        if (!(o instanceof Iterable<?> it)) return List.of(o.toString());
        List<String> out = new ArrayList<>();
        for (Object x : it) out.add(String.valueOf(x));
        return List.copyOf(out);
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getDepend() { return depend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
    public String getFullName() { return name + " v" + version; }
}
