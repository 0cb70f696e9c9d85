/*
 * Decides whether one attack's damage is more than its charge level should allow, and keeps a
 * rolling window of those yes/no verdicts for each player. computeBypass is stateless. record adds
 * a verdict to the player's history, and evaluateTypeQ reads that history. A score appears only
 * once ten verdicts are stored, and clear drops the player's history.
 */
package org.braretec.goatanticheat.check.combat.killaura;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CooldownBypassTracker {
    private static final int COOLDOWN_WINDOW = 10;
    private final Map<UUID, Deque<Boolean>> cooldownHistory = new ConcurrentHashMap<>();

    public static boolean computeBypass(final float attackCooldown, final double fullChargeDamage,
                                       final double eventDamage) {
        if (attackCooldown >= 0.7f) return false;
        if (fullChargeDamage <= 0) return false;
        // Example: cooldown 0.5 gives 0.2 + 0.25*0.8 = 0.4, so a full-charge damage of 10 expects
        // 4, and any damage above 6.4 counts as a bypass.
        final double expectedMultiplier = Math.max(0.2, Math.min(1.0, 0.2 + (attackCooldown * attackCooldown) * 0.8));
        final double expectedDamage = fullChargeDamage * expectedMultiplier;
        return eventDamage > expectedDamage * 1.6;
    }

    public void record(final UUID id, final boolean bypass) {
        final Deque<Boolean> hist = cooldownHistory.computeIfAbsent(id, k -> new ArrayDeque<>(COOLDOWN_WINDOW));
        // Drops the oldest verdict first, so the deque never holds more than ten.
        if (hist.size() >= COOLDOWN_WINDOW) hist.pollFirst();
        hist.addLast(bypass);
    }

    public double evaluateTypeQ(final UUID id) {
        final Deque<Boolean> hist = cooldownHistory.get(id);
        if (hist == null || hist.size() < COOLDOWN_WINDOW) return 0.0;
        final long bypassCount = hist.stream().filter(Boolean::booleanValue).count();
        final double ratio = (double) bypassCount / hist.size();
        if (ratio < 0.8) return 0.0;
        // A ratio of 0.8 maps to 0.4 and 1.0 maps to 1.0; for example, 9 bypasses out of 10 gives
        // 0.7.
        return Math.min(1.0, (ratio - 0.8) / 0.2 * 0.6 + 0.4);
    }

    public void clear(final UUID id) {
        cooldownHistory.remove(id);
    }
}
