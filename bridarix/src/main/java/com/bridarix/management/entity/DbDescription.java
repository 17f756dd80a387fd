/*
 * View of a database description tied to a template. It carries options, group options, tag
 * constraints, variables and archives, along with status checks and start/stop control. Only
 * getName declares no IOException; every other member can fail with one.
 */
package com.bridarix.management.entity;

import com.bridarix.descriptions.DescriptionArchives;
import com.bridarix.descriptions.DescriptionBackoffStats;
import com.bridarix.impl.stats.Alarm;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface DbDescription {

    String getName();

    String getDatabaseUuid() throws IOException;

    DbTemplate getTemplate() throws IOException;

    Map<String, String> getOptions() throws IOException;

    Map<String, Map<String, String>> getGroupOptions() throws IOException;

    Map<String, Map<String, String>> getTagConstraints() throws IOException;

    Map<String, String> getVariables() throws IOException;

    DescriptionArchives getArchives() throws IOException;

    boolean isMet() throws IOException;

    boolean isError() throws IOException;

    /**
     * Unmet reasons come as a map from string key to a list of messages, alongside the isMet flag.
     */
    Map<String, List<String>> getUnmetMessages() throws IOException;

    List<DescriptionBackoffStats> getBackoffStatus() throws IOException;

    boolean isStopped() throws IOException;

    void start() throws IOException;

    void start(final int wait) throws IOException;

    void stop() throws IOException;

    boolean isManaged() throws IOException;

    Alarm getLastEnforcerFailedAlarm() throws IOException;

}
