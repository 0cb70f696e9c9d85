package org.braretec.goatanticheat.check.world.dupeguard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player open-container audit session for DupeGuard — starting a session
 * records [invCount, containerCount, pickedUp]; pickups inside the session
 * are tallied; ending the session returns the recorded counts.
 */
public final class DupeSessionTracker {

    /** [invCountAtOpen, containerCountAtOpen, pickedUpDuringSession]. */
    private final Map<UUID, int[]> sessions = new ConcurrentHashMap<>();

    /** Start an audit session with the open-time watched-item counts. */
    public void start(UUID id, int invCount, int containerCount) {
        // Starting again replaces any open session and discards its pickup tally.
        sessions.put(id, new int[]{invCount, containerCount, 0});
    }

    /** Cancel the open session. */
    public void cancel(UUID id) {
        sessions.remove(id);
    }

    public boolean hasSession(UUID id) {
        return sessions.containsKey(id);
    }

    /** Tally {@code amount} picked up while a session is open (no-op otherwise). */
    public void recordPickup(UUID id, int amount) {
        int[] ses = sessions.get(id);
        // Pickups with no open session are dropped, not held for a later one.
        if (ses != null) ses[2] += amount;
    }

    /** End the session and return {@code [invOpen, containerOpen, pickedUp]}, or
     * null if no session was open. */
    public int[] end(UUID id) {
        // Removal makes ending one-shot. A second call returns null.
        return sessions.remove(id);
    }

    public void removeAll(UUID id) {
        sessions.remove(id);
    }
}
