// Stand-in for the Paper/Bukkit API (org.bukkit.event.inventory.InventoryClickEvent): slot and inventory derived from the raw slot.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Takes no slot type or inventory action, unlike Bukkit's constructor.
 */
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList handlers = new HandlerList();
    private final int rawSlot;
    private final int whichSlot;
    private final Inventory clickedInventory;
    private final ClickType click;
    private final int hotbarKey;
    private ItemStack current;

    /** rawSlot below 0 (e.g. -999) is a click outside the window. */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarKey) {
        super(view);
        this.rawSlot = rawSlot;
        this.whichSlot = rawSlot < 0 ? rawSlot : view.convertSlot(rawSlot);
        this.clickedInventory = rawSlot < 0 ? null : view.getInventory(rawSlot);
        this.click = click;
        this.hotbarKey = hotbarKey;
    }

    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return whichSlot; }
    public Inventory getClickedInventory() { return clickedInventory; }
    public ClickType getClick() { return click; }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }

    public ItemStack getCurrentItem() {
        if (current != null) return current;
        return clickedInventory == null ? null : clickedInventory.getItem(whichSlot);
    }

    public ItemStack getCursor() { return getView().getPlayer().getItemOnCursor(); }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
