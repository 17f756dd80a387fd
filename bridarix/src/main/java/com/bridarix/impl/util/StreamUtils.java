package com.bridarix.impl.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Helpers for character streams.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Reads the reader to its end. The reader is left open; the caller owns it.
     *
     * @return all the text that was read, possibly empty
     */
    public static String drain(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }
        return text.toString();
    }
}
