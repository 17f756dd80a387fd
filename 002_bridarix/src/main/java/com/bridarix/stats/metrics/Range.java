package com.bridarix.stats.metrics;

import java.time.Instant;

/**
 * A time range of a metric request, from start to end inclusive.
 */
public final class Range {

    private final long start;
    private final long end;

    /**
     * @param start epoch milliseconds
     * @param end epoch milliseconds, not before start
     * @throws IllegalArgumentException when end is before start
     */
    public Range(long start, long end) {
        if (end < start) {
            throw new IllegalArgumentException("range ends before it starts: " + start + " > " + end);
        }
        this.start = start;
        this.end = end;
    }

    /**
     * @return epoch milliseconds
     */
    public long getStart() {
        return start;
    }

    /**
     * @return epoch milliseconds
     */
    public long getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "[" + Instant.ofEpochMilli(start) + ", " + Instant.ofEpochMilli(end) + "]";
    }
}
