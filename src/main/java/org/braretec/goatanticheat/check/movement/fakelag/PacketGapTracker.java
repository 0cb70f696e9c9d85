package org.braretec.goatanticheat.check.movement.fakelag;

/**
 * Movement-packet gap/run tracker for the lag-switch check: counts runs of closely
 * spaced arrivals and evaluates a lag-switch "cycle" once per run, when a run that
 * followed a qualifying silence reaches {@link #BURST_MIN_PACKETS} packets.
 */
public final class PacketGapTracker {

    /* Shortest gap between movement packets that counts as a silence. */
    public static final long MIN_SILENCE_NANOS = 140_000_000L;

    /* Packets at most BURST_GAP_NANOS apart belong to one run; a run of
     * BURST_MIN_PACKETS after a qualifying silence is a cycle. */
    public static final long BURST_GAP_NANOS = 20_000_000L;
    public static final int BURST_MIN_PACKETS = 3;

    private PacketGapTracker() {}

    /**
     * Returns true at most once per run, on the packet that brings it to BURST_MIN_PACKETS after a
     * long enough silence. Example: packets at 0, 200ms, 210ms and 225ms give a 200ms silence and
     * a run of 3, so the last call returns true.
     */
    public static boolean recordAndShouldEvaluateCycle(LagState state, long now) {
        synchronized (state) {
            long prev = state.lastNanos;
            // The first packet gets gap MAX_VALUE, which starts a run that can never count.
            long gap = prev == 0 ? Long.MAX_VALUE : now - prev;
            state.lastNanos = now;
            if (gap <= BURST_GAP_NANOS) {
                state.run++;
                if (state.run >= BURST_MIN_PACKETS && !state.runCounted
                        && state.silenceBeforeRun >= MIN_SILENCE_NANOS
                        && state.silenceBeforeRun != Long.MAX_VALUE) {
                    state.runCounted = true;
                    return true;
                }
                return false;
            }
            state.silenceBeforeRun = gap;
            // The silence is bounded by the last packet before it and this one.
            state.silenceStartNanos = prev;
            state.runStartNanos = now;
            state.run = 1;
            state.runCounted = false;
            return false;
        }
    }
}
