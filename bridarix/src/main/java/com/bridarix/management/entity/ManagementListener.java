package com.bridarix.management.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

/**
 * A callback interface for asynchronous management requests
 * 
 */
public interface ManagementListener {

    /**
     * The handler may throw XmlException while reading the response Tag.
     */
    public void responseReceived(Tag response) throws XmlException;

}
