// Stand-in for the Paper/Bukkit API (org.bukkit.event.player.PlayerAnimationType).
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING
}
