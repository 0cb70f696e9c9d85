// Stand-in for the Paper/Bukkit API (org.bukkit.entity.Mob): only the members the plug-in calls.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
}
