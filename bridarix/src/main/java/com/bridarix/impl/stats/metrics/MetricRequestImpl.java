package com.bridarix.impl.stats.metrics;

import com.bridarix.impl.util.StringUtils;
import com.bridarix.stats.metrics.Metric;
import com.bridarix.stats.metrics.MetricRequest;
import com.bridarix.stats.metrics.Range;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

/**
 * A request for one metric over a time range, optionally broken down (for example per host or per node) and
 * combined with an aggregation function. Its element, times in epoch milliseconds, {@code breakdown} and
 * {@code aggrFunc} left out when not set:
 * <pre>
 * {@code
 *   <MetricRequest metric="P-cpuUsage" start="1700000000000" end="1700000600000" breakdown="Host" aggrFunc="avg"/>
 * }
 * </pre>
 */
public class MetricRequestImpl implements MetricRequest {

    private final Metric metric;
    private final Range range;
    private String breakdown;
    private String aggrFunc;

    public MetricRequestImpl(Metric metric, Range range) {
        this.metric = metric;
        this.range = range;
    }

    /**
     * @param breakdown what the series are broken down by; null or blank for one series
     * @return this request
     */
    public MetricRequestImpl setBreakdown(String breakdown) {
        this.breakdown = StringUtils.isBlank(breakdown) ? null : breakdown;
        return this;
    }

    /**
     * @param aggrFunc how the values within a breakdown key are combined; null or blank for the service's default
     * @return this request
     */
    public MetricRequestImpl setAggrFunc(String aggrFunc) {
        this.aggrFunc = StringUtils.isBlank(aggrFunc) ? null : aggrFunc;
        return this;
    }

    @Override
    public Tag toTag() {
        Tag tag = TagFactory.createTag("MetricRequest");
        tag.addAttribute("metric", metric.getName());
        tag.addAttribute("start", range.getStart());
        tag.addAttribute("end", range.getEnd());
        if (breakdown != null) {
            tag.addAttribute("breakdown", breakdown);
        }
        if (aggrFunc != null) {
            tag.addAttribute("aggrFunc", aggrFunc);
        }
        return tag;
    }
}
