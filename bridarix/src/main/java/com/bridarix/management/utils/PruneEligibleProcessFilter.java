/*
 * Narrows the unambiguous process filter to SSM-type processes and returns fixed error messages.
 */
package com.bridarix.management.utils;

import com.bridarix.impl.descriptions.ProcessType;
import com.bridarix.management.entity.Agent;

public class PruneEligibleProcessFilter extends UnambiguousProcessFilter {

    public PruneEligibleProcessFilter(Agent hostAgent, int pid) {
        super(hostAgent, pid);
    }

    public PruneEligibleProcessFilter(String processUid) {
        super(processUid);
    }

    public PruneEligibleProcessFilter() {}

    /**
     * Any process type other than ProcessType.SSM is rejected before the base agent, hostname, pid
     * and uid checks run.
     */
    @Override
    public boolean matches(com.bridarix.management.entity.Process process) {
        // only SSMs are eligible, the rest is left to the base filter
        if (process.getProcessType() == ProcessType.SSM) {
            return super.matches(process);
        } else {
            return false;
        }
    }

    /**
     * Unlike the hot copy filter, these messages carry no suffix naming the requested host, pid or
     * uid.
     */
    @Override
    public String getIneligibleProcessErrorMessage() {
        return "Process is not an SSM and does not support prune snapshots functionality";
    }

    @Override
    public String getNoEligibleProcessErrorMessage() {
        return "Database has no snapshot storage managers";
    }

    @Override
    public String getTooManyEligibleProcessesErrorMessage() {
        return "Database has multiple processes eligible for prune snapshots, please specify target process";
    }

}
