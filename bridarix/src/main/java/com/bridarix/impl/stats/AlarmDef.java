package com.bridarix.impl.stats;

import com.bridarix.impl.util.StringUtils;
import com.bridarix.impl.xml.TagUtils;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An alarm definition of the eventing service: the event (or, for {@link EventType#StatAlert}, the metric
 * condition) that raises an alarm, the entities it watches and what the broker does when it fires.
 * <p/>
 * It travels as one element; the metric attributes are present only for StatAlert definitions, durations are in
 * milliseconds:
 * <pre>
 * {@code
 *   <AlarmDef name="procDown" description="a process failed" severity="Critical" eventType="ProcessFailed"
 *             dimension="Database" entityFilter="*" action="NotifyEvent"/>
 *   <AlarmDef name="cpuHigh" severity="Warning" eventType="StatAlert" dimension="Host" entityFilter="agent-1"
 *             action="NotifyEvent" metricName="P-cpuUsage" aggrFunc="avg" statFunc="last" windowMs="0"
 *             operator="GT" threshold="90.0" breachDurationMs="300000" repeat="Reset"/>
 * }
 * </pre>
 * A GetAlarmDefs reply holds them in an {@code <alarmDefs>} element.
 */
public class AlarmDef {

    /** How the values of the entities of one dimension are combined into one value. */
    public enum AggrFunc {
        avg, sum, min, max
    }

    /** What the broker does when the alarm fires. */
    public enum AlarmAction {
        /** Sends the alarm to every eventing monitor. */
        NotifyEvent,
        /** Only records the alarm in the broker's log. */
        LogEvent
    }

    /** The kind of entity an alarm definition watches. */
    public enum Dimension {
        Domain, Database, Host, Node
    }

    /** The event that raises the alarm; StatAlert is a metric that breached its threshold. */
    public enum EventType {
        BrokerExit, ProcessExit, ProcessFailed, EnforcerFailed, StatAlert
    }

    /** How the metric value is compared with the threshold. */
    public enum Operator {
        GT, GE, LT, LE, EQ, NE
    }

    /** When a metric alarm fires again: after its value went back within the threshold. */
    public enum Repeat {
        Reset
    }

    public enum Severity {
        Info, Warning, Critical
    }

    /** How the samples of one entity within the window are reduced to one value. */
    public enum StatFunc {
        last
    }

    static final String TAG_NAME = "AlarmDef";

    private static final String LIST_TAG_NAME = "alarmDefs";

    private final String name;
    private final String description;
    private final Severity severity;
    private final EventType eventType;
    private final Dimension dimension;
    private final String entityFilter;
    private final AlarmAction action;

    // Metric definitions only (eventType StatAlert); null or 0 otherwise.
    private final String metricName;
    private final AggrFunc aggrFunc;
    private final StatFunc statFunc;
    private final long windowMs;
    private final Operator operator;
    private final double threshold;
    private final long breachDurationMs;
    private final Repeat repeat;

    /**
     * An event alarm definition.
     *
     * @param entityFilter "*" for every entity of the dimension, an agent id (Host) or "agentId:pid" (Node)
     * @throws IllegalArgumentException when the event type is StatAlert
     */
    public AlarmDef(String name, String description, Severity severity, EventType eventType, Dimension dimension,
            String entityFilter, AlarmAction action) {
        this(name, description, severity, eventType, dimension, entityFilter, action, null, null, null, 0, null, 0, 0,
                null);
        if (eventType == EventType.StatAlert) {
            throw new IllegalArgumentException("a StatAlert alarm definition needs a metric");
        }
    }

    /**
     * A metric alarm definition: it fires when {@code aggrFunc} over the entities of {@code statFunc} over
     * {@code window} of the metric compares with {@code threshold} by {@code operator} for {@code breachDuration}.
     */
    public AlarmDef(String name, String description, Severity severity, EventType eventType, String metricName,
            AggrFunc aggrFunc, Dimension dimension, String entityFilter, StatFunc statFunc, long window,
            TimeUnit windowUnit, Operator operator, double threshold, long breachDuration, TimeUnit breachUnit,
            AlarmAction action, Repeat repeat) {
        this(name, description, severity, eventType, dimension, entityFilter, action, metricName, aggrFunc, statFunc,
                windowUnit.toMillis(window), operator, threshold, breachUnit.toMillis(breachDuration), repeat);
    }

    private AlarmDef(String name, String description, Severity severity, EventType eventType, Dimension dimension,
            String entityFilter, AlarmAction action, String metricName, AggrFunc aggrFunc, StatFunc statFunc,
            long windowMs, Operator operator, double threshold, long breachDurationMs, Repeat repeat) {
        this.name = name;
        this.description = StringUtils.isBlank(description) ? null : description;
        this.severity = severity;
        this.eventType = eventType;
        this.dimension = dimension;
        this.entityFilter = entityFilter;
        this.action = action;
        this.metricName = metricName;
        this.aggrFunc = aggrFunc;
        this.statFunc = statFunc;
        this.windowMs = windowMs;
        this.operator = operator;
        this.threshold = threshold;
        this.breachDurationMs = breachDurationMs;
        this.repeat = repeat;
    }

    public String getName() {
        return name;
    }

    public EventType getEventType() {
        return eventType;
    }

    /**
     * @return how long the metric must stay in breach before the alarm fires, in milliseconds (0 for event alarms)
     */
    public long getBreachDuration() {
        return breachDurationMs;
    }

    /**
     * @return the agent id when the definition watches one host, else null
     */
    public String getEntityAsHost() {
        if (dimension == Dimension.Host && !"*".equals(entityFilter)) {
            return entityFilter;
        }
        return null;
    }

    /**
     * Encodes the definition as one {@code <AlarmDef>} element (see the class comment).
     */
    public Tag toTag() {
        Tag tag = TagFactory.createTag(TAG_NAME);
        tag.addAttribute("name", name);
        if (description != null) {
            tag.addAttribute("description", description);
        }
        tag.addAttribute("severity", severity.name());
        tag.addAttribute("eventType", eventType.name());
        tag.addAttribute("dimension", dimension.name());
        tag.addAttribute("entityFilter", entityFilter);
        tag.addAttribute("action", action.name());
        if (isMetric()) {
            tag.addAttribute("metricName", metricName);
            tag.addAttribute("aggrFunc", aggrFunc.name());
            tag.addAttribute("statFunc", statFunc.name());
            tag.addAttribute("windowMs", windowMs);
            tag.addAttribute("operator", operator.name());
            tag.addAttribute("threshold", String.valueOf(threshold));
            tag.addAttribute("breachDurationMs", breachDurationMs);
            tag.addAttribute("repeat", repeat.name());
        }
        return tag;
    }

    /**
     * Decodes every {@code <AlarmDef>} child of an {@code <alarmDefs>} element; other children are skipped.
     *
     * @throws XmlException when the element is missing (null) or a definition is malformed
     */
    public static Collection<AlarmDef> decode(Tag alarmDefs) throws XmlException {
        if (alarmDefs == null) {
            throw new XmlException("Missing element " + LIST_TAG_NAME);
        }
        List<AlarmDef> defs = new ArrayList<>();
        for (Tag child : alarmDefs) {
            if (child.isNamed(TAG_NAME)) {
                defs.add(fromTag(child));
            }
        }
        return defs;
    }

    /**
     * Decodes one {@code <AlarmDef>} element, the inverse of {@link #toTag()}.
     */
    static AlarmDef fromTag(Tag tag) throws XmlException {
        if (!tag.isNamed(TAG_NAME)) {
            throw new XmlException("Expected " + TAG_NAME + " but got " + tag.getName());
        }
        EventType eventType = TagUtils.enumAttribute(tag, "eventType", EventType.class);
        if (eventType != EventType.StatAlert) {
            return new AlarmDef(tag.getAttribute("name"), tag.getAttribute("description", null),
                    TagUtils.enumAttribute(tag, "severity", Severity.class), eventType,
                    TagUtils.enumAttribute(tag, "dimension", Dimension.class), tag.getAttribute("entityFilter"),
                    TagUtils.enumAttribute(tag, "action", AlarmAction.class));
        }
        return new AlarmDef(tag.getAttribute("name"), tag.getAttribute("description", null),
                TagUtils.enumAttribute(tag, "severity", Severity.class), eventType, tag.getAttribute("metricName"),
                TagUtils.enumAttribute(tag, "aggrFunc", AggrFunc.class),
                TagUtils.enumAttribute(tag, "dimension", Dimension.class), tag.getAttribute("entityFilter"),
                TagUtils.enumAttribute(tag, "statFunc", StatFunc.class), tag.getLongAttribute("windowMs"),
                TimeUnit.MILLISECONDS, TagUtils.enumAttribute(tag, "operator", Operator.class),
                doubleAttribute(tag, "threshold"), tag.getLongAttribute("breachDurationMs"), TimeUnit.MILLISECONDS,
                TagUtils.enumAttribute(tag, "action", AlarmAction.class),
                TagUtils.enumAttribute(tag, "repeat", Repeat.class));
    }

    /**
     * One line describing the definition.
     *
     * @param printableEntity shown in place of the entity filter when not null (a readable name of the host)
     */
    public String toString(String printableEntity) {
        StringBuilder b = new StringBuilder(name);
        b.append(" (").append(eventType).append(", ").append(severity).append("):");
        b.append(" dimension=").append(dimension);
        b.append(" entity=").append(printableEntity != null ? printableEntity : entityFilter);
        if (isMetric()) {
            b.append(" metric=").append(metricName);
            b.append(" aggrFunc=").append(aggrFunc);
            b.append(" statFunc=").append(statFunc);
            b.append(" window=").append(windowMs).append("ms");
            b.append(" operator=").append(operator);
            b.append(" threshold=").append(threshold);
            b.append(" breachDuration=").append(breachDurationMs).append("ms");
            b.append(" repeat=").append(repeat);
        }
        b.append(" action=").append(action);
        if (description != null) {
            b.append(" description=\"").append(description).append('"');
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return toString(null);
    }

    private boolean isMetric() {
        return eventType == EventType.StatAlert;
    }

    static double doubleAttribute(Tag tag, String name) throws XmlException {
        String value = tag.getAttribute(name);
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new XmlException("Attribute " + name + " of " + tag.getName() + " is not a number: " + value);
        }
    }
}
