// Stand-in for the Paper/Bukkit API (org.bukkit.entity.Boat): only the members the plug-in calls.
package org.bukkit.entity;

public interface Boat extends Vehicle {
}
