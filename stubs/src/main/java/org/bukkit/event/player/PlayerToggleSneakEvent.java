// Stand-in for the Paper/Bukkit API (org.bukkit.event.player.PlayerToggleSneakEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerToggleSneakEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;
    private boolean isSneaking;

    public PlayerToggleSneakEvent(Player who, boolean isSneaking) {
        super(who);
        this.isSneaking = isSneaking;
    }

    public boolean isSneaking() { return isSneaking; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
