// Stand-in for the Paper/Bukkit API (org.bukkit.event.player.PlayerItemConsumeEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit, there are no setItem or getHand, so the consumed item cannot be replaced and the
 * hand cannot be read.
 */
public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;
    private ItemStack item;
    private EquipmentSlot hand;

    public PlayerItemConsumeEvent(Player who, ItemStack item, EquipmentSlot hand) {
        super(who);
        this.item = item;
        this.hand = hand;
    }

    public ItemStack getItem() { return item == null ? null : item.clone(); }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
