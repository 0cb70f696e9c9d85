// Stand-in for the Paper/Bukkit API (org.bukkit.Sound): only the members the plug-in calls.
package org.bukkit;

/**
 * A final class here; recent Bukkit declares Sound as an interface.
 */
public final class Sound implements Keyed {
    public static final Sound ENTITY_GENERIC_EXPLODE = new Sound("ENTITY_GENERIC_EXPLODE", "entity.generic.explode");
    public static final Sound ENTITY_WITHER_DEATH = new Sound("ENTITY_WITHER_DEATH", "entity.wither.death");

    private final String name;
    private final NamespacedKey key;

    private Sound(String name, String key) {
        this.name = name;
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return name; }
}
