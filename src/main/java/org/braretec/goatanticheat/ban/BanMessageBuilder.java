/*
 * Builds the kick text for one BanRecord. It reads the appeal line from the plugin config through
 * ConfigManager and formats the duration, start and expiry. It then joins these lines between
 * border lines using section-sign color codes. Labels and most values pass through SmallCaps.of,
 * and the timestamps use the server's default time zone.
 */
package org.braretec.goatanticheat.ban;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.bukkit.ChatColor;
import org.braretec.goatanticheat.config.ConfigManager;
import org.braretec.goatanticheat.util.SmallCaps;

/**
 * Assembles the kick screen shown to a banned player, using legacy color codes.
 */
public final class BanMessageBuilder {

    /**
     * Prints hours, minutes and seconds, then day/month/year, in the JVM's default zone.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm:ss dd/MM/yyyy").withZone(ZoneId.systemDefault());

    private static final String BORDER =
            "\u00a78\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac\u25ac";
    private static final String HEX_RED_BOLD =
            "§x§f§f§0§0§0§0§l";
    private static final String HEX_CORAL =
            "§x§f§f§6§b§6§b";
    private static final String GRAY = "§7";
    private static final String DARK_GRAY = "§8";
    private static final String WHITE = "§f";

    private BanMessageBuilder() {}

    public static String build(BanManager.BanRecord record) {
        // The default text is used when the key "ban.messages.appeal" is missing.
        String appeal = ConfigManager.getInstance().getConfig()
                .getString("ban.messages.appeal", "&eKhiếu nại: &fdiscord.gg/example");
        // Turns &-prefixed codes from the config into § codes, so admins can write colors with &.
        String appealTranslated = ChatColor.translateAlternateColorCodes('&', appeal);

        // The length is expiry minus creation. A ban created at T that expires at T + 90061000
        // shows one day, hour, minute and second. The permanent branch avoids subtracting from the
        // -1 expiry.
        String durationValue = record.permanent()
                ? SmallCaps.of("permanent")
                : SmallCaps.of(DurationParser.humanReadable(record.expiresAtMs() - record.createdAtMs()));
        // Shown for permanent bans too, since createdAtMs is always set by ban().
        String startValue = TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(record.createdAtMs()));
        String expiresValue = record.permanent()
                ? SmallCaps.of("never")
                : TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(record.expiresAtMs()));

        StringBuilder sb = new StringBuilder();
        sb.append(BORDER).append('\n');
        sb.append(HEX_RED_BOLD).append("  ").append(SmallCaps.of("goatac")).append('\n');
        sb.append(HEX_CORAL).append("  ").append(SmallCaps.of("banned")).append('\n');
        sb.append(BORDER).append('\n');
        sb.append('\n');
        // The reason text is also run through SmallCaps.of, not only the label.
        sb.append(GRAY).append("  ").append(SmallCaps.of("reason")).append(DARK_GRAY).append(" » ")
                .append(WHITE).append(SmallCaps.of(record.reason())).append('\n');
        sb.append(GRAY).append("  ").append(SmallCaps.of("duration")).append(DARK_GRAY).append(" » ")
                .append(WHITE).append(durationValue).append('\n');
        sb.append(GRAY).append("  ").append(SmallCaps.of("start")).append(DARK_GRAY).append(" » ")
                .append(WHITE).append(startValue).append('\n');
        sb.append(GRAY).append("  ").append(SmallCaps.of("expires")).append(DARK_GRAY).append(" » ")
                .append(WHITE).append(expiresValue).append('\n');
        sb.append('\n');
        sb.append(GRAY).append("  ").append(appealTranslated).append('\n');
        // The closing border has no trailing newline.
        sb.append(BORDER);

        return sb.toString();
    }
}
