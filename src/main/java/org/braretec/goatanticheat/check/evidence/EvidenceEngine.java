/*
 * Keeps a per-player list of submitted evidence and discards entries older than the expiration
 * window. Expiry is lazy: old entries are removed only when getActiveEvidence is called, and clear
 * drops a player's list entirely.
 */
package org.braretec.goatanticheat.check.evidence;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Generic evidence accumulator keyed by player UUID.
 * Each user instantiates this with its own evidence type.
 *
 * Thread-safe via ConcurrentHashMap of CopyOnWriteArrayList.
 */
public class EvidenceEngine<T> {

    /**
     * Evidence lives three seconds unless the constructor is given another window.
     */
    private static final long DEFAULT_EXPIRATION_MS = 3000L;

    private final Map<UUID, List<Evidence<T>>> evidenceByPlayer = new ConcurrentHashMap<>();
    private final long expirationMs;

    public EvidenceEngine() {
        this(DEFAULT_EXPIRATION_MS);
    }

    public EvidenceEngine(long expirationMs) {
        this.expirationMs = expirationMs;
    }

    public void submit(UUID playerId, Evidence<T> evidence) {
        // computeIfAbsent creates the player's list atomically, so concurrent first submits share
        // one list.
        List<Evidence<T>> list = evidenceByPlayer.computeIfAbsent(playerId, k -> new CopyOnWriteArrayList<>());
        list.add(evidence);
    }

    public List<Evidence<T>> getActiveEvidence(UUID playerId) {
        List<Evidence<T>> list = evidenceByPlayer.get(playerId);
        if (list == null) {
            // An unknown player gets an immutable empty list rather than a new map entry.
            return List.of();
        }
        long now = System.currentTimeMillis();
        // Prunes in place, so the returned list is the player's stored list itself, not a
        // snapshot.
        list.removeIf(e -> e.isExpired(now, expirationMs));
        return list;
    }

    public void clear(UUID playerId) {
        evidenceByPlayer.remove(playerId);
    }
}
