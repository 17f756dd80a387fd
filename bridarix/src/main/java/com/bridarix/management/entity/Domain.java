/*
 * Entry point for managing a whole domain: peers and the entry broker, databases, descriptions,
 * templates, configuration, administrators, licensing, alarms, metrics, stats snapshots and
 * diagnostics. Database and Agent objects reached from here expose getDomain to return to a
 * Domain. Descriptions and templates are addressed by name. Databases relies on getDatabase
 * returning null for an unknown name to raise its own error. getPeerConnection yields a further
 * Domain for another address and port, given a DomainListener.
 */
package com.bridarix.management.entity;

import com.bridarix.agent.TLSHealthInfo;
import com.bridarix.descriptions.Description;
import com.bridarix.descriptions.DisabledEnforcerInfo;
import com.bridarix.impl.stats.AlarmDef;
import com.bridarix.stats.metrics.Metric;
import com.bridarix.stats.metrics.MetricPoint;
import com.bridarix.stats.metrics.Range;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An external entry point to a domain (a set of hosts and a set of database
 * instances managed by one or more Management Agents). A Domain object will be
 * connected to one Agent at any given time and will switch its underlying
 * connection, either at the discretion of the user, or as a matter of failover.
 * 
 */
public interface Domain extends AlarmingEntity {

    /**
     * Passed to requestEviction with its string ids, selecting which of these three kinds the ids
     * name.
     */
    public enum EvictionTarget {
        Regions, Hosts, Nodes
    }

    public String getName();

    public void addPeerListener(final PeerListener peerListener);

    public Set<Agent> getPeers();

    public Agent getPeer(String id);

    public void unreachable(Agent peer);

    public void deprovision(long serverId) throws IOException;

    public void addDatabaseListener(final DatabaseListener databaseListener);

    public Set<Database> getDatabases();

    /**
     * Databases.safeDb treats a null result as an unknown name and throws
     * IllegalArgumentException.
     */
    public Database getDatabase(String dbName);

    public void disconnect();

    public boolean isConnected();

    public Agent getEntryBroker();

    /**
     * getLicense returns a parsed License, while setLicense takes the license as a raw string.
     */
    public License getLicense() throws IOException;

    public void setLicense(String license) throws IOException;

    public void createAdministrator(String userName, String password)
            throws IOException;

    public void removeAdministrator(String userName) throws IOException;

    public Set<Administrator> getAdministrators() throws IOException;

    public void setConfigurationValue(final String key, final String value)
            throws IOException;

    public String getConfigurationValue(String key) throws IOException;

    public void setDomainConfigurationValue(String key, String value)
            throws IOException;

    public String getDomainConfigurationValue(String key) throws IOException;

    /**
     * Takes one key string yet returns a map of string pairs.
     */
    public Map<String, String> getDomainConfigurationValues(String key)
            throws IOException;

    /**
     * Bulk form of setDomainConfigurationValue: the whole map goes in one call with a putIfAbsent
     * flag, and the result is an int.
     */
    public int setDomainConfigurationValues(Map<String, String> values,
            boolean putIfAbsent) throws IOException;

    public Set<DbDescription> getDescriptions() throws IOException;

    public DbDescription getDescription(String name) throws IOException;

    /**
     * The createDescription overloads differ in whether options and createTimeout are supplied;
     * the Description form passes most of them in one object.
     */
    public void createDescription(Description description, String dbaUser,
            String dbaPassword, int createTimeout) throws IOException;

    public void createDescription(String name, String template,
            Map<String, String> options, Map<String, String> variables,
            String dbaUser, String dbaPassword) throws IOException;

    public void createDescription(String name, String template,
            Map<String, String> options, Map<String, String> variables,
            String dbaUser, String dbaPassword, int createTimeout)
            throws IOException;

    /**
     * The shortest form omits options and passes only template variables.
     */
    public void createDescription(String name, String template,
            Map<String, String> variables, String dbaUser, String dbaPassword)
            throws IOException;

    /**
     * The update forms mirror the create forms but take no DBA credentials or create timeout.
     */
    public void updateDescription(Description description) throws IOException;

    public void updateDescription(String name, String template,
            Map<String, String> options, Map<String, String> variables)
            throws IOException;

    public void updateDescription(String name, String template,
            Map<String, String> variables) throws IOException;

    /**
     * The restore overloads mirror update; the Description form and the longest string form add an
     * int timeout.
     */
    public void restoreDescription(Description description, int timeout)
            throws IOException;

    public void restoreDescription(String name, String template,
            Map<String, String> options, Map<String, String> variables)
            throws IOException;

    public void restoreDescription(String name, String template,
            Map<String, String> options, Map<String, String> variables,
            int timeout) throws IOException;

    public void deleteDescription(String name) throws IOException;

    /**
     * Archive locations are addressed by database name and a stableId string, plus archive and
     * journal paths, region and requirements name.
     */
    void addArchiveLocation(String dbName, String stableId, String path,
            String journalPath, String region, String requirementsName)
            throws IOException;

    /**
     * Removal takes a processGroup where addition took a region and a requirements name, and
     * declares no journal path.
     */
    void removeArchiveLocation(String dbName, String stableId,
            String path, String processGroup) throws IOException;

    /**
     * Removes by host id alone and returns a String rather than void.
     */
    String removeHostArchiveLocations(String hostId) throws IOException;

    public Set<DbTemplate> getTemplates() throws IOException;

    public DbTemplate getTemplate(String name) throws IOException;

    public void createTemplate(String name, int version, String summary,
            String options, String requirements) throws IOException;

    /**
     * Deprecated form without version and options; the overload above takes both.
     */
    @Deprecated
    public void createTemplate(String name, String summary, String requirements)
            throws IOException;

    public void updateTemplate(String name, int version, String summary,
            String options, String requirements) throws IOException;

    /**
     * Deprecated form without version and options; the overload above takes both.
     */
    @Deprecated
    public void updateTemplate(String name, String summary, String requirements)
            throws IOException;

    public void deleteTemplate(String name) throws IOException;

    public void updateDefaultTemplates(boolean forceOverwrite)
            throws IOException;

    /**
     * Same shape as Database.getMetrics, but called on the domain.
     */
    Map<String, List<MetricPoint>> getMetrics(final Metric metric,
            final Range range, String breakdownBy, String aggrFunc) throws IOException,
            XmlException;

    void createAlarmDef(AlarmDef alarmDef) throws IOException;

    void updateAlarmDef(AlarmDef alarmDef) throws IOException;

    /**
     * Returns a boolean, while createAlarmDef and updateAlarmDef return nothing.
     */
    boolean deleteAlarmDef(String alarmDefId) throws IOException;

    /**
     * All three filters are passed together: nameFilter as a string, the other two as nested
     * AlarmDef types.
     */
    Collection<AlarmDef> getAlarmDefs(String nameFilter,
            AlarmDef.EventType eventType, AlarmDef.Dimension dimension)
            throws IOException, XmlException;

    Map<String, Metric.Type> getMetricKeys(String keyRegex) throws IOException;

    /**
     * State-machine queries and removals return raw Tag trees rather than typed objects. The
     * removals range from one process (host and pid), to a host's processes in one database, to a
     * whole host.
     */
    Tag getStateMachineStates(String stateMachineNames) throws IOException;

    Tag removeDomainStateProcess(String hostUuid, int pid) throws IOException;

    Tag removeDomainStateHost(String hostUuid) throws IOException;

    Tag removeDomainStateHostProcesses(String hostUuid, String dbName)
            throws IOException;

    /**
     * Takes the same fullCore flag and int timeout as Agent.collectLiveCore, with a path but no
     * pid.
     */
    void diagnose(String path, boolean fullCore, int timeout)
            throws IOException;

    /**
     * enableHost targets one Agent and adds an untilRestart flag, while enableDomain takes only
     * the enable flag.
     */
    public void enableHost(Agent agent, boolean enable,
            boolean untilRestart) throws IOException;

    public void enableDomain(boolean enable) throws IOException;

    DisabledEnforcerInfo getDisabledEnforcer() throws IOException;

    /**
     * Any number of string ids may be passed, including none, and the result is a Collection of
     * Long.
     */
    Collection<Long> requestEviction(String dbName,
            EvictionTarget evictionTarget, String... ids) throws IOException;

    /**
     * Returns a separate Domain for the given address and port, with the supplied DomainListener.
     */
    Domain getPeerConnection(InetAddress address, int port,
            DomainListener listener) throws IOException;

    /**
     * The stats snapshots share one shape, a map from string key to Double, at domain, database,
     * host or node scope.
     */
    public Map<String, Double> getDomainStatsSnapshot() throws IOException;

    public Map<String, Double> getDbStatsSnapshot(String dbName)
            throws IOException;

    public Map<String, Double> getHostStatsSnapshot(Agent host)
            throws IOException;

    public Map<String, Double> getNodeStatsSnapshot(Process process)
            throws IOException;

    /**
     * Unlike the snapshots, these two getters declare no IOException.
     */
    public DomainServerConfigStats getDomainServerConfigStats();

    public TLSHealthInfo getTLSHealthInfo();

    /**
     * The result is a DomainState whose getInfo yields a Tag.
     */
    public DomainState getDomainState() throws IOException;

}
