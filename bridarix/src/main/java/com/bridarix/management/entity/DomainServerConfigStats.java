/*
 * Holder of domain server configuration stats, exposed only as a Tag.
 */
package com.bridarix.management.entity;

import com.bridarix.xml.Tag;

public interface DomainServerConfigStats {

    public Tag getInfo();

}
