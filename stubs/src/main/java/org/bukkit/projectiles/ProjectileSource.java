// Stand-in for the Paper/Bukkit API (org.bukkit.projectiles.ProjectileSource): only the members the plug-in calls.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
