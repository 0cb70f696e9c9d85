/*
 * Scores a player's combat for signs of automated aim using two inputs. One is the attack timing
 * recorded from client packets: onPacket feeds it, and legitCadence reads it on every damage and
 * move event. The other is rotation sampled in onMove while the player has been an attacker or
 * victim within the last 8 seconds. Each move's yaw and pitch change and its angular residual to
 * the nearest target go into a per-player history. The slew, convergence and constant-velocity
 * rules read that history, and a change or loss of target clears it. Every tracker is keyed by
 * player UUID and emptied by clearData.
 */
package org.braretec.goatanticheat.check.combat;

import com.comphenix.protocol.events.PacketEvent;

import java.util.Deque;
import java.util.UUID;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.ConfirmationTracker;
import org.braretec.goatanticheat.check.VLTracker;
import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;
import org.braretec.goatanticheat.check.combat.killaura.ClientSignatures;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;
import org.braretec.goatanticheat.check.combat.killaura.TraceCursor;
import org.braretec.goatanticheat.check.combat.killauralegit.CombatContextTracker;
import org.braretec.goatanticheat.check.combat.killauralegit.ConvergenceResidualTracker;
import org.braretec.goatanticheat.check.combat.killauralegit.KillauraLegitGeometry;
import org.braretec.goatanticheat.check.combat.killauralegit.LastRotationTracker;
import org.braretec.goatanticheat.check.combat.killauralegit.RotationHistoryTracker;
import org.braretec.goatanticheat.check.combat.killauralegit.TargetTracker;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.detection.GcdBypassDetector;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * KillauraLegit: automated-aim signatures during combat.
 *
 * Type A: attack cadence. In the trailing attack run, most intervals sit near the weapon's
 * recharge interval, almost all lie on the 50ms tick grid, and none fires well before recharge.
 *
 * Type B: slew. The newest ticks turn on one axis, in one direction, each by a magnitude in
 * [SLEW_MIN_DEG, SLEW_MAX_DEG] that varies from tick to tick, while the aim residual shrinks.
 *
 * Type C: convergence. The residual to the target contracts by a steady ratio on consecutive ticks.
 *
 * Untyped: constant-velocity rotation toward the nearest target, independent of its distance.
 */
public class KillauraLegit extends Check implements Listener {

    /**
     * The per-player trackers below hold the previous target, the rolling rotation samples, the
     * last yaw and pitch, and the time of the last combat event.
     */
    private final TargetTracker lastTargetId = new TargetTracker();
    private final RotationHistoryTracker rotationHistory = new RotationHistoryTracker();
    private final LastRotationTracker lastRotation = new LastRotationTracker();
    private final CombatContextTracker combatContext = new CombatContextTracker();

    private final TraceCursor traceCursor = new TraceCursor();
    private final ConvergenceResidualTracker convResiduals = new ConvergenceResidualTracker();
    private final ConfirmationTracker convConfirm = new ConfirmationTracker();
    /**
     * Type C needs CONV_RUN + 1 = 6 residuals to form 5 ratios. Each ratio must lie in [0.55,
     * 0.85], with a standard deviation of at most 0.05.
     */
    private static final int CONV_RUN = 5;
    private static final double CONV_MIN_RESIDUAL = 2.5;
    private static final double CONV_RATIO_LO = 0.55, CONV_RATIO_HI = 0.85;
    private static final double CONV_MAX_SD = 0.05;
    private final VLTracker cadenceVl = new VLTracker();
    private final ConfirmationTracker slewConfirm = new ConfirmationTracker();
    /**
     * After any damage event, a player stays in combat context for 8 seconds, and rotation is
     * analysed only during that time.
     */
    private static final long COMBAT_CONTEXT_WINDOW_MS = 8000L;
    private static final double CADENCE_LOCK_TOL_MS = 20.0;
    private static final double CADENCE_GRID_TOL_MS = 15.0;
    private static final int CADENCE_MIN_EVENTS = 13;
    private static final double SLEW_MIN_DEG = 17.5, SLEW_MAX_DEG = 28.8;
    private static final int SLEW_RUN = 4;

    private static final double TARGET_RANGE_BLOCKS = 6.0;
    private static final int WINDOW_SIZE = 15;
    private static final int MIN_SAMPLES = 8;
    private static final double MIN_MEAN_MAGNITUDE_DEG = 2.0;
    private static final double SUSTAINED_RATIO = 0.75;
    private static final double PER_TICK_SUSPICIOUS_COV = 0.5;

    public KillauraLegit(ViolationManager violationManager) {
        super("KillauraLegit", "Combat", violationManager);
    }

    @Override
    public void onPacket(PacketEvent event,
                         PlayerData data) {
        // Only records the packet into the shared trace, which legitCadence later reads through
        // traceCursor.
        ClientPacketTrace.feed(event);
    }

    /**
     * Type A: see class doc. Needs at least 13 recent attacks and 12 intervals in the trailing run,
     * with the intervals locked onto the item's recharge interval.
     */
    private void legitCadence(Player player) {
        UUID id = player.getUniqueId();
        ClientPacketTrace.Attack[] attacks = traceCursor.fresh(id, 40);
        if (attacks == null || attacks.length < CADENCE_MIN_EVENTS) return;
        if (CombatExempt.networkUnstable(player)) return; // unstable connections never flag
        double[] tsMs = new double[attacks.length];
        // Packet timestamps are in nanoseconds, so dividing by 1e6 gives milliseconds.
        for (int i = 0; i < attacks.length; i++) tsMs[i] = attacks[i].tNs() / 1_000_000.0;
        // Trailing run = the current burst, ending at a gap of 1.5s.
        double[] runMs = ClientSignatures.lastRunIntervalsMs(tsMs, 1500.0);
        double[] intervals = ClientSignatures.tail(runMs, 16);
        if (intervals.length < 12) return;
        AttributeInstance speedAttr = player.getAttribute(Attribute.ATTACK_SPEED);
        // 1.6 is used when the player has no attack-speed attribute, and the recharge is then
        // expressed in 50ms ticks. For example, 12 ticks gives targetMs = 600.
        int ticks = ClientSignatures.firstReadyTicks(speedAttr == null ? 1.6 : speedAttr.getValue());
        double targetMs = ticks * 50.0;
        double locked = ClientSignatures.fractionNear(intervals, targetMs, CADENCE_LOCK_TOL_MS);
        int gridHits = 0;
        boolean hadFast = false;
        for (double iv : intervals) {
            // Snaps to the nearest multiple of 50. An interval of 612ms rounds to 600, and its
            // 12ms gap is within 15, so it counts as a grid hit.
            double nearest = Math.rint(iv / 50.0) * 50.0;
            if (Math.abs(iv - nearest) <= CADENCE_GRID_TOL_MS) gridHits++;
            // Any interval more than 25ms below the recharge interval rules out a lock.
            if (iv < targetMs - 25.0) hadFast = true;
        }
        double gridRatio = (double) gridHits / intervals.length;
        if (locked >= 0.60 && gridRatio >= 0.90 && !hadFast) {
            // Maps a lock fraction of 0.60 to 0.5 and 1.0 to 1.0, linearly. For example, locked =
            // 0.80 gives 0.5 + 0.5 × 0.5 = 0.75.
            double confidence = Math.min(1.0, 0.5 + ((locked - 0.60) / 0.40) * 0.5);
            cadenceVl.addViolation(id, confidence, 0.0, 1.0, 2.0);
            if (cadenceVl.checkAndReset(id, getThreshold())) {
                flag(player, "Type A", String.format(
                        "nhịp đánh: %.0f%% khoảng cách quanh %dms (+-%.0f), %.0f%% nằm trên lưới 50ms (+-%.0f), không đòn nào sớm hơn hồi chiêu",
                        locked * 100, (int) targetMs, CADENCE_LOCK_TOL_MS,
                        gridRatio * 100, CADENCE_GRID_TOL_MS));
            }
        } else {
            // Any burst that fails the lock test lowers the cadence violation level.
            cadenceVl.decay(id, 0.5);
        }
    }

    /**
     * Type B: a run of exactly SLEW_RUN newest ticks whose dominant-axis turn stays within
     * [SLEW_MIN_DEG, SLEW_MAX_DEG], on one axis and in one direction, with a varying magnitude
     * and a residual that shrinks across the run.
     */
    private void legitSlew(Player player, UUID id, Deque<double[]> history) {
        // arr = [yawDelta, pitchDelta, residual] per tick, newest last
        double[][] arr = history.toArray(new double[0][]);
        // At least one tick older than the run is required, because a chain of length SLEW_RUN
        // must be bounded. If all five newest ticks qualify, run reaches 5 and the exact-length
        // test rejects it.
        if (arr.length < SLEW_RUN + 1) return;
        int axis = -1;
        double dir = 0;
        int run = 0;
        for (int i = arr.length - 1; i >= 0; i--) {
            // The dominant axis is whichever delta is larger, and ties go to yaw.
            boolean yaw = Math.abs(arr[i][0]) >= Math.abs(arr[i][1]);
            int a = yaw ? 0 : 1;
            double v = arr[i][a];
            double m = Math.abs(v);
            if (m < SLEW_MIN_DEG || m > SLEW_MAX_DEG) break;
            // The newest tick fixes the axis and the sign. The sign is never zero here, because
            // the magnitude is at least 17.5.
            if (run == 0) { axis = a; dir = Math.signum(v); }
            else if (a != axis || Math.signum(v) != dir) break;
            run++;
        }
        if (run != SLEW_RUN) return;
        // A chain holding one near-constant magnitude is not this signature.
        double meanMag = 0, varM = 0;
        for (int i = 0; i < run; i++) meanMag += Math.abs(arr[arr.length - 1 - i][axis]);
        meanMag /= run;
        for (int i = 0; i < run; i++) {
            double dev = Math.abs(arr[arr.length - 1 - i][axis]) - meanMag;
            varM += dev * dev;
        }
        // The population standard deviation of the magnitudes must be at least 0.4 degrees. Turns
        // of 20.0, 20.2, 20.1 and 20.3 give about 0.11, so they return here.
        if (Math.sqrt(varM / run) < 0.4) return;
        // Residual must shrink across the run.
        boolean closing = arr[arr.length - 1][2] < arr[arr.length - run][2];
        if (!closing) return;
        // At least three confirmations are needed, whatever the configured count.
        if (slewConfirm.recordAndCheck(id, Math.max(3, getConfirmationsNeeded()))) {
            flag(player, "Type B", String.format(
                    "%d nhịp liên tiếp quay trục %s %.1f+-%.1f độ/nhịp (bước ngẫu nhiên trong [18,28]) về phía mục tiêu",
                    run, axis == 0 ? "yaw" : "pitch", meanMag, Math.sqrt(varM / run)));
        }
    }

    @EventHandler
    public void onCombatActivity(EntityDamageByEntityEvent event) {
        // Cancelled hits do not count as combat.
        if (event.isCancelled()) return;
        if (event.getDamager() instanceof Player p && !CombatExempt.skip(p.getUniqueId())) {
            // The cadence check also runs here on each hit, so a burst is scored at the moment it
            // lands.
            legitCadence(p);
        }
        long nowMs = KillauraLegitGeometry.nowMs();
        // Both attacker and victim enter combat context, so rotation analysis runs for each of
        // them during the window.
        if (event.getDamager() instanceof Player attacker) {
            combatContext.record(attacker.getUniqueId(), nowMs);
        }
        if (event.getEntity() instanceof Player victim) {
            combatContext.record(victim.getUniqueId(), nowMs);
        }
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // The cadence check also runs on every move, not only on hits, and is not limited to
        // combat context.
        if (!CombatExempt.skip(id)) legitCadence(player);
        long nowMs = KillauraLegitGeometry.nowMs();

        // Outside combat context, the code returns before lastRotation is updated, so no samples
        // are taken.
        if (!combatContext.inCombatContext(id, nowMs, COMBAT_CONTEXT_WINDOW_MS)) return;

        float currentYaw = player.getLocation().getYaw();
        float currentPitch = player.getLocation().getPitch();

        // Stores the current rotation and returns the one stored before it. On the player's first
        // recorded sample it returns null, so there is no delta to compute.
        float[] prev = lastRotation.recordAndGetPrevious(id, currentYaw, currentPitch);
        if (prev == null) return;

        Entity nearest = KillauraLegitGeometry.findNearestCombatTarget(player, TARGET_RANGE_BLOCKS);
        if (nearest != null) {
            UUID previousTarget = lastTargetId.update(id, nearest.getUniqueId());
            // lastTargetId already holds the new target, so after the history is cleared the next
            // tick starts a fresh series against it.
            if (previousTarget != null && !previousTarget.equals(nearest.getUniqueId())) {
                rotationHistory.clear(id);
                convResiduals.clear(id);
                debugLog(player, "target switched - cleared cross-target rotation history");
                return;
            }
        }

        if (nearest == null) {
            // Target lost: drop the samples and the target identity.
            convResiduals.clear(id);
            rotationHistory.clear(id);
            lastTargetId.clear(id);
            return;
        }

        // Yaw goes through angleDiff to handle the wrap-around. Pitch is subtracted directly.
        double yawDelta = KillauraLegitGeometry.angleDiff(currentYaw, prev[0]);
        double pitchDelta = currentPitch - prev[1];
        double[] target = KillauraLegitGeometry.angleToTarget(player, nearest);
        // Residual is the angular distance from the current view to the direction of the target,
        // combining the yaw and pitch gaps.
        double residual = Math.hypot(
                KillauraLegitGeometry.angleDiff(target[0], currentYaw), target[1] - currentPitch);

        Deque<double[]> deltas = rotationHistory.record(id, yawDelta, pitchDelta, residual, WINDOW_SIZE);

        // Types B and C run on every sampled tick, before the MIN_SAMPLES gate below. Type C uses
        // its own residual series.
        legitSlew(player, id, deltas);
        legitConvergence(player, id, nearest);

        if (deltas.size() < MIN_SAMPLES) return;

        // Per-tick rotation magnitude, its mean and coefficient of variation.
        double[] magnitudes = deltas.stream().mapToDouble(d -> Math.hypot(d[0], d[1])).toArray();
        double mean = 0.0;
        for (double m : magnitudes) mean += m;
        mean /= magnitudes.length;

        // Slow or idle aim cannot show this signature, so the untyped violation level decays
        // instead.
        if (mean < MIN_MEAN_MAGNITUDE_DEG) {
            vlTracker.decay(id, getBuffer());
            return;
        }

        double variance = 0.0;
        for (double m : magnitudes) variance += (m - mean) * (m - mean);
        variance /= magnitudes.length;
        // Coefficient of variation of the per-tick speed. For example, a mean of 5° and a standard
        // deviation of 2° give 0.4, which is below 0.5, so the rate counts as constant.
        double cov = Math.sqrt(variance) / mean;
        boolean sustainedConstantRate = cov < PER_TICK_SUSPICIOUS_COV;

        double corr = KillauraLegitGeometry.pearsonCorrelation(
                deltas.stream().mapToDouble(d -> Math.hypot(d[0], d[1])).toArray(),
                deltas.stream().mapToDouble(d -> d[2]).toArray());
        // A |correlation| below 0.3 means the turn speed does not track the remaining angle to the
        // target.
        boolean velocityDecoupledFromDistance = Math.abs(corr) < 0.3;

        double meanResidual = 0.0;
        for (double[] d : deltas) meanResidual += d[2];
        meanResidual /= deltas.size();
        // Requires an average residual under 30 degrees, meaning the view actually stays on the
        // target.
        boolean aimResidualNearTargetCenter = meanResidual < 30.0;

        boolean suspicious = sustainedConstantRate && velocityDecoupledFromDistance && aimResidualNearTargetCenter;

        debugLog(player,
                String.format("meanMagnitude=%.2f CoV=%.3f speedDistanceCorr=%.3f meanResidual=%.1f actuallyAiming=%s suspicious=%s target=%s",
                        mean, cov, corr, meanResidual, aimResidualNearTargetCenter, suspicious, nearest.getType()));

        if (suspicious) {
            double[] recentYawDeltas = deltas.stream().mapToDouble(d -> d[0]).toArray();
            // When GcdBypassDetector reports a confidence above 0.1, that confidence weights the
            // violation. Otherwise the default increment is added.
            double gcdConfidence = GcdBypassDetector.detect(recentYawDeltas);
            if (gcdConfidence > 0.1) {
                vlTracker.addViolation(id, gcdConfidence, 0.1, 1.0, 2.0);
            } else {
                vlTracker.addViolation(id);
            }

            // The untyped finding is flagged without a type label.
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player, String.format(
                        "meanMagnitude=%.2f deg/tick CoV=%.3f (constant-velocity rotation toward %s)",
                        mean, cov, nearest.getType()));
            }
        } else {
            vlTracker.decay(id, getBuffer());
        }
    }

    /**
     * Type C: the residual to the target's closest point shrinks by a steady ratio on each of
     * CONV_RUN consecutive ticks.
     */
    private void legitConvergence(Player player, UUID id, Entity target) {
        // This residual is measured to the target's closest point and is kept apart from the
        // rotation history's residual.
        double residual = KillauraLegitGeometry.residualToClosestPoint(player, target);
        Deque<Double> tail = convResiduals.record(id, residual, CONV_RUN + 3, CONV_RUN + 2);
        if (tail.size() < CONV_RUN + 1) return;
        Double[] seq = tail.toArray(new Double[0]);
        int n = seq.length;
        double[] ratios = new double[CONV_RUN];
        double sum = 0;
        for (int k = 0; k < CONV_RUN; k++) {
            // For k = 0 through 4, this pairs seq[n-6] with seq[n-5], up to seq[n-2] with
            // seq[n-1], giving the five newest consecutive ratios.
            double prev = seq[n - CONV_RUN - 1 + k];
            double cur = seq[n - CONV_RUN + k];
            // A residual under 2.5 degrees also resets the accumulated confirmations.
            if (prev < CONV_MIN_RESIDUAL) { convConfirm.clear(id); return; } // already close to aim
            double r = cur / prev;
            // An out-of-band ratio leaves confirmations untouched and simply waits for more ticks.
            if (r < CONV_RATIO_LO || r > CONV_RATIO_HI) return;
            ratios[k] = r;
            sum += r;
        }
        // Example: residuals 20, 14, 9.8, 6.86, 4.80, 3.36 give five ratios of 0.70. That is a
        // standard deviation of 0 with a mean inside [0.62, 0.80], so it counts as one
        // observation.
        double mean = sum / CONV_RUN;
        double var = 0;
        for (double r : ratios) var += (r - mean) * (r - mean);
        double sd = Math.sqrt(var / CONV_RUN);
        // Flag only a tight ratio spread around a mean in [0.62, 0.80].
        if (sd > CONV_MAX_SD || mean < 0.62 || mean > 0.80) return;

        // One contraction run counts as one observation; the next needs a fresh run.
        convResiduals.clear(id);
        if (convConfirm.recordAndCheck(id, Math.max(3, getConfirmationsNeeded()))) {
            flag(player, "Type C", String.format(
                    "GoatClient KillauraLegit: sai số góc tới mục tiêu co đều %.2f (+-%.3f) mỗi nhịp trong %d nhịp (tiến cận mũ, không phải tay người)",
                    mean, sd, CONV_RUN));
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        rotationHistory.clear(playerId);
        lastTargetId.clear(playerId);
        lastRotation.clear(playerId);
        combatContext.clear(playerId);
        traceCursor.clear(playerId);
        cadenceVl.clear(playerId);
        slewConfirm.clear(playerId);
        convResiduals.clear(playerId);
        convConfirm.clear(playerId);
    }
}
