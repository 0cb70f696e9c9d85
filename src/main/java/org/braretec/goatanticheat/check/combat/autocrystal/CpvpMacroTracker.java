/*
 * Runs two independent per-player pattern detectors, each guarded by locking its own state object.
 * The swap detector pairs each hotbar change from onHeld with a later onUse in the newly held
 * slot. It reports true when the latest eight swap-to-use gaps within ten seconds all lie in 25 to
 * 95 ms, spread no more than 30 ms, and cover at least two slots. The chain detector expects calls
 * in the order melee hit, obsidian, crystal place, crystal break. Obsidian must come within 600 ms
 * of the hit. Three place-to-break pairs of at most 110 ms each, all within 2500 ms of the hit,
 * complete one chain. onCrystalBreak reports true once three chains complete within five minutes.
 * onObsidian, onCrystalPlace and onCrystalBreak do nothing until onMeleeHit has created the
 * player's chain state.
 */
package org.braretec.goatanticheat.check.combat.autocrystal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CpvpMacroTracker {

    public static final int PAIRS_NEEDED = 8;
    public static final long MIN_GAP_MS = 25L;
    public static final long MAX_GAP_MS = 95L;
    public static final long WINDOW_MS = 10_000L;
    public static final long MAX_SPREAD_MS = 30L;

    public static final long OBS_AFTER_HIT_MS = 600L;
    public static final long PLACE_TO_BREAK_MS = 110L;
    public static final long CHAIN_TOTAL_MS = 2500L;
    public static final long CHAIN_WINDOW_MS = 300_000L;
    public static final int PAIRS_IN_CHAIN = 3;
    public static final int CHAINS_NEEDED = 3;

    private static final class SwapState {
        long heldAt;
        /**
         * -1 means no swap is waiting to be paired with a use.
         */
        int heldNew = -1;
        int heldPrev = -1;
        /**
         * Each entry is {use time, swap-to-use gap, slot used}.
         */
        final Deque<long[]> pairs = new ArrayDeque<>();
    }

    private static final class ChainState {
        long hitAt;
        long obsAt;
        /**
         * -1 means no placement is waiting for its break.
         */
        long placeAt = -1L;
        int pairs;
        /**
         * Completion times of finished chains, kept for five minutes.
         */
        final Deque<Long> done = new ArrayDeque<>();
    }

    private final Map<UUID, SwapState> swaps = new ConcurrentHashMap<>();
    private final Map<UUID, ChainState> chains = new ConcurrentHashMap<>();

    public void onHeld(UUID id, int previousSlot, int newSlot, long nowMs) {
        SwapState s = swaps.computeIfAbsent(id, k -> new SwapState());
        synchronized (s) {
            s.heldAt = nowMs;
            s.heldPrev = previousSlot;
            s.heldNew = newSlot;
        }
    }

    // True when the latest swap-to-use gaps are uniformly tight and span more than one slot.
    public boolean onUse(UUID id, int currentSlot, long nowMs) {
        SwapState s = swaps.get(id);
        if (s == null) {
            return false;
        }
        synchronized (s) {
            // The use must happen in the slot just switched to, and the switch must come from a
            // known slot.
            if (s.heldNew != currentSlot || s.heldPrev < 0) {
                return false;
            }
            long gap = nowMs - s.heldAt;
            // The pending swap is consumed here, so one swap pairs with at most one use.
            s.heldNew = -1;

            // A slow gap breaks the streak and discards the collected pairs, while a gap that is
            // too fast is merely skipped.
            if (gap > MAX_GAP_MS) {
                s.pairs.clear();
                return false;
            }
            if (gap < MIN_GAP_MS) {
                return false;
            }
            s.pairs.addLast(new long[] {nowMs, gap, currentSlot});
            while (!s.pairs.isEmpty() && (nowMs - s.pairs.peekFirst()[0]) > WINDOW_MS) {
                s.pairs.pollFirst();
            }
            if (s.pairs.size() < PAIRS_NEEDED) {
                return false;
            }

            long mn = Long.MAX_VALUE, mx = Long.MIN_VALUE;
            HashSet<Long> slots = new HashSet<>();
            // Older pairs are skipped, so only the newest eight are judged; with ten pairs, the
            // first two are passed over.
            int skip = s.pairs.size() - PAIRS_NEEDED;
            int i = 0;
            for (long[] p : s.pairs) {
                if (i++ < skip) continue;
                mn = Math.min(mn, p[1]);
                mx = Math.max(mx, p[1]);
                slots.add(p[2]);
            }
            // For example, gaps from 40 to 70 ms pass the spread test, but 40 to 71 ms fail, as do
            // eight uses all in one slot.
            if (mx - mn > MAX_SPREAD_MS || slots.size() < 2) {
                return false;
            }
            s.pairs.clear();
            return true;
        }
    }

    public void onMeleeHit(UUID id, long nowMs) {
        ChainState c = chains.computeIfAbsent(id, k -> new ChainState());
        synchronized (c) {
            // A hit within 150 ms of the previous one does not restart the chain.
            if (c.hitAt != 0L && nowMs - c.hitAt < 150L) {
                return;
            }
            // A chain that already has its obsidian and is still within 2500 ms of its hit is not
            // restarted by a new hit.
            if (c.obsAt != 0L && nowMs - c.hitAt <= CHAIN_TOTAL_MS) {
                return;
            }
            c.hitAt = nowMs;
            c.obsAt = 0L;
            c.placeAt = -1L;
            c.pairs = 0;
        }
    }

    public void onObsidian(UUID id, long nowMs) {
        ChainState c = chains.get(id);
        if (c == null) {
            return;
        }
        synchronized (c) {
            // Only the first obsidian placed within 600 ms of the hit is recorded.
            if (c.hitAt != 0L && c.obsAt == 0L && nowMs - c.hitAt <= OBS_AFTER_HIT_MS) {
                c.obsAt = nowMs;
            }
        }
    }

    public void onCrystalPlace(UUID id, long nowMs) {
        ChainState c = chains.get(id);
        if (c == null) {
            return;
        }
        synchronized (c) {
            // A placement counts only after obsidian and within the chain time; a later placement
            // overwrites an earlier unbroken one.
            if (c.obsAt != 0L && nowMs - c.hitAt <= CHAIN_TOTAL_MS) {
                c.placeAt = nowMs;
            }
        }
    }

    public boolean onCrystalBreak(UUID id, long nowMs) {
        ChainState c = chains.get(id);
        if (c == null) {
            return false;
        }
        synchronized (c) {
            if (c.obsAt == 0L || c.placeAt < 0L || nowMs - c.hitAt > CHAIN_TOTAL_MS) {
                return false;
            }
            // The placement is consumed whether or not the break was fast, so each placement pairs
            // with at most one break.
            boolean fast = nowMs - c.placeAt <= PLACE_TO_BREAK_MS;
            c.placeAt = -1L;
            if (!fast) {
                return false;
            }
            if (++c.pairs < PAIRS_IN_CHAIN) {
                return false;
            }
            // Completing a chain resets it, so the next chain needs a fresh melee hit.
            c.pairs = 0;
            c.obsAt = 0L;
            c.hitAt = 0L;
            c.done.addLast(nowMs);
            while (!c.done.isEmpty() && nowMs - c.done.peekFirst() > CHAIN_WINDOW_MS) {
                c.done.pollFirst();
            }
            if (c.done.size() >= CHAINS_NEEDED) {
                c.done.clear();
                return true;
            }
            return false;
        }
    }

    public void clear(UUID id) {
        swaps.remove(id);
        chains.remove(id);
    }
}
