// Stand-in for the Paper/Bukkit API (org.bukkit.event.player.PlayerRiptideEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps the trident item but offers no getItem, unlike Bukkit.
 */
public class PlayerRiptideEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    private ItemStack item;

    public PlayerRiptideEvent(Player who, ItemStack item) {
        super(who);
        this.item = item;
    }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
