/*
 * Client-side contract for a host agent that combines address and alarm access with process
 * control, tag storage and diagnostic collection. Processes start in one of two ways. startProcess
 * waits up to a timeout and returns the Process, while requestProcessStart returns nothing and
 * takes no timeout. Tag edits through setTag and deleteTag can fail with IOException, while
 * getTag, getTags and searchTags declare no checked exception.
 */
package com.bridarix.management.entity;

import com.bridarix.xml.Tag;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * An external view of an Agent entity
 * 
 */
public interface Agent extends AddressableEntity, AlarmingEntity {

    /**
     * Interface fields are implicitly static and final, so this compile-time constant is inlined
     * into the classes that read it.
     */
    public static final int REGISTRATION_PORT = 48004;

    public String getId();

    public String getStableId();

    public String getHostAddress();

    public boolean isAdvertiseAlt();

    public boolean isBroker();

    public Set<Process> getProcesses();

    public String getVersion();

    public Domain getDomain();

    public String getBrokerId();

    public Process startProcess(ProcessSpec spec, long timeout)
            throws IOException, InterruptedException, TimeoutException;

    public Process startProcess(ProcessSpec spec,
            Map<String, String> extraHostOptions, long timeout)
            throws IOException, InterruptedException, TimeoutException;

    public void requestProcessStart(ProcessSpec spec) throws IOException;

    public void requestProcessStart(ProcessSpec spec,
            Map<String, String> extraHostOptions) throws IOException;

    public int requestStopProcess(int pid) throws IOException;

    public boolean requestShutdownHost(boolean removeFromMembership) throws IOException;

    public String getTag(String key);

    public void setTag(String key, String value) throws IOException;

    public void deleteTag(String key) throws IOException;

    public Map<String, String> getTags();

    public Map<String, String> searchTags(String expression);

    /**
     * Unlike setTag and deleteTag, this takes a whole map and declares no IOException.
     */
    public void setLocalTags(Map<String, String> tags);

    boolean collectDiagnostics(String outDir, int timeout, Tag fileList)
            throws IOException;

    public void collectExecutableBinary(String path, int timeout)
            throws IOException;

    public void collectLiveCore(int pid, boolean fullCore, String path, int timeout)
            throws IOException;

    /**
     * Requests a RAFT state dump.
     */
    public void dumpRaft(String outDir) throws IOException;

    /**
     * Log the specified string in the Agent's log
     */
    public void logString(String message) throws IOException;

    public Map<String, String> getProperties() throws IOException;

}
