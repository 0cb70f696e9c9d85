// Stand-in server for the Paper host: an attribute's value = base + the held item's modifier, times sprint/potion multipliers.
package standin.server;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

public final class AttributeInstanceImpl implements AttributeInstance {

    private final LivingEntityImpl owner;
    private final Attribute attribute;
    private double base;

    AttributeInstanceImpl(LivingEntityImpl owner, Attribute attribute) {
        this.owner = owner;
        this.attribute = attribute;
        this.base = defaultBase(attribute, owner instanceof Player);
    }

    private static double defaultBase(Attribute a, boolean player) {
        if (a == Attribute.MAX_HEALTH) return 20;
        if (a == Attribute.ATTACK_DAMAGE) return player ? 1 : 2;
        if (a == Attribute.ATTACK_SPEED) return 4;
        // The game gives each mob type its own movement speed, but every non-player gets 0.23
        // here.
        if (a == Attribute.MOVEMENT_SPEED) return player ? 0.1 : 0.23;
        if (a == Attribute.FLYING_SPEED) return 0.4;
        if (a == Attribute.SCALE || a == Attribute.FALL_DAMAGE_MULTIPLIER || a == Attribute.BLOCK_BREAK_SPEED) return 1;
        if (a == Attribute.STEP_HEIGHT) return 0.6;
        if (a == Attribute.JUMP_STRENGTH) return 0.42;
        if (a == Attribute.GRAVITY) return 0.08;
        if (a == Attribute.SAFE_FALL_DISTANCE) return 3;
        if (a == Attribute.BLOCK_INTERACTION_RANGE) return 4.5;
        if (a == Attribute.ENTITY_INTERACTION_RANGE) return 3;
        if (a == Attribute.SUBMERGED_MINING_SPEED) return 0.2;
        if (a == Attribute.SNEAKING_SPEED) return 0.3;
        if (a == Attribute.FOLLOW_RANGE) return 32;
        return 0;
    }

    @Override public void setBaseValue(double value) { base = value; }

    @Override
    public double getValue() {
        // Only the held item, sprinting, Speed and Slowness shape the value; Bukkit's value also
        // applies every other attribute modifier, such as armor, the Strength and Weakness effects
        // on attack damage and Haste on attack speed.
        double v = base;
        if (owner instanceof PlayerImpl p) {
            ItemStack hand = p.getInventory().getItemInMainHand();
            Material m = hand == null ? Material.AIR : hand.getType();
            if (attribute == Attribute.ATTACK_DAMAGE) v += itemDamage(m);
            if (attribute == Attribute.ATTACK_SPEED) v += itemSpeed(m) - 4;
        }
        if (attribute == Attribute.MOVEMENT_SPEED) {
            if (owner instanceof Player p && p.isSprinting()) v *= 1.3;
            int speed = owner.amplifier(PotionEffectType.SPEED), slow = owner.amplifier(PotionEffectType.SLOWNESS);
            if (speed >= 0) v *= 1 + 0.2 * (speed + 1);
            if (slow >= 0) v *= Math.max(0, 1 - 0.15 * (slow + 1));
        }
        return v;
    }

    private static void tier(String n, double wood, double stone, double iron, double gold, double diamond, double netherite,
                             double[] out) {
        out[0] = n.startsWith("WOODEN_") ? wood : n.startsWith("STONE_") ? stone : n.startsWith("IRON_") ? iron
                : n.startsWith("GOLDEN_") ? gold : n.startsWith("DIAMOND_") ? diamond : netherite;
    }

    /** Attack damage the held item adds to the base 1 (total minus 1), as the 1.21 items give it. */
    static double itemDamage(Material m) {
        String n = m.name();
        double[] v = {0};
        if (n.endsWith("_SWORD")) tier(n, 3, 4, 5, 3, 6, 7, v);
        else if (n.endsWith("_AXE") && !n.endsWith("PICKAXE")) tier(n, 6, 8, 8, 6, 8, 9, v);
        else if (n.endsWith("_PICKAXE")) tier(n, 1, 2, 3, 1, 4, 5, v);
        else if (n.endsWith("_SHOVEL")) tier(n, 1.5, 2.5, 3.5, 1.5, 4.5, 5.5, v);
        else if (m == Material.TRIDENT) v[0] = 8;
        else if (m == Material.MACE) v[0] = 5;
        return v[0];
    }

    /** Attack speed with the held item (4 with an empty hand or a non-weapon). */
    static double itemSpeed(Material m) {
        String n = m.name();
        double[] v = {4};
        if (n.endsWith("_SWORD")) v[0] = 1.6;
        else if (n.endsWith("_AXE") && !n.endsWith("PICKAXE")) tier(n, 0.8, 0.8, 0.9, 1.0, 1.0, 1.0, v);
        else if (n.endsWith("_PICKAXE")) v[0] = 1.2;
        else if (n.endsWith("_SHOVEL")) v[0] = 1.0;
        else if (n.endsWith("_HOE")) tier(n, 1, 2, 3, 1, 4, 4, v);
        else if (m == Material.TRIDENT) v[0] = 1.1;
        else if (m == Material.MACE) v[0] = 0.6;
        return v[0];
    }
}
