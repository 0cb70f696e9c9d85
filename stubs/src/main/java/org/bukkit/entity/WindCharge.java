// Stand-in for the Paper/Bukkit API (org.bukkit.entity.WindCharge): only the members the plug-in calls.
package org.bukkit.entity;

public interface WindCharge extends Projectile {
}
