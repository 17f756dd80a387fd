package com.bridarix.impl.stats.metrics;

import com.bridarix.stats.metrics.MetricPoint;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The reply to a metric request: one time series per breakdown key. Series and points keep the order of the
 * element; times are epoch milliseconds; other children are skipped:
 * <pre>
 * {@code
 *   <MetricBreakdownSeries>
 *     <Series key="agent-1">
 *       <Point time="1700000000000" value="12.5"/>
 *       <Point time="1700000010000" value="13.0"/>
 *     </Series>
 *   </MetricBreakdownSeries>
 * }
 * </pre>
 */
public class MetricBreakdownSeriesImpl {

    private final Map<String, List<MetricPoint>> series = new LinkedHashMap<>();

    /**
     * Decodes a {@code <MetricBreakdownSeries>} element.
     *
     * @throws XmlException when a series has no key or a point lacks a numeric time or value
     */
    public MetricBreakdownSeriesImpl(Tag tag) throws XmlException {
        for (Tag child : tag) {
            if (!child.isNamed("Series")) {
                continue;
            }
            String key = child.getAttribute("key");
            List<MetricPoint> points = series.computeIfAbsent(key, k -> new ArrayList<>());
            for (Tag point : child) {
                if (point.isNamed("Point")) {
                    points.add(new MetricPoint(point.getLongAttribute("time"), value(point)));
                }
            }
        }
    }

    /**
     * @return breakdown key to its points, in the order of the reply
     */
    public Map<String, List<MetricPoint>> asMap() {
        Map<String, List<MetricPoint>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<MetricPoint>> entry : series.entrySet()) {
            copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(copy);
    }

    private static double value(Tag point) throws XmlException {
        String text = point.getAttribute("value");
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new XmlException("Attribute value of Point is not a number: " + text);
        }
    }
}
