/*
 * Picks the use action, and with it the speed multiplier, for a player right now: blocking is
 * checked first, then the item type in a fixed order.
 */
package org.braretec.goatanticheat.check.combat.noslowcombat;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Classifies an active "use" action (eat/drink/bow/shield/spear) for speed emulation. */
public final class UseActionClassifier {
    private UseActionClassifier() {}

    public static UseAction classify(Player player) {
        if (player.isBlocking()) return UseAction.BLOCKING_SHIELD;

        ItemStack inUse = player.getActiveItem();
        // With no active item the main-hand type is used, so a held item counts even when it is
        // not being used.
        Material type = inUse != null ? inUse.getType() : player.getInventory().getItemInMainHand().getType();
        String name = type.name();
        // Name matching catches any material whose name holds SPEAR or TRIDENT, ahead of the
        // exact-type tests.
        if (name.contains("SPEAR") || name.contains("TRIDENT")) return UseAction.SPEAR_OR_TRIDENT_CHARGE;
        if (type == Material.SHIELD) return UseAction.BLOCKING_SHIELD;
        if (type == Material.BOW) return UseAction.BOW_DRAW;
        if (type == Material.CROSSBOW) return UseAction.CROSSBOW;
        if (type.isEdible() || type == Material.POTION || type == Material.MILK_BUCKET
                || type == Material.HONEY_BOTTLE) return UseAction.EATING_OR_DRINKING;
        return UseAction.OTHER_USE;
    }
}
