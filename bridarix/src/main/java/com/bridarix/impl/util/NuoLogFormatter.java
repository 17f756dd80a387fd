package com.bridarix.impl.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Formats times the way the tool's log and monitor output shows them: local time with
 * milliseconds and the zone offset, e.g. {@code 2024-05-01T14:03:07.125+0200}.
 */
public final class NuoLogFormatter {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private NuoLogFormatter() {
    }

    /**
     * @return the current time as a timestamp
     */
    public static String now() {
        return formatDate(System.currentTimeMillis());
    }

    /**
     * @param millis a time in milliseconds since the epoch
     * @return that time as a timestamp
     */
    public static String formatDate(long millis) {
        return FORMAT.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }
}
