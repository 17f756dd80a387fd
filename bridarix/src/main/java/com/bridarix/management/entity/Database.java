/*
 * Client view of one named database inside a Domain. It covers lifecycle (quiesce, unquiesce,
 * shutdown variants), configuration, metrics, hot copy, snapshot pruning and lookup of its
 * processes. Databases drives quiesce and unquiesce through this interface, then waits on each
 * Process from getProcesses for the matching status.
 */
package com.bridarix.management.entity;

import com.bridarix.stats.metrics.Metric;
import com.bridarix.stats.metrics.MetricPoint;
import com.bridarix.stats.metrics.Range;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An external view of a Database
 * 
 */
public interface Database extends AlarmingEntity {

    public String getName();

    /**
     * Returns a map from string key to a list of metric points; breakdownBy and aggrFunc are
     * passed as plain strings.
     */
    public Map<String, List<MetricPoint>> getMetrics(Metric metric, Range range,
            String breakdownBy, String aggrFunc) throws IOException, XmlException;

    public Domain getDomain();

    public Set<Process> getProcesses();

    public boolean isActive();

    public void waitForActive(int timeout) throws IOException,
            InterruptedException;

    public void updateConfiguration(String key, String value) throws IOException;

    public void addProcessListener(final ProcessListener listener);

    public void quiesce() throws IOException;

    public void unquiesce() throws IOException;

    public void shutdown() throws IOException;

    public boolean shutdown(long timeout) throws IOException,
            InterruptedException;

    public boolean softShutdown(long timeout, long graceTime)
            throws IOException, InterruptedException;

    /**
     * The album and snapshot bounds are boxed Long, so each may be null where a primitive long
     * could not be.
     */
    public Process requestHotCopy(UUID backup,
            Long minAlbum,
            Long maxAlbum,
            Long firstSnapshot, Long lastSnapshot,
            List<HotCopyArchive> archives,
            boolean oldStyle, String backupType,
            int testMode) throws IOException;

    public Process requestPruneSnapshots(String file, long maxStorage,
            long maxAge, Process process) throws IOException;

    public boolean hasStorageManagers();

    public DbDescription getDescription() throws IOException;

    public List<StorageGroup> getStorageGroups() throws IOException;

    public Process findProcessByNodeId(long nodeId);

    /**
     * findProcessesByFilter returns a Set of processes, whereas findProcessByFilter returns a
     * single Process for the same kind of filter.
     */
    public Set<Process> findProcessesByFilter(ProcessFilter filter);

    public Process findProcessByFilter(final ProcessFilter filter);

}
