// Stand-in for the Paper/Bukkit API (org.bukkit.FluidCollisionMode): only the members the plug-in calls.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}
