// Stand-in for the Paper/Bukkit API (org.bukkit.entity.Pose): only the members the plug-in calls.
package org.bukkit.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, SNEAKING, LONG_JUMPING, DYING, SITTING
}
