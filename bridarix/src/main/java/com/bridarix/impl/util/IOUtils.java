package com.bridarix.impl.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stream helpers for cleanup code that must not fail.
 */
public final class IOUtils {

    private static final Logger logger = Logger.getLogger(IOUtils.class.getName());

    private IOUtils() {
    }

    /**
     * Closes quietly: a null argument (a stream that never opened) is ignored, and a failure to
     * close is only logged.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            logger.log(Level.FINE, "Ignoring failure to close " + closeable, e);
        }
    }
}
