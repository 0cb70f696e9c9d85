package org.braretec.goatanticheat.alert;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** The one place that defines how alert lines look: the prefix and the display form of a flag type. */
public final class AlertStyle {

    // Cùng prefix mà ViolationManager dựng inline: "&e&lɢᴏᴀᴛᴀᴄ &8» &f".
    private static final String LEGACY_PREFIX = "§e§lɢᴏᴀᴛᴀᴄ §8» §f";

    private AlertStyle() {
    }

    /** The prefix as a §-coded string, for sendMessage(String) and the console. */
    public static String legacyPrefix() {
        return LEGACY_PREFIX;
    }

    /** The same prefix as an Adventure component, for components that get appended to it. */
    public static Component prefix() {
        return LegacyComponentSerializer.legacySection().deserialize(LEGACY_PREFIX);
    }

    /**
     * Display form of a flag's type: "Type A" → "A", "Type Burst" → "Burst"; other labels
     * ("Correlation", "Swap") are only trimmed. Null gives "".
     */
    public static String variant(String type) {
        if (type == null) return "";
        String t = type.trim();
        if (t.toLowerCase(Locale.ROOT).startsWith("type ")) {
            String rest = t.substring(5).trim();
            if (!rest.isEmpty()) return rest;
        }
        return t;
    }
}
