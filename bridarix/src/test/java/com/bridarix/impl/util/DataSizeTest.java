/*
 * Checks that DataSize.asBytes reads a count with a B, K, M or G suffix as a number of bytes in
 * powers of 1024, and throws IllegalArgumentException on malformed input.
 */
package com.bridarix.impl.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DataSizeTest {

    @Test
    void unitsAreBinaryMultiples() {
        assertEquals(512L, DataSize.asBytes("512B"));
        assertEquals(64L * 1024, DataSize.asBytes("64K"));
        assertEquals(100L * 1024 * 1024, DataSize.asBytes("100M"));
        assertEquals(2L * 1024 * 1024 * 1024, DataSize.asBytes("2G"));
    }

    @Test
    void badInputIsRejected() {
        // "10T" has an unknown unit, and "9999999999999G" times 2^30 is beyond a long.
        for (String text : new String[] { null, "", "K", "10T", "10KB", "-1K", "1.5G", "9999999999999G" }) {
            assertThrows(IllegalArgumentException.class, () -> DataSize.asBytes(text), String.valueOf(text));
        }
    }
}
