/*
 * Matches only the process whose uid equals the given one.
 */
package com.bridarix.management.utils;

import com.bridarix.management.entity.ProcessFilter;

public class ProcessUidFilter implements ProcessFilter {
    private String processUid;

    public ProcessUidFilter(String processUid) {
        this.processUid = processUid;
    }

    @Override
    public boolean matches(com.bridarix.management.entity.Process process) {
        // processUid must be non-null, since equals is called on it.
        return processUid.equals(process.getUid());
    }
}
