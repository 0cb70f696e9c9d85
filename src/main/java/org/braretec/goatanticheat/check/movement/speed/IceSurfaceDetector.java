package org.braretec.goatanticheat.check.movement.speed;

import org.bukkit.Material;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

/**
 * Ice surface test: ICE, PACKED_ICE, BLUE_ICE and FROSTED_ICE.
 */
public final class IceSurfaceDetector {

    private IceSurfaceDetector() {}

    /** {@link MovementPhysics#isSlippery} without slime, which slows rather than speeds up. */
    public static boolean isIce(Material material) {
        return material != Material.SLIME_BLOCK && MovementPhysics.isSlippery(material);
    }
}
