package org.braretec.goatanticheat.check.combat.velocity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player low-knockback combo counter. A combo breaks when more than
 * {@code resetMs} elapses between hits -- a fresh combo then starts from
 * zero.
 */
public final class ComboTracker {

    private final Map<UUID, ComboState> comboState = new ConcurrentHashMap<>();

    /**
     * Tick or reset the combo for {@code id} given whether this hit was
     * {@code lowKnockback}. Returns the new consecutive-low count after
     * the update.
     */
    public int update(UUID id, boolean lowKnockback, long nowMs, long resetMs) {
        ComboState state = this.comboState.get(id);
        if (state == null || (nowMs - state.lastHitAtMs()) > resetMs) {
            state = new ComboState(0, nowMs);
        }
        int newCount = lowKnockback ? state.consecutiveLow() + 1 : 0;
        this.comboState.put(id, new ComboState(newCount, nowMs));
        return newCount;
    }

    public void clear(UUID id) {
        this.comboState.remove(id);
    }
}
