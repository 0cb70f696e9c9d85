package org.braretec.goatanticheat.check.combat.killaura;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.core.GoatAntiCheat;
import org.braretec.goatanticheat.detection.ExemptionManager;

/**
 * Shared exemption gate for the combat checks: grace periods (join/teleport/respawn/world
 * change) and a client flagged unstable by the network state manager.
 */
public final class CombatExempt {

    private CombatExempt() {}

    /** Hard exemptions only (grace periods). */
    public static boolean skip(final UUID id) {
        final ExemptionManager m = ExemptionManager.getInstance();
        // Any one of the four grace reasons is enough to skip.
        return m.isExempt(id, ExemptionManager.Reason.JOIN)
                || m.isExempt(id, ExemptionManager.Reason.TELEPORT)
                || m.isExempt(id, ExemptionManager.Reason.RESPAWN)
                || m.isExempt(id, ExemptionManager.Reason.WORLD_CHANGE);
    }

    /** Whether the player's connection is currently unstable; false if that cannot be determined. */
    public static boolean networkUnstable(final Player player) {
        try {
            return GoatAntiCheat.getInstance()
                    .getNetworkStateManager().isUnstable(player);
        } catch (final Throwable t) {
            return false;
        }
    }

}
