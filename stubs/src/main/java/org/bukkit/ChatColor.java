// Stand-in for the Paper/Bukkit API (org.bukkit.ChatColor): only the members the plug-in calls.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    DARK_RED('4'), GOLD('6'), GRAY('7'), DARK_GRAY('8'), GREEN('a'), RED('c'), YELLOW('e'), WHITE('f'), BOLD('l', true);

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final char code;
    private final boolean format;

    ChatColor(char code) { this(code, false); }
    ChatColor(char code, boolean format) {
        this.code = code;
        this.format = format;
    }

    @Override
    public String toString() { return new String(new char[] {COLOR_CHAR, code}); }

    /** Removes every § colour/format code; null stays null. */
    public static String stripColor(String input) {
        return input == null ? null : STRIP.matcher(input).replaceAll("");
    }

    /** Turns {@code altColorChar}+code into §+code (lower-cased code). */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        // A null text throws NullPointerException here, where Bukkit rejects it with
        // IllegalArgumentException.
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && CODES.indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
}
