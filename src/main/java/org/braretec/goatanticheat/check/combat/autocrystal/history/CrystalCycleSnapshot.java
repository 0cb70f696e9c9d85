package org.braretec.goatanticheat.check.combat.autocrystal.history;

/**
 * Snapshot imutável de um ciclo completo de crystal (setPlace → setBreak → setItem).
 */
public final class CrystalCycleSnapshot {

    /** Momento da criação do snapshot (System.currentTimeMillis()). */
    public final long timestamp;

    /** Delta entre rotação (yaw/pitch) e setPlace em ms. Negativo se sem dado de rotação. */
    public final long rotateToPlaceMs;

    /** Delta obrigatório entre setPlace e setBreak em ms. */
    public final long placeToBreakMs;

    /** Delta entre setBreak e troca de item (crystal na mão). Negativo se sem dado. */
    public final long breakToSwitchMs;

    /** Delta de rotação acumulada do ciclo (yaw + pitch) em graus. */
    public final double rotationDeltaBeforePlace;

    /** Ping do jogador no momento do ciclo. */
    public final int ping;

    /** TPS do servidor no momento do ciclo. */
    public final double tps;

    /**
     * Values are stored as given. Negative rotateToPlaceMs or breakToSwitchMs means no data and is
     * skipped by CycleTimingAnalyzer, while placeToBreakMs is always used.
     */
    public CrystalCycleSnapshot(
            long rotateToPlaceMs,
            long placeToBreakMs,
            long breakToSwitchMs,
            double rotationDeltaBeforePlace,
            int ping,
            double tps) {
        // Taken when the snapshot is built, in wall-clock milliseconds, the same clock
        // BurstRateAnalyzer compares against.
        this.timestamp = System.currentTimeMillis();
        this.rotateToPlaceMs = rotateToPlaceMs;
        this.placeToBreakMs = placeToBreakMs;
        this.breakToSwitchMs = breakToSwitchMs;
        this.rotationDeltaBeforePlace = rotationDeltaBeforePlace;
        this.ping = ping;
        this.tps = tps;
    }
}
