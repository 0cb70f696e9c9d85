package org.braretec.goatanticheat.check.movement.glide;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures the average descent rate over a window of consecutive movement
 * events. A window is kept open while events arrive at most
 * {@code SLOWFALL_MAX_GAP_NANOS} apart; once it spans
 * {@code SLOWFALL_WINDOW_NANOS} with at least 6 events, the rate is reported
 * and the window is reset.
 */
public final class SlowFallTracker {
    private static final long SLOWFALL_WINDOW_NANOS = 700_000_000L;
    private static final long SLOWFALL_MAX_GAP_NANOS = 150_000_000L;

    private static final class SlowFall {
        long startNanos;
        long lastNanos;
        double drop;
        int events;
    }

    private final Map<UUID, SlowFall> slowFall = new ConcurrentHashMap<>();

    public record Result(boolean ready, double rate, long elapsedMs, int events) {}
    private static final Result NOT_READY = new Result(false, 0.0, 0L, 0);

    /**
     * Evaluate slow-fall state.
     *
     * @param id player
     * @param dy current-tick vertical delta
     * @param exempt true to discard any in-flight state
     * @return ready=true when a rate reading is available
     */
    public Result evaluate(UUID id, double dy, boolean exempt) {
        // Exemption discards any partial window, so descent from before the exemption never counts
        // toward a later reading.
        if (exempt) {
            slowFall.remove(id);
            return NOT_READY;
        }
        long now = System.nanoTime();
        SlowFall st = slowFall.get(id);
        // A missing state or a gap over 150 ms opens a new window. This first event adds no dy, so
        // the drop sums events 2 onward.
        if (st == null || now - st.lastNanos > SLOWFALL_MAX_GAP_NANOS) {
            st = new SlowFall();
            st.startNanos = now;
            st.lastNanos = now;
            st.events = 1;
            slowFall.put(id, st);
            return NOT_READY;
        }
        // dy is negative while falling, so the drop grows positive during descent.
        st.drop += -dy;
        st.events++;
        st.lastNanos = now;
        long elapsed = now - st.startNanos;
        // Both conditions are required: 700 ms elapsed and at least 6 events.
        if (elapsed < SLOWFALL_WINDOW_NANOS || st.events < 6) {
            return NOT_READY;
        }
        // The rate is drop per second. For example, a drop of 1.4 over 700 ms gives 2.0.
        double rate = st.drop / (elapsed / 1_000_000_000.0);
        // Removing after a reading makes the next event start a fresh window.
        slowFall.remove(id);
        return new Result(true, rate, elapsed / 1_000_000L, st.events);
    }

    public void remove(UUID id) {
        slowFall.remove(id);
    }
}
