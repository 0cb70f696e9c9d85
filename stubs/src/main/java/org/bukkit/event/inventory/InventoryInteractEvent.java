// Stand-in for the Paper/Bukkit API (org.bukkit.event.inventory.InventoryInteractEvent): a player's action inside an open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/**
 * Tracks cancellation through a Result but, unlike Bukkit, has no getResult or setResult.
 */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private Result result = Result.DEFAULT;

    public InventoryInteractEvent(InventoryView transaction) { super(transaction); }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }

    public boolean isCancelled() { return result == Result.DENY; }
    public void setCancelled(boolean toCancel) { result = toCancel ? Result.DENY : Result.DEFAULT; }
}
