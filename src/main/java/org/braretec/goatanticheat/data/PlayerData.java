package org.braretec.goatanticheat.data;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Per-player state. Methods on movement, teleport jumps and packet samples are synchronized; ping,
 * positions, rotations, packet count and teleport exemption are not.
 */
public class PlayerData {

    private static final int MAX_HISTORY = 40;

    private final UUID uuid;
    private int ping;

    /**
     * Current estimated server TPS (capped at 20), updated via {@link #recordTickSample(long)}.
     */
    private volatile double currentTps = 20.0;
    /**
     * 0 means no sample yet, so the first recordTickSample call only sets the baseline.
     */
    private volatile long lastTpsSampleNanos = 0;

    private final Deque<Location> positionHistory = new ArrayDeque<>(MAX_HISTORY);
    private final Deque<float[]> rotationHistory = new ArrayDeque<>(MAX_HISTORY); // [yaw, pitch]
    private long packetCount = 0;
    private long lastPacketResetTime = System.currentTimeMillis();

    /**
     * Time (epoch millis) until which {@link #isTeleportExempt()} reports true; extended by
     * {@link #grantTeleportExemption(long)}.
     */
    private long teleportExemptUntil = 0;

    /** A single-tick |ΔY| at least this large is treated as a teleport rather than movement.
     *  See {@link MovementSnapshot#teleportLike()}. */
    private static final double TELEPORT_LIKE_DELTA_Y = 10.0;

    /** Number of recent teleport-like jumps kept for
     *  {@link #hasSuspiciousTeleportRoundTrip(long, double)}. */
    private static final int MAX_TRACKED_JUMPS = 8;

    public PlayerData(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public double getCurrentTps() {
        return currentTps;
    }

    public void recordPosition(Location location) {
        if (positionHistory.size() >= MAX_HISTORY) {
            positionHistory.pollFirst();
        }
        // Location is mutable, so a copy is stored to keep later edits by the caller out of the
        // history.
        positionHistory.addLast(location.clone());
    }

    /**
     * This returns the live deque, not a copy. Callers see later additions and evictions.
     */
    public Deque<Location> getPositionHistory() {
        return positionHistory;
    }

    public void recordRotation(float yaw, float pitch) {
        if (rotationHistory.size() >= MAX_HISTORY) {
            rotationHistory.pollFirst();
        }
        rotationHistory.addLast(new float[] {yaw, pitch});
    }

    public Deque<float[]> getRotationHistory() {
        return rotationHistory;
    }

    // ---- Packet-level rotation and action capture ----
    //
    // Filled at packet cadence, separately from the rotationHistory above.
    public record PacketRotationSample(long nanoTime, float yaw, float pitch) {
    }

    public enum PacketActionType {
        DIG, BLOCK_PLACEMENT, USE_ITEM
    }

    public record PacketActionSample(long nanoTime, PacketActionType type) {
    }

    /**
     * These are capped at MAX_HISTORY. The oldest sample is dropped before each add once the cap
     * is reached.
     */
    private final Deque<PacketRotationSample> packetRotationHistory = new ArrayDeque<>(MAX_HISTORY);
    private final Deque<PacketActionSample> packetActionHistory = new ArrayDeque<>(MAX_HISTORY);

    public synchronized void recordPacketRotation(float yaw, float pitch) {
        if (packetRotationHistory.size() >= MAX_HISTORY) {
            packetRotationHistory.pollFirst();
        }
        packetRotationHistory.addLast(new PacketRotationSample(System.nanoTime(), yaw, pitch));
    }

    /**
     * This returns an array copy, so callers can iterate without holding this object's lock.
     */
    public synchronized PacketRotationSample[] getPacketRotationHistory() {
        return packetRotationHistory.toArray(new PacketRotationSample[0]);
    }

    public synchronized void recordPacketAction(PacketActionType type) {
        if (packetActionHistory.size() >= MAX_HISTORY) {
            packetActionHistory.pollFirst();
        }
        packetActionHistory.addLast(new PacketActionSample(System.nanoTime(), type));
    }

    public synchronized PacketActionSample[] getPacketActionHistory() {
        return packetActionHistory.toArray(new PacketActionSample[0]);
    }

    /**
     * Null until the first packet rotation is recorded.
     */
    public synchronized PacketRotationSample getLastPacketRotation() {
        return packetRotationHistory.peekLast();
    }

    // ---- Movement timeline ----
    //
    // Every recorded movement appends one snapshot of raw movement facts (position, Y delta, ground state,
    // fall distance, rotation) plus a monotonic tick counter and an air-episode id. Nothing is judged here.
    public record MovementSnapshot(
            long tick,
            long timestamp,
            double x,
            double y,
            double z,
            double deltaY,
            double horizontalSpeed,
            boolean onGround,
            boolean previousOnGround,
            float fallDistance,
            int airTicks,
            long episodeId,
            boolean teleportLike,
            float yaw,
            float pitch
    ) {
    }

    private record TeleportJump(long atMillis, double fromY, double toY) {
    }

    private final Deque<TeleportJump> recentJumps = new ArrayDeque<>();

    private final Deque<MovementSnapshot> movementHistory = new ArrayDeque<>(MAX_HISTORY);
    private double lastX;
    private double lastY;
    private double lastZ;
    private boolean hasLastPosition;
    private boolean lastOnGround = true;
    private int airTicks;
    private long episodeCounter;
    private boolean episodeActive;
    private long episodeStartTick;
    private long episodeEndTick;
    private long tickCounter;

    /**
     * A single-tick Y change below this value counts as a descending step.
     */
    private static final double DESCENT_DELTA = -0.05;

    /**
     * Number of most recent snapshots of the active episode examined by {@link #isCurrentlyDescending()}.
     */
    private static final int RECENT_PHASE_TICKS = 3;

    private static final int MAX_PACKET_HISTORY = 40;

    /**
     * Same as the extended overload with yaw and pitch of 0.
     */
    public synchronized void recordMovement(double x, double y, double z, boolean onGround, float fallDistance) {
        recordMovement(x, y, z, onGround, fallDistance, 0f, 0f);
    }

    /**
     * Appends one snapshot and maintains the air-episode counter: an episode starts on ground -> air and ends on
     * air -> ground.
     */
    public synchronized void recordMovement(double x, double y, double z, boolean onGround, float fallDistance, float yaw, float pitch) {
        tickCounter++;
        // The first sample has no previous position, so its deltas are 0 and it can never be
        // teleport-like.
        double deltaY = hasLastPosition ? y - lastY : 0.0;
        double dx = hasLastPosition ? x - lastX : 0.0;
        double dz = hasLastPosition ? z - lastZ : 0.0;
        double horizontalSpeed = Math.sqrt(dx * dx + dz * dz);

        // lastOnGround starts true, so the first airborne sample opens episode 1. The landing
        // snapshot and later ground snapshots keep that episode's id until the next takeoff.
        if (lastOnGround && !onGround) {
            episodeCounter++;
            episodeActive = true;
            episodeStartTick = tickCounter;
        } else if (!lastOnGround && onGround) {
            episodeActive = false;
            episodeEndTick = tickCounter;
        }
        // Three airborne samples in a row give airTicks 1, 2, 3. Any ground sample resets it to 0.
        airTicks = onGround ? 0 : airTicks + 1;

        // Large single-tick Y jumps are remembered for teleport round-trip detection.
        boolean teleportLike = Math.abs(deltaY) >= TELEPORT_LIKE_DELTA_Y;
        // A move from y 64 to y 80 is stored as a jump with fromY 64 and toY 80. At most
        // MAX_TRACKED_JUMPS are kept.
        if (teleportLike && hasLastPosition) {
            if (recentJumps.size() >= MAX_TRACKED_JUMPS) {
                recentJumps.pollFirst();
            }
            recentJumps.addLast(new TeleportJump(System.currentTimeMillis(), lastY, y));
        }

        if (movementHistory.size() >= MAX_HISTORY) {
            movementHistory.pollFirst();
        }
        // previousOnGround is read before lastOnGround is overwritten below.
        movementHistory.addLast(new MovementSnapshot(tickCounter, System.currentTimeMillis(), x, y, z, deltaY, horizontalSpeed, onGround, lastOnGround, fallDistance, airTicks, episodeCounter, teleportLike, yaw, pitch));

        // These must update after the snapshot so the next call's deltas are measured from this
        // sample.
        lastX = x;
        lastY = y;
        lastZ = z;
        lastOnGround = onGround;
        hasLastPosition = true;
    }

    public synchronized MovementSnapshot[] getMovementHistory() {
        return movementHistory.toArray(new MovementSnapshot[0]);
    }

    public synchronized long getCurrentEpisodeId() {
        return episodeCounter;
    }

    public synchronized int getCurrentAirTicks() {
        return airTicks;
    }

    /**
     * True if a recent teleport-like upward jump is followed by a teleport-like downward jump that lands within
     * {@code returnToleranceBlocks} of the upward jump's starting height, both within {@code windowMs}.
     */
    public synchronized boolean hasSuspiciousTeleportRoundTrip(long windowMs, double returnToleranceBlocks) {
        // A down jump is only matched with an earlier up jump in the deque. Example: 64 to 120,
        // then 120 to 65, with tolerance 2 gives true, because the gap |65 - 64| is 1.
        long now = System.currentTimeMillis();
        TeleportJump[] jumps = recentJumps.toArray(new TeleportJump[0]);
        for (int i = 0; i < jumps.length; i++) {
            TeleportJump up = jumps[i];
            if (up.toY() <= up.fromY()) continue;
            if ((now - up.atMillis()) > windowMs) continue;
            for (int j = i + 1; j < jumps.length; j++) {
                TeleportJump down = jumps[j];
                if (down.toY() >= down.fromY()) continue;
                if (down.atMillis() < up.atMillis()) continue;
                if ((now - down.atMillis()) > windowMs) continue;
                if (Math.abs(down.toY() - up.fromY()) <= returnToleranceBlocks) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True while the player is in an air episode. */
    public synchronized boolean isEpisodeActive() {
        return episodeActive;
    }

    /** Tick on which the current air episode started. */
    public synchronized long getEpisodeStartTick() {
        return episodeStartTick;
    }

    /**
     * Fall of the most recent episode if it ended within the last {@code maxTicksAgo} ticks, otherwise 0.0.
     */
    public synchronized double getRecentlyClosedEpisodeFall(long maxTicksAgo) {
        // episodeEndTick stays 0 until the first landing, so no episode has closed before then.
        if (episodeActive || episodeEndTick <= 0) {
            return 0.0;
        }
        // Example: the episode ended on tick 100 and it is now tick 103. With maxTicksAgo 5 the
        // fall is computed; with 2 it is 0.0.
        if ((tickCounter - episodeEndTick) > maxTicksAgo) {
            return 0.0;
        }
        return computeEpisodeFall(episodeCounter);
    }

    /** Tick on which the most recent episode ended. */
    public synchronized long getEpisodeEndTick() {
        return episodeEndTick;
    }

    /**
     * Fall of the active episode, or 0.0 if the player is not in an air episode.
     */
    public synchronized double getCurrentEpisodeFall() {
        if (!episodeActive) {
            return 0.0;
        }
        return computeEpisodeFall(episodeCounter);
    }

    /**
     * Larger of the biggest drop below the running apex and the peak server fall distance, over the episode's
     * non-teleport snapshots.
     */
    private double computeEpisodeFall(long episodeId) {
        // Only snapshots still in the 40-entry history count, so the early part of a long episode
        // is lost. Example: y 70, 72, 65 gives apex 72 and a fall of 7.
        double apex = Double.NEGATIVE_INFINITY;
        double best = 0.0;
        double serverPeak = 0.0;
        for (MovementSnapshot s : movementHistory) {
            if (s.episodeId() != episodeId) continue;
            // Teleport-like snapshots restart the apex at the destination so a teleport cannot
            // raise the apex or count as a drop.
            if (s.teleportLike()) {
                apex = s.y();
                continue;
            }
            if (s.y() > apex) apex = s.y();
            best = Math.max(best, apex - s.y());
            serverPeak = Math.max(serverPeak, s.fallDistance());
        }
        return Math.max(best, serverPeak);
    }

    /**
     * True if the active episode has a non-teleport snapshot with |deltaY| of at least 0.02.
     */
    public synchronized boolean hasRealVerticalMovementInCurrentEpisode() {
        if (!episodeActive) {
            return false;
        }
        for (MovementSnapshot s : movementHistory) {
            if (s.episodeId() != episodeCounter) continue;
            if (s.teleportLike()) continue;
            if (Math.abs(s.deltaY()) >= 0.02) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the active episode has a non-teleport snapshot with a descending step.
     */
    public synchronized boolean hasEverDescendedInCurrentEpisode() {
        if (!episodeActive) {
            return false;
        }
        for (MovementSnapshot s : movementHistory) {
            if (s.episodeId() != episodeCounter) continue;
            if (s.teleportLike()) continue;
            if (s.deltaY() < DESCENT_DELTA) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like {@link #hasEverDescendedInCurrentEpisode()}, but only over the last {@link #RECENT_PHASE_TICKS}
     * snapshots of the active episode.
     */
    public synchronized boolean isCurrentlyDescending() {
        if (!episodeActive) {
            return false;
        }
        int checked = 0;
        MovementSnapshot[] arr = movementHistory.toArray(new MovementSnapshot[0]);
        // This walks back from the newest snapshot and stops at the first one from another
        // episode. Teleport-like snapshots use up one of the RECENT_PHASE_TICKS slots but are
        // never tested.
        for (int i = arr.length - 1; i >= 0 && checked < RECENT_PHASE_TICKS; i--) {
            if (arr[i].episodeId() != episodeCounter) break;
            checked++;
            if (!arr[i].teleportLike() && arr[i].deltaY() < DESCENT_DELTA) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@link #hasRealVerticalMovementInCurrentEpisode()} and {@link #isCurrentlyDescending()} together, for the most
     * recent episode once it has closed: its landing snapshot and later ground snapshots keep its id.
     */
    public synchronized boolean hadRealDescentInClosedEpisode() {
        if (episodeActive) {
            return false;
        }
        boolean real = false;
        boolean descending = false;
        int checked = 0;
        MovementSnapshot[] arr = movementHistory.toArray(new MovementSnapshot[0]);
        for (int i = arr.length - 1; i >= 0 && arr[i].episodeId() == episodeCounter; i--) {
            boolean recent = checked++ < RECENT_PHASE_TICKS;
            if (arr[i].teleportLike()) continue;
            real |= Math.abs(arr[i].deltaY()) >= 0.02;
            descending |= recent && arr[i].deltaY() < DESCENT_DELTA;
        }
        return real && descending;
    }

    /**
     * The most recently recorded snapshot, or null if no movement has been recorded yet.
     */
    public synchronized MovementSnapshot getLatestMovementSnapshot() {
        return movementHistory.peekLast();
    }

    public void incrementPacketCount() {
        packetCount++;
    }

    public double consumePacketRate() {
        long now = System.currentTimeMillis();
        // Elapsed time is floored at 1 ms to avoid dividing by zero. Example: 50 packets over 2.5
        // s gives 20 per second. The counter and the start time both reset.
        double elapsedSec = Math.max(0.001, (now - lastPacketResetTime) / 1000.0);
        double rate = packetCount / elapsedSec;
        packetCount = 0;
        lastPacketResetTime = now;
        return rate;
    }

    public void grantTeleportExemption(long durationMs) {
        // Taking the max means a shorter grant never cuts an exemption that is already running.
        teleportExemptUntil = Math.max(teleportExemptUntil, System.currentTimeMillis() + durationMs);
    }

    public boolean isTeleportExempt() {
        return System.currentTimeMillis() < teleportExemptUntil;
    }

    public void refreshFromPlayer(Player player) {
        ping = player.getPing();
    }

    public void recordTickSample(long expectedTicks) {
        long now = System.nanoTime();
        if (lastTpsSampleNanos != 0) {
            double elapsedSec = (now - lastTpsSampleNanos) / 1_000_000_000.0;
            if (elapsedSec > 0.001) {
                // Intervals of 1 ms or less are skipped but still move the baseline forward.
                double measuredTps = expectedTicks / elapsedSec;
                // Exponential smoothing, capped at 20.
                currentTps = Math.min(20.0, (currentTps * 0.5) + (measuredTps * 0.5));
            }
        }
        lastTpsSampleNanos = now;
    }
}
