// Stand-in for the Paper/Bukkit API (org.bukkit.event.entity.EntityDamageEvent): its HandlerList is shared with EntityDamageByEntityEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;
    private final DamageCause cause;
    private double damage;
    private double finalDamage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) { this(damagee, cause, damage, damage); }

    /** finalDamage: damage after armour and effects, as the server computed it. */
    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage, double finalDamage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
        this.finalDamage = finalDamage;
    }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }

    /**
     * Returns the value given to the constructor, unlike Bukkit, which totals the damage
     * modifiers.
     */
    public double getFinalDamage() { return finalDamage; }
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }

    public enum DamageCause {
        CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, SUFFOCATION, FALL, FIRE, FIRE_TICK, LAVA, DROWNING,
        BLOCK_EXPLOSION, ENTITY_EXPLOSION, STARVATION, POISON, WITHER, THORNS, CUSTOM, FLY_INTO_WALL, HOT_FLOOR,
        CRAMMING, FREEZE
    }
}
