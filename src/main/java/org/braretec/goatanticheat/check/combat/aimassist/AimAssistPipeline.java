/*
 * Scores how closely a player's view rotation follows the changing direction to a nearby opponent
 * during combat, and returns a map of evidence keyed by AimAssistEvidenceType for each move event
 * it is given. The two event handlers record the last combat time per player. evaluate only works
 * inside that window: it picks a sticky target with resolveTarget, turns the target's position
 * into the yaw and pitch needed to face it, and pairs that change with the player's own rotation
 * change in a sliding window of Sample records. The analyze methods each read either the current
 * deltas or the window and return null or one Evidence. All state is kept per player UUID in
 * concurrent maps, and clearData drops all of it.
 */
package org.braretec.goatanticheat.check.combat.aimassist;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;
import org.braretec.goatanticheat.check.evidence.Evidence;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.GcdBypassDetector;

public final class AimAssistPipeline implements Listener {

    /**
     * A single shared instance, because the per-player maps below must be the same ones the event
     * handlers and evaluate see; the private constructor stops a second copy.
     */
    private static final AimAssistPipeline INSTANCE = new AimAssistPipeline();
    public static AimAssistPipeline get() { return INSTANCE; }
    private AimAssistPipeline() {}

    /**
     * One paired step: how far the angle to the target moved in yaw and pitch since the last
     * evaluated move, and how far the player actually turned. All four values are in degrees, and
     * yaw values are already wrapped into -180..180 by angleDiff.
     */
    public static final class Sample {
        final double targetAngularDeltaYaw;
        final double targetAngularDeltaPitch;
        final double playerYawDelta;
        final double playerPitchDelta;

        Sample(double tYaw, double tPitch, double pYaw, double pPitch) {
            this.targetAngularDeltaYaw = tYaw;
            this.targetAngularDeltaPitch = tPitch;
            this.playerYawDelta = pYaw;
            this.playerPitchDelta = pPitch;
        }
    }

    /**
     * Per-type caps, read only through soloCap. Map.ofEntries gives an immutable map, so types
     * missing from it fall back to the default in soloCap.
     */
    private static final Map<AimAssistEvidenceType, Double> SOLO_CAPS = java.util.Map.ofEntries(
            java.util.Map.entry(AimAssistEvidenceType.CORRELATION,     0.22),
            java.util.Map.entry(AimAssistEvidenceType.SMOOTHNESS,      0.22),
            java.util.Map.entry(AimAssistEvidenceType.JERK,            0.28),
            java.util.Map.entry(AimAssistEvidenceType.GCD,             0.22),
            java.util.Map.entry(AimAssistEvidenceType.TEMPORAL_REACTION, 0.30),
            java.util.Map.entry(AimAssistEvidenceType.GCD_BYPASS,      0.18),
            java.util.Map.entry(AimAssistEvidenceType.SUSTAINED_LOCK,  0.32),
            java.util.Map.entry(AimAssistEvidenceType.INVALID_PITCH,   0.34),
            java.util.Map.entry(AimAssistEvidenceType.INVALID_YAW,     0.34),
            java.util.Map.entry(AimAssistEvidenceType.REPEATED_YAW,    0.36),
            java.util.Map.entry(AimAssistEvidenceType.LARGE_YAW,       0.18),
            java.util.Map.entry(AimAssistEvidenceType.SMALL_YAW,       0.28),
            java.util.Map.entry(AimAssistEvidenceType.SMALL_PITCH,     0.28),
            java.util.Map.entry(AimAssistEvidenceType.YAW_ACCEL,       0.16)
    );

    /** Returns the solo cap for the given evidence type, or 0.3 if unknown. */
    public static double soloCap(AimAssistEvidenceType t) {
        return SOLO_CAPS.getOrDefault(t, 0.3);
    }

    /**
     * Sliding window length for samples. evaluate needs 13 of these 18 before any window-based
     * analysis runs.
     */
    private static final int    WINDOW_SIZE              = 18;
    /**
     * Used both as the half-size of the nearby-entity search box and as the distance cutoff for
     * picking or keeping a target, in blocks.
     */
    private static final double MAX_TRACKING_RANGE       = 8.0;
    /**
     * A target must stay within this many degrees of the player's look direction to be chosen or
     * to stay locked.
     */
    private static final double VIEW_CONE_DEGREES        = 50.0;

    /**
     * Weight of the newest residual in the running baseline. For example, an old baseline of 3.0
     * and a new residual of 1.0 give 3.0*0.95 + 1.0*0.05 = 2.9.
     */
    private static final double BASELINE_EWMA_ALPHA      = 0.05;
    /**
     * Used only if no residual has been merged yet. In practice evaluate always merges before it
     * reads the baseline.
     */
    private static final double DEFAULT_BASELINE_RESIDUAL = 3.0;

    /**
     * Number of lock flags the history must hold before analyzeSustainedLock reports. A flag is
     * added only on evaluated moves where the target moved at least
     * SUSTAINED_LOCK_MIN_TARGET_MOVEMENT degrees.
     */
    private static final int    SUSTAINED_LOCK_WINDOW_TICKS        = 100;
    private static final double SUSTAINED_LOCK_RESIDUAL_THRESHOLD   = 4.0;
    private static final double SUSTAINED_LOCK_MIN_TARGET_MOVEMENT  = 1.0;
    private static final double SUSTAINED_LOCK_RATIO_THRESHOLD      = 0.95;

    /**
     * Compared against nowMs differences, so this window is 8 seconds of monotonic time since the
     * last damage or qualifying swing.
     */
    private static final long   COMBAT_CONTEXT_WINDOW_MS = 8000L;

    private static final double SWING_TARGET_RADIUS_BLOCKS = 6.0;

    /**
     * A target yaw sign flip counts as a reversal only if the new target yaw step is at least this
     * many degrees. A wait that passes MAX_WAIT_TICKS evaluated steps without a player response is
     * dropped.
     */
    private static final int    MIN_REVERSAL_MAGNITUDE_DEG = 2;
    private static final int    MAX_WAIT_TICKS             = 20;
    /**
     * Response delays are kept in a ring of at most MAX_REVERSAL_EVENTS. Scoring starts once
     * MIN_REVERSAL_EVENTS delays are held.
     */
    private static final int    MIN_REVERSAL_EVENTS        = 10;
    private static final int    MAX_REVERSAL_EVENTS        = 16;

    /**
     * A mean delay at or above 4 steps gives a speed score of 0. A coefficient of variation at or
     * above 0.35 gives a consistency score of 0.
     */
    private static final double MAX_SUSPICIOUS_MEAN_DELAY_TICKS = 4.0;
    private static final double MAX_SUSPICIOUS_DELAY_COV        = 0.35;

    /**
     * analyzeGcd divides the detected yaw step by this value. A step has to be at least 2.2 times
     * it (about 3.09 degrees) to be reported.
     */
    private static final double NETWORK_YAW_QUANTIZATION_DEGREES = 1.40625;
    private static final double MIN_COARSENESS_RATIO             = 2.2;

    /**
     * Each map is keyed by the player's UUID. Entries are created lazily by evaluate and the
     * handlers, and removed together by clearData.
     */
    private final Map<UUID, Deque<Sample>> samplesByPlayer = new ConcurrentHashMap<>();
    private final Map<UUID, float[]>       lastRotation    = new ConcurrentHashMap<>();
    /**
     * lastTargetId is the target the previous evaluate call compared against. lockedTargetId is
     * the sticky choice kept by resolveTarget. The two differ right after a relock, which is how
     * evaluate detects a switch.
     */
    private final Map<UUID, UUID>          lastTargetId    = new ConcurrentHashMap<>();
    private final Map<UUID, Double>        lastTargetYaw   = new ConcurrentHashMap<>();
    private final Map<UUID, Double>        lastTargetPitch = new ConcurrentHashMap<>();
    private final Map<UUID, UUID>          lockedTargetId  = new ConcurrentHashMap<>();
    private final Map<UUID, Double>        residualBaseline       = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Boolean>> sustainedLockHistory = new ConcurrentHashMap<>();
    private final Map<UUID, Long>          lastCombatTime         = new ConcurrentHashMap<>();
    /**
     * State for trackTemporalReaction: steps waited since the last target reversal, the sign of
     * the target's previous yaw step, and the player's turning sign at the moment of reversal.
     */
    private final Map<UUID, Integer>       ticksSinceTargetReversal = new ConcurrentHashMap<>();
    private final Map<UUID, Double>        lastTargetYawDeltaSign   = new ConcurrentHashMap<>();
    private final Map<UUID, Double>        playerYawSignAtReversal  = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Integer>> responseDelayHistory    = new ConcurrentHashMap<>();
    /**
     * Identity of the last move event evaluated and the map built for it, so repeated evaluate
     * calls with the same event object share one result.
     */
    private final Map<UUID, PlayerMoveEvent> lastEvent   = new ConcurrentHashMap<>();
    private final Map<UUID, Map<AimAssistEvidenceType, Evidence<AimAssistEvidenceType>>> lastResult
            = new ConcurrentHashMap<>();

    // Marks combat context for any player that deals or takes entity damage.
    @EventHandler
    public void onCombatActivity(EntityDamageByEntityEvent event) {
        // Both the attacker and the victim get the same timestamp. Non-player damagers, such as
        // projectiles, are not resolved to their shooter here.
        long now = nowMs();
        if (event.getDamager() instanceof Player attacker) {
            lastCombatTime.put(attacker.getUniqueId(), now);
        }
        if (event.getEntity() instanceof Player victim) {
            lastCombatTime.put(victim.getUniqueId(), now);
        }
    }

    // Additional signal: mark combat context when a player swings their arm near a real target.
    @EventHandler
    public void onSwing(PlayerAnimationEvent event) {
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
        Player player = event.getPlayer();
        // Any player or Monster within 6 blocks on each axis of the box counts. Line of sight and
        // facing are not checked for swings.
        boolean nearRealTarget = player.getNearbyEntities(
                SWING_TARGET_RADIUS_BLOCKS, SWING_TARGET_RADIUS_BLOCKS, SWING_TARGET_RADIUS_BLOCKS)
                .stream().anyMatch(this::isCombatRelevant);
        if (nearRealTarget) {
            lastCombatTime.put(player.getUniqueId(), nowMs());
        }
    }

    private boolean isCombatRelevant(Entity entity) {
        // Used only for swings. Target selection in findNearestLivingTarget tests Enemy instead of
        // Monster.
        if (entity instanceof Player) return true;
        return entity instanceof Monster;
    }

    public boolean inCombatContext(UUID playerId) {
        Long last = lastCombatTime.get(playerId);
        // A player never marked has no entry, so they are out of combat. The comparison is strict:
        // exactly 8000 ms after the mark already counts as outside the window.
        return last != null && (nowMs() - last) < COMBAT_CONTEXT_WINDOW_MS;
    }

    public Map<AimAssistEvidenceType, Evidence<AimAssistEvidenceType>> evaluate(
            PlayerMoveEvent event, PlayerData data) {

        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        // Compared by reference. Only the very same event object hits the cache; a later move
        // event always recomputes. The cached map is the same mutable map that the first call
        // filled.
        if (lastEvent.get(id) == event) {
            Map<AimAssistEvidenceType, Evidence<AimAssistEvidenceType>> cached = lastResult.get(id);
            return (cached != null) ? cached : Collections.emptyMap();
        }

        lastEvent.put(id, event);
        Map<AimAssistEvidenceType, Evidence<AimAssistEvidenceType>> out =
                new EnumMap<>(AimAssistEvidenceType.class);
        // The result is stored before it is filled, so a repeat call made while this one runs
        // would see a partial map.
        lastResult.put(id, out);

        // Dropping the last rotation means the first move back in combat only stores a rotation,
        // so no delta ever spans the time spent out of combat.
        if (!inCombatContext(id)) {
            lastRotation.remove(id);
            return out;
        }

        Entity nearestTarget = resolveTarget(player);
        float[] prevRotation = lastRotation.get(id);
        // The rotation is stored before the target checks, so the next call's player delta always
        // covers exactly one evaluated move, even if this call returns early.
        lastRotation.put(id, new float[] {
                player.getLocation().getYaw(),
                player.getLocation().getPitch()
        });

        // With no target, the stored target angles are meaningless. With no previous rotation,
        // there is no player delta yet. Either way this call only primes state.
        if (nearestTarget == null || prevRotation == null) {
            lastTargetYaw.remove(id);
            lastTargetPitch.remove(id);
            lastTargetId.remove(id);
            // A lost target leaves no target id to compare against, so the reset that a target
            // change gets below is done here (resolveTarget already dropped the samples).
            if (nearestTarget == null) {
                lastTargetYawDeltaSign.remove(id);
                sustainedLockHistory.remove(id);
            }
            return out;
        }

        UUID targetId = nearestTarget.getUniqueId();
        // put returns the previous id, so comparing and recording happen in one step. A first-ever
        // target (previous null) falls through and is treated as the same target.
        UUID previousTargetId = lastTargetId.put(id, targetId);
        // After a switch, nothing is measured on this call. The next call stores fresh target
        // angles and returns at the null check below, and only the call after that produces a
        // sample, so no delta mixes two targets.
        if (previousTargetId != null && !previousTargetId.equals(targetId)) {
            lastTargetYaw.remove(id);
            lastTargetPitch.remove(id);
            lastTargetYawDeltaSign.remove(id);
            Deque<Sample> stale = samplesByPlayer.get(id);
            if (stale != null) stale.clear();
            sustainedLockHistory.remove(id);
            return out;
        }

        double[] angleToTarget = angleToTarget(player, nearestTarget);
        double requiredYaw   = angleToTarget[0];
        double requiredPitch = angleToTarget[1];

        Double prevTargetYaw   = lastTargetYaw.get(id);
        Double prevTargetPitch = lastTargetPitch.get(id);
        lastTargetYaw.put(id, requiredYaw);
        lastTargetPitch.put(id, requiredPitch);

        // Yaw and pitch are stored together, so a null yaw means pitch is also unset.
        if (prevTargetYaw == null) return out;

        double targetDeltaYaw   = angleDiff(requiredYaw, prevTargetYaw);
        // Pitch is not wrapped, because its angle stays within -90..90. Yaw goes through angleDiff
        // so a step across the ±180 seam stays small: 179 to -179 is +2, not -358.
        double targetDeltaPitch = requiredPitch - prevTargetPitch;
        double playerDeltaYaw   = angleDiff(player.getLocation().getYaw(), prevRotation[0]);
        double playerDeltaPitch = player.getLocation().getPitch() - prevRotation[1];

        // If the target barely moved on both axes, the tick is skipped entirely. Such steps are
        // never stored, never counted as temporal steps, and never touch the baseline.
        if (Math.abs(targetDeltaYaw) < 0.3 && Math.abs(targetDeltaPitch) < 0.3) return out;

        // These four checks run on every step where the target moved, before the window fills.
        // Only trackTemporalReaction keeps its own state.
        putIfPresent(out, trackTemporalReaction(id, targetDeltaYaw, playerDeltaYaw));
        putIfPresent(out, analyzeInvalidPitch(playerDeltaPitch));
        putIfPresent(out, analyzeInvalidYaw(playerDeltaYaw));
        putIfPresent(out, analyzeLargeYaw(playerDeltaYaw));

        Deque<Sample> samples = samplesByPlayer.computeIfAbsent(id, k -> new ArrayDeque<>(WINDOW_SIZE));
        // The oldest sample is dropped first, so the deque never holds more than WINDOW_SIZE.
        if (samples.size() >= WINDOW_SIZE) samples.pollFirst();
        samples.addLast(new Sample(targetDeltaYaw, targetDeltaPitch, playerDeltaYaw, playerDeltaPitch));

        // Residual is the combined yaw and pitch miss between the player's turn and the target's
        // angular move. For example, a player turning 2 yaw and 0 pitch while the target moved 3
        // and 1 gives a residual of 2.
        double currentResidual = Math.abs(playerDeltaYaw - targetDeltaYaw)
                               + Math.abs(playerDeltaPitch - targetDeltaPitch);
        // merge stores the first residual as is and blends later ones into an exponential moving
        // average.
        residualBaseline.merge(id, currentResidual,
                (oldVal, newVal) -> oldVal * (1.0 - BASELINE_EWMA_ALPHA) + newVal * BASELINE_EWMA_ALPHA);

        double targetMovementMagnitude = Math.abs(targetDeltaYaw) + Math.abs(targetDeltaPitch);
        if (targetMovementMagnitude >= SUSTAINED_LOCK_MIN_TARGET_MOVEMENT) {
            // Unlike the per-step residual, this compares absolute aim to the required angles, so
            // following the target's motion while looking well away from it is not flagged as
            // locked.
            double absoluteResidual = Math.abs(angleDiff(requiredYaw, player.getLocation().getYaw()))
                                    + Math.abs(requiredPitch - player.getLocation().getPitch());
            boolean actuallyLookingAtTarget = absoluteResidual < 20.0;
            Deque<Boolean> lockHistory = sustainedLockHistory.computeIfAbsent(id,
                    k -> new ArrayDeque<>(SUSTAINED_LOCK_WINDOW_TICKS));
            if (lockHistory.size() >= SUSTAINED_LOCK_WINDOW_TICKS) lockHistory.pollFirst();
            // A step counts as locked when the step miss is at most 4 degrees and the absolute aim
            // error is under 20 degrees.
            lockHistory.addLast(currentResidual <= SUSTAINED_LOCK_RESIDUAL_THRESHOLD && actuallyLookingAtTarget);
        }

        int minSamples = 13;
        // Below 13 samples the window checks return nothing, even though some of them have lower
        // internal minimums.
        if (samples.size() < minSamples) return out;

        putIfPresent(out, analyzeRepeatedYaw(samples));
        putIfPresent(out, analyzeSmallYaw(samples));
        putIfPresent(out, analyzeSmallPitch(samples));
        putIfPresent(out, analyzeYawAccel(samples));

        // Correlation, smoothness, jerk, GCD and lock checks run only if the target reversed its
        // yaw or pitch direction somewhere in the window.
        if (!hasDirectionChange(samples)) return out;

        double correlation = computeCorrelation(samples);
        double avgResidual = computeAverageResidual(samples);
        // The baseline is read after this step's residual was merged, so it already includes the
        // current step.
        double baseline    = residualBaseline.getOrDefault(id, DEFAULT_BASELINE_RESIDUAL);

        putIfPresent(out, analyzeCorrelation(correlation));
        putIfPresent(out, analyzeSmoothness(avgResidual, baseline));
        putIfPresent(out, analyzeJerk(samples));
        putIfPresent(out, analyzeGcd(samples));
        putIfPresent(out, analyzeGcdBypass(samples));
        putIfPresent(out, analyzeSustainedLock(id));

        return out;
    }

    // Helper: add evidence to map if present

    private void putIfPresent(Map<AimAssistEvidenceType, Evidence<AimAssistEvidenceType>> out,
                               Evidence<AimAssistEvidenceType> e) {
        // Keyed by the evidence's own type, so a second evidence of the same type would replace
        // the first.
        if (e != null) out.put(e.getType(), e);
    }

    //  individual analyses

    private Evidence<AimAssistEvidenceType> analyzeCorrelation(double correlation) {
        // Confidence rises linearly from 0 at r=0.82 to 1 at r=1. For example, 0.91 gives 0.5.
        // Anything up to about 0.838 falls below the 0.1 cutoff.
        double floor = 0.82;
        if (correlation <= floor) return null;
        double confidence = Math.min(1.0, (correlation - floor) / (1.0 - floor));
        if (confidence <= 0.1) return null;
        return new Evidence<>(AimAssistEvidenceType.CORRELATION, confidence, 1.0,
                String.format("corr=%.3f", correlation));
    }

    private Evidence<AimAssistEvidenceType> analyzeSmoothness(double avgResidual, double baseline) {
        // A baseline under 0.5 degrees gives an unstable ratio, so no judgement is made.
        if (baseline < 0.5) return null;
        // The ratio compares the window's average miss per axis with the player's long-run step
        // residual. For example, an average miss of 0.5 against a baseline of 3.0 gives 0.167, and
        // a confidence of (0.32-0.167)/0.32 ≈ 0.48.
        double ratio = avgResidual / baseline;
        double suspiciousBelow = 0.32;
        if (ratio >= suspiciousBelow) return null;
        double confidence = Math.min(1.0, (suspiciousBelow - ratio) / suspiciousBelow);
        if (confidence <= 0.1) return null;
        return new Evidence<>(AimAssistEvidenceType.SMOOTHNESS, confidence, 1.0,
                String.format("residual=%.2f baseline=%.2f ratio=%.2f",
                        avgResidual, baseline, ratio));
    }

    private Evidence<AimAssistEvidenceType> analyzeJerk(Deque<Sample> samples) {
        if (samples.size() < 12) return null;

        // Only yaw is examined. With a full 18-sample window this yields 16 third differences.
        double[] yawDeltas = samples.stream().mapToDouble(s -> s.playerYawDelta).toArray();
        double meanAbsDelta = 0;
        for (double d : yawDeltas) meanAbsDelta += Math.abs(d);
        meanAbsDelta /= yawDeltas.length;
        // Windows whose mean absolute yaw turn is below 4.21875 degrees are not scored.
        if (meanAbsDelta < 4.21875) return null;

        double jerkVarianceSum = 0.0;
        int count = 0;
        for (int i = 2; i < yawDeltas.length; i++) {
            double accel1 = yawDeltas[i - 1] - yawDeltas[i - 2];
            double accel2 = yawDeltas[i]     - yawDeltas[i - 1];
            // Jerk is the change in acceleration, the third difference of yaw position: d[i] -
            // 2*d[i-1] + d[i-2].
            double jerk   = accel2 - accel1;
            jerkVarianceSum += jerk * jerk;
            count++;
        }
        if (count == 0) return null;

        double jerkVariance = jerkVarianceSum / count;
        // The mean squared jerk is mapped into 0..1. For example, a variance of 0.4 gives
        // exp(-0.1) ≈ 0.905, which maps to (0.905-0.6)/0.4 ≈ 0.76. Smoothness at or below 0.64
        // ends at or below the 0.1 cutoff.
        double smoothness   = Math.exp(-jerkVariance / 4.0);
        double confidence   = Math.max(0.0, Math.min(1.0, (smoothness - 0.60) / 0.40));
        if (confidence <= 0.1) return null;

        return new Evidence<>(AimAssistEvidenceType.JERK, confidence, 1.0,
                String.format("jerkVariance=%.3f smoothness=%.2f",
                        jerkVariance, smoothness));
    }

    private Evidence<AimAssistEvidenceType> analyzeGcd(Deque<Sample> samples) {
        double[] yawDeltas = samples.stream().mapToDouble(s -> s.playerYawDelta).toArray();

        long   gcdUnits = 0;
        int    count    = 0;
        double sumAbs   = 0;
        for (double d : yawDeltas) {
            // Deltas are rounded to hundredths of a degree and made integers so Euclid's gcd
            // applies. Deltas that round to zero are skipped, so they neither reset nor shrink the
            // gcd.
            long units = Math.round(Math.abs(d) * 100.0);
            if (units == 0) continue;
            gcdUnits = (gcdUnits == 0) ? units : gcd(gcdUnits, units);
            sumAbs  += Math.abs(d);
            count++;
        }
        // At least 8 non-zero deltas are needed for a shared step to mean anything.
        if (count < 8 || gcdUnits == 0) return null;

        double gcdDegrees = gcdUnits / 100.0;
        double meanAbs    = sumAbs / count;
        if (meanAbs < 0.01) return null;

        double coarseness = gcdDegrees / NETWORK_YAW_QUANTIZATION_DEGREES;
        if (coarseness < MIN_COARSENESS_RATIO) return null;

        // Ratio compares the shared step to the typical turn. For example, deltas that are all
        // multiples of 3.5 degrees with a mean of 5.25 give gcd 3.5, coarseness ≈ 2.49, ratio ≈
        // 0.667 and confidence ≈ 0.52.
        double ratio      = gcdDegrees / meanAbs;
        double confidence = Math.max(0.0, Math.min(1.0, (ratio - 0.3) / 0.7));
        if (confidence <= 0.15) return null;

        return new Evidence<>(AimAssistEvidenceType.GCD, confidence, 0.7,
                String.format("gcd=%.3f meanDelta=%.3f ratio=%.2f coarseness=%.2f",
                        gcdDegrees, meanAbs, ratio, coarseness));
    }

    private Evidence<AimAssistEvidenceType> analyzeGcdBypass(Deque<Sample> samples) {
        double[] yawDeltas = samples.stream().mapToDouble(s -> s.playerYawDelta).toArray();
        // The returned value is treated as a confidence directly. Values of 0.1 or less produce no
        // evidence.
        double confidence = GcdBypassDetector.detect(yawDeltas);
        if (confidence <= 0.1) return null;
        return new Evidence<>(AimAssistEvidenceType.GCD_BYPASS, confidence, 0.6,
                String.format("suspected noise-obscured rotation grid, samples=%d",
                        yawDeltas.length));
    }

    private Evidence<AimAssistEvidenceType> analyzeSustainedLock(UUID id) {
        Deque<Boolean> history = sustainedLockHistory.get(id);
        // Nothing is reported until the history holds a full 100 flags, and it is cleared on
        // target loss or change.
        if (history == null || history.size() < SUSTAINED_LOCK_WINDOW_TICKS) return null;

        long lockedCount = history.stream().filter(Boolean::booleanValue).count();
        double ratio = (double) lockedCount / history.size();
        if (ratio < SUSTAINED_LOCK_RATIO_THRESHOLD) return null;

        // Confidence starts at 0.4 at the 95% threshold and rises linearly to 1.0 at 100%. For
        // example, 97 of 100 locked gives 0.4*0.6 + 0.4 = 0.64.
        double confidence = Math.min(1.0,
                (ratio - SUSTAINED_LOCK_RATIO_THRESHOLD)
                        / (1.0 - SUSTAINED_LOCK_RATIO_THRESHOLD) * 0.6 + 0.4);

        return new Evidence<>(AimAssistEvidenceType.SUSTAINED_LOCK, confidence, 0.7,
                String.format("locked=%d/%d over ~5s against a moving target",
                        lockedCount, history.size()));
    }

    private Evidence<AimAssistEvidenceType> trackTemporalReaction(UUID id,
                                                                    double targetDeltaYaw,
                                                                    double playerDeltaYaw) {
        double targetSign = Math.signum(targetDeltaYaw);
        // The sign is stored on every step, so a reversal is always judged against the immediately
        // preceding evaluated step. A zero sign on either side never counts as a reversal.
        Double previousTargetSign = lastTargetYawDeltaSign.put(id, targetSign);
        boolean isReversal = previousTargetSign != null
                && previousTargetSign != 0
                && targetSign != 0
                && targetSign != previousTargetSign
                && Math.abs(targetDeltaYaw) >= MIN_REVERSAL_MAGNITUDE_DEG;

        Integer waiting = ticksSinceTargetReversal.get(id);

        // A new reversal restarts the wait even if one is pending. The reversal step itself is
        // never counted as a response.
        if (isReversal) {
            // always re-arm on fresh reversal
            ticksSinceTargetReversal.put(id, 0);
            playerYawSignAtReversal.put(id, Math.signum(playerDeltaYaw));
            return null;
        }

        if (waiting == null) return null;

        // Delays count evaluated steps, not game ticks: only move events that pass the
        // target-motion gate in evaluate reach this method.
        int ticksElapsed             = waiting + 1;
        double playerSignAtReversal  = playerYawSignAtReversal.getOrDefault(id, 0.0);
        double playerSignNow         = Math.signum(playerDeltaYaw);
        // The player responds once they turn in a direction other than the one they had at
        // reversal. If they were still at that moment (sign 0), any turn counts.
        boolean playerHasResponded   = playerSignNow != 0 && playerSignNow != playerSignAtReversal;

        if (playerHasResponded) {
            ticksSinceTargetReversal.remove(id);
            playerYawSignAtReversal.remove(id);

            Deque<Integer> history = responseDelayHistory.computeIfAbsent(id,
                    k -> new ArrayDeque<>(MAX_REVERSAL_EVENTS));
            if (history.size() >= MAX_REVERSAL_EVENTS) history.pollFirst();
            history.addLast(ticksElapsed);
            if (history.size() < MIN_REVERSAL_EVENTS) return null;

            double mean = 0;
            for (int d : history) mean += d;
            mean /= history.size();

            double variance = 0;
            for (int d : history) variance += (d - mean) * (d - mean);
            variance /= history.size();
            // The coefficient of variation is population standard deviation over mean. Delays are
            // at least 1, so the mean > 0 branch is the one taken.
            double coefficientOfVariation = mean > 0 ? Math.sqrt(variance) / mean : 1.0;

            double speedScore       = Math.max(0.0, Math.min(1.0,
                    1.0 - (mean / MAX_SUSPICIOUS_MEAN_DELAY_TICKS)));
            double consistencyScore = Math.max(0.0, Math.min(1.0,
                    1.0 - (coefficientOfVariation / MAX_SUSPICIOUS_DELAY_COV)));
            // Both scores have to be high. For example, a mean of 2 and CoV of 0.1 give 0.5 * (1 -
            // 0.1/0.35) ≈ 0.36.
            double confidence       = speedScore * consistencyScore;

            if (confidence <= 0.05) return null;

            return new Evidence<>(AimAssistEvidenceType.TEMPORAL_REACTION, confidence, 1.0,
                    String.format("meanDelayTicks=%.2f CoV=%.3f events=%d",
                            mean, coefficientOfVariation, history.size()));
        }

        // A wait longer than 20 steps is dropped without recording a delay, so very slow responses
        // never enter the history.
        if (ticksElapsed > MAX_WAIT_TICKS) {
            ticksSinceTargetReversal.remove(id);
            playerYawSignAtReversal.remove(id);
        } else {
            ticksSinceTargetReversal.put(id, ticksElapsed);
        }
        return null;
    }

    // Utilities

    private long gcd(long a, long b) {
        // Euclid's algorithm. gcd(a, 0) returns a, and analyzeGcd never passes zero as its first
        // argument.
        while (b != 0) { long t = b; b = a % b; a = t; }
        return a;
    }

    private Entity resolveTarget(Player player) {
        UUID id = player.getUniqueId();
        UUID lockedId = lockedTargetId.get(id);
        // A locked target is kept as long as it stays valid, even if a closer one appears, so the
        // sample window keeps tracking the same entity.
        if (lockedId != null) {
            Entity locked = Bukkit.getEntity(lockedId);
            if (locked != null && isValidLockedTarget(player, locked)) return locked;
            // When the lock breaks, the samples and target angles are dropped so the next target
            // starts a clean window. lastTargetId is left for evaluate to detect the switch.
            lockedTargetId.remove(id);
            samplesByPlayer.remove(id);
            lastTargetYaw.remove(id);
            lastTargetPitch.remove(id);
        }
        Entity fresh = findNearestLivingTarget(player);
        if (fresh != null) lockedTargetId.put(id, fresh.getUniqueId());
        return fresh;
    }

    private boolean isValidLockedTarget(Player player, Entity target) {
        if (!target.isValid()) return false;
        // Non-living entities skip the health check and are judged only on distance and cone.
        if (target instanceof LivingEntity living
                && (living.isDead() || living.getHealth() <= 0)) return false;
        // Distance and angle are measured from the eye to the middle of the target's height, the
        // same point angleToTarget aims at.
        Vector toEntity = target.getLocation().add(0, target.getHeight() / 2, 0)
                .subtract(player.getEyeLocation()).toVector();
        double dist = toEntity.length();
        if (dist > MAX_TRACKING_RANGE || dist < 0.01) return false;
        Vector lookDirection = player.getEyeLocation().getDirection().normalize();
        // The dot product is clamped to -1..1 so rounding cannot push acos out of its domain and
        // return NaN.
        double angleToEntity = Math.toDegrees(Math.acos(
                Math.max(-1.0, Math.min(1.0, lookDirection.dot(toEntity.normalize())))));
        return angleToEntity <= VIEW_CONE_DEGREES;
    }

    private Entity findNearestLivingTarget(Player player) {
        Vector   lookDirection = player.getEyeLocation().getDirection().normalize();
        Entity   closest       = null;
        // Starting at MAX_TRACKING_RANGE means only entities strictly closer than 8 blocks can
        // win, and each later candidate must be closer than the current best.
        double   closestDist   = MAX_TRACKING_RANGE;

        for (Entity nearby : player.getNearbyEntities(MAX_TRACKING_RANGE, MAX_TRACKING_RANGE, MAX_TRACKING_RANGE)) {
            if (nearby.equals(player)) continue;
            // Only Enemy entities and other players qualify. Passive mobs, items and projectiles
            // are skipped.
            if (!(nearby instanceof Enemy) && !(nearby instanceof Player)) continue;

            Vector toEntity = nearby.getLocation().add(0, nearby.getHeight() / 2, 0)
                    .subtract(player.getEyeLocation()).toVector();
            double dist = toEntity.length();
            if (dist >= closestDist || dist < 0.01) continue;

            double angleToEntity = Math.toDegrees(Math.acos(
                    Math.max(-1.0, Math.min(1.0, lookDirection.dot(toEntity.normalize())))));
            if (angleToEntity > VIEW_CONE_DEGREES) continue;

            closestDist = dist;
            closest     = nearby;
        }
        return closest;
    }

    private double[] angleToTarget(Player player, Entity target) {
        Vector toTarget = target.getLocation().add(0, target.getHeight() / 2, 0)
                .subtract(player.getEyeLocation()).toVector();
        // Follows Bukkit's yaw convention: 0 faces +Z and 90 faces -X. A target straight along +Z
        // gives 0, and one along -X gives 90.
        double yaw = Math.toDegrees(Math.atan2(-toTarget.getX(), toTarget.getZ()));
        double horizontalDist = Math.sqrt(toTarget.getX() * toTarget.getX()
                                        + toTarget.getZ() * toTarget.getZ());
        // Pitch is negative when the target is above eye level, matching player pitch, where
        // looking up is negative.
        double pitch = Math.toDegrees(-Math.atan2(toTarget.getY(), horizontalDist));
        return new double[] { yaw, pitch };
    }

    private Evidence<AimAssistEvidenceType> analyzeInvalidPitch(double playerDeltaPitch) {
        double abs = Math.abs(playerDeltaPitch);
        // Evidence needs a confidence of at least 0.25, so in effect only pitch steps of 32
        // degrees or more report. The 0.95 cap is reached at 60 degrees.
        if (abs < 22.0) return null;
        double conf = Math.min(0.95, (abs - 22.0) / 40.0);
        if (conf < 0.25) return null;
        return new Evidence<>(AimAssistEvidenceType.INVALID_PITCH, conf, 0.85,
                String.format("pitchDelta=%.2f", playerDeltaPitch));
    }

    private Evidence<AimAssistEvidenceType> analyzeInvalidYaw(double playerDeltaYaw) {
        double abs = Math.abs(playerDeltaYaw);
        // The same scheme as pitch: reports start at 40.5 degrees, and the 0.95 cap is reached at
        // 75.5.
        if (abs < 28.0) return null;
        double conf = Math.min(0.95, (abs - 28.0) / 50.0);
        if (conf < 0.25) return null;
        return new Evidence<>(AimAssistEvidenceType.INVALID_YAW, conf, 0.85,
                String.format("yawDelta=%.2f", playerDeltaYaw));
    }

    private Evidence<AimAssistEvidenceType> analyzeRepeatedYaw(Deque<Sample> samples) {
        if (samples.size() < 6) return null;
        Sample[] arr = samples.toArray(new Sample[0]);
        int same = 0;
        for (int i = 1; i < arr.length; i++) {
            // Two consecutive yaw turns count as repeats when they differ by less than 0.0008
            // degrees and the later one is a real turn (over 0.01).
            if (Math.abs(arr[i].playerYawDelta - arr[i - 1].playerYawDelta) < 0.0008
                    && Math.abs(arr[i].playerYawDelta) > 0.01) same++;
        }
        // The ratio is taken over the n-1 pairs. With 18 samples that is 17 pairs, so 6 repeats
        // (0.353) are enough.
        double ratio = same / (double)(arr.length - 1);
        if (ratio < 0.35) return null;
        return new Evidence<>(AimAssistEvidenceType.REPEATED_YAW, Math.min(0.95, ratio), 0.90,
                String.format("sameYawDeltaRatio=%.2f", ratio));
    }

    private Evidence<AimAssistEvidenceType> analyzeLargeYaw(double playerDeltaYaw) {
        double abs = Math.abs(playerDeltaYaw);
        // Yaw deltas come from angleDiff and stay within ±180, so confidence goes from 0 at 95
        // degrees to the 1.0 cap at 175.
        if (abs < 95.0) return null;
        return new Evidence<>(AimAssistEvidenceType.LARGE_YAW, Math.min(1.0, (abs - 95.0) / 80.0), 0.70,
                String.format("yawDelta=%.2f", playerDeltaYaw));
    }

    private Evidence<AimAssistEvidenceType> analyzeSmallYaw(Deque<Sample> samples) {
        if (samples.size() < 8) return null;
        int tiny = 0, moving = 0;
        for (Sample s : samples) {
            double a = Math.abs(s.playerYawDelta);
            // Steps with no turn at all are excluded from both counts, so a player standing still
            // cannot trigger this.
            if (a > 0.001) { moving++; if (a < 0.15) tiny++; }
        }
        // At least 5 turning steps are required, and over half (55%) of them must be under 0.15
        // degrees. For example, 7 tiny out of 10 moving gives 0.7.
        if (moving < 5) return null;
        double ratio = tiny / (double) moving;
        if (ratio < 0.55) return null;
        return new Evidence<>(AimAssistEvidenceType.SMALL_YAW, Math.min(0.90, ratio), 0.75,
                String.format("tinyYawRatio=%.2f", ratio));
    }

    private Evidence<AimAssistEvidenceType> analyzeSmallPitch(Deque<Sample> samples) {
        if (samples.size() < 8) return null;
        int tiny = 0, moving = 0;
        for (Sample s : samples) {
            double a = Math.abs(s.playerPitchDelta);
            // The same counting as analyzeSmallYaw, but with a tighter 0.12 degree limit for a
            // tiny pitch step.
            if (a > 0.001) { moving++; if (a < 0.12) tiny++; }
        }
        if (moving < 5) return null;
        double ratio = tiny / (double) moving;
        if (ratio < 0.55) return null;
        return new Evidence<>(AimAssistEvidenceType.SMALL_PITCH, Math.min(0.90, ratio), 0.75,
                String.format("tinyPitchRatio=%.2f", ratio));
    }

    private Evidence<AimAssistEvidenceType> analyzeYawAccel(Deque<Sample> samples) {
        if (samples.size() < 6) return null;
        Sample[] arr = samples.toArray(new Sample[0]);
        double maxAccel = 0; int spikes = 0;
        for (int i = 2; i < arr.length; i++) {
            double d1    = arr[i - 1].playerYawDelta - arr[i - 2].playerYawDelta;
            double d2    = arr[i].playerYawDelta     - arr[i - 1].playerYawDelta;
            // This is the absolute second difference of yaw turns, the change in turn rate between
            // consecutive steps.
            double accel = Math.abs(d2 - d1);
            maxAccel = Math.max(maxAccel, accel);
            if (accel >= 100.0) spikes++;
        }
        // A single spike is not enough: at least two of 100 degrees or more are needed, and the
        // confidence reaches its 0.85 cap at 168.
        if (maxAccel < 100.0 || spikes < 2) return null;
        return new Evidence<>(AimAssistEvidenceType.YAW_ACCEL,
                Math.min(0.85, (maxAccel - 100.0) / 80.0), 0.55,
                String.format("yawAccel=%.2f spikes=%d", maxAccel, spikes));
    }

    private double angleDiff(double a, double b) {
        // Java's % keeps the sign of the dividend, so diff lies strictly within ±360 before
        // folding. For example, 10 - 350 = -340 folds to +20, and 350 - 10 = 340 folds to -20.
        double diff = (a - b) % 360.0;
        if (diff > 180.0)  diff -= 360.0;
        if (diff < -180.0) diff += 360.0;
        return diff;
    }

    private boolean hasDirectionChange(Deque<Sample> samples) {
        double minMeaningfulDelta = 0.5;
        Double lastYawSign   = null;
        Double lastPitchSign = null;
        for (Sample s : samples) {
            // Steps under 0.5 degrees are ignored without resetting the last sign, so small jitter
            // between two larger moves does not hide or fake a reversal.
            if (Math.abs(s.targetAngularDeltaYaw) >= minMeaningfulDelta) {
                double sign = Math.signum(s.targetAngularDeltaYaw);
                if (lastYawSign != null && sign != lastYawSign) return true;
                lastYawSign = sign;
            }
            if (Math.abs(s.targetAngularDeltaPitch) >= minMeaningfulDelta) {
                double sign = Math.signum(s.targetAngularDeltaPitch);
                if (lastPitchSign != null && sign != lastPitchSign) return true;
                lastPitchSign = sign;
            }
        }
        return false;
    }

    private double computeCorrelation(Deque<Sample> samples) {
        int n = samples.size();
        // Yaw and pitch pairs are interleaved into one series of 2n values, so one coefficient
        // covers both axes together.
        double[] tx = new double[n * 2];
        double[] px = new double[n * 2];
        int i = 0;
        for (Sample s : samples) {
            tx[i] = s.targetAngularDeltaYaw;     px[i] = s.playerYawDelta;     i++;
            tx[i] = s.targetAngularDeltaPitch;   px[i] = s.playerPitchDelta;   i++;
        }
        return pearson(tx, px);
    }

    private double pearson(double[] x, double[] y) {
        int n = x.length;
        double meanX = 0, meanY = 0;
        for (int i = 0; i < n; i++) { meanX += x[i]; meanY += y[i]; }
        meanX /= n; meanY /= n;

        double cov = 0, varX = 0, varY = 0;
        for (int i = 0; i < n; i++) {
            double dx = x[i] - meanX;
            double dy = y[i] - meanY;
            cov += dx * dy; varX += dx * dx; varY += dy * dy;
        }
        // The threshold applies to sums of squared deviations, not divided by n. A window where
        // either side barely changes scores 0 rather than dividing by near zero.
        if (varX < 1e-6 || varY < 1e-6) return 0.0;
        return cov / Math.sqrt(varX * varY);
    }

    private double computeAverageResidual(Deque<Sample> samples) {
        double sum = 0;
        for (Sample s : samples) {
            sum += Math.abs(s.playerYawDelta   - s.targetAngularDeltaYaw);
            sum += Math.abs(s.playerPitchDelta - s.targetAngularDeltaPitch);
        }
        // Divided by 2n, so the result is the mean miss per axis per sample. Callers only pass
        // non-empty windows.
        return sum / (samples.size() * 2.0);
    }

    /**
     * nanoTime is monotonic but has no fixed origin, so these values are only meaningful as
     * differences, as in inCombatContext.
     */
    private static long nowMs() { return System.nanoTime() / 1_000_000L; }

    public void clearData(UUID playerId) {
        // Removes every per-player map, including the combat timestamp, so a cleared player is out
        // of combat until a new damage or swing event.
        samplesByPlayer.remove(playerId);
        lastRotation.remove(playerId);
        lastTargetYaw.remove(playerId);
        lastTargetPitch.remove(playerId);
        residualBaseline.remove(playerId);
        lastTargetId.remove(playerId);
        sustainedLockHistory.remove(playerId);
        lastCombatTime.remove(playerId);
        lockedTargetId.remove(playerId);
        ticksSinceTargetReversal.remove(playerId);
        lastTargetYawDeltaSign.remove(playerId);
        playerYawSignAtReversal.remove(playerId);
        responseDelayHistory.remove(playerId);
        lastEvent.remove(playerId);
        lastResult.remove(playerId);
    }
}
