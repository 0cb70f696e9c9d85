/*
 * Converts ban-length text such as "3d12h" or "perm" into a Result, and converts millisecond
 * lengths back into display text. parse returns either a permanent Result or the sum of
 * number-unit segments, computed with overflow-checked arithmetic. It rejects input that contains
 * anything else. BanManager.ban uses the Result to set the expiry. humanReadable splits a length
 * with the same fixed unit sizes and shows no weeks.
 */
package org.braretec.goatanticheat.ban;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses duration strings.
 * Supported units: s (seconds), m (minutes), h (hours), d (days),
 * w (weeks), mo (months), y (years).
 * Examples: "1y5mo", "3d12h", "45m", "perm", "permanent".
 */
public final class DurationParser {

    /**
     * "mo" is tried before the single letters, so "5mo" reads as five months rather than five
     * minutes followed by a stray "o".
     */
    private static final Pattern SEGMENT_PATTERN =
            Pattern.compile("(\\d+)(mo|[smhdwy])");

    private static final long SECOND_MS = 1000L;
    private static final long MINUTE_MS = 60L * SECOND_MS;
    private static final long HOUR_MS = 60L * MINUTE_MS;
    private static final long DAY_MS = 24L * HOUR_MS;
    private static final long WEEK_MS = 7L * DAY_MS;
    /**
     * Months and years are fixed lengths, not calendar ones. For example, "1y5mo" is 365 + 150 =
     * 515 days.
     */
    private static final long MONTH_MS = 30L * DAY_MS;
    private static final long YEAR_MS = 365L * DAY_MS;

    private DurationParser() {}

    /**
     * For permanent results durationMs is -1, so callers check permanent first.
     */
    public record Result(boolean permanent, long durationMs) {

        public static Result permanentBan() {
            return new Result(true, -1L);
        }

        public static Result temporary(long durationMs) {
            return new Result(false, durationMs);
        }
    }

    /**
     * Parses the duration string. Returns null when the string cannot be parsed,
     * the total duration is not positive or its expiry from now would not fit in a long.
     */
    public static Result parse(String input) {
        if (input == null) return null;
        String trimmed = input.trim();
        // The keywords match case-insensitively after trimming, for example " PERM ".
        if (trimmed.equalsIgnoreCase("perm") || trimmed.equalsIgnoreCase("permanent")) {
            return Result.permanentBan();
        }

        Matcher matcher = SEGMENT_PATTERN.matcher(trimmed.toLowerCase());
        long totalMs = 0L;
        int matchedChars = 0;
        boolean foundAny = false;

        // find skips text that does not match. Those skipped characters are caught by the length
        // check below.
        while (matcher.find()) {
            foundAny = true;
            matchedChars += (matcher.end() - matcher.start());
            try {
                long amount = Long.parseLong(matcher.group(1));
                String unit = matcher.group(2);
                // An oversized digit run makes parseLong throw, and an overflowing product or sum
                // makes the exact math throw. Both cases end in null.
                totalMs = Math.addExact(totalMs, Math.multiplyExact(amount, unitToMs(unit)));
            } catch (NumberFormatException | ArithmeticException e) {
                return null;
            }
        }

        // Every character must belong to a segment. "3d12h" matches 2 + 3 = 5 characters and
        // passes, while "3d x" matches 2 of 4 and fails.
        if (!foundAny || matchedChars != trimmed.length()) {
            return null;
        }
        // "0s" is rejected as non-positive. The upper bound keeps now + totalMs inside long range
        // at parse time.
        if (totalMs <= 0 || totalMs > Long.MAX_VALUE - System.currentTimeMillis()) return null;
        return Result.temporary(totalMs);
    }

    private static long unitToMs(String unit) {
        return switch (unit) {
            case "s" -> SECOND_MS;
            case "m" -> MINUTE_MS;
            case "h" -> HOUR_MS;
            case "d" -> DAY_MS;
            case "w" -> WEEK_MS;
            case "mo" -> MONTH_MS;
            case "y" -> YEAR_MS;
            // The pattern only yields the listed units, so this branch is not reached from parse.
            default -> 0L;
        };
    }

    /** Formats a duration (in milliseconds) into a Vietnamese string for user-facing display. */
    public static String humanReadable(long durationMs) {
        // Zero, negative and expired lengths all print as zero seconds.
        if (durationMs <= 0) return "0 giây";

        long remaining = durationMs;
        StringBuilder sb = new StringBuilder();

        // Each unit takes what remains after the larger ones. 14 days ("2w") gives zero years and
        // months and 14 days. Sub-second remainders are dropped.
        long years = remaining / YEAR_MS;
        remaining %= YEAR_MS;
        long months = remaining / MONTH_MS;
        remaining %= MONTH_MS;
        long days = remaining / DAY_MS;
        remaining %= DAY_MS;
        long hours = remaining / HOUR_MS;
        remaining %= HOUR_MS;
        long minutes = remaining / MINUTE_MS;
        remaining %= MINUTE_MS;
        long seconds = remaining / SECOND_MS;

        appendIfPositive(sb, years, "năm");
        appendIfPositive(sb, months, "tháng");
        appendIfPositive(sb, days, "ngày");
        appendIfPositive(sb, hours, "giờ");
        appendIfPositive(sb, minutes, "phút");
        appendIfPositive(sb, seconds, "giây");

        // Removes the space that appendIfPositive leaves after the last unit.
        return sb.toString().trim();
    }

    private static void appendIfPositive(StringBuilder sb, long value, String unitLabel) {
        // Zero units are left out, so 3600000 prints only the hour part.
        if (value > 0) {
            sb.append(value).append(" ").append(unitLabel).append(" ");
        }
    }
}
