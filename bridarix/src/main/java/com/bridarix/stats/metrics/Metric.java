package com.bridarix.stats.metrics;

import java.util.Objects;

/**
 * A metric of the eventing service, named by its key (for example {@code P-cpuUsage}).
 */
public final class Metric {

    /**
     * The kind of values a metric key has, as the GetMetricKeys reply names it; the names are those of the
     * {@code Type} of host stats.
     */
    public enum Type {
        COUNTER, ABSOLUTE, GAUGE
    }

    private final String name;

    public Metric(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Metric && ((Metric) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
