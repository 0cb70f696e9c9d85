package org.braretec.goatanticheat.check.combat.autocrystal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Detects the "swap → use → restore" pattern:
 * <pre>
 *   held-slot change A→B
 *   use within {@link #SWITCH_TO_USE_MS} ms while holding B
 *   held-slot change B→A within {@link #USE_TO_RESTORE_MS} ms of the use
 * </pre>
 * {@link #TRIPLES_NEEDED} such triples within {@link #WINDOW_MS} ms trigger.
 */
public final class SwapUseTracker {

    /** Max held→use gap to be considered an instant swap-and-use. */
    private static final long SWITCH_TO_USE_MS  = 60L;
    /** Max use→held gap to be considered an auto-restore. */
    private static final long USE_TO_RESTORE_MS = 150L;
    /** Window in which the triples must occur. */
    private static final long WINDOW_MS         = 10_000L;
    private static final int  TRIPLES_NEEDED    = 3;

    private static final class State {
        long heldAt;
        /**
         * -1 means no slot recorded; real slots are 0 or more.
         */
        int  heldPrev = -1;
        int  heldNew  = -1;
        long useAt;
        int restoreFrom = -1;
        int restoreTo   = -1;
        final Deque<Long> triples = new ArrayDeque<>();
    }

    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    /**
     * Call on every held-slot change.
     * Returns true when enough swap/use/restore triples occurred inside the window.
     */
    public boolean onHeld(UUID id, int previousSlot, int newSlot, long nowMs) {
        State s = states.computeIfAbsent(id, k -> new State());
        synchronized (s) {
            // The change must exactly reverse the armed swap, B back to A, within 150 ms of the
            // use.
            boolean triple = s.restoreTo >= 0
                    && newSlot == s.restoreTo
                    && previousSlot == s.restoreFrom
                    && (nowMs - s.useAt) <= USE_TO_RESTORE_MS;
            // Any slot change disarms the pending restore, so only the very next change can
            // complete a triple.
            s.restoreTo = -1;
            s.restoreFrom = -1;

            // Every change, including a completing restore, becomes the candidate swap for the
            // next use.
            s.heldAt = nowMs;
            s.heldPrev = previousSlot;
            s.heldNew = newSlot;

            if (!triple) return false;
            s.triples.addLast(nowMs);
            while (!s.triples.isEmpty() && nowMs - s.triples.peekFirst() > WINDOW_MS) {
                s.triples.pollFirst();
            }
            if (s.triples.size() >= TRIPLES_NEEDED) {
                // Cleared on trigger, so the next trigger needs three fresh triples.
                s.triples.clear();
                return true;
            }
            return false;
        }
    }

    /** Call on every item use. */
    public void onUse(UUID id, int currentSlot, long nowMs) {
        // Uses by players with no recorded slot change are ignored.
        State s = states.get(id);
        if (s == null) return;
        synchronized (s) {
            // Swap 0→3 at 1000 and use on slot 3 at 1040 arm a restore 3→0; the change 3→0 at 1150
            // then completes a triple.
            if (s.heldNew == currentSlot && s.heldPrev >= 0 && (nowMs - s.heldAt) <= SWITCH_TO_USE_MS) {
                s.restoreFrom = s.heldNew;
                s.restoreTo = s.heldPrev;
                s.useAt = nowMs;
            }
        }
    }

    public void clear(UUID id) {
        states.remove(id);
    }
}
