// Stand-in for the Paper API (io.papermc.paper.event.entity.EntityKnockbackEvent): its presence marks the host as Paper.
package io.papermc.paper.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.util.Vector;

public class EntityKnockbackEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final Cause cause;
    /**
     * Stored but unreadable here, while Paper's event lets listeners read and change it through
     * getKnockback and setKnockback.
     */
    private Vector knockback;
    private boolean cancelled;

    public EntityKnockbackEvent(LivingEntity entity, Cause cause, Vector knockback) {
        super(entity);
        this.cause = cause;
        this.knockback = knockback;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Cause getCause() { return cause; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }

    public enum Cause { ENTITY_ATTACK, EXPLOSION }
}
