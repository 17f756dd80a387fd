package com.bridarix.impl.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Argument checks that fail with a formatted message. The message is a {@link String#format}
 * pattern, applied only when arguments are given, so a message built from data that contains
 * {@code %} is kept as it is. Arguments that the pattern has no placeholder for are appended in
 * brackets: {@code ("Unknown host: ", "h1")} gives {@code "Unknown host: [h1]"}.
 */
public final class Preconditions {

    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+\\$)?[-#+ 0,(<]*\\d*(\\.\\d+)?[tT]?[a-zA-Z%]");

    private Preconditions() {
    }

    /**
     * @throws IllegalArgumentException with the formatted message when the condition is false
     */
    public static void checkArgument(boolean condition, String message, Object... args) {
        if (!condition) {
            throw new IllegalArgumentException(format(message, args));
        }
    }

    /**
     * @throws IOException with the formatted message when the condition is false
     */
    public static void ioCheckArgument(boolean condition, String message, Object... args) throws IOException {
        if (!condition) {
            throw new IOException(format(message, args));
        }
    }

    private static String format(String message, Object... args) {
        if (args == null || args.length == 0) {
            return message;
        }
        int placeholders = 0;
        Matcher matcher = PLACEHOLDER.matcher(message);
        while (matcher.find()) {
            if (!matcher.group().equals("%%") && !matcher.group().equals("%n")) {
                placeholders++;
            }
        }
        String text = placeholders == 0 ? message : String.format(message, args);
        if (placeholders < args.length) {
            text += (text.endsWith(" ") ? "" : " ")
                + Arrays.toString(Arrays.copyOfRange(args, placeholders, args.length));
        }
        return text;
    }
}
