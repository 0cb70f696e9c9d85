// Stand-in for the Paper/Bukkit API (org.bukkit.event.inventory.InventoryType): kinds of inventory with their vanilla sizes.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27, "Chest"), DISPENSER(9, "Dispenser"), DROPPER(9, "Dropper"), CRAFTING(5, "Crafting"), PLAYER(41, "Player"),
    CREATIVE(9, "Creative"), ENDER_CHEST(27, "Ender Chest"), HOPPER(5, "Item Hopper"), SHULKER_BOX(27, "Shulker Box"),
    BARREL(27, "Barrel");

    private final int size;
    private final String title;

    InventoryType(int defaultSize, String defaultTitle) {
        this.size = defaultSize;
        this.title = defaultTitle;
    }

    public String getDefaultTitle() { return title; }
}
