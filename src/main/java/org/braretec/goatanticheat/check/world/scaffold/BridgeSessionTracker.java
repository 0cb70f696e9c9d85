package org.braretec.goatanticheat.check.world.scaffold;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

/**
 * Per-player bridge-session tracker. A "session" is a continuous run of placements
 * ended after GAP_MS of no placements. Sessions are bound to a setback location -
 * where the player was when their first placement of the session happened.
 */
public final class BridgeSessionTracker {

    /** Sessions break if no placement for this many ms. */
    private static final long GAP_MS = 3000;

    private record Session(Location setbackTo, long lastMs) {}

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /**
     * Touches the session for {@code id}. Returns the setback location that will
     * be used for any VL captured during THIS run. Starts a new run (and snapshots
     * the supplied location) if the previous run expired.
     */
    public Location touch(UUID id, Location currentLocation, long nowMs) {
        Session s = sessions.get(id);
        // A gap of exactly GAP_MS still continues the run; only a longer gap starts a new one.
        if (s == null || nowMs - s.lastMs() > GAP_MS) {
            // Location is mutable, so it is cloned to keep the player's later movement from
            // shifting the setback.
            Location setback = currentLocation.clone();
            sessions.put(id, new Session(setback, nowMs));
            return setback;
        }
        // Session is immutable, so the entry is replaced to refresh lastMs while keeping the same
        // setback instance. The caller receives that shared instance.
        sessions.put(id, new Session(s.setbackTo(), nowMs));
        return s.setbackTo();
    }

    /** Drops state for a player. Call from logout handler. */
    public void remove(UUID id) {
        sessions.remove(id);
    }
}
