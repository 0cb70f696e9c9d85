package org.braretec.goatanticheat.check.combat.macekill;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** One mace-kill flag per episode (repeat-scan guard), tracked per player, purely in memory. */
public final class EpisodeFlagTracker {
    private final Map<UUID, Long> episodeFlagged = new ConcurrentHashMap<>();

    /**
     * Null means no episode has been flagged for this player.
     */
    public Long get(UUID id) { return episodeFlagged.get(id); }

    /**
     * Overwrites any earlier episode id, so only the latest flagged episode is kept.
     */
    public void mark(UUID id, long episodeId) { episodeFlagged.put(id, episodeId); }

    public void clear(UUID id) { episodeFlagged.remove(id); }
}
