package com.bridarix.impl.stats;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.time.Instant;

/**
 * A metric alarm being watched by the eventing service: its definition's metric has breached the threshold, with
 * the value that breached.
 * <p/>
 * It travels as one element with the definition as a child; {@code signalTime} (epoch milliseconds) is optional:
 * <pre>
 * {@code
 *   <AlarmWatch signalTime="1700000000000" breachValue="93.5">
 *     <AlarmDef name="cpuHigh" severity="Warning" eventType="StatAlert" dimension="Host" entityFilter="agent-1"
 *               action="NotifyEvent" metricName="P-cpuUsage" aggrFunc="avg" statFunc="last" windowMs="0"
 *               operator="GT" threshold="90.0" breachDurationMs="300000" repeat="Reset"/>
 *   </AlarmWatch>
 * }
 * </pre>
 */
public class AlarmWatch {

    static final String TAG_NAME = "AlarmWatch";

    private final long signalTime;
    private final double breachValue;
    private final AlarmDef def;

    /**
     * Decodes an {@code <AlarmWatch>} element.
     *
     * @throws XmlException when the breach value or the definition is missing or malformed
     */
    public AlarmWatch(Tag tag) throws XmlException {
        if (!tag.isNamed(TAG_NAME)) {
            throw new XmlException("Expected " + TAG_NAME + " but got " + tag.getName());
        }
        this.signalTime = tag.getLongAttribute("signalTime", -1);
        this.breachValue = AlarmDef.doubleAttribute(tag, "breachValue");
        this.def = AlarmDef.fromTag(tag.getChild(AlarmDef.TAG_NAME));
    }

    public AlarmDef getDef() {
        return def;
    }

    /**
     * @return when the breach was signalled, in epoch milliseconds, or -1 when unknown
     */
    public long getSignalTime() {
        return signalTime;
    }

    /**
     * @return the metric value that breached the threshold
     */
    public double getBreachValue() {
        return breachValue;
    }

    @Override
    public String toString() {
        return String.format("AlarmWatch [%s] at %s: breach value %.2f, %s", def.getName(),
                signalTime > -1 ? Instant.ofEpochMilli(signalTime) : "na", breachValue, def);
    }
}
