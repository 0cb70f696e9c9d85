package org.braretec.goatanticheat.check.combat.macekill;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class MaceDisarmer {
    private MaceDisarmer() {}

    /**
     * Move the held item off the mace: switch to the nearest hotbar slot that does not hold a mace
     * (empty slots count), and only if every hotbar slot is a mace drop all of them. Returns a
     * human-readable log suffix describing what happened.
     */
    public static String disarm(Player attacker) {
        PlayerInventory inv = attacker.getInventory();
        int current = inv.getHeldItemSlot();
        // -1 means no non-mace slot was found. Only a strictly smaller distance replaces the pick,
        // so ties keep the lower slot.
        int nearestNonMaceSlot = -1, nearestDistance = Integer.MAX_VALUE;
        for (int slot = 0; slot < 9; slot++) {
            ItemStack item = inv.getItem(slot);
            // Any material whose name contains MACE counts. An empty slot counts as non-mace, so
            // it is a valid target.
            boolean isMace = item != null && item.getType().name().contains("MACE");
            if (!isMace) {
                int distance = Math.abs(slot - current);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestNonMaceSlot = slot;
                }
            }
        }

        if (nearestNonMaceSlot != -1) {
            inv.setHeldItemSlot(nearestNonMaceSlot);
            return "disarm: switched to nearest non-mace hotbar slot " + nearestNonMaceSlot;
        }
        // Reached only when all nine hotbar slots hold a mace, so every slot is dropped and then
        // emptied.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack item = inv.getItem(slot);
            if (item != null && item.getType().name().contains("MACE")) {
                attacker.getWorld().dropItemNaturally(attacker.getLocation(), item);
                inv.setItem(slot, null);
            }
        }
        return "disarm: all 9 hotbar slots were maces - dropped all to the ground";
    }
}
