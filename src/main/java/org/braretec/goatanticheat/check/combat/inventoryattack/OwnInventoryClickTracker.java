/*
 * Keeps, per player, the time of their latest own-inventory click and a confirmation counter.
 * recordClick stores the time, recentClickAge reports how long ago it was and whether that lies
 * inside a given window, and confirmAndCheck forwards to a ConfirmationTracker with the caller's
 * threshold. remove forgets only the click time, while clear drops both.
 */
package org.braretec.goatanticheat.check.combat.inventoryattack;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.goatanticheat.check.ConfirmationTracker;

public final class OwnInventoryClickTracker {
    private final Map<UUID, Long> ownInvClickedAtMs = new ConcurrentHashMap<>();
    private final ConfirmationTracker ownInvConfirm = new ConfirmationTracker();

    public void recordClick(UUID id, long nowMs) {
        ownInvClickedAtMs.put(id, nowMs);
    }

    public void remove(UUID id) {
        ownInvClickedAtMs.remove(id);
    }

    public record Evidence(boolean withinWindow, long age) {}

    public Evidence recentClickAge(UUID id, long nowMs, long windowMs) {
        Long clicked = ownInvClickedAtMs.get(id);
        // With no click stored the answer is outside the window with age 0.
        if (clicked == null) return new Evidence(false, 0);
        long age = nowMs - clicked;
        // Both window bounds are inclusive: age 150 with window 150 is inside. A negative age,
        // from a stored time later than nowMs, counts as outside.
        return new Evidence(age >= 0 && age <= windowMs, age);
    }

    public boolean confirmAndCheck(UUID id, int minConfirmations) {
        return ownInvConfirm.recordAndCheck(id, minConfirmations);
    }

    public void clear(UUID id) {
        ownInvClickedAtMs.remove(id);
        ownInvConfirm.clear(id);
    }
}
