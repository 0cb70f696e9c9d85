/*
 * On each player move, when ClientPacketTrace has recorded new rotation packets, takes up to the
 * 24 newest rotations, thins them with ClientSignatures.collapseBursts and asks
 * ClientSignatures.proportionalDecay for a run on yaw and on pitch separately. A long enough run,
 * starting later than the last one counted on that axis and seen while an enemy or player is in
 * view, is fed to a per-player confirmation tracker. A "Type K" flag is raised when that tracker
 * accepts. onPacket feeds every packet into the shared static trace.
 */
package org.braretec.goatanticheat.check.combat.killaura;

import com.comphenix.protocol.events.PacketEvent;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.ConfirmationTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

public class AimAssistDecaySignature extends Check implements Listener {

    /**
     * Shortest run from proportionalDecay that is counted.
     */
    private static final int DECAY_MIN_RUN = 4;
    /**
     * Magnitude in degrees passed to proportionalDecay.
     */
    private static final double DECAY_MIN_MAG_DEG = 1.0;
    /**
     * Floor on confirmations; the configured value is used when it is larger.
     */
    private static final int DECAY_CONFIRMATIONS = 3;

    /**
     * Last rotSeq seen per player, so moves without a new rotation packet are skipped.
     */
    private final Map<UUID, Long> decayRotSeqSeen = new ConcurrentHashMap<>();
    /**
     * Two entries per player, yaw then pitch, updated in place.
     */
    private final Map<UUID, long[]> decayLastEpisodeNs = new ConcurrentHashMap<>();
    private final ConfirmationTracker decayConfirm = new ConfirmationTracker();

    /**
     * Range in blocks and view-cone half-angle used by findNearestLivingTarget.
     */
    private static final double MAX_TRACKING_RANGE = 8.0;
    private static final double VIEW_CONE_DEGREES = 50.0;

    public AimAssistDecaySignature(ViolationManager violationManager) {
        super("AimAssistDecaySignature", "Combat", violationManager);
    }

    @Override
    public void onPacket(PacketEvent event, PlayerData data) {
        // feed ignores a repeat of the same event object, so other checks feeding the same event
        // do not double-record it.
        ClientPacketTrace.feed(event);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        if (CombatExempt.skip(player.getUniqueId())) return;
        decaySignature(player);
    }

    private void decaySignature(Player player) {
        UUID id = player.getUniqueId();

        // Only analyse when new rotation packets have arrived since the last move
        long seq = ClientPacketTrace.rotSeq(id);
        // The sequence is stored before the exemption checks, so a move skipped for an unstable
        // network still consumes the new rotations. A seq of 0 means no rotation has been
        // recorded.
        Long prevSeq = decayRotSeqSeen.put(id, seq);
        if (seq == 0 || (prevSeq != null && prevSeq == seq)) return;

        if (CombatExempt.networkUnstable(player)) return;

        ClientPacketTrace.Rot[] all = ClientPacketTrace.rotations(id);
        // The slice is the newest n entries; fewer than 6 is not analysed.
        int n = Math.min(all.length, 24);
        if (n < 6) return;
        ClientPacketTrace.Rot[] rots = Arrays.copyOfRange(all, all.length - n, all.length);

        long[] t0 = new long[n];
        for (int i = 0; i < n; i++) t0[i] = rots[i].tNs();
        // The burst gap passed is 12 ms (twice 6 ms); the returned indices refer to rots, and n
        // becomes the number kept.
        int[] keep = ClientSignatures.collapseBursts(t0, ClientPacketTrace.BURST_GAP_NS * 2);
        n = keep.length;
        if (n < 6) return;
        long[] t = new long[n];
        float[] yaws = new float[n], pitches = new float[n];
        for (int i = 0; i < n; i++) {
            ClientPacketTrace.Rot r0 = rots[keep[i]];
            t[i] = r0.tNs(); yaws[i] = r0.yaw(); pitches[i] = r0.pitch();
        }

        // Per axis (0 = yaw, 1 = pitch): start time of the last decay episode already counted
        long[] last = decayLastEpisodeNs.computeIfAbsent(id, k -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE});
        for (int axis = 0; axis < 2; axis++) {
            ClientSignatures.DecayResult r = ClientSignatures.proportionalDecay(
                    t, axis == 0 ? yaws : pitches, axis == 0, DECAY_MIN_MAG_DEG);
            // The bounds test keeps t[r.startIndex()] from reading outside the kept window.
            if (r.run() < DECAY_MIN_RUN || r.startIndex() < 0 || r.startIndex() >= n) continue;
            long key = t[r.startIndex()];
            // As the window slides, the same episode is reported again on later moves with the
            // same start time. Example: an episode starting at t=100 is counted once, and later
            // reports with start 100 are skipped.
            if (key <= last[axis]) continue;
            // last is not advanced without a target, so the same episode can still be counted on a
            // later move if a target comes into view.
            if (findNearestLivingTarget(player) == null) continue;
            last[axis] = key;
            int need = Math.max(DECAY_CONFIRMATIONS, getConfirmationsNeeded());
            if (decayConfirm.recordAndCheck(id, need)) {
                // The message names the axis and reports the run length, mean ratio and ratio
                // standard deviation.
                flag(player, "Type K", String.format(
                        "%s giảm tốc cấp số nhân: %d tỉ số liên tiếp, trung bình %.2f (std %.3f) - AimAssist smooth ~0.18 => 0.82/nhịp",
                        axis == 0 ? "yaw" : "pitch", r.run(), r.meanRatio(), r.stdRatio()));
            }
        }
    }

    /**
     * Returns the nearest Enemy or Player whose mid-height point is under 8 blocks from the eyes
     * and within 50 degrees of the look direction, or null.
     */
    private Entity findNearestLivingTarget(Player player) {
        Vector lookDirection = player.getEyeLocation().getDirection().normalize();
        Entity closest = null;
        double closestDist = MAX_TRACKING_RANGE;
        for (Entity nearby : player.getNearbyEntities(MAX_TRACKING_RANGE, MAX_TRACKING_RANGE, MAX_TRACKING_RANGE)) {
            if (nearby.equals(player)) continue;
            if (!(nearby instanceof Enemy) && !(nearby instanceof Player)) continue;
            // The aim point is the entity's feet raised by half its height.
            Vector toEntity = nearby.getLocation().add(0, nearby.getHeight() / 2.0, 0)
                    .subtract(player.getEyeLocation()).toVector();
            double dist = toEntity.length();
            // closestDist starts at the range, so the bounding-box search's far corners are cut to
            // a true 8-block radius. Very short vectors are skipped before normalising.
            if (dist >= closestDist || dist < 0.01) continue;
            double angleToEntity = Math.toDegrees(Math.acos(
                    Math.max(-1.0, Math.min(1.0, lookDirection.dot(toEntity.normalize())))));
            if (angleToEntity <= VIEW_CONE_DEGREES) {
                closestDist = dist;
                closest = nearby;
            }
        }
        return closest;
    }

    @Override
    public void clearData(UUID playerId) {
        // Removes this check's own per-player maps after the base cleanup.
        super.clearData(playerId);
        decayRotSeqSeen.remove(playerId);
        decayLastEpisodeNs.remove(playerId);
    }
}
