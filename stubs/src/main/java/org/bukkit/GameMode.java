// Stand-in for the Paper/Bukkit API (org.bukkit.GameMode): only the members the plug-in calls.
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
