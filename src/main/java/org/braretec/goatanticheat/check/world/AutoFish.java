package org.braretec.goatanticheat.check.world;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.braretec.goatanticheat.check.Check;

/**
 * AutoFish — the auto-reel is itself a reaction to a bite, and that is
 * measurable from two moments the bukkit PlayerFishEvent gives us:
 *
 *   • last BITE state (fish pulled the hook)
 *   • first CAUGHT_FISH after that bite
 *
 * Checks:
 *
 *   Reaction window — ≥3 of the last 6 reactions under 180ms.
 *
 *   Mean check — 10-bite window (at least 6 samples) with mean ≤ 250ms
 *            AND CoV ≤ 0.20, gated by confirmations.
 *
 *   Recast — interval from a catch to the next cast inside [690, 810]ms
 *            with CoV ≤ 0.06 over at least 4 samples.
 */
public class AutoFish extends Check implements Listener {

    /** Mean-check window size. */
    private static final int    WINDOW_SIZE         = 10;
    /**
     * Passed to the analyzer; below this many reactions the mean check is not evaluated.
     */
    private static final int    MIN_SAMPLES         = 6;     // mean-check evidence floor
    private static final double MAX_SUSPICIOUS_MEAN = 250.0;
    private static final double MAX_SUSPICIOUS_COV  = 0.20;

    /** A reel-in faster than this after the bite counts as a fast reaction. */
    private static final long   INHUMAN_REACTION_MS = 180L;

    /** Reaction window: FAST_MIN fast reactions within the last FAST_WINDOW bites. */
    private static final int    FAST_WINDOW       = 6;
    private static final int    FAST_MIN          = 3;

    private final org.braretec.goatanticheat.check.world.autofish.FastReactionWindowTracker fastReactionWindowTracker =
            new org.braretec.goatanticheat.check.world.autofish.FastReactionWindowTracker();

    /**
     * Recast timing: the interval from CAUGHT_FISH to the next FISHING state.
     * Intervals inside [RECAST_MIN_MS, RECAST_MAX_MS] are kept in a rolling
     * queue of up to RECAST_CAP_SIZE samples; once RECAST_MIN_SAMPLES are
     * present, a CoV ≤ RECAST_MAX_COV flags Type Recast.
     */
    private static final long RECAST_MIN_MS            = 690L;
    private static final long RECAST_MAX_MS            = 810L;
    private static final int  RECAST_MIN_SAMPLES       = 4;
    private static final double RECAST_MAX_COV         = 0.060;
    private static final int  RECAST_CAP_SIZE          = 8;

    private final org.braretec.goatanticheat.check.world.autofish.RecastIntervalTracker recastIntervalTracker =
        new org.braretec.goatanticheat.check.world.autofish.RecastIntervalTracker();

    private final org.braretec.goatanticheat.check.world.autofish.BiteTimeTracker biteTimeTracker =
            new org.braretec.goatanticheat.check.world.autofish.BiteTimeTracker();

    private final org.braretec.goatanticheat.check.world.autofish.ReactionMeanAnalyzer reactionMeanAnalyzer =
            new org.braretec.goatanticheat.check.world.autofish.ReactionMeanAnalyzer();

    public AutoFish(org.braretec.goatanticheat.violation.ViolationManager violationManager) {
        super("AutoFish", "World", violationManager);
    }

    @org.bukkit.event.EventHandler
    public void onFish(org.bukkit.event.player.PlayerFishEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        java.util.UUID uuid = player.getUniqueId();

        // BITE only stores the time; the reaction is measured when CAUGHT_FISH arrives.
        if (event.getState() == org.bukkit.event.player.PlayerFishEvent.State.BITE) {
            biteTimeTracker.markBite(uuid, System.currentTimeMillis());
            return;
        }
        // Recast timing: a cast that follows a catch feeds the recast tracker.
        if (event.getState() == org.bukkit.event.player.PlayerFishEvent.State.FISHING) {
            // Null means no catch is pending, so a cast that does not follow a catch yields no
            // recast interval.
            Long pendingSince = recastIntervalTracker.consumeCaught(uuid);
            if (pendingSince != null && !org.braretec.goatanticheat.detection.ExemptionManager.getInstance().isExemptAny(uuid)) {
                long now = System.currentTimeMillis();
                // Example: caught at 10000 ms and recast at 10750 ms gives 750 ms, which is inside
                // [690, 810].
                long recastMs = now - pendingSince;
                org.braretec.goatanticheat.check.world.autofish.RecastIntervalTracker.Evaluation re =
                        recastIntervalTracker.recordInterval(uuid, recastMs,
                                RECAST_MIN_MS, RECAST_MAX_MS, RECAST_MIN_SAMPLES, RECAST_CAP_SIZE);
                if (re.evaluated()) {
                    debugLog(player, String.format(
                            "recast meanMs=%.0f CoV=%.3f n=%d",
                            re.mean(), re.cov(), re.size()));
                    // CoV is spread over mean. At a 750 ms mean, 0.06 allows a standard deviation
                    // of about 45 ms.
                    boolean tightEnough = re.cov() <= RECAST_MAX_COV;
                    if (tightEnough) {
                        // Reset the sample window so one streak flags only once.
                        recastIntervalTracker.clear(uuid);
                        flag(player, "Type Recast", String.format(
                                "auto-recast exactly ~15 ticks after reel: mean %.0fms CoV=%.3f (GoatClient AutoFish signature)",
                                re.mean(), re.cov()), 1.5);
                    }
                }
            }
            // FISHING is fully handled here and must not fall through to the CAUGHT_FISH path.
            return;
        }
        // All other fishing states are ignored.
        if (event.getState() != org.bukkit.event.player.PlayerFishEvent.State.CAUGHT_FISH) return;

        Long biteMs = biteTimeTracker.consumeBite(uuid);
        // Always record the CAUGHT_FISH time so the next cast can compute
        // the recast interval, even if this catch is not evaluated.
        recastIntervalTracker.markCaught(uuid, System.currentTimeMillis());
        // Without a stored bite there is no reaction time, and neither the fast window nor the
        // mean analyzer gets a sample.
        if (biteMs == null) return;     // no bite observed
        if (org.braretec.goatanticheat.detection.ExemptionManager.getInstance().isExemptAny(uuid)) return;

        long now = System.currentTimeMillis();
        // Example: a bite at 5000 ms and a catch at 5150 ms give 150 ms, which is under 180 and
        // counts as fast.
        long reactionMs = now - biteMs;

        // ── Reaction window: fast reels within the last FAST_WINDOW bites ──
        final org.braretec.goatanticheat.check.world.autofish.FastReactionWindowTracker.Result fastResult =
                fastReactionWindowTracker.recordReaction(uuid, reactionMs < INHUMAN_REACTION_MS, FAST_WINDOW);
        debugLog(player, "reactionMs=" + reactionMs
                + " fast=" + fastResult.fastCount() + "/" + fastResult.size());
        if (fastResult.fastCount() >= FAST_MIN) {
            // The window is emptied so the same fast reactions cannot flag again on the next
            // catch.
            fastReactionWindowTracker.clear(uuid);
            flag(player, "Type Reaction", String.format(
                            "%d of last %d bites reeled in < %dms after the bite (last=%dms) - beyond human reaction (GoatClient AutoFish signature)",
                            FAST_MIN, FAST_WINDOW, INHUMAN_REACTION_MS, reactionMs),
                    1.5);
            // Falls through to the mean check as well.
        }

        // ── Mean check ─────────────────────────────────────────────────────
        org.braretec.goatanticheat.check.world.autofish.ReactionMeanAnalyzer.Evaluation evaluation =
                reactionMeanAnalyzer.recordReaction(uuid, reactionMs, WINDOW_SIZE, MIN_SAMPLES);
        // Until MIN_SAMPLES reactions are held, the mean check does not run.
        if (!evaluation.evaluated()) return;

        // Classic low-CoV mean rubber-stamp.
        boolean suspicious = evaluation.mean() <= MAX_SUSPICIOUS_MEAN
                && evaluation.cov()  <= MAX_SUSPICIOUS_COV;

        debugLog(player, String.format(
                "reactionMs=%d meanMs=%.0f CoV=%.3f samples=%d",
                reactionMs, evaluation.mean(), evaluation.cov(), evaluation.size()));

        if (suspicious) {
            // The confirmation tracker, not a single suspicious window, decides whether this
            // flags.
            if (confirmationTracker.recordAndCheck(uuid, getConfirmationsNeeded())) {
                flag(player, String.format(
                        "meanReactionMs=%.0f CoV=%.3f over %d bites (mechanical fishing reaction)",
                        evaluation.mean(), evaluation.cov(), evaluation.size()));
            }
        }
    }

    @Override
    public void clearData(UUID playerId) {
        // All four trackers are cleared along with the base data, so a returning player starts
        // with no bite, catch or samples.
        super.clearData(playerId);
        biteTimeTracker.remove(playerId);
        reactionMeanAnalyzer.removeAll(playerId);
        fastReactionWindowTracker.removeAll(playerId);
        recastIntervalTracker.removeAll(playerId);
    }
}
