/*
 * Bundles one break's measurements (timings, pre-place rotation delta, break time, ping and TPS)
 * in final fields, beside one mutable finalized flag.
 */
package org.braretec.goatanticheat.check.combat.autocrystal;

/**
 * Holds the cycle data for a specific break until it is finalized.
 */
public final class PendingCycle {
    public final long   rotateToPlaceMs;
    public final long   placeToBreakMs;
    public final double rotationDeltaBeforePlace;
    public final long   breakTimestamp;
    public final int    ping;
    public final double tps;
    /**
     * Volatile, so a change made on one thread is visible to readers on others; it starts false
     * and is the only field that can change.
     */
    public volatile boolean finalized = false;

    public PendingCycle(long rotateToPlaceMs, long placeToBreakMs, double rotationDeltaBeforePlace,
                        long breakTimestamp, int ping, double tps) {
        this.rotateToPlaceMs           = rotateToPlaceMs;
        this.placeToBreakMs            = placeToBreakMs;
        this.rotationDeltaBeforePlace  = rotationDeltaBeforePlace;
        this.breakTimestamp            = breakTimestamp;
        this.ping                      = ping;
        this.tps                       = tps;
    }
}
