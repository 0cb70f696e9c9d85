// Stand-in for the Paper/Bukkit API (org.bukkit.configuration.MemorySection): in-memory section; sections are created on set, null removes.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final MemorySection root;
    private final String path;
    private final String fullPath;
    /** Comments by full path; held by the root section only. */
    private final Map<String, List<String>> comments;

    /** A root section (a configuration). */
    protected MemorySection() {
        this.parent = null;
        this.root = this;
        this.path = "";
        this.fullPath = "";
        this.comments = new ConcurrentHashMap<>();
    }

    protected MemorySection(MemorySection parent, String path) {
        this.parent = parent;
        this.root = parent.root;
        this.path = path;
        this.fullPath = parent.fullPath.isEmpty() ? path : parent.fullPath + "." + path;
        this.comments = null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        walk(this, "", deep, (k, v) -> out.add(k));
        return out;
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        walk(this, "", deep, out::put);
        return out;
    }

    private static void walk(MemorySection s, String prefix, boolean deep, BiConsumer<String, Object> out) {
        for (Map.Entry<String, Object> e : s.map.entrySet()) {
            String key = prefix + e.getKey();
            out.accept(key, e.getValue());
            if (deep && e.getValue() instanceof MemorySection child) walk(child, key + ".", true, out);
        }
    }

    public boolean contains(String path) { return get(path) != null; }

    public boolean isSet(String path) { return get(path, null) != null; }

    /**
     * Bukkit falls back to the root's default values here; this stub has no defaults, so a missing
     * path gives null.
     */
    public Object get(String path) { return get(path, null); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = parentOf(path, false);
        Object v = section == null ? null : section.map.get(lastKey(path));
        return v == null ? def : v;
    }

    public void set(String path, Object value) {
        if (path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        MemorySection section = parentOf(path, value != null);
        if (section == null) return;
        String key = lastKey(path);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof ConfigurationSection other && other != section.map.get(key)) {
            section.createSection(key, other.getValues(false));
        } else {
            section.map.put(key, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        MemorySection section = parentOf(path, true);
        String key = lastKey(path);
        MemorySection created = new MemorySection(section, key);
        section.map.put(key, created);
        return created;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) section.createSection(key, m);
            else if (e.getValue() instanceof ConfigurationSection cs) section.createSection(key, cs.getValues(false));
            else section.set(key, e.getValue());
        }
        return section;
    }

    /** The section holding the last key of a dotted path; missing sections are created when asked, else null. */
    private MemorySection parentOf(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        // The separator is fixed at '.', whereas Bukkit takes it from the root's
        // options().pathSeparator().
        for (int dot; (dot = path.indexOf('.', start)) != -1; start = dot + 1) {
            String part = path.substring(start, dot);
            if (section.map.get(part) instanceof MemorySection next) {
                section = next;
            } else if (!create) {
                return null;
            } else {
                MemorySection next = new MemorySection(section, part);
                section.map.put(part, next);
                section = next;
            }
        }
        return section;
    }

    private static String lastKey(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object val = get(path, def);
        // Bukkit returns toString() of any non-null value, so a list or section also gives text
        // there; this stub gives def for those.
        return val instanceof String || val instanceof Number || val instanceof Boolean || val instanceof Character ? val.toString() : def;
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public double getDouble(String path) { return getDouble(path, 0); }

    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    public long getLong(String path) { return getLong(path, 0); }

    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    public List<?> getList(String path) { return getList(path, null); }

    public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }

    public boolean isList(String path) { return get(path) instanceof List; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : listOrEmpty(path)) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : listOrEmpty(path)) {
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof Character c) out.add((int) c);
            else if (o instanceof String s) {
                try { out.add(Integer.valueOf(s.trim())); } catch (NumberFormatException ignored) { }
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : listOrEmpty(path)) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    private List<?> listOrEmpty(String path) {
        List<?> l = getList(path);
        return l == null ? List.of() : l;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path, null) instanceof ConfigurationSection cs ? cs : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public List<String> getComments(String path) {
        List<String> c = root.comments.get(absolute(path));
        return c == null ? List.of() : c;
    }

    public void setComments(String path, List<String> comments) {
        // Comments are kept even for paths that hold no value and survive set(path, null), whereas
        // Bukkit's setComments ignores a path that is not set.
        if (comments == null || comments.isEmpty()) root.comments.remove(absolute(path));
        else root.comments.put(absolute(path), List.copyOf(comments));
    }

    private String absolute(String path) { return fullPath.isEmpty() ? path : fullPath + "." + path; }

    /** The section's content as plain nested maps (for dumping). */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof MemorySection s ? s.toPlainMap() : e.getValue());
        }
        return out;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
