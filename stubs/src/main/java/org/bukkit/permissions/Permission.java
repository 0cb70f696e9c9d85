// Stand-in for the Paper/Bukkit API (org.bukkit.permissions.Permission): a permission declared in plugin.yml.
package org.bukkit.permissions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {
    private final String name;
    private final String description;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
        // Unlike Bukkit, whose getChildren map can be changed, this stub keeps an unmodifiable
        // copy.
        this.children = Collections.unmodifiableMap(new LinkedHashMap<>(children));
    }

    public String getName() { return name; }
    public PermissionDefault getDefault() { return defaultValue; }
    public Map<String, Boolean> getChildren() { return children; }
}
