// Stand-in for the Paper/Bukkit API (org.bukkit.event.inventory.InventoryDragEvent).
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit, the converted container slots, old cursor and drag type have no getters, and
 * there is no setCursor, so the cursor stays as given.
 */
public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList handlers = new HandlerList();
    private final Map<Integer, ItemStack> addedItems;
    private final Set<Integer> containerSlots = new LinkedHashSet<>();
    private final ItemStack oldCursor;
    private final boolean right;
    private ItemStack newCursor;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.right = right;
        this.addedItems = Collections.unmodifiableMap(new LinkedHashMap<>(slots));
        for (Integer raw : slots.keySet()) containerSlots.add(what.convertSlot(raw));
    }

    public Map<Integer, ItemStack> getNewItems() { return addedItems; }
    public ItemStack getCursor() { return newCursor; }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
