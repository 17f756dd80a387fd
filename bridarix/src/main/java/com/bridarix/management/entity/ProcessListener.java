package com.bridarix.management.entity;

/**
 * A callback interface for process related events
 * 
 */
public interface ProcessListener {

    /**
     * Called in response to a process being reported through its agent
     * 
     * @param process
     *            The process being added
     */
    public void processAvailable(Process process);

    /**
     * Called in response to a process terminating
     */
    public void processEnded(Process process, String message);

    /**
     * Called in response to an underlying agent going unreachable, reporting
     * process inactivity (but not necessarily termination)
     */
    public void processFailed(Agent agent, String message);

    /**
     * Called in response to a status update being reported for the given
     * process
     */
    public void processStatusUpdated(Process process, String status);

}
