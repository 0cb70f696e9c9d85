package org.braretec.goatanticheat.check.combat.killaura;

import org.bukkit.Location;
import org.braretec.goatanticheat.check.combat.killauralegit.KillauraLegitGeometry;

/**
 * Hình học góc nhìn cho KillAura: yaw/pitch từ mắt tới mắt mục tiêu và độ lệch góc tuyệt đối.
 */
public final class KillAuraGeometry {

    private KillAuraGeometry() {}

    /**
     * Absolute wrapped difference in [0, 180]; the analyzers only compare magnitudes. Reuses the
     * signed wrap of {@link KillauraLegitGeometry#angleDiff}.
     */
    public static double angleDiff(double a, double b) {
        return Math.abs(KillauraLegitGeometry.angleDiff(a, b));
    }

    /** Minecraft yaw from {@code from} towards {@code to}: 0 faces +Z, 90 faces -X. */
    public static double angleYawTo(Location from, Location to) {
        return Math.toDegrees(Math.atan2(-(to.getX() - from.getX()), to.getZ() - from.getZ()));
    }

    /** Minecraft pitch from {@code from} towards {@code to}: negative when looking up. */
    public static double anglePitchTo(Location from, Location to) {
        double horizontal = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        return Math.toDegrees(-Math.atan2(to.getY() - from.getY(), horizontal));
    }
}
