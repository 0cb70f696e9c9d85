package org.braretec.goatanticheat.check.combat;

import com.comphenix.protocol.events.PacketEvent;

import java.util.UUID;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.VLTracker;
import org.braretec.goatanticheat.check.combat.fastattack.AttackTimingTracker;
import org.braretec.goatanticheat.check.combat.fastattack.CadenceSignatureEvaluator;
import org.braretec.goatanticheat.check.combat.fastattack.CooldownDamageFormula;
import org.braretec.goatanticheat.check.combat.fastattack.DamageRatioTracker;
import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;
import org.braretec.goatanticheat.check.combat.killaura.TraceCursor;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * FastAttack — Detects modules that attack faster than the player's attack cooldown allows.
 * <ul>
 *   <li><b>Lane 1 — damage ratio:</b> hits landing early in the cooldown that
 *       still deal far more damage than the vanilla cooldown formula allows.</li>
 *   <li><b>Lane 2 — cadence (raw):</b> the raw attack timestamps are scored
 *       for a steady rhythm faster than the player's cooldown.</li>
 * </ul>
 */
public class FastAttack extends Check implements Listener {

    private final AttackTimingTracker attackTimingTracker;
    private final DamageRatioTracker damageRatioTracker;

    // Minimum samples in the damage-ratio window before we'll flag.
    private static final int MIN_SAMPLES = 5;

    // Expected cooldown multiplier at or above which damage timing carries no signal.
    private static final double MAX_EXPECTED_MULTIPLIER_TO_SUSPECT = 0.7;

    // A hit is suspicious if its damage exceeds the expected damage by this factor.
    private static final double DAMAGE_RATIO_TOLERANCE = 1.6;

    public FastAttack(ViolationManager violationManager) {
        super("FastAttack", "Combat", violationManager);
        this.attackTimingTracker = new AttackTimingTracker();
        this.damageRatioTracker = new DamageRatioTracker();
    }

    /**
     * Attack spacing limit passed to the cadence evaluator; the cadence lane
     * needs at least 11 recent attacks.
     */
    private static final double FAST_LIMIT_MS = 160.0;

    private final TraceCursor traceCursor = new TraceCursor();
    /**
     * Separate from vlTracker, so cadence evidence and damage-ratio evidence build up and reset
     * independently.
     */
    private final VLTracker cadenceVl = new VLTracker();

    @Override
    public void onPacket(PacketEvent event, PlayerData data) {
        // Passive observer feeding the shared raw packet trace.
        ClientPacketTrace.feed(event);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        if (CombatExempt.skip(player.getUniqueId())) return;
        cadenceSignature(player);
    }

    /**
     * Lane 2 — cadence signature scoring on the recent raw attack timestamps.
     */
    private void cadenceSignature(Player player) {
        UUID id = player.getUniqueId();
        var events = traceCursor.fresh(id, 40);
        // Fewer than 11 attack events means no cadence is scored and cadenceVl is left untouched.
        if (events == null || events.length < 11) return;
        if (CombatExempt.networkUnstable(player)) return;
        double[] timesMs = new double[events.length];
        for (int i = 0; i < timesMs.length; i++) {
            // Divides by 1,000,000 (ns to ms); the evaluator works in milliseconds.
            timesMs[i] = events[i].tNs() / 1_000_000.0;
        }
        AttributeInstance aspd = player.getAttribute(Attribute.ATTACK_SPEED);
        var result = CadenceSignatureEvaluator.evaluate(timesMs, FAST_LIMIT_MS,
            aspd == null ? 1.6 : aspd.getValue());
        if (result.confidence() <= 0) {
            // No cadence evidence: let the buffer drain.
            cadenceVl.decay(id, 0.5);
            return;
        }
        // Evidence that does not qualify neither adds nor decays, so borderline passes leave the
        // buffer as it was.
        if (!result.qualifies()) return;
        cadenceVl.addViolation(id, result.confidence(), 0.0, 1.0, 2.0);
        if (cadenceVl.checkAndReset(id, getThreshold())) {
            flag(player, String.format(
                "Type Cadence: trung vị %.0fms (~%.1f CPS) khớp %d nhịp, %.0f%% khoảng cách"
                    + " trong +-20ms, nhanh hơn hồi chiêu %dms",
                result.median(), 1000.0 / Math.max(1.0, result.median()),
                (int) (result.nearestTickMs() / 50.0), result.confidence() * 100.0,
                result.readyTicks() * 50));
        }
    }

    private boolean isPvpOnly() {
        return ConfigManager.getInstance().getConfig()
            .getBoolean("checks.FastAttack.pvp_only", true);
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!isEnabled()) return;
        if (event.isCancelled()) return;
        // Sweep hits come from the same swing and would read as an attack with almost no elapsed
        // time.
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        if (!(event.getDamager() instanceof Player player)) return;

        // Exemption skips only the cadence lane; the damage-ratio lane below still runs.
        if (!CombatExempt.skip(player.getUniqueId())) {
            // Lane 2 — cadence signature scoring
            cadenceSignature(player);
        }

        // Lane 1 (damage-ratio) can be limited to PvP through the config.
        if (isPvpOnly() && !(event.getEntity() instanceof Player)) return;

        AttributeInstance attackSpeedAttr = player.getAttribute(Attribute.ATTACK_SPEED);
        AttributeInstance attackDamageAttr = player.getAttribute(Attribute.ATTACK_DAMAGE);

        // Either attribute may be absent; without both the cooldown formula cannot be applied.
        if (attackSpeedAttr == null || attackDamageAttr == null) return;

        double attacksPerSecond = attackSpeedAttr.getValue();
        double fullChargeDamage = attackDamageAttr.getValue();
        // Zero attack speed would divide by zero below, and zero base damage makes every ratio
        // meaningless.
        if (attacksPerSecond <= 0 || fullChargeDamage <= 0) return;

        // 20 ticks per second; e.g. 1.6 attacks per second gives a 12.5-tick (625 ms) cooldown.
        double cooldownTicks = 20.0 / attacksPerSecond;
        UUID id = player.getUniqueId();
        long now = System.nanoTime();

        long elapsedNanos = attackTimingTracker.recordAndElapsed(id, now);
        if (elapsedNanos < 0) {
            return; // no previous attack to measure against
        }

        // 50 ms per tick; e.g. 300 ms since the last attack is 6 ticks.
        double elapsedTicks = (elapsedNanos / 1_000_000.0) / 50.0;
        double expectedMultiplier = CooldownDamageFormula.expectedMultiplier(elapsedTicks, cooldownTicks);

        // Near full charge, damage timing carries no signal.
        if (expectedMultiplier >= MAX_EXPECTED_MULTIPLIER_TO_SUSPECT) {
            // Near-full-charge hits are not added as samples to the ratio window; only early hits
            // are.
            damageRatioTracker.ensureBucket(id);
            vlTracker.decay(id, getBuffer());
            return;
        }

        double observedDamage = event.getDamage();
        double expectedDamage = fullChargeDamage * expectedMultiplier;
        // Example: 7 base damage at multiplier 0.5 expects 3.5, so only damage above 5.6 counts as
        // suspicious.
        boolean suspicious = observedDamage > (expectedDamage * DAMAGE_RATIO_TOLERANCE);

        var result = damageRatioTracker.record(id, suspicious);

        // Until 5 samples exist the hit neither adds a violation nor decays the buffer.
        if (result.sampleSize() < MIN_SAMPLES) return;

        long suspiciousCount = result.suspiciousCount();
        double sustainedRatio = result.ratio();

        debugLog(player, String.format("elapsedTicks=%.1f expectedMultiplier=%.2f expectedDamage=%.2f observedDamage=%.2f suspicious=%b sustained=%d/%d",
            elapsedTicks, expectedMultiplier, expectedDamage, observedDamage, suspicious, suspiciousCount, result.sampleSize()));

        // Needs both a sustained share (e.g. 3 of 5 = 0.6) and the current hit itself suspicious.
        if (sustainedRatio >= 0.6 && suspicious) {
            vlTracker.addViolation(id);
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player, String.format(
                    "damage=%.2f stayed above expected=%.2f (multiplier=%.2f from cooldown formula) sustained=%d/%d",
                    observedDamage, expectedDamage, expectedMultiplier, suspiciousCount, result.sampleSize()));
            }
        } else {
            vlTracker.decay(id, getBuffer());
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        attackTimingTracker.clear(playerId);
        damageRatioTracker.clear(playerId);
        traceCursor.clear(playerId);
        cadenceVl.clear(playerId);
    }
}
