// Stand-in for the Paper/Bukkit API (org.bukkit.entity.LivingEntity): only the members the plug-in calls.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getEyeHeight();
    Location getEyeLocation();
    double getHealth();
    void damage(double amount);

    AttributeInstance getAttribute(Attribute attribute);

    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    PotionEffect getPotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);

    boolean isClimbing();
    boolean isGliding();
    void setGliding(boolean gliding);
    boolean isSwimming();
    void setSwimming(boolean swimming);
    boolean isRiptiding();
    boolean isSleeping();
    /** Paper: whether a hand is raised (using an item). */
    boolean isHandRaised();
    /** Paper: the item being used, or an empty stack. */
    ItemStack getActiveItem();
}
