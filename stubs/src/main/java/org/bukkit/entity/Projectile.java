// Stand-in for the Paper/Bukkit API (org.bukkit.entity.Projectile): only the members the plug-in calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
