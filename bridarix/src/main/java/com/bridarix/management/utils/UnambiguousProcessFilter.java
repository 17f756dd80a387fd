/*
 * Base for filters that pick one process by an agent, a hostname, a pid and a process uid, any of
 * which may be unset (null or 0). matches applies each set criterion in turn, and
 * getProcessLocation describes the target for messages. Subclasses add their eligibility rule and
 * three error texts: one for an ineligible process, one for no match and one for several matches.
 */
package com.bridarix.management.utils;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.ProcessFilter;

public abstract class UnambiguousProcessFilter implements ProcessFilter {
    protected final Agent hostAgent;
    protected final String hostname;
    protected final int pid;
    protected final String processUid;

    protected UnambiguousProcessFilter(Agent hostAgent, int pid) {
        this(hostAgent, null, pid, null);
    }

    protected UnambiguousProcessFilter(String hostname, int pid) {
        this(null, hostname, pid, null);
        // The check runs after the fields are assigned, so a null hostname throws from the
        // constructor.
        Preconditions.checkArgument(hostname != null, "null hostname");
    }

    protected UnambiguousProcessFilter(String processUid) {
        this(null, null, 0, processUid);
    }

    protected UnambiguousProcessFilter(Agent hostAgent, String hostname, int pid, String processUid) {
        this.hostAgent = hostAgent;
        this.hostname = hostname;
        this.pid = pid;
        this.processUid = processUid;
    }

    protected UnambiguousProcessFilter() {
        this(null, null, 0, null);
    }

    public Agent getAgent() {
        return hostAgent;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPid() {
        return pid;
    }

    public String getProcessUid() {
        return processUid;
    }

    /**
     * Prefers hostname, then the agent's host name, else the uid; a pid of 0 is left out, so
     * hostname "db1" with pid 42 gives "host db1 pid 42". With nothing set the result is "process
     * null".
     */
    public String getProcessLocation() {
        if (hostname != null) {
            return "host " + hostname + (pid == 0 ? "" : " pid " + pid);
        } else if (hostAgent != null) {
            return "host " + hostAgent.getAddress().getHostName() + (pid == 0 ? "" : " pid " + pid);
        } else {
            return "process " + processUid;
        }
    }

    /**
     * Every set criterion must hold: the agent check compares by reference, the hostname check
     * asks the process's agent whether it resolves from that name, and the uid check uses equals.
     */
    @Override
    public boolean matches(com.bridarix.management.entity.Process process) {
        // if hostAgent supplied, only allow owned processes
        if (hostAgent != null && process.getAgent() != hostAgent) {
            return false;
        }

        // if hostname supplied, only allow processes on given host (or alias)
        if (hostname != null && !process.getAgent().resolveableFrom(hostname)) {
            return false;
        }

        // if pid supplied, only allow if matching
        if (pid != 0 && process.getPid() != pid) {
            return false;
        }

        // if processUid supplied then match only processUid
        if (processUid != null && !processUid.equals(process.getUid())) {
            return false;
        }

        return true;
    }

    public abstract String getIneligibleProcessErrorMessage();

    public abstract String getNoEligibleProcessErrorMessage();

    public abstract String getTooManyEligibleProcessesErrorMessage();
}
