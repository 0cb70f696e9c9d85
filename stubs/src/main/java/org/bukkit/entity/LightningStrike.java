// Stand-in for the Paper/Bukkit API (org.bukkit.entity.LightningStrike): only the members the plug-in calls.
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
