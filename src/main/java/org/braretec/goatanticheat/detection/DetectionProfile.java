package org.braretec.goatanticheat.detection;

import java.util.Locale;

import org.braretec.goatanticheat.config.ConfigManager;

/*
 * Global sensitivity profile, selected by detection.profile in the config.
 * Each profile carries a multiplier that detectors read through
 * {@link #current()} and {@link #getMultiplier()}; BALANCED (1.0) is the
 * default. TESTING can be recognised with {@link #isTesting()}.
 */
public enum DetectionProfile {

    TESTING(0.55),
    STRICT (0.80),
    BALANCED(1.00),
    LENIENT(1.35);

    private final double multiplier;

    DetectionProfile(double multiplier) {
        this.multiplier = multiplier;
    }

    public double getMultiplier() {
        return multiplier;
    }

    /** Reads detection.profile from config; falls back to BALANCED on missing/invalid values. */
    public static DetectionProfile current() {
        // Read from config on every call, not stored in a field. Surrounding whitespace and letter
        // case are ignored, so " strict " selects STRICT.
        String raw = ConfigManager.getInstance().getConfig().getString("detection.profile", "BALANCED");
        try {
            return DetectionProfile.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // An unknown name such as "HARD" falls back to BALANCED instead of failing the caller.
            return BALANCED;
        }
    }

    public boolean isTesting() {
        return this == TESTING;
    }
}
