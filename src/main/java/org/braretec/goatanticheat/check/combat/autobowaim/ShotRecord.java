/*
 * One bow shot: whether it hit a living target, the release distance, and the yaw and pitch at
 * draw and at release.
 */
package org.braretec.goatanticheat.check.combat.autobowaim;

public record ShotRecord(
        boolean hitLivingTarget,
        double distanceAtRelease,
        double drawYaw,
        double drawPitch,
        double releaseYaw,
        double releasePitch
) {}
