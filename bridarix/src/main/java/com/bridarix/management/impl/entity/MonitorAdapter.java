/*
 * Gives every MonitorListener callback an empty body, so a subclass overrides only the events it
 * cares about; events, items, status updates, log messages and monitor failures are otherwise
 * ignored.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.management.entity.MonitorListener;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

public abstract class MonitorAdapter implements MonitorListener {

    @Override
    public void eventReceived(Tag tag) throws XmlException {
    }

    @Override
    public void itemsReceived(Tag tag) throws XmlException {
    }

    @Override
    public void statusReceived(Tag tag) throws XmlException {
    }

    @Override
    public void logMessageReceived(Tag tag) throws XmlException {
    }

    @Override
    public void monitorFailed(Exception cause) {
    }

}
