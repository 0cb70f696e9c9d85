// Stand-in for the Paper/Bukkit API (org.bukkit.entity.Enemy): only the members the plug-in calls.
package org.bukkit.entity;

public interface Enemy extends LivingEntity {
}
