/*
 * Detects attacks that come without an arm swing. Swing animations and attacks are stored as
 * nanosecond timestamps in a per-player NoSwingState, and every access is synchronized on that
 * state object. An attack is only judged once it is 500 ms old, so swings arriving after it can
 * still match. flushSettledAttacks runs after each swing, each attack and each packet that finds
 * attacks pending: it matches settled attacks to swings within a ping-widened window, records
 * misses in a 12-entry history and raises the violation counter when misses dominate. Packets also
 * drive a separate swing tracker whose reported runs are flagged directly.
 */
package org.braretec.goatanticheat.check.combat;

import com.comphenix.protocol.events.PacketEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.check.combat.killaura.ClientPacketTrace;
import org.braretec.goatanticheat.check.combat.killaura.CombatExempt;
import org.braretec.goatanticheat.check.combat.noswing.NoSwingState;
import org.braretec.goatanticheat.check.combat.noswing.PacketSwingTracker;
import org.braretec.goatanticheat.check.combat.noswing.SwingAttackMatcher;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

public class NoSwing extends Check implements Listener {

    /**
     * A swing may fall up to 80 ms before or 250 ms after an attack; both bounds are widened by
     * ping slack capped at 120 ms, and neither may exceed 300 ms.
     */
    private static final long SWING_BEFORE_ATTACK_NS = 80L * 1_000_000;
    private static final long SWING_AFTER_ATTACK_NS = 250L * 1_000_000;
    private static final long SWING_MATCH_PING_CAP_NS = 120L * 1_000_000;
    private static final long SWING_MATCH_MAX_NS = 300L * 1_000_000;

    /**
     * 500 ms is longer than the widest after-window of 300 ms, so any swing that could still match
     * has arrived before the attack is judged.
     */
    private static final long PENDING_SETTLE_NS = 500L * 1_000_000;

    private static final int WINDOW_SIZE = 12;
    private static final int MIN_SAMPLES = 8;
    private static final double SUSPICIOUS_RATIO = 0.85;

    /**
     * Caps both the swing deque and the pending-attack deque; when full, the oldest entry is
     * dropped before adding.
     */
    private static final int MAX_TRACKED = 40;

    private final Map<UUID, NoSwingState> states = new ConcurrentHashMap<>();

    private final PacketSwingTracker packetSwingTracker = new PacketSwingTracker();

    private NoSwingState state(UUID id) {
        // State is created lazily on the first swing or attack; the packet path and the flush use
        // get and stop when it is absent.
        return states.computeIfAbsent(id, k -> new NoSwingState());
    }

    public NoSwing(ViolationManager violationManager) {
        super("NoSwing", "Combat", violationManager);
    }

    @EventHandler
    public void onAnimation(PlayerAnimationEvent event) {
        if (!isEnabled())
            return;

        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING)
            return;

        Player player = event.getPlayer();
        UUID id = player.getUniqueId();

        NoSwingState st = state(id);
        // This is the same monitor the flush locks, so adding a swing cannot interleave with
        // matching.
        synchronized (st) {
            if (st.recentSwings.size() >= MAX_TRACKED)
                st.recentSwings.pollFirst();

            st.recentSwings.addLast(System.nanoTime());
        }

        // Flushing on swings lets pending attacks settle even after the player stops attacking.
        flushSettledAttacks(player, id);
    }

    @Override
    public void onPacket(PacketEvent event, PlayerData data) {
        if (!isEnabled())
            return;
        Player player = event.getPlayer();
        if (player == null)
            return;

        // The trace is fed and the packet-signature check runs before pending attacks are looked
        // at; exempt players skip only the signature check.
        ClientPacketTrace.feed(event);
        if (!CombatExempt.skip(player.getUniqueId())) {
            packetSignature(player);
        }

        NoSwingState st = states.get(player.getUniqueId());
        if (st == null)
            return;

        // The flush takes the lock again, so an attack added between this check and the flush is
        // handled by the flush itself.
        synchronized (st) {
            if (st.pendingAttacks.isEmpty())
                return;
        }

        flushSettledAttacks(player, player.getUniqueId());
    }

    private void packetSignature(Player player) {
        for (Long runLength : packetSwingTracker.advance(player, getConfirmationsNeeded())) {
            flag(player, "Type Packet",
                    "USE_ENTITY ATTACK không kèm ARM_ANIMATION (" + runLength + " đòn liên tiếp, cửa sổ -80/+250ms) - client NoSwing");
        }
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!isEnabled())
            return;

        if (event.isCancelled())
            return;

        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK)
            return;

        if (!(event.getDamager() instanceof Player player))
            return;

        UUID id = player.getUniqueId();

        if (CombatExempt.skip(id))
            return;

        NoSwingState st = state(id);

        synchronized (st) {
            Long lastPending = st.pendingAttacks.peekLast();

            long now = System.nanoTime();
            // Attacks closer than 30ms to the previous one are treated as the same hit
            if (lastPending == null || (now - lastPending) > 30L * 1_000_000) {
                if (st.pendingAttacks.size() >= MAX_TRACKED)
                    st.pendingAttacks.pollFirst();

                st.pendingAttacks.addLast(now);
            }
        }

        flushSettledAttacks(player, id);
    }

    private void flushSettledAttacks(Player player, UUID id) {
        NoSwingState st = states.get(id);
        if (st == null)
            return;

        long now = System.nanoTime();
        // The ping allowance is treated as milliseconds and converted to nanoseconds, capped at
        // 120 ms; e.g. 60 ms of slack gives a 140 ms before-window and an after-window of 310 ms,
        // capped to 300 ms.
        long pingSlack = Math.min(SWING_MATCH_PING_CAP_NS, (long) (pingCompensation(player, 1.0, 120.0) * 1e6));
        long beforeWindow = Math.min(SWING_MATCH_MAX_NS, SWING_BEFORE_ATTACK_NS + pingSlack);
        long afterWindow = Math.min(SWING_MATCH_MAX_NS, SWING_AFTER_ATTACK_NS + pingSlack);

        List<Boolean> outcomes = new ArrayList<>();
        int sampleSize = 0;
        long noSwingCount = 0;
        boolean lastMatched = true;

        synchronized (st) {

            List<Long> settled = new ArrayList<>();
            // Pending attacks are stored oldest first, so the loop stops at the first one younger
            // than 500 ms.
            while (!st.pendingAttacks.isEmpty()
                    && (now - st.pendingAttacks.peekFirst()) >= PENDING_SETTLE_NS) {
                settled.add(st.pendingAttacks.pollFirst());
            }

            if (settled.isEmpty())
                return;

            Collections.sort(settled);

            List<Long> swingList = new ArrayList<>(st.recentSwings);
            Collections.sort(swingList);

            SwingAttackMatcher.Result matchResult = SwingAttackMatcher.match(settled, swingList, beforeWindow, afterWindow);

            // Consumed swings are removed, so later flushes cannot match the same swing to another
            // attack.
            for (Long swingAt : matchResult.consumedSwings())
                st.recentSwings.remove(swingAt);

            for (int k = 0; k < settled.size(); k++) {
                boolean matched = matchResult.perAttackMatched().get(k);
                if (st.recentResults.size() >= WINDOW_SIZE)
                    st.recentResults.pollFirst();
                // True marks a missed swing, so the history counts misses; it holds at most 12
                // results.
                st.recentResults.addLast(!matched);
                outcomes.add(matched);
                lastMatched = matched;
            }

            // Swings older than 500 ms plus the after-window plus one second are discarded; with a
            // 300 ms after-window that is 1.8 s.
            while (!st.recentSwings.isEmpty()
                    && (now - st.recentSwings.peekFirst()) > (PENDING_SETTLE_NS + afterWindow + 1_000_000_000L)) {
                st.recentSwings.pollFirst();
            }

            sampleSize = st.recentResults.size();
            noSwingCount = st.recentResults.stream().filter(Boolean::booleanValue).count();
        }

        // Nothing is decided unless this flush settled at least one attack and the history holds
        // at least 8 results.
        if (outcomes.isEmpty() || sampleSize < MIN_SAMPLES)
            return;
        double ratio = (double) noSwingCount / sampleSize;

        debugLog(player, String.format("swingMatched=%s ratio=%d/%d window=-%.0f/+%.0fms",
                lastMatched, noSwingCount, sampleSize, beforeWindow / 1e6, afterWindow / 1e6));
        // Needs a miss ratio of at least 0.85 and the newest settled attack unmatched; e.g. 11 of
        // 12 (0.917) qualifies, 10 of 12 (0.833) does not.
        if (ratio >= SUSPICIOUS_RATIO && !lastMatched) {
            vlTracker.addViolation(id);
            if (vlTracker.checkAndReset(id, getThreshold())) {
                flag(player, String.format(
                        "noSwingRatio=%d/%d (no swing correlated within -%.0f/+%.0fms of attack)",
                        noSwingCount, sampleSize, beforeWindow / 1e6, afterWindow / 1e6));
            }
        } else {
            vlTracker.decay(id, getBuffer());
        }
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        // Removing the state discards pending attacks without judging them.
        states.remove(playerId);
        packetSwingTracker.clear(playerId);
    }
}
