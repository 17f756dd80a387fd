/*
 * View of a named storage group in one database. It lists member processes, leader candidates and
 * observers, and gives per-process status and unreachable node ids.
 */
package com.bridarix.management.entity;

import java.io.IOException;
import java.util.Set;

/**
 * An external view of a Storage Group
 * 
 */
public interface StorageGroup {

    public String getName();

    public String getDbName();

    public long getId();

    public String getStatus();

    public Set<Process> getProcesses();

    public Set<Process> getLeaderCandidates();

    public Set<Process> getObservers();

    public String getStatusOnProcess(Process process);

    public Set<Long> getUnreachableNodes();

    public boolean isAvailable() throws IOException;

}
