// Stand-in for the Paper/Bukkit API (org.bukkit.entity.LivingEntity): only the members the plug-in calls.
package org.bukkit.entity;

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

    AttributeInstance getAttribute(Attribute attribute);

    PotionEffect getPotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);

    boolean isClimbing();
    boolean isGliding();
    boolean isSwimming();
    boolean isRiptiding();
    boolean isSleeping();
    /** Paper: whether a hand is raised (using an item). */
    boolean isHandRaised();
    /** Paper: the item being used, or an empty stack. */
    ItemStack getActiveItem();
}
