// Stand-in for the Paper/Bukkit API (org.bukkit.inventory.Inventory): only the members the plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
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
    void setContents(ItemStack[] items);
    /** Adds the items; returns the leftovers by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    void clear();
    List<HumanEntity> getViewers();
    int first(Material material);
    boolean contains(Material material);
}
