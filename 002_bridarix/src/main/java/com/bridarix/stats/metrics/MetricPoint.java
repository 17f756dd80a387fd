package com.bridarix.stats.metrics;

import java.time.Instant;

/**
 * One value of a metric time series and when it was taken.
 */
public final class MetricPoint {

    private final long time;
    private final double value;

    /**
     * @param time epoch milliseconds
     */
    public MetricPoint(long time, double value) {
        this.time = time;
        this.value = value;
    }

    /**
     * @return epoch milliseconds
     */
    public long getTime() {
        return time;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Instant.ofEpochMilli(time) + "=" + value;
    }
}
