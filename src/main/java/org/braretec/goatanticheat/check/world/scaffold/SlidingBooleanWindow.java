package org.braretec.goatanticheat.check.world.scaffold;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Generic per-player sliding boolean window. Push a boolean into a fixed-size
 * ring, get back (size, countTrue). Thread-safe per-player via per-entry
 * synchronisation (same lock that protects the deque for both push and count).
 *
 * Eviction: each push pops the oldest entry once the deque holds
 * {@code windowSize} entries. State is dropped on logout.
 */
public final class SlidingBooleanWindow {

    public record Result(int size, int trueCount) {}

    private final Map<UUID, ArrayDeque<Boolean>> history = new ConcurrentHashMap<>();

    /**
     * Pushes a new value, evicting the oldest if at capacity, then returns the
     * (size, trueCount) snapshot AFTER push. Atomic per-id.
     */
    public Result recordAndCount(UUID id, boolean value, int windowSize) {
        // The per-id deque itself is the lock, so pushes for different players never block each
        // other.
        ArrayDeque<Boolean> h = history.computeIfAbsent(id, k -> new ArrayDeque<>());
        synchronized (h) {
            // This pops at most one entry per push, so after windowSize is lowered the deque
            // shrinks by only one per call. When windowSize is zero or less, the size stays at 1.
            if (h.size() >= windowSize) h.pollFirst();
            h.addLast(value);
            int count = 0;
            // Counting is linear in the window size on every push.
            for (Boolean b : h) if (b) count++;
            return new Result(h.size(), count);
        }
    }

    /** Empties the history for a player, keeping its entry. */
    public void clear(UUID id) {
        // Unlike remove, this keeps the deque in the map, so later pushes reuse it.
        ArrayDeque<Boolean> h = history.get(id);
        if (h == null) return;
        synchronized (h) { h.clear(); }
    }

    /** Drops state for a player. Call from logout handler. */
    public void remove(UUID id) {
        history.remove(id);
    }
}
