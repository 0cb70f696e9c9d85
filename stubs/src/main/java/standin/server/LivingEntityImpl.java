// Stand-in server for the Paper host: living entities (health, potion effects, attributes, eye height, damage events).
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntityImpl extends EntityImpl implements LivingEntity {

    protected double health = 20;
    protected boolean gliding, swimming;
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final Map<Attribute, AttributeInstanceImpl> attributes = new HashMap<>();

    public LivingEntityImpl(WorldImpl world, EntityType type, Location location, UUID uuid, double width, double height) {
        super(world, type, location, uuid, width, height);
    }

    @Override
    void tick() {
        // Effects run out as the game counts them: one tick at a time; infinite ones stay.
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.isInfinite()) continue;
            if (e.getDuration() <= 1) effects.remove(e.getType());
            else effects.put(e.getType(), new PotionEffect(e.getType(), e.getDuration() - 1, e.getAmplifier(),
                    e.isAmbient(), e.hasParticles(), e.hasIcon()));
        }
    }

    @Override public double getEyeHeight() { return getHeight() * 0.85; }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    @Override public double getHealth() { return health; }

    /** Bukkit's plain damage: a CUSTOM damage event, then the loss of health. */
    public void damage(double amount) {
        hurt(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount));
    }

    /** Fires the damage event (by-entity events share the list); unless cancelled, health drops. */
    public boolean hurt(EntityDamageEvent event) {
        if (isDead()) return false;
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        // Every call takes health at once; there are no invulnerability ticks between hits as in
        // the game.
        health = Math.max(0, health - event.getFinalDamage());
        if (this instanceof PlayerImpl p) Out.line(p.getName(), String.format(java.util.Locale.ROOT, "hurt: %s %.1f (health %.1f)",
                event.getCause(), event.getFinalDamage(), health));
        if (health <= 0) die(event instanceof EntityDamageByEntityEvent by ? by.getDamager() : null);
        return true;
    }

    protected void die(Entity killer) {
        dead = true;
        // Drops are an empty list and experience is 0 here, where the game passes the entity's
        // loot and experience.
        server.getPluginManager().callEvent(new EntityDeathEvent(this, new ArrayList<>(), 0));
        remove();
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute is created on demand here; Bukkit answers null for one the entity does not
        // have.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstanceImpl(this, a));
    }

    public boolean addPotionEffect(PotionEffect effect) {
        // Always replaces an effect of the same type and fires no EntityPotionEffectEvent; the
        // game keeps a stronger one and fires the event.
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    @Override public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    /** Amplifier of the effect, or -1 without it. */
    int amplifier(PotionEffectType type) {
        PotionEffect e = effects.get(type);
        return e == null ? -1 : e.getAmplifier();
    }

    /** A ladder, vine, scaffolding or other climbable block at the feet. */
    @Override
    public boolean isClimbing() {
        return Shapes.isClimbable(world.type(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
    }

    @Override public boolean isGliding() { return gliding; }
    @Override public boolean isSwimming() { return swimming; }
    @Override public boolean isRiptiding() { return false; }
    @Override public boolean isSleeping() { return false; }
    @Override public boolean isHandRaised() { return false; }
    @Override public ItemStack getActiveItem() { return new ItemStack(org.bukkit.Material.AIR); }
}
