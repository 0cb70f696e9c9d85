package org.braretec.goatanticheat.check.world.scaffold;

import org.bukkit.entity.Player;

/**
 * Pure classifier for bridge placements: maps movement + camera state to a
 * canonical tag (`Straight`, `SideJump`, `BackDiagonal`, ...).
 *
 * Two-key output; both entries currently carry the same tag.
 */
public final class BridgeClassifier {

    /** Heading older than this counts as "no signal" - player has stopped. */
    private static final long HEADING_STALE_MS = 400;

    private BridgeClassifier() {}

    /**
     * Returns a 2-element array of bridge tags.
     *
     * @param player  used for onGround / isSprinting and as yaw fallback
     * @param heading cached mx/mz velocity plus timestamp, or null
     * @param camYaw  camera yaw if available, else null
     */
    public static String[] classify(Player player, double[] heading, Float camYaw) {
        boolean jump = !player.isOnGround();
        boolean sprint = player.isSprinting();

        // heading[2] is a millisecond timestamp stored as a double. A stale or missing heading
        // falls through to Tower, Sprint or Straight.
        if (heading != null && System.currentTimeMillis() - (long) heading[2] <= HEADING_STALE_MS) {
            // This uses the same conversion as the aim math, so movement along +Z maps to yaw 0.
            double headingDeg = Math.toDegrees(Math.atan2(heading[1], heading[0])) - 90;
            double camYawDeg = camYaw != null ? camYaw : player.getLocation().getYaw();
            // rel lies in [0, 180]: 0 means moving where the camera faces, and 180 means moving
            // straight backwards.
            double rel = Math.abs((((headingDeg - camYawDeg) % 360) + 540) % 360 - 180);
            if (rel >= 150) {
                return jump ? new String[]{"BackJump", "BackJump"} : new String[]{"Back", "Back"};
            } else if (rel >= 110) {
                return jump ? new String[]{"BackDiagonalJump", "BackDiagonalJump"} : new String[]{"BackDiagonal", "BackDiagonal"};
            } else if (rel >= 60) {
                return jump ? new String[]{"SideJump", "SideJump"} : new String[]{"Side", "Side"};
            } else {
                // The heading is folded into [0, 90) and compared with 45, giving 0 on an exact
                // diagonal and 45 on an axis. A heading of -45 gives 0.
                double axis = Math.abs((((headingDeg % 90) + 90) % 90) - 45);
                if (axis <= 12) {
                    if (jump) return sprint ? new String[]{"SprintDiagonalJump", "SprintDiagonalJump"} : new String[]{"DiagonalJump", "DiagonalJump"};
                    return new String[]{"Diagonal", "Diagonal"};
                }
                // A forward jump is tagged SprintJump whether or not the player is sprinting.
                if (jump) return new String[]{"SprintJump", "SprintJump"};
                return sprint ? new String[]{"Sprint", "Sprint"} : new String[]{"Straight", "Straight"};
            }
        }

        // Being airborne with no fresh heading is read as pillaring straight up.
        if (jump) return new String[]{"Tower", "Tower"};
        return sprint ? new String[]{"Sprint", "Sprint"} : new String[]{"Straight", "Straight"};
    }
}
