// Stand-in for the Paper/Bukkit API (org.bukkit.attribute.Attribute): only the members the plug-in calls.
package org.bukkit.attribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Entity attributes as static constants (a class here, an interface in the real API). */
public final class Attribute implements Keyed {
    private static final List<Attribute> VALUES = new ArrayList<>();

    public static final Attribute MAX_HEALTH = new Attribute("MAX_HEALTH");
    public static final Attribute FOLLOW_RANGE = new Attribute("FOLLOW_RANGE");
    public static final Attribute KNOCKBACK_RESISTANCE = new Attribute("KNOCKBACK_RESISTANCE");
    public static final Attribute MOVEMENT_SPEED = new Attribute("MOVEMENT_SPEED");
    public static final Attribute FLYING_SPEED = new Attribute("FLYING_SPEED");
    public static final Attribute ATTACK_DAMAGE = new Attribute("ATTACK_DAMAGE");
    public static final Attribute ATTACK_SPEED = new Attribute("ATTACK_SPEED");
    public static final Attribute SCALE = new Attribute("SCALE");
    public static final Attribute STEP_HEIGHT = new Attribute("STEP_HEIGHT");
    public static final Attribute JUMP_STRENGTH = new Attribute("JUMP_STRENGTH");
    public static final Attribute GRAVITY = new Attribute("GRAVITY");
    public static final Attribute SAFE_FALL_DISTANCE = new Attribute("SAFE_FALL_DISTANCE");
    public static final Attribute FALL_DAMAGE_MULTIPLIER = new Attribute("FALL_DAMAGE_MULTIPLIER");
    public static final Attribute BLOCK_INTERACTION_RANGE = new Attribute("BLOCK_INTERACTION_RANGE");
    public static final Attribute ENTITY_INTERACTION_RANGE = new Attribute("ENTITY_INTERACTION_RANGE");
    public static final Attribute BLOCK_BREAK_SPEED = new Attribute("BLOCK_BREAK_SPEED");
    public static final Attribute SUBMERGED_MINING_SPEED = new Attribute("SUBMERGED_MINING_SPEED");
    public static final Attribute SNEAKING_SPEED = new Attribute("SNEAKING_SPEED");

    private final String name;
    private final NamespacedKey key;

    private Attribute(String name) {
        this.name = name;
        this.key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
        VALUES.add(this);
    }

    @Override
    public NamespacedKey getKey() { return key; }

    public static Attribute[] values() { return VALUES.toArray(new Attribute[0]); }

    @Override
    public String toString() { return name; }
}
