/*
 * Scores how a player's aim moved before each landed melee hit to spot automated aiming. Every
 * move stores a timestamped yaw/pitch sample per player; on an attack by a player on a living
 * entity, the newest sample is compared with the direction from the attacker's eyes to the
 * target's eyes. That yaw and pitch error, the stored rotations, earlier errors and the previous
 * attack feed one analyzer per type letter. Each confidence then goes through tryFlag, which
 * applies config, sensitivity, a per-type buffer and per-type violations. All state is keyed by
 * player UUID and must be dropped together in clearData.
 */
package org.braretec.goatanticheat.check.combat;

import com.comphenix.protocol.events.PacketEvent;

import java.util.Deque;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.killaura.AttackRecord;
import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;
import org.braretec.goatanticheat.check.combat.killaura.CooldownBypassTracker;
import org.braretec.goatanticheat.check.combat.killaura.KillAuraGeometry;
import org.braretec.goatanticheat.check.combat.killaura.KillAuraHistory;
import org.braretec.goatanticheat.check.combat.killaura.KillAuraTypeAnalyzers;
import org.braretec.goatanticheat.check.combat.killaura.OcclusionTracker;
import org.braretec.goatanticheat.check.combat.killaura.RotationSample;
import org.braretec.goatanticheat.check.combat.killaura.SustainedCombinationAnalyzer;
import org.braretec.goatanticheat.check.combat.killaura.TypeBufferAccumulator;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * KillAura - facade over the analyzers in org.braretec.goatanticheat.check.combat.killaura.
 * Records rotations on move; on each landed attack it computes the yaw/pitch error
 * to the target and runs the per-type analyzers, each accumulated in its own buffer.
 * Only Type I runs by default; the legacy types (A..T) are enabled per type in config.
 */
public class KillAura extends Check implements Listener {

    /**
     * Per-player store of rotation samples, yaw errors and the last attack, written by both onMove
     * and onAttack.
     */
    private final KillAuraHistory history = new KillAuraHistory();
    /**
     * Remembers, per attack, whether the damage looked too high for the cooldown; Type Q reads
     * that record.
     */
    private final CooldownBypassTracker cooldownTracker = new CooldownBypassTracker();
    private final OcclusionTracker occlusionTracker = new OcclusionTracker();
    /**
     * Per-player, per-type buffers; Type S reads a snapshot of them, so it sees what the earlier
     * tryFlag calls of the same attack left.
     */
    private final TypeBufferAccumulator typeBuffers = new TypeBufferAccumulator();

    public KillAura(ViolationManager violationManager) {
        super("KillAura", "Combat", violationManager);
    }

    @Override
    public void onPacket(PacketEvent event, PlayerData data) {
        // Feed the raw client packets into the shared packet trace.
        ClientPacketTrace.feed(event);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        Player player = event.getPlayer();
        Location loc = player.getLocation();
        // Samples use nanoTime, the same clock later stored in the attack record, so spacing
        // between samples and between attacks stays comparable.
        history.recordRotation(player.getUniqueId(), new RotationSample(loc.getYaw(), loc.getPitch(), System.nanoTime()));
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!isEnabled()) return;
        if (event.isCancelled()) return;
        /* A sweep hit belongs to the same swing as the main hit, not a separate attack. */
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        /* Self-inflicted damage is not an attack. */
        if (SelfDamageCauses.isSelfInflicted(event.getCause())) return;
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        UUID pid = player.getUniqueId();
        if (CombatExempt.skip(pid)) return;

        /* Damage that does not fit a low attack cooldown hints at a cooldown bypass (Type Q). */
        float cooldown = player.getAttackCooldown();
        // Stays false when cooldown is 0.7 or above or the player has no attack damage attribute,
        // so normal hits are still recorded below as non-bypass.
        boolean lowCooldownFullDamageBypass = false;
        if (cooldown < 0.7f) {
            AttributeInstance attackDamageAttr = player.getAttribute(Attribute.ATTACK_DAMAGE);
            if (attackDamageAttr != null) {
                lowCooldownFullDamageBypass = CooldownBypassTracker.computeBypass(
                        cooldown, attackDamageAttr.getValue(), event.getDamage());
            }
        }
        // Recorded before the rotation-history check, so Type Q evidence builds up even on attacks
        // that skip the rotation analysis.
        cooldownTracker.record(pid, lowCooldownFullDamageBypass);

        Deque<RotationSample> rotHistory = history.rotations(pid);
        // Fewer than four samples, such as right after joining or after clearData, gives the
        // analyzers too little path to judge, so the hit is ignored.
        if (rotHistory == null || rotHistory.size() < 4) return;

        RotationSample[] arr = rotHistory.toArray(new RotationSample[0]);
        // The last element of the copied array is treated as the rotation at impact.
        RotationSample current = arr[arr.length - 1];

        Location eye = player.getEyeLocation();
        Location targetEye = target.getEyeLocation();
        double targetYaw = KillAuraGeometry.angleYawTo(eye, targetEye);
        double targetPitch = KillAuraGeometry.anglePitchTo(eye, targetEye);

        // angleDiff gives the gap between where the player looked and where the target's eyes are,
        // for example yaw 10 against a target yaw of 40.
        double currentYawError = KillAuraGeometry.angleDiff(current.yaw(), targetYaw);
        double currentPitchError = KillAuraGeometry.angleDiff(current.pitch(), targetPitch);
        // Only the yaw error is kept in the history; that series drives Types G and L.
        history.recordError(pid, currentYawError);

        Deque<Double> errorHist = history.errors(pid);
        // Stores this hit with its target and time and hands back the one before it, which Type N
        // uses to judge a fast switch between targets.
        AttackRecord previousAttack = history.recordAttackAndGetPrevious(pid, new AttackRecord(target.getUniqueId(), current.atNanos()));

        // Every analyzer below is computed on each attack, even for types disabled in config,
        // because the argument is evaluated before tryFlag checks config; any ends true if at
        // least one type passed its buffer gate, flagged or not.
        boolean any = false;
        any |= tryFlag(player, pid, "A", KillAuraTypeAnalyzers.typeA_YawSnapLock(arr, current, targetYaw, currentYawError), 1.0, 2.2);
        any |= tryFlag(player, pid, "B", KillAuraTypeAnalyzers.typeB_PitchSnapLock(arr, current, targetPitch, currentPitchError), 1.0, 2.2);
        any |= tryFlag(player, pid, "C", KillAuraTypeAnalyzers.typeC_DualAxisSnap(arr, currentYawError, currentPitchError), 1.2, 2.6);
        any |= tryFlag(player, pid, "D", KillAuraTypeAnalyzers.typeD_ZeroJitterPath(arr), 0.2, 0.4);
        any |= tryFlag(player, pid, "E", KillAuraTypeAnalyzers.typeE_ConstantAngularVelocity(arr), 0.2, 0.4);
        any |= tryFlag(player, pid, "F", KillAuraTypeAnalyzers.typeF_PreLockedStatic(arr, currentYawError), 1.1, 2.4);
        any |= tryFlag(player, pid, "G", KillAuraTypeAnalyzers.typeG_RepeatedSnapConsistency(errorHist), 0.5, 1.0);
        any |= tryFlag(player, pid, "H", KillAuraTypeAnalyzers.typeH_NoDecelerationAtImpact(arr), 0.9, 2.0);
        any |= tryFlag(player, pid, "I", occlusionTracker.evaluate(player, eye, target), 1.3, 2.8);
        any |= tryFlag(player, pid, "J", KillAuraTypeAnalyzers.typeJ_SnapAccuracyRatio(arr, currentYawError), 1.0, 2.2);
        any |= tryFlag(player, pid, "K", KillAuraTypeAnalyzers.typeK_PitchSnapAccuracyRatio(arr, currentPitchError), 1.0, 2.2);
        any |= tryFlag(player, pid, "L", KillAuraTypeAnalyzers.typeL_LowMultiAttackVariance(errorHist), 0.5, 1.0);
        any |= tryFlag(player, pid, "M", KillAuraTypeAnalyzers.typeM_PerfectAxisCorrelation(currentYawError, currentPitchError), 0.2, 0.4);
        any |= tryFlag(player, pid, "N", KillAuraTypeAnalyzers.typeN_RapidTargetSwitch(previousAttack, target, current, currentYawError), 1.2, 2.6);
        any |= tryFlag(player, pid, "O", KillAuraTypeAnalyzers.typeO_LinearApproachToTarget(arr, targetYaw), 0.9, 2.0);
        any |= tryFlag(player, pid, "P", KillAuraTypeAnalyzers.typeP_PeakVelocityAtFinalTick(arr), 0.2, 0.4);
        // Pitch precision is judged together with the eye-to-eye distance to the target.
        any |= tryFlag(player, pid, "R", KillAuraTypeAnalyzers.typeR_ExtremePitchPrecision(current.pitch(), currentPitchError, eye.distance(target.getEyeLocation())), 0.8, 1.8);
        any |= tryFlag(player, pid, "Q", cooldownTracker.evaluateTypeQ(pid), 0.5, 1.0);
        // Placed after the other buffered types so its snapshot includes their updates from this
        // same hit.
        any |= tryFlag(player, pid, "S", SustainedCombinationAnalyzer.evaluate(typeBuffers.snapshot(pid)), 1.3, 2.8);
        any |= tryFlag(player, pid, "T", KillAuraTypeAnalyzers.typeT_OverallSeverity(currentYawError, currentPitchError, arr), 1.4, 3.0);

        debugLog(player, String.format("yawErr=%.1f pitchErr=%.1f any=%s", currentYawError, currentPitchError, any));
    }

    /**
     * Returns true once a type passes its buffer gate; a flag is raised only when that type's
     * violations also reach the check threshold.
     */
    private boolean tryFlag(Player player, UUID id, String typeLetter, double confidence, double gainMin, double gainMax) {
        /* Type I always runs; the legacy types only when enabled in config. */
        boolean modern = "I".equals(typeLetter);
        // Legacy types read keys such as checks.KillAura.legacy-types.D; a missing key counts as
        // disabled.
        if (!modern && !ConfigManager.getInstance().getConfig().getBoolean("checks.KillAura.legacy-types." + typeLetter, false)) return false;
        confidence = applySensitivity(typeLetter, confidence);
        // Confidence under 0.20 after sensitivity scaling is dropped without touching the buffer.
        if (confidence < 0.20) return false;

        // gainMin and gainMax bound how much this confidence can add to the type's buffer.
        TypeBufferAccumulator.Result result = typeBuffers.accumulate(id, typeLetter, confidence, gainMin, gainMax);
        if (!result.passedGate()) return false;

        // Violations are added per type, so one type's evidence does not push another type toward
        // its threshold.
        vlTracker.addViolationForType(id, typeLetter, confidence, 0.2, 1.0, 3.0);
        boolean reached = vlTracker.checkAndResetType(id, typeLetter, getThreshold());
        if (reached) {
            flag(player, "Type " + typeLetter, String.format("conf=%.2f buf=%.1f", confidence, result.buf()));
        }
        return true;
    }

    /**
     * Clears every per-player store this check holds, including the packet trace it shares with
     * other checks.
     */
    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        history.clear(playerId);
        typeBuffers.clear(playerId);
        occlusionTracker.clear(playerId);
        cooldownTracker.clear(playerId);
        ClientPacketTrace.clear(playerId);
    }
}
