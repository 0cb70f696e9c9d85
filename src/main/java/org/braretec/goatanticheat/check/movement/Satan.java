package org.braretec.goatanticheat.check.movement;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.movement.satan.IdleLavaHoverDetector;
import org.braretec.goatanticheat.check.movement.satan.LavaFeetClassifier;
import org.braretec.goatanticheat.check.movement.satan.SatanExemption;
import org.braretec.goatanticheat.check.movement.satan.ShallowLavaDetector;
import org.braretec.goatanticheat.check.movement.satan.StreakTracker;
import org.braretec.goatanticheat.check.movement.satan.StrictHoverTracker;
import org.braretec.goatanticheat.check.movement.satan.TeleportGraceTracker;
import org.braretec.goatanticheat.check.movement.satan.WobbleTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.SafeLocationTracker;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Satan check - detects standing or jump-hopping in the air directly above a
 * lava pool without ever sinking into it, plus hover wobble in the air.
 *
 * Time spent above lava is accumulated across qualifying ticks (a short gap
 * is forgiven), and a flag fires once the accumulated time passes the
 * threshold for the observed pattern: hovering flags after ~150 ms,
 * jump-hopping after ~900 ms. The move is only cancelled when no teleport
 * grace is active.
 */
public class Satan extends Check implements Listener {

    /** Offset from the block below to the lava surface. */
    private static final double LAVA_SURFACE_OFFSET = 0.9;
    /** Hover on top of lava must persist this long before it flags. */
    private static final long STREAK_FLAG_MS = 150L;
    private static final long STREAK_RESET_MS = 5_000L;
    /** How long a non-qualifying gap is forgiven before the accumulated streak is actually discarded. */
    private static final long ACCUMULATION_GRACE_MS = 400L;
    /** Per-tick vertical movement at or below which a tick counts as hovering. */
    private static final double MAX_HOVER_DELTA_Y = 0.02;

    /** Jump-hopping above a lava pool must persist this long before it flags. */
    private static final long JUMP_HOP_FLAG_MS = 900L;
    /** Length of the teleport grace window started after a flag. */
    private static final long TELEPORT_GRACE_MS = 600L;
    /** Cap on how much elapsed real time can be credited in a single tick. */
    private static final long ACCUMULATION_TICK_CAP_MS = 250L;

    // Per-player tracking
    private final StreakTracker streakTracker = new StreakTracker();
    private final WobbleTracker wobbleTracker = new WobbleTracker();
    private final StrictHoverTracker strictHoverTracker = new StrictHoverTracker();
    private final MovementPhysics.IdleAirWatcher idleWatcher = new MovementPhysics.IdleAirWatcher(20, 4, 0.25);
    /**
     * Grace window started after a lava flag; while it is active, the move
     * itself is not cancelled.
     */
    private final TeleportGraceTracker teleportGraceTracker = new TeleportGraceTracker();

    public Satan(ViolationManager violationManager) {
        super("Satan", "Movement", violationManager);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        Location to = event.getTo();

        // Exempt players drop any partially-accumulated streak.
        if (SatanExemption.isExempt(player)) {
            streakTracker.remove(id);
            return;
        }

        // Hover wobble - checked regardless of what is beneath the player.
        WobbleTracker.Result wobble = wobbleTracker.evaluate(player, id, event.getFrom(), to, isServerLagging(player));
        if (wobble.shouldFlag()) {
            debugLog(player, String.format("hover wobble dy=%.4f x%d", wobble.dy(), WobbleTracker.WOBBLE_EVENTS));
            flag(player, "hover wobble in air (dy alternating +-0.030 for 8+ ticks, no gravity) - " + "Satan/hover");
            // Returning here skips the lava checks for this tick, so the streak gets neither
            // credit nor grace and no safe location is recorded.
            return;
        }

        // Idle watcher - catches a player holding still above lava, which
        // produces no move events for the checks below.
        LavaFeetClassifier.FeetState feetState = LavaFeetClassifier.classify(to);
        // The idle watcher is touched on every move that reaches this point, whatever is below the
        // player. Its callback both flags and teleports to the last safe location.
        idleWatcher.touch(player, IdleLavaHoverDetector::idleSuspect, (p, detail) -> {
            flag(p, detail);
            SafeLocationTracker.getInstance().teleportToSafety(p);
        });

        // Standing in air above lava: hovering (dy ~0) or jump-hopping without
        // ever sinking, accumulated across qualifying ticks.
        if (!feetState.feetGenuinelyInLava() && feetState.standingInAirAboveLava()) {
            // For example, if the block below is at Y=63, the lava surface is taken as 63.9.
            double surfaceY = feetState.belowBlock().getY() + LAVA_SURFACE_OFFSET;

            // Over shallow lava only the strict hover tracker applies; the
            // accumulated streak is given its grace instead.
            if (!ShallowLavaDetector.isDeepEnough(to, surfaceY, LAVA_SURFACE_OFFSET)) {
                if (strictHoverTracker.evaluate(id, event.getFrom(), to, isServerLagging(player))) {
                    flag(player, "hovering (dy=0) in air above lava over shallow liquid for 3+ ticks");
                    SafeLocationTracker.getInstance().teleportToSafety(player);
                    return;
                }
                // A grace rather than a removal, so a brief step over shallow lava does not wipe
                // time already accumulated over deep lava within 400 ms.
                streakTracker.graceOrDiscard(id, System.currentTimeMillis(), ACCUMULATION_GRACE_MS);
                // Shallow-lava positions that did not flag are recorded as safe teleport targets.
                SafeLocationTracker.getInstance().recordSafe(player);
                return;
            }

            PlayerData.MovementSnapshot[] history = data.getMovementHistory();
            // With an empty history, deltaY is 0, which counts as hovering and uses the shorter
            // 150 ms threshold.
            double deltaY = history.length > 0 ? history[history.length - 1].deltaY() : 0.0;
            boolean hovering = Math.abs(deltaY) <= MAX_HOVER_DELTA_Y;
            long now = System.currentTimeMillis();

            // Credit is real time capped at 250 ms per tick. With 50 ms between moves, hovering
            // needs about 3 qualifying ticks and jump-hopping about 18.
            long accumulatedMs = streakTracker.recordQualifyingTick(id, now, ACCUMULATION_TICK_CAP_MS);

            // The threshold follows only this tick's deltaY, while the accumulated time is shared.
            // Time built up while hopping flags at 150 ms as soon as one hovering tick arrives.
            long requiredMs = hovering ? STREAK_FLAG_MS : JUMP_HOP_FLAG_MS;
            debugLog(player, String.format("standingInAirAboveLava streakMs=%d hovering=%s deltaY=%.4f thresholdMs=%d", accumulatedMs, hovering, deltaY, requiredMs));

            if (accumulatedMs < requiredMs) {
                return;
            }

            // Cancel the move unless a teleport grace window is active.
            if (!teleportGraceTracker.isActive(id, now)) {
                // During an active grace window the move stands, but the flag and the teleport or
                // push below still happen.
                event.setTo(event.getFrom());
            }

            // Hover: teleport to the last safe location.
            // Jump-hop: move the player down toward the lava and push them downward.
            flag(player, String.format(hovering ? "standing in air directly above lava for %dms" : "jump-hopping in air above lava without ever sinking for %dms", accumulatedMs));
            if (hovering) {
                SafeLocationTracker.getInstance().teleportToSafety(player);
            } else {
                // Keeps X, Z and facing from the destination and drops Y to 0.3 above the block
                // below. For a block at Y=63 that is 63.3, under the 63.9 surface.
                Location sinkTo = to.clone();
                sinkTo.setY(feetState.belowBlock().getY() + 0.3);
                try {
                    // A failed teleport is swallowed, and the downward velocity is still applied.
                    player.teleportAsync(sinkTo);
                } catch (Exception ignored) { /* teleport failure is ignored */ }
                player.setVelocity(new Vector(0, -0.6, 0));
            }

            // Starts or extends a 600 ms window in which further flags do not cancel moves.
            teleportGraceTracker.extend(id, now, TELEPORT_GRACE_MS);
            // Reset so a continued cheat must re-accumulate.
            streakTracker.resetTo(id, now, 0L);
            return;
        }

        // Not above lava - drop the strict tracker; the accumulated streak
        // only gets its grace period.
        strictHoverTracker.remove(id);
        streakTracker.graceOrDiscard(id, System.currentTimeMillis(), ACCUMULATION_GRACE_MS);
        SafeLocationTracker.getInstance().recordSafe(player);
    }

    @Override
    public void clearData(UUID playerId) {
        // SafeLocationTracker is a shared singleton, so this also clears the safe location that
        // other checks using it would teleport to.
        super.clearData(playerId);
        streakTracker.remove(playerId);
        strictHoverTracker.remove(playerId);
        wobbleTracker.clear(playerId);
        idleWatcher.remove(playerId);
        teleportGraceTracker.remove(playerId);
        SafeLocationTracker.getInstance().clearData(playerId);
    }

}
