// Stand-in for the Paper/Bukkit API (org.bukkit.inventory.Inventory): only the members the plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    InventoryHolder getHolder();
    /** Paper: the holder, optionally as a snapshot. */
    InventoryHolder getHolder(boolean useSnapshot);
    int getSize();
    InventoryType getType();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    /** Adds the items; returns the leftovers by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    void clear();
}
