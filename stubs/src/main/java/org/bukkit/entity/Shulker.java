// Stand-in for the Paper/Bukkit API (org.bukkit.entity.Shulker): only the members the plug-in calls.
package org.bukkit.entity;

public interface Shulker extends Mob, Enemy {
}
