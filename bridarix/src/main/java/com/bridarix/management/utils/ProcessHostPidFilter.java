/*
 * Matches processes by owning agent and pid, where a null agent or a pid of 0 drops that check.
 */
package com.bridarix.management.utils;

import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.ProcessFilter;

public class ProcessHostPidFilter implements ProcessFilter {

    protected Agent hostAgent;
    protected int pid;

    public ProcessHostPidFilter(Agent hostAgent, int pid) {
        this.hostAgent = hostAgent;
        this.pid = pid;
    }

    /**
     * Agents are compared by reference, so an equal but distinct Agent object does not match; with
     * both values unset every process matches.
     */
    @Override
    public boolean matches(com.bridarix.management.entity.Process process) {
        // if hostAgent supplied, only allow owned processes
        if (hostAgent != null && process.getAgent() != hostAgent) {
            return false;
        }

        // if pid supplied, only allow if matching
        if (pid != 0 && process.getPid() != pid) {
            return false;
        }

        return true;
    }
}
