package com.bridarix.management.entity;

/**
 * A callback interface for database related events
 */
public interface DatabaseListener {

    /**
     * Called in response to processes starting up on the specified database
     */
    public void databaseActive(Database database);

    /**
     * Called after all the processes in the specified database shutdown
     */
    public void databaseInactive(Database database);

}
