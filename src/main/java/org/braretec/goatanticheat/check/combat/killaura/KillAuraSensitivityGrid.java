/*
 * Flags yaw deltas during combat that share no common step when the same player's out-of-combat
 * deltas usually do. Each move is handled once per new rotation sequence from ClientPacketTrace.
 * Out of combat, at most once per second, it folds window counts into a decaying per-player
 * baseline. Within 2 s of an attack it compares the current windows with that baseline and feeds a
 * confidence into the violation tracker. gridSeqSeen and gridBase hold this per-player state, and
 * clearData removes it.
 */
package org.braretec.goatanticheat.check.combat.killaura;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.braretec.goatanticheat.check.Check;
import org.braretec.goatanticheat.data.PlayerData;
import org.braretec.goatanticheat.violation.ViolationManager;

/**
 * Subsystem for sensitivity grid detection.
 */
public class KillAuraSensitivityGrid extends Check implements Listener {

    /**
     * Last rotation sequence handled per player, so that moves bringing no new rotation are
     * skipped.
     */
    private final Map<UUID, Long> gridSeqSeen = new ConcurrentHashMap<>();
    // [emaGridWindows, emaWindows, lastBaselineUpdateNs]
    private final Map<UUID, double[]> gridBase = new ConcurrentHashMap<>();

    public KillAuraSensitivityGrid(ViolationManager violationManager) {
        super("KillAuraSensitivityGrid", "Combat", violationManager);
    }

    @Override
    public void onMove(PlayerMoveEvent event, PlayerData data) {
        if (!isEnabled()) return;
        final Player player = event.getPlayer();
        final UUID id = player.getUniqueId();
        if (CombatExempt.skip(id)) return;

        long seq = ClientPacketTrace.rotSeq(id);
        // The new sequence is stored before any early return; a sequence of 0 means that no
        // rotation has been traced.
        Long seen = gridSeqSeen.put(id, seq);
        if (seq == 0 || (seen != null && seen == seq)) {
            return;
        }
        if (CombatExempt.networkUnstable(player)) {
            return;
        }

        ClientPacketTrace.Attack[] atk = ClientPacketTrace.attacks(id, 1);
        long now = System.nanoTime();
        ClientPacketTrace.Rot[] rots = ClientPacketTrace.rotations(id);
        // atk is empty before any attack, which counts as out of combat.
        final boolean inCombat = atk.length > 0 && now - atk[0].tNs() <= 2_000_000_000L;

        // Indices are 0 for the decayed windows with a grid, 1 for the decayed total windows, and
        // 2 for the last update time as nanoTime.
        double[] base = gridBase.computeIfAbsent(id, k -> new double[3]);
        if (!inCombat) {
            if (now - (long) base[2] >= 1_000_000_000L) {
                base[2] = now;
                int[] g = gridCount(rots, now, 3_000_000_000L);
                if (g[2] >= 16 && g[0] >= 2) {
                    // Decay is 0.9 per update: a player who always shows 4 windows with a grid
                    // settles at 4/(1-0.9) = 40.
                    base[0] = base[0] * 0.9 + (g[0] - g[1]);
                    base[1] = base[1] * 0.9 + g[0];
                }
            }
            return;
        }
        // There must be at least 6 decayed windows of history, and at least 70% of them must have
        // a grid out of combat, before combat windows mean anything.
        if (base[1] < 6.0 || base[0] / base[1] < 0.7) {
            return;
        }

        int[] g = gridCount(rots, now, 3_000_000_000L);
        if (g[2] < 16 || g[0] < 2) {
            return;
        }
        // This is the fraction of windows without a grid.
        double ratio = (double) g[1] / g[0];
        if (ratio < 0.85) {
            return;
        }
        // A ratio of 0.9 gives 0.4 + 0.05×4 = 0.6, and a ratio of 1.0 is capped at 1.0.
        double rawConf = Math.min(1.0, 0.4 + (ratio - 0.85) * 4.0);

        double confidence = applySensitivity("Y", rawConf);
        if (confidence < 0.2) {
            return;
        }

        // The gain grows from 0.3 to 0.8 with confidence.
        double gain = 0.3 + 0.5 * Math.min(1.0, confidence);
        vlTracker.addViolation(id, confidence, 0.2, gain, gain);
        if (vlTracker.checkAndReset(id, getThreshold())) {
            flag(player, String.format(
                    "%d/%d cửa sổ góc xoay không nằm trên lưới (baseline ngoài giao tranh có lưới %.0f%%)",
                    g[1], g[0], 100.0 * base[0] / base[1]));
            debugLog(player, String.format(
                    "Type Y no-sensitivity-grid: %d/%d cửa sổ góc xoay không nằm trên lưới (baseline ngoài giao tranh có lưới %.0f%%)",
                    g[1], g[0], 100.0 * base[0] / base[1]));
        }
    }

    /** Count gcd-grid alignment in sliding windows. Returns {windows, windowsWithoutGrid, deltaCount}. */
    private int[] gridCount(ClientPacketTrace.Rot[] rots, long now, long ageNs) {
        // A delta is kept only if its newer sample is within ageNs and the delta lies strictly
        // between 0.05° and 40°; the older sample of the pair may be older than ageNs.
        ArrayList<Double> ds = new ArrayList<>();
        for (int i = 1; i < rots.length; i++) {
            if (now - rots[i].tNs() > ageNs) continue;
            double d = Math.abs(ClientSignatures.wrap(rots[i].yaw() - rots[i - 1].yaw()));
            if (d > 0.05 && d < 40.0) ds.add(d);
        }
        int windows = 0, noGrid = 0;
        // Windows of 8 deltas start every 4 deltas, so neighbours overlap by half: 16 deltas give
        // windows at 0, 4 and 8, which is 3 windows.
        for (int i = 0; i + 8 <= ds.size(); i += 4) {
            double g = ds.get(i);
            for (int k = 1; k < 8; k++) {
                if (g <= 0) break;
                g = floatGcd(g, ds.get(i + k), 0.0008);
            }
            windows++;
            // A window counts as gridless when its common step falls below 0.005°.
            if (g < 0.005) noGrid++;
        }
        return new int[]{windows, noGrid, ds.size()};
    }

    private static double floatGcd(double a, double b, double eps) {
        // This is Euclid's algorithm on doubles. It stops once the remainder is eps or less and
        // returns the last divisor, so 0.6 and 0.45 give about 0.15.
        while (b > eps) { double t = a % b; a = b; b = t; }
        return a;
    }

    @Override
    public void clearData(UUID playerId) {
        super.clearData(playerId);
        gridSeqSeen.remove(playerId);
        gridBase.remove(playerId);
    }
}
