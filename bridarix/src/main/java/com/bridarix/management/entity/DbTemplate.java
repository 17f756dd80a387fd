/*
 * Named, versioned database template whose summary, options and requirements are text fetched with
 * possible IOException.
 */
package com.bridarix.management.entity;

import java.io.IOException;

public interface DbTemplate {

    String getName();

    int getVersion();

    String getSummary() throws IOException;

    String getOptions() throws IOException;

    String getRequirements() throws IOException;

    boolean exists() throws IOException;

}
