// Stand-in for the Paper/Bukkit API (org.bukkit.entity.EnderCrystal): only the members the plug-in calls.
package org.bukkit.entity;

public interface EnderCrystal extends Entity {
}
