// Stand-in for the Paper/Bukkit API (org.bukkit.persistence.PersistentDataContainer): only the members the plug-in calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    /** The value, or null when absent; throws IllegalArgumentException when stored under another primitive type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
