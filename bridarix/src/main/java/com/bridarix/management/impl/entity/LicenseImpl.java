package com.bridarix.management.impl.entity;

import com.bridarix.management.entity.License;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.time.Instant;
import java.util.Date;

/**
 * The license a domain runs under, as its License service reports it in the GetCurrentLicense reply. The reply's
 * root element carries the license, and {@link #encode(Tag)} writes the same element:
 *
 * <pre>
 * {@code
 *   <License Type="COMMUNITY" Id="community" Holder="Example Ltd" NotBefore="1700000000000"
 *            NotAfter="1800000000000" AllowedHosts="3" Free="true"/>
 * }
 * </pre>
 *
 * Type, Id, AllowedHosts and Free are required; Holder, NotBefore and NotAfter (epoch milliseconds) may be left
 * out, an absent bound meaning the license is not limited on that side.
 */
public class LicenseImpl implements License {

    private static final String LICENSE = "License";
    private static final String TYPE = "Type";
    private static final String ID = "Id";
    private static final String HOLDER = "Holder";
    private static final String NOT_BEFORE = "NotBefore";
    private static final String NOT_AFTER = "NotAfter";
    private static final String ALLOWED_HOSTS = "AllowedHosts";
    private static final String FREE = "Free";

    private final Type type;
    private final String id;
    private final String holder;
    /**
     * Epoch milliseconds, or null when unbounded.
     */
    private final Long notBefore;
    private final Long notAfter;
    private final int allowedHosts;
    private final boolean free;

    /**
     * @throws XmlException when a required attribute is missing or a value is malformed
     */
    public LicenseImpl(Tag tag) throws XmlException {
        String typeName = tag.getAttribute(TYPE);
        try {
            this.type = Type.valueOf(typeName);
        } catch (IllegalArgumentException e) {
            throw new XmlException("Unknown license type: " + typeName);
        }
        this.id = tag.getAttribute(ID);
        this.holder = tag.getAttribute(HOLDER, null);
        this.notBefore = tag.getAttribute(NOT_BEFORE, null) == null ? null : tag.getLongAttribute(NOT_BEFORE);
        this.notAfter = tag.getAttribute(NOT_AFTER, null) == null ? null : tag.getLongAttribute(NOT_AFTER);
        this.allowedHosts = tag.getIntAttribute(ALLOWED_HOSTS);
        this.free = tag.getBooleanAttribute(FREE);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getHolder() {
        return holder;
    }

    /**
     * @return the start of validity, or null when there is none
     */
    @Override
    public Date getNotBefore() {
        return notBefore == null ? null : new Date(notBefore);
    }

    /**
     * @return the end of validity, or null when the license does not expire
     */
    @Override
    public Date getNotAfter() {
        return notAfter == null ? null : new Date(notAfter);
    }

    /**
     * @return true while the current time lies within the validity period
     */
    @Override
    public boolean isActive() {
        long now = System.currentTimeMillis();
        return (notBefore == null || now >= notBefore) && (notAfter == null || now <= notAfter);
    }

    @Override
    public boolean isFree() {
        return free;
    }

    @Override
    public int getAllowedHosts() {
        return allowedHosts;
    }

    /**
     * Adds a License child to the parent, in the form the constructor reads.
     */
    @Override
    public void encode(Tag parent) {
        Tag tag = parent.addChild(LICENSE);
        tag.addAttribute(TYPE, type.name());
        tag.addAttribute(ID, id);
        tag.addAttribute(HOLDER, holder);
        if (notBefore != null) {
            tag.addAttribute(NOT_BEFORE, notBefore.longValue());
        }
        if (notAfter != null) {
            tag.addAttribute(NOT_AFTER, notAfter.longValue());
        }
        tag.addAttribute(ALLOWED_HOSTS, allowedHosts);
        tag.addAttribute(FREE, free);
    }

    /**
     * One line per field, as "show domain license" prints it.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Edition: ").append(type.typeName).append("\n");
        builder.append("Id: ").append(id).append("\n");
        builder.append("Holder: ").append(holder == null ? "(none)" : holder).append("\n");
        builder.append("Not before: ").append(notBefore == null ? "(no start)" : Instant.ofEpochMilli(notBefore))
                .append("\n");
        builder.append("Not after: ").append(notAfter == null ? "(no expiry)" : Instant.ofEpochMilli(notAfter))
                .append("\n");
        builder.append("Active: ").append(isActive()).append("\n");
        builder.append("Free: ").append(free).append("\n");
        builder.append("Allowed hosts: ").append(allowedHosts);
        return builder.toString();
    }
}
