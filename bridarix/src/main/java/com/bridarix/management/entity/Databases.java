/*
 * Static helpers that quiesce or unquiesce a database and block until each of its processes
 * reports the matching status. Each public entry point checks its input with safeDb and then calls
 * action. action issues the request through op, then waits on the processes from
 * Database.getProcesses against one shared deadline.
 */
package com.bridarix.management.entity;

import java.io.IOException;

public class Databases {

    /**
     * Status strings passed to Process.awaitStatus: QUIESCED after a quiesce, RUNNING after an
     * unquiesce.
     */
    private static final String QUIESCED = "QUIESCED";
    private static final String RUNNING = "RUNNING";

    /**
     * Quiesce the database and wait for its processes to be fully quiesced.
     * 
     * @return The Database object
     */
    public static Database quiesce(Database db, int timeout)
            throws InterruptedException, IOException {
        return action(safeDb(db), Op.quiesce, timeout);
    }

    public static Database quiesce(Domain domain, String dbName, int timeout)
            throws InterruptedException, IOException {
        return action(safeDb(domain, dbName), Op.quiesce, timeout);
    }

    public static Database unquiesce(Database db, int timeout)
            throws InterruptedException, IOException {
        return action(safeDb(db), Op.unquiesce, timeout);
    }

    public static Database unquiesce(Domain domain, String dbName, int timeout)
            throws InterruptedException, IOException {
        return action(safeDb(domain, dbName), Op.unquiesce, timeout);
    }

    static enum Op {
        quiesce, unquiesce
    }

    static Database action(Database db, Op operation, int timeout)
            throws InterruptedException, IOException {
        op(safeDb(db), operation);
        final String expectedStatus = operation == Op.quiesce ? QUIESCED
                : RUNNING;
        // One deadline covers all processes, counted in milliseconds because now() uses
        // System.currentTimeMillis. With a timeout of 5000, if the first process takes 3000 ms,
        // the second is given only about 2000 ms.
        long deadline = now() + timeout;
        for (Process p : db.getProcesses()) {
            long waitTime = deadline - now();
            // A spent budget or a false awaitStatus result is reported as an InterruptedException
            // naming the timeout and the operation. An empty process set skips the loop, so db is
            // returned right after the request.
            if (waitTime <= 0 || !p.awaitStatus(expectedStatus, waitTime)) {
                throw new InterruptedException(String.format("Timed out (%d) " //
                        + "in %s", timeout, operation.name()));
            }
        }
        return db;
    }

    static Database op(Database db, Op action) throws IOException {
        if (action == Op.quiesce)
            db.quiesce();

        else if (action == Op.unquiesce)
            db.unquiesce();

        else
            throw new IllegalArgumentException(action.name());

        return db;
    }

    static Database safeDb(Domain domain, String dbName) {
        // An unknown name surfaces as IllegalArgumentException instead of as a null Database.
        Database db = domain.getDatabase(dbName);
        if (db == null)
            throw new IllegalArgumentException("No such database: " + dbName);
        return db;
    }

    static Database safeDb(Database db) {
        if (db == null)
            throw new IllegalArgumentException("null database");
        return db;
    }

    static long now() {
        return System.currentTimeMillis();
    }
}
