package org.braretec.goatanticheat.check.misc.invalidrotation;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stateful tracker for the packet-rotation anomaly rule. The only state is the previous raw
 * look packet per player (to detect the exact -pitch 180° yaw flip); the rest is stateless.
 */
public final class PacketRotationAnomalyTracker {

        /**
         * Absurd-magnitude yaw threshold. A value this large is treated as unreachable by a
         * vanilla client.
         */
        private static final double YAW_ABSURD_ABS = 1.0E6;

        /** Tolerance for the exact 180° yaw flip and the mirrored pitch. */
        private static final double SNAP_YAW_EPS = 0.01;
        private static final double SNAP_PITCH_EPS = 0.01;

        /**
         * Previous raw look packet per player, to detect the exact -pitch 180° yaw flip.
         * {@code float[]{yaw, pitch}}.
         */
        private final Map<UUID, float[]> lastPacketRotation = new ConcurrentHashMap<>();

        /**
         * Classifies a packet look, updates the previous-rotation sample, and returns a flag
         * reason (or {@code null}). Order: non-finite values, pitch range, yaw magnitude, then
         * the exact rotation flip.
         */
        public String recordAndClassify(UUID id, float yaw, float pitch) {
                // The sample is stored before any check can return, so even a rejected packet
                // (NaN, out of range, absurd yaw) becomes the previous look for the next call.
                float[] prev = lastPacketRotation.put(id, new float[] { yaw, pitch });

                if (Float.isNaN(yaw) || Float.isInfinite(yaw) || Float.isNaN(pitch) || Float.isInfinite(pitch)) {
                        return "non-finite rotation in packet yaw=" + yaw + " pitch=" + pitch;
                }

                // The 0.01 over 90 leaves a little slack above the vanilla pitch limit of ±90.
                if (Math.abs(pitch) > 90.01f) {
                        return "packet pitch out of range yaw=" + yaw + " pitch=" + pitch;
                }

                // Magnitude absurdity (per-packet). A finite-but-possibly-astronomical yaw.
                if (Math.abs(yaw) > YAW_ABSURD_ABS) {
                        return "packet yaw absurdly large"
                                        + " yaw=" + yaw
                                        + " (vanilla client cannot reach this)";
                }

                // Yaw flipped exactly 180° while pitch mirrored to exactly -pitch. Requires a real
                // previous look (|prevPitch| >= 1) so the very first packet can't trip it.
                if (prev != null && Math.abs(prev[1]) >= 1.0f) {
                        // Wraps the yaw change into [-180, 180). Adding 540 makes the Java
                        // remainder non-negative. Example: prev 350, yaw 170 gives (-180 + 540) %
                        // 360 - 180 = -180.
                        double dyaw = ((yaw - prev[0]) % 360.0 + 540.0) % 360.0 - 180.0;
                        boolean flipYaw = Math.abs(Math.abs(dyaw) - 180.0) <= SNAP_YAW_EPS;
                        // Pitch plus the previous pitch near zero means it was mirrored, for
                        // example 30 followed by -30. A NaN previous pitch fails the >= 1 guard
                        // above, so it never gets here.
                        boolean flipPitch = Math.abs(pitch + prev[1]) <= SNAP_PITCH_EPS;
                        if (flipYaw && flipPitch) {
                                return String.format(
                                                "exact 180deg yaw flip with inverted pitch"
                                                                + " (%.3f,%.3f)->(%.3f,%.3f)",
                                                prev[0], prev[1], yaw, pitch);
                        }
                }
                return null;
        }

        /** Per-player cleanup on quit/clearData. */
        public void remove(UUID id) {
                lastPacketRotation.remove(id);
        }
}
