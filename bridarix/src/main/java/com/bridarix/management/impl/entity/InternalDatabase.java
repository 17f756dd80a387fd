package com.bridarix.management.impl.entity;

import com.bridarix.xml.Tag;

import java.io.IOException;

/**
 * Database operations that the tools use but that are not part of the public
 * {@link com.bridarix.management.entity.Database} interface; each sends a chorus action to the
 * database.
 */
public interface InternalDatabase {

    /**
     * Asks the database to validate itself.
     *
     * @return the ManagementResponse; its ChorusActionStarted/Validation element carries the
     *         status
     */
    Tag validate() throws IOException;

    /**
     * @param targetMinMemory bytes of memory to get back to, or -1 for the engine default
     */
    void requestGarbageCollection(long targetMinMemory) throws IOException;

    /**
     * @throws IOException when the database refuses, with its error text
     */
    void deleteStorageGroup(String sgName) throws IOException;
}
