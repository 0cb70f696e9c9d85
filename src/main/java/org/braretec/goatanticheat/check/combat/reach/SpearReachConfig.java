package org.braretec.goatanticheat.check.combat.reach;

import org.bukkit.entity.Player;
import org.braretec.goatanticheat.config.ConfigManager;

/**
 * Extended reach allowance for the spear item family.
 *
 * <ul>
 *   <li>{@code checks.Reach.max_distance} -- baseline reach
 *       (3.1 by default).</li>
 *   <li>{@code checks.Reach.max_distance_spear} -- spear reach
 *       (4.6 by default).</li>
 * </ul>
 */
public final class SpearReachConfig {

    private SpearReachConfig() {}

    /** Baseline reach budget. */
    public static double getMaxDistance() {
        return ConfigManager.getInstance().getConfig()
                .getDouble("checks.Reach.max_distance", 3.1);
    }

    /**
     * Per-player ceiling: {@code max_distance_spear} when the main-hand
     * item's material name contains SPEAR, otherwise the baseline
     * {@code max_distance}.
     */
    public static double getMaxDistanceFor(Player player) {
        final var mainHand = player.getInventory().getItemInMainHand().getType();
        if (mainHand.name().contains("SPEAR")) {
            return ConfigManager.getInstance().getConfig().getDouble("checks.Reach.max_distance_spear", 4.6);
        }
        return getMaxDistance();
    }
}
