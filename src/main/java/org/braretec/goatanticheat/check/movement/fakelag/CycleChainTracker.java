package org.braretec.goatanticheat.check.movement.fakelag;

/**
 * Lag-cycle chain for the lag-switch check: counts silence-burst cycles that
 * follow each other closely and repeat nearly the same silence length.
 *
 * <p>The chain result is returned as a {@link Result} record; the chain itself
 * lives in the player's {@link LagState}.
 */
public final class CycleChainTracker {

    /* Cycles further apart than this are independent events and start a new chain. */
    public static final long CYCLE_MAX_SPACING_NANOS = 1_500_000_000L;

    /* Cycles needed while the ping probe works. */
    public static final int CYCLES_NEEDED = 3;

    /*
     * Largest allowed spread of silence lengths within one chain: a lag-switch
     * repeats nearly the same silence on every cycle.
     */
    public static final long REGULARITY_NANOS = 80_000_000L;

    /* Cycles needed when the ping probe is broken. */
    public static final int LEGACY_CYCLES_NEEDED = 5;

    private CycleChainTracker() {}

    /** The chain advance's verdict: cycle count, cycles needed and the silence range of the chain. */
    public record Result(int cycles, int need, long minSil, long maxSil) {}

    /**
     * Advance the cycle chain for one burst that just followed a qualifying silence.
     * The chain continues only while consecutive cycles are within
     * {@link #CYCLE_MAX_SPACING_NANOS}; otherwise it restarts with this cycle as
     * cycle 1. It also restarts with this cycle as cycle 1 when the silence lengths
     * across the chain spread more than {@link #REGULARITY_NANOS}. The needed count
     * rises to {@link #LEGACY_CYCLES_NEEDED} when the ping probe is broken.
     */
    public static Result advance(LagState state, long now, boolean probeBroken) {
        // A lastCycleNanos of 0 means no cycle yet, so the first cycle always starts a chain.
        // Example: cycles 1.6s apart exceed the 1.5s spacing, so the second is cycle 1 again.
        if (state.lastCycleNanos == 0L || now - state.lastCycleNanos > CYCLE_MAX_SPACING_NANOS) {
            state.cycles = 1;
            // MAX_VALUE and 0 make the min and max below both take this cycle's silence.
            state.minSil = Long.MAX_VALUE;
            state.maxSil = 0;
        } else {
            state.cycles++;
        }
        state.lastCycleNanos = now;
        state.minSil = Math.min(state.minSil, state.silenceBeforeRun);
        state.maxSil = Math.max(state.maxSil, state.silenceBeforeRun);
        // Regularity: cycles from one toggler stall and release at near-identical
        // durations; a wider spread starts a fresh chain at this cycle.
        if (state.maxSil - state.minSil > REGULARITY_NANOS) {
            // Example: silences of 300ms, 350ms and 420ms spread 120ms, over 80ms, so the chain
            // restarts at cycle 1 with both bounds at 420ms.
            state.cycles = 1;
            state.minSil = state.silenceBeforeRun;
            state.maxSil = state.silenceBeforeRun;
        }
        int need = probeBroken ? LEGACY_CYCLES_NEEDED : CYCLES_NEEDED;
        return new Result(state.cycles, need, state.minSil, state.maxSil);
    }

    /** Clear the cycle chain. */
    public static void reset(LagState state) {
        // lastCycleNanos is kept, so a cycle within the spacing afterwards counts up from 0 to 1.
        state.cycles = 0;
        state.minSil = Long.MAX_VALUE;
        state.maxSil = 0;
    }
}
