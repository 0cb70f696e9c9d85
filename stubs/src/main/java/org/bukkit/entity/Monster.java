// Stand-in for the Paper/Bukkit API (org.bukkit.entity.Monster): only the members the plug-in calls.
package org.bukkit.entity;

public interface Monster extends Mob, Enemy {
}
