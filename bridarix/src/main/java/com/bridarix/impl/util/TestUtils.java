package com.bridarix.impl.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File helpers for callers that cannot handle checked exceptions.
 */
public final class TestUtils {

    private TestUtils() {
    }

    /**
     * Reads a whole text file in the platform charset, as {@code manager.Util.readFile} does.
     *
     * @throws UncheckedIOException when the file cannot be read
     */
    public static String readFile(String fileName) {
        try {
            return new String(Files.readAllBytes(Paths.get(fileName)), Charset.defaultCharset());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read file " + fileName + ": " + e.getMessage(), e);
        }
    }
}
