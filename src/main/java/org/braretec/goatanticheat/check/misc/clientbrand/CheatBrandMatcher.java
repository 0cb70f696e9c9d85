package org.braretec.goatanticheat.check.misc.clientbrand;

import java.util.List;
import java.util.Locale;

/**
 * Brand substrings that identify popular cheat clients.
 */
public final class CheatBrandMatcher {

    private CheatBrandMatcher() {}

    /** Lowercase substrings, checked against the lowercased brand. */
    private static final List<String> KNOWN_CHEAT_BRANDS = List.of(
            "wurst", "impact", "meteor", "vape", "future", "aristois", "sigma",
            "rise", "salhack", "kami", "nightx", "liquidbounce", "inertia", "akira",
            "raven", "fdpclient", "novoline", "kickass");

    /** The matched known cheat brand, or null when the brand looks clean. */
    public static String match(String brand) {
        // Matching is by substring, so any brand containing a listed word matches, and the first
        // hit in list order is returned. A null brand throws here.
        String normalized = brand.toLowerCase(java.util.Locale.ROOT);
        for (String known : KNOWN_CHEAT_BRANDS) {
            if (normalized.contains(known)) {
                return known;
            }
        }
        return null;
    }
}
