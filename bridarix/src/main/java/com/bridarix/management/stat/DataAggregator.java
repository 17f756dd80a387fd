/*
 * Declares a data item collector: archiver and listener registration, optionally per database,
 * queries by start time and xpath, and shutdown.
 */
package com.bridarix.management.stat;

import java.util.Collection;
import java.util.Date;

public interface DataAggregator {

    void registerArchiver(DataArchiver archiver);

    void registerListener(DataListener listener);

    void registerListener(DataListener listener, String databaseName);

    Collection<DataItem> getItems(Date since, String xpath);

    void shutdown();


}
