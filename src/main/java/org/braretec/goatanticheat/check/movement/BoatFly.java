/*
 * Detects boats flying by two separate paths. Vehicle move events take the first player passenger,
 * clear the air run whenever the boat is supported, the server lags, the rider is a spectator or
 * there is no destination, and otherwise feed the boat's Y and a nanosecond timestamp to
 * AirRunTracker, flagging when it returns a reason. The rider's own move events sample the boat's
 * Y away from water and ground, and flag once the window holds enough samples with a net gain of
 * at least 1.5 blocks and a monotonic climb. Each tracker is cleared whenever its innocent
 * condition holds, so only uninterrupted airborne stretches count.
 */
package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.boatfly.AirRunTracker;
import org.braretec.goatanticheat.check.movement.boatfly.AltitudeClimbTracker;
import org.braretec.goatanticheat.check.movement.boatfly.BoatSupportDetector;
import org.braretec.goatanticheat.check.movement.boatfly.NearWaterOrGroundDetector;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Two detections: 1. An unsupported boat air run, tracked from vehicle move events. 2. A sustained,
 * monotonic altitude climb away from water and ground, tracked from the rider's move events.
 */
public class BoatFly extends Check implements Listener {

    /**
     * A net gain of 1.4 blocks stops evaluation, while 1.6 goes on to the monotonic test.
     */
    private static final double SUSTAINED_CLIMB_THRESHOLD = 1.5;

    private final AirRunTracker airRunTracker = new AirRunTracker();
    private final AltitudeClimbTracker altitudeClimbTracker = new AltitudeClimbTracker();

    public BoatFly(ViolationManager violationManager) {
        super("BoatFly", "Movement", violationManager);
    }

    @EventHandler
    public void onVehicleMove(VehicleMoveEvent event) {
        if (!isEnabled()) return;
        if (event.getVehicle() instanceof Boat boat) {
            Player player = null;
            // Only the first player passenger is evaluated; any other riders are ignored.
            for (Entity passenger : boat.getPassengers()) {
                if (passenger instanceof Player p) {
                    player = p;
                    break;
                }
            }
            // A boat with no player rider returns without touching any tracker state.
            if (player == null) return;
            UUID id = player.getUniqueId();

            Location to = event.getTo();

            // reset the air run when there is nothing to evaluate or the boat is supported
            if (to == null || isServerLagging(player) || player.getGameMode() == GameMode.SPECTATOR
                    || BoatSupportDetector.boatSupported(to)) {
                airRunTracker.remove(id);
                return;
            }

            // nanoTime is used because it is monotonic, so a wall-clock change cannot distort
            // elapsedMs.
            long nowNanos = System.nanoTime();
            AirRunTracker.Evaluation ev = airRunTracker.evaluate(id, to.getY(), nowNanos);

            // The first unsupported sample only opens the run; there is nothing yet to compare it
            // with.
            if (ev.started()) {
                return;
            }
            debugLog(player, String.format(
                    "boat air run: climbed=%.2f net=%.2f elapsed=%dms",
                    ev.climbed(), ev.net(), ev.elapsedMs()));
            // A reason is required; a non-null reason still waits for enough confirmations before
            // a flag.
            if (ev.reason() != null && confirmationTracker.recordAndCheck(id, getConfirmationsNeeded()))
                flag(player, ev.reason());
        }
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // Leaving the boat drops the climb window, so the next ride starts with an empty history.
        if (!(player.getVehicle() instanceof Boat boat)) {
            altitudeClimbTracker.remove(id);
            return;
        }
        if (isServerLagging(player)) return;

        // Samples the boat's position rather than the rider's.
        Location loc = boat.getLocation();
        // near water or near solid ground - both innocent.
        if (NearWaterOrGroundDetector.isNearWaterOrGround(loc)) {
            altitudeClimbTracker.remove(id);
            return;
        }

        AltitudeClimbTracker.Sample sample = altitudeClimbTracker.record(id, loc.getY());

        debugLog(player, String.format("y=%.2f samples=%d/%d", loc.getY(), sample.size(), AltitudeClimbTracker.WINDOW_SIZE));

        // Waits until the window holds MIN_SAMPLES before judging gain.
        if (sample.size() < AltitudeClimbTracker.MIN_SAMPLES) return;

        debugLog(player, String.format("netGain=%.2f threshold=%.2f", sample.netGain(), SUSTAINED_CLIMB_THRESHOLD));

        if (sample.netGain() < SUSTAINED_CLIMB_THRESHOLD) return;

        debugLog(player, "monotonicClimb=" + sample.monotonicClimb());

        if (!sample.monotonicClimb()) return;

        if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded()))
            flag(player, String.format(
                "netGain=%.2f blocks over %d samples, airborne+no-water throughout",
                sample.netGain(), sample.size()));

        // Cleared after a full evaluation whether or not a flag was raised, so another detection
        // needs a fresh window.
        altitudeClimbTracker.remove(id);
    }

    /** Clears tracking state when player data is cleared. */
    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        altitudeClimbTracker.remove(playerId);
        airRunTracker.remove(playerId);
    }
}
