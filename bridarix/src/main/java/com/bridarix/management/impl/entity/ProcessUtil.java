package com.bridarix.management.impl.entity;

import com.bridarix.impl.descriptions.ProcessType;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.DbDescription;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.entity.Process;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProcessUtil {

    /**
     * A null database or one with no processes yields "STOPPED". For 3 RUNNING and 1 SYNCING, the
     * result is RUNNING. Ties go to whichever status the HashMap iterates first.
     */
    public static String computeDominantStatus(Database db) {
        String status = "STOPPED";

        if (db == null) {
            return status;
        }

        // 1. Create a map of status string to the count of processes having
        // that status.
        Map<String, Integer> states = new HashMap<String, Integer>();
        for (Process p : db.getProcesses()) {
            Integer value = states.get(p.getStatus());
            states.put(p.getStatus(), value != null ? value + 1 : 1);
        }

        // 2. Find the dominant status
        if (states.size() == 1) {
            // Unanimous status
            status = states.keySet().iterator().next();
        } else {
            // Pick the status held by the most processes
            int dominantCount = 0;
            for (Map.Entry<String, Integer> e : states.entrySet()) {
                if (e.getValue() > dominantCount) {
                    dominantCount = e.getValue();
                    status = e.getKey();
                }
            }
        }

        return status;
    }

    public static boolean isReallyActive(Database db) {
        if (db == null) {
            return false;
        }

        for (Process p : db.getProcesses()) {
            // Storage managers do not count; only a RUNNING transactional process does.
            if (p.isTransactional() && p.getStatus().equals("RUNNING")) {
                // We have at least one TE up and running -- db really active
                // for DB maintenance
                return true;
            }
        }

        // We do not have any TE that is running, thus db is really not active
        // yet
        return false;
    }

    public static void assertManagedDatabaseStartup(Domain domain, String dbName, ProcessType type) throws IOException {

        DbDescription desc = domain.getDescription(dbName);

        // For a managed database only SSM is allowed. Unknown or unmanaged databases accept any
        // type.
        if (desc != null && desc.isManaged()) {
            Preconditions.checkArgument(type == ProcessType.SSM,
                "Create process %s not permitted for a managed database [%s]", type, dbName);
        }

    }
}
