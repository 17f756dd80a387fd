/*
 * Declares a callback that is told of each data schema and each data item.
 */
package com.bridarix.management.stat;

public interface DataListener {

    void notifySchema(DataSchema schema);

    void notifyItem(DataItem item);
}
