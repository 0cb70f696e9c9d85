package org.braretec.goatanticheat.check.world.xray;

/** Evidence sub-types for X-Ray detection. */
public enum XrayEvidenceType {
    /**
     * Each constant is produced by exactly one OreMiningAnalyzer method.
     */
    BLIND_HIT,       // High share of blind hits on ore
    ORE_RATIO,       // Abnormally high fraction of ore vs non-ore among recent mines
    FAST_CHUNK_FIND, // Ore found very soon after entering a chunk
    FIND_FREQUENCY   // Too many ores found within a short time window
}
