package org.braretec.goatanticheat.check.movement.fly;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.braretec.goatanticheat.check.movement.MovementPhysics;

/**
 * Idle hover tracker for the fly check: flags a player whose moves arrive at least
 * {@link #IDLE_GAP_NANOS} apart while they stay nearly still in the air with nothing
 * underneath, twice in a row.
 */
public final class IdleHoverGapTracker {
    /* Minimum time between two moves for the later one to be judged. */
    private static final long IDLE_GAP_NANOS = 1_200_000_000L;
    /* Per-player count of consecutive suspect gaps. */
    private final Map<UUID, int[]> idleSuspects = new ConcurrentHashMap<>();
    /**
     * Time of each player's last move, used for the gap.
     */
    private final Map<UUID, Long> idleLastNanos = new ConcurrentHashMap<>();

    public record Result(boolean shouldFlag, double disp) {}

    /**
     * Record this move and judge it if it followed a long gap; {@code disp} is the
     * 3D displacement of the judged move (0 when not judged).
     */
    public Result evaluate(Player player, UUID id, Location from, Location to, double dy, boolean serverLagging) {
        long now = System.nanoTime();
        // The first move has no predecessor and is never judged.
        Long last = idleLastNanos.put(id, now);
        int[] cnt = idleSuspects.computeIfAbsent(id, k -> new int[1]);
        if (last != null && now - last >= IDLE_GAP_NANOS) {
            // Example: a 1.3s gap with 0.1 horizontal and dy -0.05 gives disp about 0.112, within
            // the 0.25 limit.
            double disp = Math.sqrt(Math.pow(to.getX() - from.getX(), 2) + dy * dy
                    + Math.pow(to.getZ() - from.getZ(), 2));
            boolean suspect = disp <= 0.25 && dy <= 0.0 && dy >= -0.25
                    && !MovementPhysics.hasSupport(to, 0.10)
                    && !MovementPhysics.hasSupport(from, 0.10)
                    && !MovementPhysics.altersPhysics(player, to)
                    && !MovementPhysics.altersPhysics(player, from)
                    && !MovementPhysics.nearSupportingEntity(player)
                    && !serverLagging;
            if (suspect) {
                /* Two suspect gaps in a row flag; any non-suspect gap resets the count. */
                if (++cnt[0] >= 2) {
                    cnt[0] = 0;
                    return new Result(true, disp);
                }
            } else {
                cnt[0] = 0;
            }
            return new Result(false, disp);
        }
        // Short gaps reset the count too, so the two suspect gaps must be back to back.
        cnt[0] = 0;
        return new Result(false, 0);
    }

    /** Drop a player's idle tracking state. */
    public void clear(UUID id) {
        idleSuspects.remove(id);
        idleLastNanos.remove(id);
    }
}
