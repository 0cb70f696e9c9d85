package org.braretec.goatanticheat.check.movement.phase;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers which players were already flagged during the current continuous overlap episode, so an
 * overlap is flagged at most once until the episode is cleared.
 */
public final class OverlapFlagCooldown {

    /**
     * Membership means already flagged in the current episode. An entry stays until clearEpisode
     * is called for that player.
     */
    private final Set<UUID> alreadyFlaggedThisOverlap = ConcurrentHashMap.newKeySet();

    /** True if this player was already flagged during the current episode. */
    public boolean isFlagged(final UUID id) {
        return alreadyFlaggedThisOverlap.contains(id);
    }

    /** Marks this player as flagged for the current episode. */
    public void markFlagged(final UUID id) {
        // Marking twice has no extra effect, since the set holds each player once.
        alreadyFlaggedThisOverlap.add(id);
    }

    /** Ends the current episode so the next overlap flags normally. */
    public void clearEpisode(final UUID id) {
        alreadyFlaggedThisOverlap.remove(id);
    }
}
