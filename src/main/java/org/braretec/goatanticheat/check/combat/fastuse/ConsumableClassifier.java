package org.braretec.goatanticheat.check.combat.fastuse;

import org.bukkit.inventory.ItemStack;

/**
 * Treats an item as consumable when its material is edible or its enum name contains POTION.
 */
public final class ConsumableClassifier {

    private ConsumableClassifier() {}

    public static boolean isConsumable(ItemStack item) {
        String name = item.getType().name();
        return item.getType().isEdible() || name.contains("POTION");
    }
}
