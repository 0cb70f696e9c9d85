package org.braretec.goatanticheat.check.combat.autoanchor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player record of the last placement-cadence kind, so a repeated kind is
 * not fed twice.
 */
public final class CadenceKindTracker {

    private final Map<UUID, Integer> lastCadenceKind = new ConcurrentHashMap<>();

    /**
     * Returns true if a cadence observation should be fed this tick: this is a new
     * cadence kind relative to the player's last recorded one (including the
     * first-ever observation), false if it's a repeat of the exact same kind
     * already recorded. Records {@code kind} as the player's current
     * baseline either way.
     */
    public boolean recordAndShouldFeed(UUID id, int kind) {
        Integer prevKind = lastCadenceKind.put(id, kind);
        // prevKind is unboxed for the comparison, so equal values match at any size. Only the last
        // kind is remembered, so alternating kinds feed every time.
        return prevKind == null || prevKind != kind;
    }

    public void clear(UUID id) {
        lastCadenceKind.remove(id);
    }
}
