package com.bridarix.impl.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Argument checks that fail with a formatted message. The message is a {@link String#format}
 * pattern, applied only when arguments are given, so a message built from data that contains
 * {@code %} is kept as it is.
 */
public final class Preconditions {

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
        try {
            // Arguments without a placeholder of their own are ignored, as String.format does.
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            // A pattern that does not fit its arguments still reports the check that failed.
            return message + " " + Arrays.toString(args);
        }
    }
}
