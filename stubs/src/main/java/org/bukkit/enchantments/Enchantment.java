// Stand-in for the Paper/Bukkit API (org.bukkit.enchantments.Enchantment): only the members the plug-in calls.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Enchantments as static constants with their vanilla max level. */
public final class Enchantment implements Keyed {
    private static final List<Enchantment> VALUES = new ArrayList<>();

    public static final Enchantment AQUA_AFFINITY = new Enchantment("AQUA_AFFINITY", 1);
    public static final Enchantment SHARPNESS = new Enchantment("SHARPNESS", 5);
    public static final Enchantment EFFICIENCY = new Enchantment("EFFICIENCY", 5);
    public static final Enchantment LUNGE = new Enchantment("LUNGE", 3);

    private final String name;
    private final NamespacedKey key;
    /**
     * Stored but never exposed; Bukkit's Enchantment offers getMaxLevel(), which this stub lacks.
     */
    private final int maxLevel;

    private Enchantment(String name, int maxLevel) {
        this.name = name;
        this.key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
        this.maxLevel = maxLevel;
        VALUES.add(this);
    }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return "Enchantment[" + key + "]"; }
}
