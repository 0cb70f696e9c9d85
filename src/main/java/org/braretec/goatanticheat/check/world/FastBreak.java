package org.braretec.goatanticheat.check.world;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.world.fastbreak.BreakSpeedReader;
import org.braretec.goatanticheat.check.world.fastbreak.ConsecutiveBreakTracker;
import org.braretec.goatanticheat.check.world.fastbreak.RestartLoopTracker;
import org.braretec.goatanticheat.detection.ExemptionManager;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * FastBreak detector.
 *
 * <ul>
 *   <li><b>Break duration</b> — for hard blocks, the time between the first
 *       {@link BlockDamageEvent} and the {@link BlockBreakEvent}, compared with a
 *       ping-compensated minimum and confirmed over several breaks.</li>
 *   <li><b>Restart loop</b> ({@link #onDamageLoop}) — digging of the same block
 *       restarted repeatedly with no break in between, at a cadence faster than
 *       the block's full break time.</li>
 *   <li><b>Stream</b> ({@link #onBreakStream}) — a run of consecutive breaks
 *       roughly one tick apart.</li>
 * </ul>
 */
public class FastBreak extends Check implements Listener {
    public FastBreak(ViolationManager violationManager) {
        super("FastBreak", "World", violationManager);
    }

    /** Minimum server-side break time (ms) for a hard block, before ping compensation. */
    private static final long MIN_BREAK_MS = 150;

    /**
     * Block types that take long enough to break that the measured duration is
     * a meaningful signal.
     */

    private static final Set<Material> HARD_BLOCKS = Set.of(
            Material.OBSIDIAN,
            Material.CRYING_OBSIDIAN,
            Material.ANCIENT_DEBRIS,
            Material.NETHERITE_BLOCK,
            Material.RESPAWN_ANCHOR,
            Material.REINFORCED_DEEPSLATE
    );

    /** Per-player timestamp (ms) of the first BlockDamageEvent on the current target block. */
    private final Map<UUID, Long> damageStart = new ConcurrentHashMap<>();

    @EventHandler
    public void onDamage(BlockDamageEvent event) {
        if (!isEnabled()) return;
        if (!HARD_BLOCKS.contains(event.getBlock().getType())) return;
        // putIfAbsent keeps the first damage time, so hitting the block again mid-dig cannot
        // shorten the measured duration. The start is per player, not per block: it runs from the
        // first hard-block hit since the last hard-block break that reached the remove below,
        // cancelled break or dig abort.
        damageStart.putIfAbsent(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        if (!isEnabled()) return;
        if (event.isCancelled()) {
            damageStart.remove(event.getPlayer().getUniqueId());
            return;
        }

        Player player = event.getPlayer();
        if (!HARD_BLOCKS.contains(event.getBlock().getType())) return;
        if (player.getGameMode() == GameMode.CREATIVE) return;

        UUID id = player.getUniqueId();
        // Removed before the exemption and duration checks, so each judged break consumes its
        // start whether or not it is flagged.
        Long start = damageStart.remove(id);
        // No start means no damage event on a hard block was recorded, so there is nothing to
        // measure.
        if (start == null) return;

        // Global exemption system — skip if any exemption is active
        if (ExemptionManager.getInstance().isExemptAny(id)) return;

        long duration = System.currentTimeMillis() - start;

        // Ping compensation — max 60 ms cap, 0.4 multiplier
        double compensatedMin = MIN_BREAK_MS - pingCompensation(player, 0.4, 60.0);
        debugLog(player, String.format("breakDuration=%dms block=%s minRequired=%.0fms",
                duration, event.getBlock().getType(), compensatedMin));

        if (duration < compensatedMin) {
            // Shared confirmation buffer: a single anomalous reading cannot flag on its own.
            if (confirmationTracker.recordAndCheck(id, getConfirmationsNeeded())) {
                flag(player, String.format(
                        "breakDuration=%dms on %s (below minimum possible break time)",
                        duration, event.getBlock().getType()));
            }
        }
    }

    // ---------------------------------------------------------------------
    // Restart-loop detector.
    // ---------------------------------------------------------------------

    private static final int LOOP_MIN_STARTS = 5;
    private static final long LOOP_MAX_GAP_MS = 700L;
    private static final long LOOP_MIN_GAP_MS = 60L;
    private static final double LOOP_MAX_COV = 0.35;
    /** Mean restart gap, as a fraction of the full break time, at or below which the loop is too fast. */
    private static final double LOOP_FAST_RATIO = 0.75;

    /**
     * 35–75 ms brackets one 50 ms tick, 15 ms below and 25 ms above. Twelve such gaps means
     * thirteen breaks.
     */
    private static final int STREAM_MIN_GAPS = 12;
    private static final long STREAM_GAP_MIN_MS = 35L;
    private static final long STREAM_GAP_MAX_MS = 75L;

    /** Tracks runs of consecutive breaks about one tick apart. */
    private final ConsecutiveBreakTracker consecutiveBreakTracker = new ConsecutiveBreakTracker();

    /** Tracks repeated dig starts on the same block; {@link #onDamageLoop} adapts Bukkit events to it. */
    private final RestartLoopTracker restartLoopTracker = new RestartLoopTracker();

    /** Reset the restart loop when digging is aborted. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDamageAbort(BlockDamageAbortEvent event) {
        // Any abort ends the same-block restart run for the player.
        restartLoopTracker.clear(event.getPlayer().getUniqueId());
        damageStart.remove(event.getPlayer().getUniqueId());
    }

    /**
     * This is registered apart from onDamage and at MONITOR, so it sees the final cancel state.
     * onDamage runs at default priority and ignores cancellation.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDamageLoop(BlockDamageEvent event) {
        if (!isEnabled()) return;
        if (event.isCancelled()) return;

        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE) return;
        if (event.getInstaBreak()) return; // instant break — never a loop

        UUID id = player.getUniqueId();
        var block = event.getBlock();
        long now = System.currentTimeMillis();

        // Advance the same-block restart loop; the block's world and coordinates identify it.
        var readiness = restartLoopTracker.advance(id, block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ(),
                now, LOOP_MAX_GAP_MS, LOOP_MIN_GAP_MS, LOOP_MIN_STARTS, LOOP_MAX_COV);
        // Until the tracker reports a ready run, no break-speed lookup is made.
        if (!readiness.ready()) return;

        // Is this cadence faster than a real survival break could be?
        double speed = BreakSpeedReader.breakSpeedPerTick(player, block);
        boolean tooFast;
        String basis;
        // Speed is break progress per tick. At 1.0 or more the block breaks within one tick, and 0
        // or less gives no break time. Both cases use the hardness fallback.
        if (speed > 0 && speed < 1.0) {
            // Example: 0.05 per tick is 20 ticks, or 1000 ms. The loop is too fast when its mean
            // gap is 750 ms or less.
            double fullBreakMs = (1.0 / speed) * 50.0; // vanilla full-break ms
            // Blocks whose full break takes under 300 ms are never flagged by this branch.
            tooFast = fullBreakMs >= 300 && readiness.meanGap() <= fullBreakMs * LOOP_FAST_RATIO;
            basis = String.format("fullBreak=%.0fms", fullBreakMs);
        } else {
            // No usable break speed — fall back to block hardness.
            tooFast = block.getType().getHardness() >= 5f && readiness.meanGap() <= 450;
            basis = "hardness=" + block.getType().getHardness();
        }

        debugLog(player, String.format("restart-loop starts=%d meanGap=%.0fms cov=%.2f %s tooFast=%s",
                readiness.count(), readiness.meanGap(), readiness.cov(), basis, tooFast));
        if (!tooFast) return;

        // Cleared before flagging, so another flag needs a fresh run of restarts.
        restartLoopTracker.clear(id);
        flag(player, "Type Restart", String.format(
                "re-started digging %s %d times every %.0fms (%s) with no break - "
                        + "server rejecting premature STOP_DESTROY (GoatClient FastBreak signature)",
                block.getType(), readiness.count(), readiness.meanGap(), basis), 1.5);
    }

    // ---------------------------------------------------------------------
    // Consecutive break stream detector.
    // ---------------------------------------------------------------------

    /** Flags a run of consecutive breaks roughly one tick apart. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBreakStream(BlockBreakEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // A real break completed — reset any restart loop.
        restartLoopTracker.clear(id);
        if (player.getGameMode() == GameMode.CREATIVE) return;

        long now = System.currentTimeMillis();

        ConsecutiveBreakTracker.Result result = consecutiveBreakTracker.recordBreak(id, now,
                STREAM_GAP_MIN_MS, STREAM_GAP_MAX_MS, STREAM_MIN_GAPS);
        if (result.ignored()) return;
        if (result.thresholdReached()) {
            // Server lag can bunch breaks together; do not flag then.
            if (isServerLagging(player)) return;
            flag(player, "Type Stream", String.format(
                    "%d consecutive block breaks ~1 per tick (gap %dms) - vanilla hold-mining is "
                            + "1 block / 6 ticks (GoatClient FastBreak: cooldown 0)",
                    STREAM_MIN_GAPS, result.gap()), 1.5);
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        damageStart.remove(playerId);
        restartLoopTracker.remove(playerId);
        consecutiveBreakTracker.remove(playerId);
    }
}
