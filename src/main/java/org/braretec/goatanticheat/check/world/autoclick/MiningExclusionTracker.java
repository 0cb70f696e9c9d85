/*
 * Holds per-player deadlines that exclude clicks from click-rate counting. Mining exclusion lasts
 * 1 s from markMining and applies to left clicks only, and dropping gives a 0.5 s grace period for
 * both buttons.
 */
package org.braretec.goatanticheat.check.world.autoclick;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MiningExclusionTracker {

    private static final long MINING_TIMEOUT_MS = 1_000L;
    private static final long DROP_GRACE_MS     = 500L;

    private final Map<UUID, Long> miningUntil  = new ConcurrentHashMap<>();
    private final Map<UUID, Long> droppingUntil = new ConcurrentHashMap<>();

    public void markMining(UUID id, long now) {
        miningUntil.put(id, now + MINING_TIMEOUT_MS);
    }

    public void markDropping(UUID id, long now) {
        droppingUntil.put(id, now + DROP_GRACE_MS);
    }

    /**
     * Example: after markMining at 0, a left click at 900 is excluded and pushes the deadline to
     * 1900, while a right click at 900 is excluded only if a drop deadline is still active.
     */
    public boolean isExcludedByTiming(UUID id, boolean leftClick, long now) {
        Long dropUntil = droppingUntil.get(id);
        if (dropUntil != null && now < dropUntil) return true;
        if (leftClick) {
            Long mineUntil = miningUntil.get(id);
            if (mineUntil != null && now < mineUntil) {
                // extend the mining window while left clicks keep arriving
                miningUntil.put(id, now + MINING_TIMEOUT_MS);
                return true;
            }
        }
        return false;
    }

    public void removeAll(UUID id) {
        miningUntil.remove(id);
        droppingUntil.remove(id);
    }
}
