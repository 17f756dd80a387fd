/*
 * Keeps an entity's alarms in a concurrent map keyed by alarm id, capped at 100 through
 * Alarm.prune after each insert, and exposes them read-only or deletes them singly or all at once.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.impl.stats.Alarm;
import com.bridarix.management.entity.AlarmingEntity;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AbstractAlarmingEntity implements AlarmingEntity {

    private static final int MAX_ALARMS = 100;
    private final ConcurrentMap<String, Alarm> alarms = new ConcurrentHashMap<String, Alarm>();

    @Override
    public void addAlarm(Alarm alarm) {
        // A second alarm with an id already present is dropped, and the first one stays.
        alarms.putIfAbsent(alarm.getId(), alarm);
        Alarm.prune(alarms, MAX_ALARMS, 5);
    }

    @Override
    public Map<String, Alarm> getAlarms() {
        // A read-only view over the live map, so callers see later additions and deletions but
        // cannot modify it themselves.
        return Collections.unmodifiableMap(alarms);
    }

    @Override
    public void deleteAlarms() {
        alarms.clear();
    }

    @Override
    public void deleteAlarm(final String id) {
        alarms.remove(id);
    }
}
