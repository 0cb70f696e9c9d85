// Stand-in for the Paper/Bukkit API (org.bukkit.inventory.InventoryView): only the members the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    InventoryType getType();
    /** Raw view slot to the slot index inside its own inventory. */
    int convertSlot(int rawSlot);
    /** The inventory a raw view slot belongs to (null outside the view). */
    Inventory getInventory(int rawSlot);
}
