package com.bridarix.stats.metrics;

import com.bridarix.xml.Tag;

/**
 * A request for the time series of one metric, sent to the CombinedStatistics service.
 */
public interface MetricRequest {

    /**
     * @return the request as the element added to the CombinedStatistics request
     */
    Tag toTag();
}
