package com.bridarix.impl.stats;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

/**
 * An alarm raised by the eventing service: the definition that fired, when, and free text details.
 * <p/>
 * It travels as one element with the definition as a child; {@code signalTime} (epoch milliseconds) and
 * {@code UserData} (its text may hold several lines) are optional:
 * <pre>
 * {@code
 *   <Alarm id="17" signalTime="1700000000000">
 *     <AlarmDef name="procDown" severity="Critical" eventType="ProcessFailed" dimension="Database"
 *               entityFilter="*" action="NotifyEvent"/>
 *     <UserData>process 1234 on agent-1 failed</UserData>
 *   </Alarm>
 * }
 * </pre>
 */
public class Alarm {

    static final String TAG_NAME = "Alarm";

    private final String id;
    private final long signalTime;
    private final AlarmDef def;
    private final String userData;

    /**
     * Decodes an {@code <Alarm>} element.
     *
     * @throws XmlException when the id or the definition is missing or malformed
     */
    public Alarm(Tag tag) throws XmlException {
        if (!tag.isNamed(TAG_NAME)) {
            throw new XmlException("Expected " + TAG_NAME + " but got " + tag.getName());
        }
        this.id = tag.getAttribute("id");
        this.signalTime = tag.getLongAttribute("signalTime", -1);
        this.def = AlarmDef.fromTag(tag.getChild(AlarmDef.TAG_NAME));
        Tag data = tag.findChild("UserData");
        this.userData = data == null || data.getText() == null ? "" : data.getText();
    }

    /**
     * @return the key of this alarm, unique among the alarms of one entity
     */
    public String getId() {
        return id;
    }

    public AlarmDef getDef() {
        return def;
    }

    /**
     * @return when the alarm was raised, in epoch milliseconds, or -1 when unknown
     */
    public long getSignalTime() {
        return signalTime;
    }

    /**
     * @return the details of the alarm, possibly several lines; empty when there are none
     */
    public String getUserData() {
        return userData;
    }

    /**
     * Once the map holds more than {@code max} alarms, removes the oldest (by signal time, unknown times first)
     * so that {@code batch} places are free again; pruning in batches keeps it from running on every add.
     */
    public static void prune(ConcurrentMap<String, Alarm> alarms, int max, int batch) {
        int excess = alarms.size() - max;
        if (excess <= 0) {
            return;
        }
        List<Alarm> oldestFirst = new ArrayList<>(alarms.values());
        oldestFirst.sort(Comparator.comparingLong(Alarm::getSignalTime));
        int remove = Math.min(oldestFirst.size(), excess + Math.max(batch, 0));
        for (Alarm alarm : oldestFirst.subList(0, remove)) {
            alarms.remove(alarm.getId(), alarm);
        }
    }

    @Override
    public String toString() {
        return String.format("Alarm %s %s [%s] at %s: %s", id, def.getEventType(), def.getName(),
                signalTime > -1 ? Instant.ofEpochMilli(signalTime) : "na", userData.replace("\n", ". "));
    }
}
