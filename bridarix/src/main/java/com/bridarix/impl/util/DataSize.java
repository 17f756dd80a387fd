package com.bridarix.impl.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses amounts of memory or storage given as text: a whole number followed by the unit
 * {@code B}, {@code K}, {@code M} or {@code G} (case ignored, binary multiples of 1024). A bare
 * number is in bytes.
 */
public final class DataSize {

    private static final Pattern FORMAT = Pattern.compile("(\\d+)\\s*([bkmg]?)");

    private DataSize() {
    }

    /**
     * @param text for example "512", "64K", "100M" or "2G"
     * @return the number of bytes
     * @throws IllegalArgumentException when the text is not such a size or the size does not fit
     *             in a long
     */
    public static long asBytes(String text) {
        Matcher matcher = FORMAT.matcher(text == null ? "" : text.trim().toLowerCase(Locale.ROOT));
        if (!matcher.matches()) {
            throw invalid(text);
        }
        int shift;
        switch (matcher.group(2)) {
            case "k":
                shift = 10;
                break;
            case "m":
                shift = 20;
                break;
            case "g":
                shift = 30;
                break;
            default:
                shift = 0;
        }
        try {
            return Math.multiplyExact(Long.parseLong(matcher.group(1)), 1L << shift);
        } catch (ArithmeticException | NumberFormatException e) {
            throw invalid(text);
        }
    }

    private static IllegalArgumentException invalid(String text) {
        return new IllegalArgumentException("Invalid size \"" + text + "\": expected a number with unit B/K/M/G");
    }
}
