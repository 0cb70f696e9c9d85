// Stand-in for the Paper/Bukkit API (org.bukkit.entity.EnderPearl): only the members the plug-in calls.
package org.bukkit.entity;

public interface EnderPearl extends Projectile {
}
