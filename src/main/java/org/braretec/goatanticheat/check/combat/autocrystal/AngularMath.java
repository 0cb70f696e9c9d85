/*
 * Angle between two view directions in degrees. The yaw difference is wrapped into -180 to 180, so
 * yaw 350 to 10 counts as 20.
 */
package org.braretec.goatanticheat.check.combat.autocrystal;

public final class AngularMath {

    private AngularMath() {
    }

    public static double angularDistance(float yaw1, float pitch1, float yaw2, float pitch2) {
        double yawDiff = (yaw2 - yaw1) % 360;
        if (yawDiff > 180) yawDiff -= 360;
        if (yawDiff < -180) yawDiff += 360;
        return Math.hypot(yawDiff, pitch2 - pitch1);
    }
}
