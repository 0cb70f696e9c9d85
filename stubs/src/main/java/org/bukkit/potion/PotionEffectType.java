// Stand-in for the Paper/Bukkit API (org.bukkit.potion.PotionEffectType): only the members the plug-in calls.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Effect types as static constants. */
public final class PotionEffectType implements Keyed {
    private static final List<PotionEffectType> VALUES = new ArrayList<>();

    /**
     * Only the types declared here exist, so getByName finds none of the game's other effects,
     * such as instant health, nausea or hunger, and there is no values() or getByKey as Bukkit
     * has.
     */
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS");
    public static final PotionEffectType HASTE = new PotionEffectType("HASTE");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("MINING_FATIGUE");
    public static final PotionEffectType STRENGTH = new PotionEffectType("STRENGTH");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("JUMP_BOOST");
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("FIRE_RESISTANCE");
    public static final PotionEffectType WATER_BREATHING = new PotionEffectType("WATER_BREATHING");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("INVISIBILITY");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("NIGHT_VISION");
    public static final PotionEffectType WEAKNESS = new PotionEffectType("WEAKNESS");
    public static final PotionEffectType POISON = new PotionEffectType("POISON");
    public static final PotionEffectType WITHER = new PotionEffectType("WITHER");
    public static final PotionEffectType ABSORPTION = new PotionEffectType("ABSORPTION");
    public static final PotionEffectType GLOWING = new PotionEffectType("GLOWING");
    public static final PotionEffectType LEVITATION = new PotionEffectType("LEVITATION");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("SLOW_FALLING");
    public static final PotionEffectType CONDUIT_POWER = new PotionEffectType("CONDUIT_POWER");
    public static final PotionEffectType DOLPHINS_GRACE = new PotionEffectType("DOLPHINS_GRACE");
    public static final PotionEffectType DARKNESS = new PotionEffectType("DARKNESS");

    private final String name;
    private final NamespacedKey key;

    private PotionEffectType(String name) {
        this.name = name;
        this.key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
        VALUES.add(this);
    }

    @Override
    public NamespacedKey getKey() { return key; }

    public String getName() { return name; }

    /** By constant name or key path, ignoring case; null if unknown. */
    public static PotionEffectType getByName(String name) {
        // A null name just yields null here, where Bukkit's null check throws
        // IllegalArgumentException.
        for (PotionEffectType t : VALUES) if (t.name.equalsIgnoreCase(name) || t.key.getKey().equalsIgnoreCase(name)) return t;
        return null;
    }

    @Override
    public String toString() { return "PotionEffectType[" + key + "]"; }
}
