package com.bridarix.impl.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time given as text: a whole number followed by one of the units {@code ms},
 * {@code s}, {@code m}, {@code h}, {@code d} or {@code w} (case ignored, blanks allowed around
 * and between them). A bare number is in milliseconds.
 */
public class Duration {

    private static final Pattern FORMAT = Pattern.compile("(\\d+)\\s*([a-z]*)");

    private final long millis;

    /**
     * @param text for example "10s", "500ms", "2h" or "30000"
     * @throws IllegalArgumentException when the text is not such a duration
     */
    public Duration(String text) {
        Matcher matcher = FORMAT.matcher(text == null ? "" : text.trim().toLowerCase(Locale.ROOT));
        if (!matcher.matches()) {
            throw invalid(text);
        }
        long unitMillis;
        switch (matcher.group(2)) {
            case "":
            case "ms":
                unitMillis = 1;
                break;
            case "s":
                unitMillis = TimeUnit.SECONDS.toMillis(1);
                break;
            case "m":
                unitMillis = TimeUnit.MINUTES.toMillis(1);
                break;
            case "h":
                unitMillis = TimeUnit.HOURS.toMillis(1);
                break;
            case "d":
                unitMillis = TimeUnit.DAYS.toMillis(1);
                break;
            case "w":
                unitMillis = TimeUnit.DAYS.toMillis(7);
                break;
            default:
                throw invalid(text);
        }
        try {
            this.millis = Math.multiplyExact(Long.parseLong(matcher.group(1)), unitMillis);
        } catch (ArithmeticException | NumberFormatException e) {
            throw invalid(text);
        }
    }

    private static IllegalArgumentException invalid(String text) {
        return new IllegalArgumentException("Invalid duration \"" + text + "\": expected a number with unit ms/s/m/h/d/w");
    }

    public long asMilliSeconds() {
        return millis;
    }

    public long asMicroSeconds() {
        return millis * 1000L;
    }
}
