/*
 * Alarm bookkeeping shared by agents, processes, databases and domains. Alarms are keyed by
 * string, and deleteAlarm removes one by label.
 */
package com.bridarix.management.entity;

import com.bridarix.impl.stats.Alarm;

import java.util.Map;

public interface AlarmingEntity {

    public void addAlarm(Alarm alarm);

    public Map<String, Alarm> getAlarms();

    public void deleteAlarms();

    public void deleteAlarm(String label);

}
