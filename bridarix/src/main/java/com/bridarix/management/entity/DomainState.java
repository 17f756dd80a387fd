package com.bridarix.management.entity;

import com.bridarix.xml.Tag;

/**
 * Domain state as returned by Domain.getDomainState, exposed only as a Tag.
 */
public interface DomainState {

    public Tag getInfo();

}
