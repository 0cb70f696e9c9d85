// Stand-in for the Paper/Bukkit API (org.bukkit.event.player.PlayerToggleSprintEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerToggleSprintEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;
    private boolean isSprinting;

    public PlayerToggleSprintEvent(Player who, boolean isSprinting) {
        super(who);
        this.isSprinting = isSprinting;
    }

    public boolean isSprinting() { return isSprinting; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
