package org.braretec.goatanticheat.check.misc;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Pure (no Bukkit) helpers backing {@link ClientIdentify} — loader-family detection, the
 * brand-vs-channels spoof test, and Minecraft plugin-channel payload string decoding.
 */
public final class ClientIdentifyRules {

    private ClientIdentifyRules() {}

    /** Mod-loader presence in a brand string (substring) or a channel (namespace PREFIX). */
    public static Set<String> loadersIn(String lower, boolean channel) {
        Set<String> out = new LinkedHashSet<>();
        if (lower == null || lower.isEmpty()) return out;
        if (channel) {
            // Channel mode matches namespace prefixes. The else keeps NeoForge from also being
            // counted as Forge.
            if (lower.startsWith("neoforge")) out.add("NeoForge");
            else if (lower.startsWith("forge") || lower.startsWith("fml")) out.add("Forge");
            // "quiltmc" and "fabricmc" match anywhere in the channel, not only as a prefix.
            if (lower.startsWith("quilt") || lower.contains("quiltmc")) out.add("Quilt");
            if (lower.startsWith("fabric") || lower.contains("fabricmc")) out.add("Fabric");
        } else {
            // "forge" also matches neoforge, hence the else.
            if (lower.contains("neoforge")) out.add("NeoForge");
            else if (lower.contains("forge")) out.add("Forge");
            if (lower.contains("quilt")) out.add("Quilt");
            if (lower.contains("fabric")) out.add("Fabric");
        }
        // OptiFine is found by substring in both modes. It sets no family bit.
        if (lower.contains("optifine")) out.add("OptiFine");
        return out;
    }

    /** Family bitset for cross-checking brand vs channel loaders: bit0 = Fabric-family (Fabric/Quilt), bit1 = Forge-family (Forge/NeoForge), 0 = unknown. */
    static int family(Set<String> loaders) {
        int f = 0;
        // Example: {Quilt, Forge} gives 1 | 2 = 3, which shares a bit with either family.
        if (loaders.contains("Fabric") || loaders.contains("Quilt")) f |= 1;
        if (loaders.contains("Forge") || loaders.contains("NeoForge")) f |= 2;
        return f;
    }

    /** Known launcher brands, which are never treated as spoofing. */
    static boolean isLauncherBrand(String bl) {
        // "quilt" also counts as a launcher brand, so a Quilt brand is never accused.
        return bl.contains("lunar") || bl.contains("feather") || bl.contains("badlion")
                || bl.contains("labymod") || bl.contains("pvplounge") || bl.contains("quilt");
    }

    /**
     * The spoof test. Compares the BRAND's loader family against the registered CHANNELS'
     * loader family (Forge-family spans Forge+NeoForge, Fabric-family spans Fabric+Quilt).
     * Returns the first channel of a family the brand doesn't share, or null. Known launcher
     * brands are never accused.
     */
    public static String spoofChannel(String bl, Set<String> channels) {
        // bl must be non-null and lower-case. An empty brand, or no channels, is never accused.
        if (bl.isEmpty() || channels == null || channels.isEmpty()) return null;
        if (isLauncherBrand(bl)) return null;
        // A brand with no known loader gives 0, so any channel with a family counts as a mismatch.
        int bf = family(loadersIn(bl, false));
        for (String ch : channels) {
            int cf = family(loadersIn(ch.toLowerCase(Locale.ROOT), true));
            // Channels without a family never trigger. Example: brand "fabric" (1) with a "forge"
            // channel (2) gives 1 & 2 = 0, so that channel is returned. Iteration order decides
            // which channel is returned.
            if (cf != 0 && (bf & cf) == 0) return ch;
        }
        return null;
    }

    /** Decodes a single plugin-channel payload string: VarInt length prefix followed by UTF-8 bytes. Null if malformed/empty. */
    static String decodeString(byte[] message) {
        try {
            if (message == null || message.length == 0) return null;
            int len = 0, shift = 0, i = 0;
            while (true) {
                // shift > 28 limits the VarInt to five bytes.
                if (i >= message.length || shift > 28) return null;
                int b = message[i++] & 0xFF;
                len |= (b & 0x7F) << shift;
                shift += 7;
                if ((b & 0x80) == 0) break;
            }
            // A fifth byte can push len negative. Any exception left over from an out-of-range
            // length is caught and gives null.
            if (len < 0 || i + len > message.length) return null;
            // Example: {3, 'a', 'b', 'c'} decodes to "abc". Bytes after the string are ignored.
            return new String(message, i, len, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }
}
