/*
 * Checks that Duration converts a count with a unit suffix (ms, s, m, h, d or w) to milliseconds,
 * and throws IllegalArgumentException on malformed input.
 */
package com.bridarix.impl.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DurationTest {

    @Test
    void unitsScaleToMilliseconds() {
        assertEquals(250L, new Duration("250ms").asMilliSeconds());
        assertEquals(10_000L, new Duration("10s").asMilliSeconds());
        assertEquals(120_000L, new Duration("2m").asMilliSeconds());
        assertEquals(3_600_000L, new Duration("1h").asMilliSeconds());
        assertEquals(86_400_000L, new Duration("1d").asMilliSeconds());
        // 7 × 86,400,000 = 604,800,000.
        assertEquals(604_800_000L, new Duration("1w").asMilliSeconds());
    }

    @Test
    void badInputIsRejected() {
        // Covers a missing count or unit, an unknown unit, a sign, a fraction, trailing words, and
        // a 20-digit count beyond a long's range.
        for (String text : new String[] { null, "", "s", "10x", "-5s", "1.5h", "10 s s", "99999999999999999999" }) {
            assertThrows(IllegalArgumentException.class, () -> new Duration(text), String.valueOf(text));
        }
    }
}
