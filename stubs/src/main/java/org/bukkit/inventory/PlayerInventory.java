// Stand-in for the Paper/Bukkit API (org.bukkit.inventory.PlayerInventory): only the members the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    @Override
    HumanEntity getHolder();
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
    ItemStack getBoots();
    ItemStack[] getStorageContents();
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
}
