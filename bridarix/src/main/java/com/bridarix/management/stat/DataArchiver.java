/*
 * Declares a sink that receives data items in batches as a collection.
 */
package com.bridarix.management.stat;

import java.util.Collection;

public interface DataArchiver {

    void notifyItems(Collection<DataItem> items);

}
