/*
 * Narrows the unambiguous process filter to non-transactional processes and builds its error
 * messages with a suffix naming the target the filter was built from.
 */
package com.bridarix.management.utils;

import com.bridarix.management.entity.Agent;

public class HotCopyEligibleProcessFilter extends UnambiguousProcessFilter {
    public HotCopyEligibleProcessFilter(Agent hostAgent, int pid) {
        super(hostAgent, pid);
    }

    public HotCopyEligibleProcessFilter(String hostname, int pid) {
        super(hostname, pid);
    }

    public HotCopyEligibleProcessFilter(String processUid) {
        super(processUid);
    }

    public HotCopyEligibleProcessFilter() {}

    /**
     * A transactional process is rejected before the base checks run; any other process must still
     * pass every agent, hostname, pid and uid check of the base class.
     */
    @Override
    public boolean matches(com.bridarix.management.entity.Process process) {
        if (!process.isTransactional()) {
            return super.matches(process);
        } else {
            return false;
        }
    }

    @Override
    public String getIneligibleProcessErrorMessage() {
        return generateDetails("Process is not an SM and does not support hot copy functionality");
    }

    @Override
    public String getNoEligibleProcessErrorMessage() {
        return generateDetails("Database has no storage managers");
    }

    @Override
    public String getTooManyEligibleProcessesErrorMessage() {
        return generateDetails("Database has multiple processes eligible for hot copy, please specify target process");
    }

    /**
     * Picks the first set target in the order processUid, hostname, hostAgent; a pid of zero or
     * below prints as <any>, so hostname "db1" with pid 0 gives "msg: db1:<any>", and with nothing
     * set the suffix is "<any>:<any>".
     */
    private String generateDetails(String msg) {
        String pidstr = pid > 0 ? String.valueOf(pid) : "<any>";
        if (processUid != null) {
            return String.format("%s: processUid %s", msg, processUid);
        } else if (hostname != null) {
            return String.format("%s: %s:%s", msg, hostname, pidstr);
        } else if (hostAgent != null) {
            return String.format("%s: %s:%s", msg, hostAgent.getAddress().getHostName(), pidstr);
        } else {
            return String.format("%s: <any>:%s", msg, pidstr);
        }
    }
}
