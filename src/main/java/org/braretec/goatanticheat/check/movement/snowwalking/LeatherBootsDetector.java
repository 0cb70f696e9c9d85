/*
 * True only for a non-null stack whose type is leather boots; null or any other item gives false.
 */
package org.braretec.goatanticheat.check.movement.snowwalking;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class LeatherBootsDetector {

    private LeatherBootsDetector() {}

    public static boolean isLeatherBoots(ItemStack boots) {
        return boots != null && boots.getType() == Material.LEATHER_BOOTS;
    }
}
