package org.braretec.goatanticheat.check.misc.badpackets;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Anti-spam for badpackets flags: one flag at most per player per window. */
public final class FlagCooldownTracker {

    private final Map<UUID, Long> lastFlagMs = new ConcurrentHashMap<>();

    /** True if {@code id} flagged within the last {@code cooldownMs}. */
    public boolean isCoolingDown(UUID id, long now, long cooldownMs) {
        Long last = lastFlagMs.get(id);
        // A player with no recorded flag is never cooling down, and a cooldownMs of zero or less
        // never blocks.
        return last != null && (now - last) < cooldownMs;
    }

    /** Stamp {@code now} as the last flag time for {@code id}. */
    public void recordFlag(UUID id, long now) {
        lastFlagMs.put(id, now);
    }

    /** Clear state for a player. */
    public void remove(UUID id) {
        lastFlagMs.remove(id);
    }
}
