package org.braretec.goatanticheat.check.world.invmove;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

public final class MoveSampleTracker {
    private static final double MOVE_MIN_SPEED = 0.15;
    private static final double MOVE_NO_DECAY_RATIO = 0.85; // newest/older >= this = no friction
    private static final long MOVE_SAMPLE_MAX_AGE_MS = 250L;
    private static final int MOVE_MIN_SAMPLES = 3;

    /**
     * Each sample is {time ms, horizontal speed}, with the newest last and at most 6 kept per
     * player. All access to a deque synchronizes on that deque.
     */
    private final Map<UUID, Deque<double[]>> moveSamples = new ConcurrentHashMap<>();

    /** Records one horizontal movement sample. */
    public void onMove(UUID id, Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double speed = Math.hypot(dx, dz);
        Deque<double[]> samples = moveSamples.computeIfAbsent(id, k -> new ArrayDeque<>(6));
        synchronized (samples) {
            // Speeds under 1e-6 are stored as exactly 0.
            if (speed < 1.0E-6) { samples.addLast(new double[]{System.currentTimeMillis(), 0D}); }
            else                        { samples.addLast(new double[]{System.currentTimeMillis(), speed}); }
            while (samples.size() > 6) samples.pollFirst();
        }
    }

    /**
     * Returns true when the three most recent samples are fresh, show the player
     * actively moving (newest above MOVE_MIN_SPEED, the two before it above 0.12)
     * and the newest speed shows no meaningful decay against the third-newest
     * (ratio at least MOVE_NO_DECAY_RATIO).
     *
     * <p>This is a minimal-viable horizontal-speed friction-decay approximation; it
     * does not run a full vanilla movement simulator.
     */
    public boolean movingWithoutDecay(UUID id) {
        Deque<double[]> samples = moveSamples.get(id);
        if (samples == null) return false;
        long now = System.currentTimeMillis();
        double newestSpeed, previousSpeed, olderSpeed;
        long olderAge;
        synchronized (samples) {
            if (samples.size() < MOVE_MIN_SAMPLES) return false;
            // The needed values are copied under the lock, and the threshold checks run after it
            // is released.
            double[][] s = samples.toArray(new double[0][]);
            int n = s.length;
            // The newest sample must be at most 250 ms old.
            if (now - (long) s[n - 1][0] > MOVE_SAMPLE_MAX_AGE_MS) return false; // stale sample
            newestSpeed  = s[n - 1][1];
            previousSpeed  = s[n - 2][1];
            olderSpeed = s[n - 3][1];
            olderAge = now - (long) s[n - 3][0];
        }
        // The third-newest sample must also be within 250 ms, so all three samples fit inside that
        // window.
        if (olderAge > MOVE_SAMPLE_MAX_AGE_MS) return false;
        if (newestSpeed < MOVE_MIN_SPEED || previousSpeed < 0.12 ||
            olderSpeed < 0.12) return false;
        // If the older speed is 0.20, the newest must be at least 0.17. A newest speed of 0.16
        // counts as friction decay.
        return newestSpeed >= MOVE_NO_DECAY_RATIO * olderSpeed;
    }

    public void remove(UUID id) { moveSamples.remove(id); }
}
