// Stand-in for the Paper/Bukkit API (org.bukkit.event.entity.EntityDamageByEntityEvent): no own HandlerList, so EntityDamageEvent handlers get it.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        this(damager, damagee, cause, damage, damage);
    }

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage, double finalDamage) {
        super(damagee, cause, damage, finalDamage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
