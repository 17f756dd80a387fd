package com.bridarix.stats.metrics;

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
}
