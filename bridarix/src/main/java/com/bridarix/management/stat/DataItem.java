/*
 * Declares one data sample: its schema, timestamp, host agent, source process, numeric value and
 * XML form.
 */
package com.bridarix.management.stat;

import com.bridarix.management.entity.Agent;
import com.bridarix.xml.Tag;

import java.util.Date;

public interface DataItem {

    DataSchema getSchema();

    Date getTimestamp();

    Agent getHost();

    com.bridarix.management.entity.Process getSource();

    double getValue();

    Tag getXml();
}
