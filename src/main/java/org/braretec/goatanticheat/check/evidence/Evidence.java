/*
 * Holds one observation: a type, a confidence clamped to [0,1], an unclamped severity, a reason,
 * and a creation timestamp that isExpired compares against a caller-supplied age limit.
 */
package org.braretec.goatanticheat.check.evidence;

/**
 * A single piece of detection evidence submitted to the EvidenceEngine.
 * Evidence is immutable and expires after a configurable TTL.
 */
public final class Evidence<T> {

    private final T type;
    private final double confidence;
    private final double severity;
    private final long timestamp;
    private final String reason;

    public Evidence(T type, double confidence, double severity, String reason) {
        this.type = type;
        // Clamps out-of-range input, so 1.7 is stored as 1.0 and -0.2 as 0.0.
        this.confidence = Math.max(0.0, Math.min(1.0, confidence));
        this.severity = severity;
        this.timestamp = System.currentTimeMillis();
        this.reason = reason;
    }

    public T getType() {
        return type;
    }

    public double getConfidence() {
        return confidence;
    }

    public double getSeverity() {
        return severity;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getReason() {
        return reason;
    }

    /**
     * The comparison is strict, so evidence exactly expirationMs old still counts as active.
     */
    public boolean isExpired(long now, long expirationMs) {
        return (now - timestamp) > expirationMs;
    }
}
