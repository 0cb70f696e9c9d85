/*
 * Flags block placements by players allowed to fly outside creative mode, skipping scaffolding and
 * vehicles. Each qualifying placement feeds a fixed, sensitivity-scaled confidence into a
 * per-player accumulator. Only when the accumulator signals does the check record a violation,
 * flag, and test the threshold. clearData drops the accumulator state.
 */
package org.braretec.goatanticheat.check.world;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.world.airplaceallowflight.ConfidenceAccumulator;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * AirPlace sub-detection (Type F): placing blocks with allowFlight outside
 * of creative.
 *
 * Detection:
 *   player.getAllowFlight() == true
 *   AND gamemode != CREATIVE
 *   on a non-scaffolding BlockPlaceEvent while not in a vehicle.
 *
 * Confidence:
 *   Fixed 0.55 per event (scaled by sensitivity), accumulated by
 *   {@link ConfidenceAccumulator} before a flag is emitted.
 */
public class AirPlaceAllowFlight extends Check implements Listener {

    private final ConfidenceAccumulator confidenceAccumulator = new ConfidenceAccumulator();

    public AirPlaceAllowFlight(ViolationManager violationManager) {
        super("AirPlaceAllowFlight", "World", violationManager);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!isEnabled()) return;
        if (event.isCancelled()) return;
        if (event.getItemInHand().getType() == Material.SCAFFOLDING
            || event.getBlockPlaced().getType() == Material.SCAFFOLDING) {
            return;
        }

        Player player = event.getPlayer();
        if (!player.getAllowFlight()) return;
        // Comparing the enum name keeps survival, adventure and spectator players with flight in
        // scope.
        if (player.getGameMode().name().equals("CREATIVE")) return;
        if (player.isInsideVehicle()) return;

        UUID id = player.getUniqueId();
        double baseConf = applySensitivity("F", 0.55);
        // Scaled confidence under 0.25 is dropped before any state is touched.
        if (baseConf < 0.25) return;
        // Gain runs from 1.0 to 2.0; e.g. baseConf 0.55 gives gain 1.55.
        double gain = 1.0 + 1.0 * Math.min(1.0, baseConf);
        if (!confidenceAccumulator.accumulate(id, gain, baseConf, 0.50)) return;

        vlTracker.addViolation(id, baseConf, 0.25, 1.2, 3.5);
        flag(player, "Type F", String.format(
            "allowFlight while placing conf=%.2f", baseConf));
        // checkAndReset runs after addViolation, so this event's violation is included in the
        // threshold test.
        vlTracker.checkAndReset(id, getThreshold());
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        confidenceAccumulator.remove(playerId);
    }
}
