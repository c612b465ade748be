package me.openai.advancedwhite.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeUtil {
    /**
     * An optional sign for the whole, then one or more parts such as 1d or 12h, spaces allowed
     * between them.
     */
    private static final Pattern DURATION = Pattern.compile("([+-]?)((?:\\d+[smhd]\\s*)+)");
    private static final Pattern PART = Pattern.compile("(\\d+)([smhd])");
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private TimeUtil() {
    }

    /**
     * Parses "1d 12h", "1d12h", "+3d" or "-1h" (negative) into milliseconds. Any other text throws
     * IllegalArgumentException with a message for the player.
     */
    public static long parseDurationMillis(String text) {
        Matcher whole = DURATION.matcher(text.trim());
        if (!whole.matches()) {
            throw new IllegalArgumentException("Неверный формат времени: " + text + ". Пример: 1d 12h, 30m, 45s.");
        }
        long total = 0L;
        Matcher part = PART.matcher(whole.group(2));
        try {
            while (part.find()) {
                total = Math.addExact(total, Math.multiplyExact(Long.parseLong(part.group(1)), unitMillis(part.group(2))));
            }
        } catch (ArithmeticException | NumberFormatException ex) {
            throw new IllegalArgumentException("Слишком большое время: " + text + ".");
        }
        return whole.group(1).equals("-") ? -total : total;
    }

    private static long unitMillis(String unit) {
        switch (unit) {
            case "d":
                return 86_400_000L;
            case "h":
                return 3_600_000L;
            case "m":
                return 60_000L;
            default:
                return 1_000L;
        }
    }

    /**
     * Whole days, hours, minutes and seconds with Russian units, zero parts left out: "1д 12ч",
     * "5м 3с", and "0с" for less than a second.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000L;
        long[] amounts = {seconds / 86_400L, seconds % 86_400L / 3_600L, seconds % 3_600L / 60L, seconds % 60L};
        String[] units = {"д", "ч", "м", "с"};
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0L) {
                builder.append(builder.length() > 0 ? " " : "").append(amounts[i]).append(units[i]);
            }
        }
        return builder.length() > 0 ? builder.toString() : "0с";
    }

    /**
     * dd.MM.yyyy HH:mm in the given zone.
     */
    public static String formatDate(long epochMillis, ZoneId zoneId) {
        return DATE_FORMAT.withZone(zoneId).format(Instant.ofEpochMilli(epochMillis));
    }
}
