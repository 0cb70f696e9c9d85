// Stand-in for the Paper/Bukkit API (org.bukkit.entity.Pose): only the members the plug-in calls.
package org.bukkit.entity;

public enum Pose {
    STANDING, FALL_FLYING, SWIMMING, SPIN_ATTACK, SNEAKING
}
