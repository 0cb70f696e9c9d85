// Stand-in for the Paper/Bukkit API (org.bukkit.event.player.PlayerFishEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;
    private Entity entity;
    private State state;

    public PlayerFishEvent(Player who, Entity entity, State state) {
        super(who);
        this.entity = entity;
        this.state = state;
    }

    public State getState() { return state; }
    /**
     * Only three states here; Bukkit's State also has CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT and
     * REEL_IN, among others.
     */
    public enum State { FISHING, CAUGHT_FISH, BITE }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
