package org.braretec.goatanticheat.check.movement.fakelag;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.core.GoatAntiCheat;

/**
 * Network stability guard — lets checks stand down during unstable connections. */
public final class NetworkStabilityChecker {

    private NetworkStabilityChecker() {}

    /** True when the network state manager reports the player's connection as unstable; false if the lookup fails. */
    public static boolean networkUnstable(Player player) {
        // Any Throwable from the lookup counts as stable, so a failed lookup never makes a check
        // stand down.
        try {
            return GoatAntiCheat.getInstance()
                    .getNetworkStateManager().isUnstable(player);
        } catch (Throwable t) {
            return false;
        }
    }
}
