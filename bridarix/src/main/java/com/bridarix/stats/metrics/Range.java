package com.bridarix.stats.metrics;

/**
 * A time range of a metric request, from start to end inclusive.
 */
public final class Range {

    private final long start;
    private final long end;

    /**
     * @param start epoch milliseconds
     * @param end epoch milliseconds
     */
    public Range(long start, long end) {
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
}
