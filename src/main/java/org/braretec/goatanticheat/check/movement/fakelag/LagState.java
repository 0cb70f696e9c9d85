package org.braretec.goatanticheat.check.movement.fakelag;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.goatanticheat.scheduler.GoatScheduledTask;

/**
 * Per-player silence/burst detection state for the lag-switch check.
 */
public final class LagState {
    /**
     * Arrival of the last movement packet; 0 until the first packet arrives, which then yields no
     * silence.
     */
    long lastNanos;
    /** Length (ns) of the silence before the current packet run. */
    public long silenceBeforeRun;
    /**
     * Last packet before the silence and first packet after it; the probe verdict judges the span
     * between them.
     */
    long silenceStartNanos;
    long runStartNanos;
    int run;
    /**
     * Set once a run has produced a cycle, so one run yields at most one cycle.
     */
    boolean runCounted;
    long lastCycleNanos;
    public int cycles;
    /**
     * Range of the silence lengths across the cycle chain so far. A lag-switch
     * produces nearly the same silence on every press, so the chain's silences
     * must stay within a small spread.
     */
    long minSil = Long.MAX_VALUE, maxSil = 0;
    /** Ping probe: end of the current probe window ({@code System.nanoTime()}). */
    volatile long probeUntil;
    /** Start of the running probe, 0 when none runs. */
    volatile long probeSince;
    /** Handle of the repeating per-tick probe task while it runs (null otherwise);
     *  the probe cancels itself when {@link #probeUntil} lapses or the player goes offline. */
    volatile GoatScheduledTask probeTask;
    /**
     * Only its low 16 bits go into a ping id.
     */
    int probeSeq;
    /**
     * Ping id to send time; an entry is removed when its pong arrives.
     */
    final Map<Integer, Long> sent = new ConcurrentHashMap<>();
    final ArrayDeque<long[]> pongs = new ArrayDeque<>();
}
