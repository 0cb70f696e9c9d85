// Stand-in for the Paper/Bukkit API (org.bukkit.event.inventory.ClickType).
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, WINDOW_BORDER_RIGHT, CREATIVE, SWAP_OFFHAND;

    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }

    /**
     * Counts WINDOW_BORDER_RIGHT as a right click, unlike Bukkit.
     */
    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT || this == WINDOW_BORDER_RIGHT; }
}
