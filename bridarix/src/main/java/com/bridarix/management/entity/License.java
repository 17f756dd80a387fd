/*
 * Read-only view of a domain license: type, id, holder, validity window as Dates, host allowance,
 * and encoding into a parent Tag.
 */
package com.bridarix.management.entity;

import com.bridarix.xml.Tag;

import java.util.Date;

public interface License {

    public enum Type {

        PROFESSIONAL("Professional"), DEVELOPER("Developer"), HOSTING(
                "Hosting"), COMMUNITY("Community");

        /**
         * Display name paired with each constant, for example DEVELOPER carries "Developer".
         */
        public final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

    }

    public Type getType();

    public String getId();

    public String getHolder();

    public Date getNotBefore();

    public Date getNotAfter();

    public boolean isActive();

    public boolean isFree();

    public int getAllowedHosts();

    public void encode(Tag parent);

}
