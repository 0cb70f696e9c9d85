// Stand-in for the Paper/Bukkit API (org.bukkit.event.player.PlayerAnimationEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerAnimationEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;
    private PlayerAnimationType animationType;

    public PlayerAnimationEvent(Player who, PlayerAnimationType animationType) {
        super(who);
        this.animationType = animationType;
    }

    public PlayerAnimationType getAnimationType() { return animationType; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
