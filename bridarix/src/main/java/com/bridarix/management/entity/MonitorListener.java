package com.bridarix.management.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

/**
 * A callback interface for dbinfo event types
 * 
 */
public interface MonitorListener {

    /**
     * Called when an event is encountered
     * 
     * @param event
     *            The xml representation
     */
    public void eventReceived(Tag event) throws XmlException;

    /**
     * Called when node information is encountered
     * 
     * @param items
     *            The xml representation
     */
    public void itemsReceived(Tag items) throws XmlException;

    /**
     * Called when node status is encountered
     * 
     * @param status
     *            The xml representation
     */
    public void statusReceived(Tag status) throws XmlException;

    /**
     * Called when a log message was requested
     * 
     * @param log
     *            The xml representation, containing text and log level
     */
    public void logMessageReceived(Tag log) throws XmlException;

    /**
     * Called if an error condition was encountered
     */
    public void monitorFailed(Exception error);

}
