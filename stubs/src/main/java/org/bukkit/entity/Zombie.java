// Stand-in for the Paper/Bukkit API (org.bukkit.entity.Zombie): only the members the plug-in calls.
package org.bukkit.entity;

public interface Zombie extends Monster {
}
