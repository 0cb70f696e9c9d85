package org.braretec.goatanticheat.check.world;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.world.fastplace.DeltaRateTracker;
import org.braretec.goatanticheat.check.world.fastplace.TickLockStreakTracker;
import org.braretec.goatanticheat.data.DataManager;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * FastPlace detection check.
 *
 * <ul>
 *   <li><b>Delta rate</b> — block-place intervals are kept in a rolling window;
 *       when most of them fall below a sanity floor (raised for ping and low TPS),
 *       violations accumulate in {@link #vlTracker} and flag at the threshold.</li>
 *   <li><b>Tick lock</b> — a full run of placements whose mean gap sits around one
 *       tick, seen repeatedly, is flagged directly.</li>
 * </ul>
 */
public class FastPlace extends Check implements Listener {

    private static final int STREAK_SAMPLES = 10;
    /**
     * The 38–62 ms band brackets one 50 ms tick by 12 ms on each side. Hold-click placement at 200
     * ms falls far outside it.
     */
    private static final double STREAK_MEAN_MIN_MS = 38.0;
    private static final double STREAK_MEAN_MAX_MS = 62.0;
    private static final long STREAK_MAX_GAP_MS = 130;
    private static final int STREAK_FIRE_THRESHOLD = 2;
    private final TickLockStreakTracker tickLockStreakTracker = new TickLockStreakTracker();

    /** Number of place intervals kept per player. */
    private static final int WINDOW_SIZE = 10;

    /** Intervals needed before a verdict is made. */
    private static final int MIN_SAMPLES = 6;

    /** Base sanity floor (ms) for the place interval, before ping and TPS allowances. */
    private static final long BASE_SANITY_MS = 40L;

    public FastPlace(ViolationManager violationManager) {
        super("FastPlace", "World", violationManager);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!isEnabled()) return;
        if (event.isCancelled()) return;
        Player player = event.getPlayer();

        // Players who may fly or are in creative are skipped
        if (player.getAllowFlight() || player.getGameMode() == GameMode.CREATIVE) return;

        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();

        // The tick-lock check runs guarded so a fault in it cannot escape onBlockPlace.
        try {
            // Runs before the delta check, so tick-lock state advances on every placement that
            // gets this far, even during delta warm-up.
            checkTickLockStreak(player, id, now);
        } catch (Throwable t) {
            debugLog(player, "tick-lock streak error: " + t);
        }

        PlayerData data = DataManager.getInstance().getData(id);

        // Example: at 15 TPS the floor gains (19 − 15) × 6 = 24 ms. With ping capped at 25 ms, the
        // floor tops out at 40 + 25 + 24 = 89 ms. At 19 TPS or above there is no TPS allowance.
        double sanityFloor = BASE_SANITY_MS + pingCompensation(player, 8.0, 25.0)
                + (data.getCurrentTps() < 19.0
                        ? (19.0 - data.getCurrentTps()) * 6.0
                        : 0.0);

        DeltaRateTracker.Evaluation eval =
                deltaRateTracker.recordAndEvaluate(id, now, WINDOW_SIZE, MIN_SAMPLES, sanityFloor);
        if (!eval.evaluated()) return; // warm-up — no verdict
        // Both conditions must hold: at least 80% of the window below the floor (8 of 10), and the
        // reported delta also below it.
        if (eval.ratio() >= 0.80 && eval.delta() < sanityFloor) {
            // Sustained fast placement. Accumulate VL.
            vlTracker.addViolation(id);
            // The flag fires only once accumulated VL reaches the threshold, which then resets it.
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player, String.format("delta=%dms floor=%.0fms ratio=%d/%d",
                        eval.delta(), sanityFloor, eval.belowFloor(), eval.size()));
            }
        } else {
            // Normal placement — decay VL.
            vlTracker.decay(id, getBuffer());
        }
    }

    /**
     * Flags sustained one-block-per-tick placement: a full run of
     * {@link #STREAK_SAMPLES} placements, each at most {@link #STREAK_MAX_GAP_MS}
     * apart, whose mean gap lies in [{@link #STREAK_MEAN_MIN_MS},
     * {@link #STREAK_MEAN_MAX_MS}], seen {@link #STREAK_FIRE_THRESHOLD} times.
     * Skipped while the server is lagging.
     */
    private void checkTickLockStreak(Player player, UUID id, long now) {
        // True only when a full run of STREAK_SAMPLES gaps is held. The mean is read only then.
        boolean full = tickLockStreakTracker.advance(id, now, STREAK_MAX_GAP_MS, STREAK_SAMPLES);
        if (!full) return;
        // Placements during lag still advance the run, but no hit or miss is recorded.
        if (isServerLagging(player)) return;
        double mean = tickLockStreakTracker.currentMean(id, STREAK_SAMPLES);
        boolean withinBand = mean >= STREAK_MEAN_MIN_MS && mean <= STREAK_MEAN_MAX_MS;
        TickLockStreakTracker.HitResult result =
                tickLockStreakTracker.recordMeanResult(id, withinBand, STREAK_FIRE_THRESHOLD);
        if (!withinBand) return;
        debugLog(player, String.format("tick-lock streak meanGap=%.1fms hits=%d", mean, result.hits()));
        if (result.fired()) {
            flag(player, "Type Tick", String.format(
                    "sustained 1 block/tick placement: mean gap %.1fms over %d placements "
                            + "(vanilla hold-click = 200ms; GoatClient FastPlace/Scaffold signature)",
                    mean, STREAK_SAMPLES), 1.5);
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        deltaRateTracker.removeAll(playerId);
        tickLockStreakTracker.removeAll(playerId);
    }

    /** Per-player window of place intervals. */
    private final DeltaRateTracker deltaRateTracker = new DeltaRateTracker();
}
