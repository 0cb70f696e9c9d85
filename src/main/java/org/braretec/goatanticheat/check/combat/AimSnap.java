/*
 * Checks player rotation on each move for two patterns. One is a Type B "snap", where a rotation
 * jump of at least 2 degrees shortly after an attack lands within 0.6 degrees of a nearby hitbox
 * center after having been clearly off it. The other is a per-move rotation change above 180
 * degrees. onPacket feeds every packet into ClientPacketTrace, which snapSignature later reads for
 * rotation samples, sequence numbers and timestamps. Per-player state lives in the three tracker
 * fields plus the inherited violation tracker, and clearData must release all of them.
 */
package org.braretec.goatanticheat.check.combat;

import com.comphenix.protocol.events.PacketEvent;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.aimsnap.RecentAttackGate;
import org.braretec.goatanticheat.check.combat.aimsnap.RotationDeltaTracker;
import org.braretec.goatanticheat.check.combat.aimsnap.RotationSequenceGate;
import org.braretec.goatanticheat.check.combat.aimsnap.SnapCenterGeometry;
import org.braretec.goatanticheat.check.combat.aimsnap.SnapEvidenceWindow;
import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;
import org.braretec.goatanticheat.check.combat.killaura.ClientSignatures;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

public class AimSnap extends Check {
    /**
     * Upper bound for yaw or pitch change between two move events; only strictly larger deltas add
     * a violation.
     */
    private static final double MAX_DEGREES_PER_TICK = 180.0;
    private final RotationDeltaTracker rotationDeltaTracker = new RotationDeltaTracker();

    /**
     * 120 ms in nanoseconds, the window after an attack within which a rotation sample still
     * counts for the snap check.
     */
    private static final long SNAP_AFTER_ATTACK_NS = 120_000_000L;
    private static final double SNAP_MIN_JUMP_DEG = 2.0;
    private static final double SNAP_MIN_PRE_ERR_DEG = 1.2;
    private static final double SNAP_CENTER_TOL_DEG = 0.6;
    private static final int SNAP_MIN_SAMPLES = 8;
    private static final double SNAP_MIN_RATIO = 0.7;
    private static final double SNAP_SCAN_RADIUS = 5.5;

    public AimSnap(ViolationManager violationManager) {
        super("AimSnap", "Combat", violationManager);
    }

    private final RotationSequenceGate rotationSequenceGate = new RotationSequenceGate();

    private final SnapEvidenceWindow snapEvidenceWindow = new SnapEvidenceWindow();

    @Override
    public void onPacket(PacketEvent event, PlayerData data) {
        ClientPacketTrace.feed(event);
    }

    /**
     * Runs the Type B chain of gates in order and returns at the first one that fails. Only
     * rotations that clear all gates are recorded as evidence, so the pass ratio reflects
     * post-attack snaps toward a target.
     */
    private void snapSignature(Player player) {
        UUID id = player.getUniqueId();
        long seq = ClientPacketTrace.rotSeq(id);
        // Skips samples whose rotation sequence this gate says should not be processed, so one
        // packet rotation is not counted again on a later move event.
        if (!rotationSequenceGate.recordAndShouldProcess(id, seq)) {
            return; 
        }
        if (CombatExempt.networkUnstable(player)) {
            return;
        }
        ClientPacketTrace.Rot[] rots = ClientPacketTrace.rotations(id);
        if (rots.length < 2) {
            return;
        }
        ClientPacketTrace.Rot cur = rots[rots.length - 1];
        ClientPacketTrace.Rot prev = rots[rots.length - 2];
        // Combined angular jump between the last two packet rotations. For example, a wrapped yaw
        // change of 3 and a pitch change of 4 give hypot 5, which passes the 2-degree minimum.
        double jump = Math.hypot(ClientSignatures.wrap(cur.yaw() - prev.yaw()),
                cur.pitch() - prev.pitch());
        if (jump < SNAP_MIN_JUMP_DEG) {
            return;
        }
        if (!RecentAttackGate.firedAfterAttack(id, cur.tNs(), SNAP_AFTER_ATTACK_NS)) {
            return;
        }
        Location loc = player.getLocation();
        double ex = loc.getX();
        double ey = loc.getY() + player.getEyeHeight();
        double ez = loc.getZ();
        // The eye point is the feet location raised by eye height. Both current and previous
        // angles are passed so the geometry can report the error before and after the jump.
        var target = SnapCenterGeometry.findBestTarget(player, SNAP_SCAN_RADIUS,
                ex, ey, ez, cur.yaw(), cur.pitch(), prev.yaw(), prev.pitch());
        if (!target.found()) {
            return;
        }
        // The aim must have been at least 1.2 degrees off the chosen target before the jump, so a
        // player already on target does not count as snapping.
        if (target.prevErrDeg() < SNAP_MIN_PRE_ERR_DEG) {
            return; 
        }
        // Records whether this snap ended within 0.6 degrees of center. The window decides using
        // the minimum sample count of 8, the ratio of 0.7 and the check threshold, and a flag
        // needs both evaluated and flagged.
        SnapEvidenceWindow.Result result = snapEvidenceWindow.recordAndEvaluate(
                id, target.curErrDeg() <= SNAP_CENTER_TOL_DEG,
                SNAP_MIN_SAMPLES, SNAP_MIN_RATIO, getThreshold());
        if (result.evaluated() && result.flagged()) {
            flag(player, "Type B", String.format(
                    "sau đòn, xoay %.1f độ rơi cách tâm hitbox %.2f độ (%d/%d lần <= %.1f độ)",
                    jump, target.curErrDeg(), result.exact(), result.size(),
                    SNAP_CENTER_TOL_DEG));
        }
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // Exempt players skip only the snap analysis; the rotation-rate check below still runs for
        // them.
        if (!CombatExempt.skip(id)) {
            snapSignature(player);
        }
        float yaw = player.getLocation().getYaw();
        float pitch = player.getLocation().getPitch();
        RotationDeltaTracker.Delta delta = rotationDeltaTracker.recordAndDelta(id, yaw, pitch);
        // No delta from the tracker means there is nothing to compare, so the move is not scored.
        if (delta == null) {
            return;
        }
        if (delta.yawDelta() > MAX_DEGREES_PER_TICK || delta.pitchDelta() > MAX_DEGREES_PER_TICK) {
            vlTracker.addViolation(id);
            // Violations build up per player and flag only once checkAndReset reaches the
            // threshold. Moves within bounds decay the count by the buffer.
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player, String.format("yawDelta=%.1f pitchDelta=%.1f", delta.yawDelta(), delta.pitchDelta()));
            }
        } else {
            vlTracker.decay(id, getBuffer());
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        rotationDeltaTracker.clear(playerId);
        rotationSequenceGate.clear(playerId);
        snapEvidenceWindow.clear(playerId);
    }
}
