/*
 * Decides whether lava is deep enough by probing the three blocks below a point placed
 * lavaSurfaceOffset under surfaceY, at the feet's x and z.
 */
package org.braretec.goatanticheat.check.movement.satan;

import org.bukkit.Location;
import org.bukkit.Material;

public final class ShallowLavaDetector {

    private ShallowLavaDetector() {}

    public static boolean isDeepEnough(Location feet, double surfaceY, double lavaSurfaceOffset) {
        Location probe = feet.clone();
        probe.setY(surfaceY - lavaSurfaceOffset);
        for (int dy = 1; dy <= 3; dy++) {
            Material mat = probe.clone().subtract(0, dy, 0).getBlock().getType();
            // Any solid non-lava block in those three makes it shallow; non-solid blocks such as
            // air do not, so an empty column counts as deep.
            if (mat != Material.LAVA && mat.isSolid()) return false;
        }
        return true;
    }
}
