package org.braretec.goatanticheat.check.combat;

import com.comphenix.protocol.events.PacketEvent;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.doubleclick.AttackTimingTracker;
import org.braretec.goatanticheat.check.combat.doubleclick.BurstEvidenceTracker;
import org.braretec.goatanticheat.check.combat.doubleclick.BurstPairAnalyzer;
import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;
import org.braretec.goatanticheat.check.combat.killaura.TraceCursor;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * DoubleClick — Detects rapid-click combat modules.
 * <ul>
 *   <li><b>Lane 1 — Interval:</b> Two attacks landing within {@code min_interval_ms}.</li>
 *   <li><b>Lane 2 — Packet burst (raw):</b> The raw USE_ENTITY stream contains
 *       two packets on the same entity within 6 ms, sustained over many bursts.</li>
 * </ul>
 */
public class DoubleClick extends Check implements Listener {

    /**
     * Both lanes are keyed by player UUID; every per-player store in this class must also be
     * cleared in clearData.
     */
    private final AttackTimingTracker attackTimingTracker;

    public DoubleClick(ViolationManager violationManager) {
        super("DoubleClick", "Combat", violationManager);
        this.attackTimingTracker = new AttackTimingTracker();
    }

    private final TraceCursor traceCursor = new TraceCursor();

    // ── Lane 2 tuning ────────────────────────────────────────────────────
    // Lane 2 needs at least BURST_MIN bursts, and the share of paired bursts
    // must reach BURST_MIN_RATIO before evidence is recorded as failing.
    private static final int BURST_MIN = 8;
    /**
     * Example: 6 paired out of 8 bursts gives 0.75, which just reaches this ratio; 5 of 8 (0.625)
     * does not.
     */
    private static final double BURST_MIN_RATIO = 0.75;
    private final BurstEvidenceTracker burstEvidenceTracker = new BurstEvidenceTracker();

    @Override
    public void onPacket(PacketEvent event, PlayerData data) {
        // Feeds the shared raw packet trace even while the check is disabled.
        ClientPacketTrace.feed(event);
        // The trace is fed before this return, so it stays current for other checks even when this
        // one is off.
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        // The packet event's player can be null, so it is checked before its UUID is used.
        if (player == null || CombatExempt.skip(player.getUniqueId())) return;
        burstSignature(player);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        if (CombatExempt.skip(player.getUniqueId())) return;
        burstSignature(player);
    }

    /**
     * Lane 2 — burst density on the raw USE_ENTITY stream: the fraction of
     * bursts that contain a same-entity pair under the pair window.
     */
    private void burstSignature(Player player) {
        UUID id = player.getUniqueId();
        var raw = traceCursor.freshRaw(id, 44);
        // A null trace ends this pass with nothing recorded.
        if (raw == null) return;
        if (CombatExempt.networkUnstable(player)) return;
        BurstPairAnalyzer.Result r = BurstPairAnalyzer.analyze(raw);
        // Below 8 bursts the paired share is too coarse to judge; such passes record no evidence
        // either way.
        if (r.bursts() < BURST_MIN) return;
        double ratio = (double) r.paired() / r.bursts();
        if (burstEvidenceTracker.recordAndEvaluate(id, ratio, BURST_MIN_RATIO,
                getThreshold())) {
            // The 6L printed here matches the 6 ms pair window named in the class description.
            flag(player, String.format(
                "Type Burst: %d/%d loạt đánh có 2 USE_ENTITY cùng entity trong <%dms"
                    + " (client DoubleClick)",
                r.paired(), r.bursts(), 6L));
        }
    }

    private long getMinIntervalMs() {
        // Read on every call, so a config reload applies to the next attack; defaults to 15 ms.
        return ConfigManager.getInstance().getConfig()
            .getLong("checks.DoubleClick.min_interval_ms", 15L);
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!isEnabled()) return;
        if (event.isCancelled()) return;
        // A sweep hit is a secondary hit from one swing and would look like two attacks a few ms
        // apart.
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;

        if (!(event.getDamager() instanceof Player player)) return;

        UUID id = player.getUniqueId();

        // Combat exempts skip only the burst lane, never the timing tracker below.
        if (!CombatExempt.skip(id)) {
            burstSignature(player);
        }

        // nanoTime is monotonic, so wall-clock changes cannot produce negative or huge intervals.
        long now = System.nanoTime();

        long elapsedNanos = attackTimingTracker.recordAndElapsed(id, now);
        if (elapsedNanos < 0) {
            return; // first attack for this player
        }

        double elapsedMs = elapsedNanos / 1_000_000.0;
        // Example: with the 15 ms default, two hits 10 ms apart add a violation; 20 ms apart
        // decays it.
        if (elapsedMs < getMinIntervalMs()) {
            vlTracker.addViolation(id);
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player, String.format("interval=%.1fms (below %dms)",
                    elapsedMs, getMinIntervalMs()));
            }
        } else {
            vlTracker.decay(id, getBuffer());
        }
    }

    @Override
    public void clearData(UUID playerId) {
        // Each per-player tracker here must be cleared too, or stale timings carry over to a
        // rejoining player.
        super.clearData(playerId);
        attackTimingTracker.clear(playerId);
        traceCursor.clear(playerId);
        burstEvidenceTracker.clear(playerId);
    }
}
