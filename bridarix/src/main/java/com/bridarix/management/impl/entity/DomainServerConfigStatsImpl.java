/*
 * Wraps a status Tag unchanged and returns that same instance from getInfo, without parsing or
 * copying it.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.management.entity.DomainServerConfigStats;
import com.bridarix.xml.Tag;

public class DomainServerConfigStatsImpl implements DomainServerConfigStats {

    private final Tag data;

    public DomainServerConfigStatsImpl(Tag data) {
        super();
        this.data = data;
    }

    @Override
    public Tag getInfo() {
        return data;
    }

}
