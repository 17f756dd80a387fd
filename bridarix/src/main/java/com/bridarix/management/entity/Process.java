/*
 * View of one running process on an agent, covering identity, database membership, status,
 * configuration, statistics, shutdown control, diagnostics and storage groups. Databases calls
 * awaitStatus with the milliseconds left before its shared deadline, expecting "QUIESCED" or
 * "RUNNING". It treats a false result as a timeout.
 */
package com.bridarix.management.entity;

import com.bridarix.impl.descriptions.ProcessType;
import com.bridarix.stats.metrics.Metric;
import com.bridarix.stats.metrics.MetricPoint;
import com.bridarix.stats.metrics.Range;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An external view of a Process entity
 * 
 */
public interface Process extends AddressableEntity, AlarmingEntity {

    public boolean isAlive();

    public boolean isTransactional();

    public ProcessType getProcessType();

    public Agent getAgent();

    public String getAgentId();

    public int getPid();

    public String getUid();

    public String getVersion();

    public String getDbName();

    public String getStatus();

    public boolean isManaged();

    public long getNodeId();

    public Map<String, String> getUserData();

    /**
     * The multi-metric form keys its lists by Metric; the single-metric form below returns one
     * list for the same Range.
     */
    public Map<Metric, List<MetricPoint>> getStats(Set<Metric> metrics,
            Range range) throws IOException, XmlException;

    public List<MetricPoint> getStats(Metric metric, Range range)
            throws IOException, XmlException;

    public ProcessSpec getSpecification();

    public Map<String, String> getConfiguration() throws IOException;

    public Map<String, String> getConfiguration(boolean allOptions)
            throws IOException;

    public Map<Integer, Integer> getNodeResponsiveness() throws IOException;

    /**
     * Takes a type string, optionally with a parameters Tag, and returns the response as a Tag.
     */
    Tag queryProcess(String type) throws IOException;

    Tag queryProcess(String type, Tag parameters) throws IOException;

    /**
     * Databases.action treats a false result as a timeout and passes a millisecond count as the
     * timeout.
     */
    public boolean awaitStatus(String status, long timeout)
            throws InterruptedException;

    /**
     * Each shutdown kind has a void request form and a boolean form with a timeout that can throw
     * InterruptedException.
     */
    public void requestShutdown() throws IOException;

    public boolean requestShutdown(long timeout) throws IOException,
            InterruptedException;

    public void requestSoftShutdown(long gracePeriod, boolean restoreOnTimeout)
            throws IOException;

    public boolean requestSoftShutdown(long localTimeout, long shutdownPeriod,
            boolean restoreOnTimeout) throws IOException, InterruptedException;

    public void collectDiagnostics(String outDir, int timeout)
            throws IOException;

    public void collectCore(String outDir, int timeout) throws IOException;

    /**
     * Storage groups are managed by name, with isObserver chosen when adding.
     */
    void addStorageGroup(String name, boolean isObserver) throws IOException;

    void removeStorageGroup(String name) throws IOException;

    List<StorageGroup> getStorageGroups() throws IOException;

    StorageGroup getStorageGroup(String name) throws IOException;

    Tag requestArchiveHistory() throws IOException;

}
