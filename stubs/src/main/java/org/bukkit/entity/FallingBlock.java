// Stand-in for the Paper/Bukkit API (org.bukkit.entity.FallingBlock): only the members the plug-in calls.
package org.bukkit.entity;

public interface FallingBlock extends Entity {
}
