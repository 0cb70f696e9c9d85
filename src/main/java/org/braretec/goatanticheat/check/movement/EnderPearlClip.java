/*
 * Detects ender pearl teleports that end below the thrower's floor or inside a solid block.
 * onLaunch stores, per player, the launch time in fractional milliseconds, the pitch and whether
 * the player had support; onTeleport fetches that record for each pearl teleport and passes it
 * with the from and to locations to DownwardFloorClipDetector. A confirmed floor-clip match flags
 * and returns; otherwise the landing spot is checked with OverlapFinder. The launchTracker state
 * is shared by both handlers and cleared in clearData.
 */
package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.enderpearlclip.DownwardFloorClipDetector;
import org.braretec.goatanticheat.check.movement.enderpearlclip.LaunchTracker;
import org.braretec.goatanticheat.check.movement.enderpearlclip.OverlapFinder;
import org.braretec.goatanticheat.violation.ViolationManager;

public class EnderPearlClip extends Check implements Listener {

    // Pitch at/above this means the shot was (nearly) straight down.
    private static final float DOWN_PITCH = 80f;
    // Max gap between launch and landing to correlate (pearl flight time).
    private static final long LAUNCH_WINDOW_MS = 6000L;

    /**
     * Keyed by player UUID: written by onLaunch, read through take by onTeleport.
     */
    private final LaunchTracker launchTracker = new LaunchTracker();

    public EnderPearlClip(ViolationManager violationManager) {
        super("EnderPearlClip", "Movement", violationManager);
    }

    @EventHandler
    public void onLaunch(ProjectileLaunchEvent event) {
        if (!isEnabled()) return;
        // Pearls from non-player shooters such as dispensers are never recorded.
        if (!(event.getEntity() instanceof EnderPearl pearl)) return;
        if (!(pearl.getShooter() instanceof Player player)) return;

        Location loc = player.getLocation();
        // nanoTime scaled to milliseconds is the same clock onTeleport uses, so the gap between
        // the two readings is the flight time and is unaffected by wall-clock changes.
        launchTracker.record(player.getUniqueId(),
                System.nanoTime() / 1_000_000.0,
                loc.getPitch(),
                MovementPhysics.hasSupport(loc, 0.1)
        );
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        if (!isEnabled()) return;
        // Command or plugin teleports are skipped; only pearl landings are judged.
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) return;

        Player player = event.getPlayer();
        Location to = event.getTo();
        // Bukkit allows a null destination, and both signals need one.
        if (to == null) return;
        Location from = event.getFrom();

        // Fetched for every pearl teleport, before either signal is tested.
        LaunchTracker.LaunchInfo launch = launchTracker.take(player.getUniqueId());

        // Example: a pearl thrown at pitch 85 that lands 1.2 s later is inside both the 80 degree
        // pitch limit and the 6000 ms window passed here.
        DownwardFloorClipDetector.Evaluation ev = DownwardFloorClipDetector.evaluate(
                launch, System.nanoTime() / 1_000_000.0, LAUNCH_WINDOW_MS, DOWN_PITCH, from, to);
        if (ev.matched()) {
            debugLog(player, String.format(
                    "pearl thrown pitch=%.1f from supported ground landed %.2f below, horiz=%.2f",
                    launch.pitch(), ev.drop(), ev.horiz()));
            if (confirmationTracker.recordAndCheck(player.getUniqueId(), getConfirmationsNeeded())) {
                flag(player, String.format(
                        "ender pearl thrown straight down (pitch %.0f) landed %.2f blocks below the floor " +
                                "(floor clip)", launch.pitch(), ev.drop()));
                // Returning stops the overlap signal from recording or flagging the same landing a
                // second time.
                return;
            }
        }

        // Signal 2: landing world-block overlaps a solid block (clip INTO a block).
        Block hit = OverlapFinder.findOverlap(to);
        // A null result means the landing point overlaps no solid block.
        if (hit != null) {
            UUID id = player.getUniqueId();
            debugLog(player, "pearl landing overlaps solid block at "
                    + hit.getX() + "," + hit.getY() + "," + hit.getZ());
            if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
                flag(player, String.format("ender pearl landing overlaps solid %s at (%d,%d,%d)",
                        hit.getType(), hit.getX(), hit.getY(), hit.getZ()));
            }
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        // Drops the pending launch record as well as the base-class counters.
        launchTracker.remove(playerId);
    }
}
