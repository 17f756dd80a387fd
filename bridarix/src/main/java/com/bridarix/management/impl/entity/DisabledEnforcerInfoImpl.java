/*
 * Parses a disabled-enforcer element into the domain enforcer setting, the peers whose enforcer is
 * disabled, and the database names that are stopped or excluded. All parsing happens once in the
 * constructor. The getters return the internal sets themselves, so changes callers make to them
 * show through.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.descriptions.DisabledEnforcerInfo;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.xml.Tag;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The disable enforcer tag looks like this:
 * <p/>
 * <pre>
 * {@code
 *   <DomainInfo Time="1410169299333" Version="1.0">
 *     <EnforcedUpdates Domain="false">
 *       <Peers>
 *         <DisabledPeer PeerId="someId" untilRestart="true"/>
 *       </Peers>
 *       <Databases>
 *         <DisabledDatabase Name="dbtest">
 *         </DisabledDatabase>
 *       </Databases>
 *     </EnforcedUpdates>
 *   </DomainInfo>
 * }
 * </pre>
 */
public class DisabledEnforcerInfoImpl implements DisabledEnforcerInfo {

    /**
     * Holds one peer entry. It does not override equals or hashCode, so two entries with the same
     * PeerId stay distinct in a set.
     */
    public static class DisabledPeerInfoImpl implements DisabledPeerInfo {

        private final String peerId;
        private final boolean untilRestart;

        public DisabledPeerInfoImpl(String peerId, boolean untilRestart) {
            super();
            this.peerId = peerId;
            this.untilRestart = untilRestart;
        }

        @Override
        public boolean isUntilRestart() {
            return untilRestart;
        }

        @Override
        public String getPeerId() {
            return peerId;
        }

    }

    /**
     * Stays null when the Domain attribute is absent.
     */
    private String domainEnforcer;

    private final boolean isDomainEnforcerDisabled;
    private final Set<DisabledPeerInfo> peerIds = new HashSet<DisabledEnforcerInfo.DisabledPeerInfo>();
    private final Set<String> stoppedDatabases = new HashSet<String>();
    private final Set<String> excludedDatabases = new HashSet<String>();



    /**
     * Reads Domain, Peers and Databases directly from the given tag, so it expects the
     * EnforcedUpdates element, not the DomainInfo root. Both the Peers and Databases children must
     * be present, because their children are iterated without a null check.
     */
    public DisabledEnforcerInfoImpl(Tag tag) {
        super();
        String domainAttr =  tag.getAttribute("Domain", null);
        if (domainAttr != null) {
            domainEnforcer = domainAttr;
            // Domain=false marks the enforcer disabled and Domain=true marks it enabled. Any other
            // value, such as disable:db1, leaves it enabled.
            if ("false".equals(domainEnforcer) || "true".equals(domainEnforcer)) {
                isDomainEnforcerDisabled = !Boolean.parseBoolean(domainEnforcer);
            } else {
                // this can only be disable:{databaseNames}
                isDomainEnforcerDisabled = false;
            }
            // The text after disable: is split by StringUtils.split into excludedDatabases, while
            // domainEnforcer keeps the raw string, prefix included.
            if (domainAttr.startsWith("disable:")) {
                String val = domainAttr.substring("disable:".length(), domainAttr.length());
                excludedDatabases.addAll(StringUtils.split(val));
            }
        } else {
            isDomainEnforcerDisabled = false;
        }

        Tag peers = tag.findChild("Peers");
        Iterator<Tag> iter = peers.children();
        while (iter.hasNext()) {
            Tag peerTag = iter.next();
            String peerId = peerTag.getAttribute("PeerId", null);
            // Peer tags without a PeerId are skipped, and untilRestart defaults to false when it
            // is absent.
            if (peerId != null) {
                peerIds.add(new DisabledPeerInfoImpl(peerId, peerTag.getBooleanAttribute("untilRestart", false)));
            }
        }

        Tag dbs = tag.findChild("Databases");
        iter = dbs.children();
        while (iter.hasNext()) {
            String db = iter.next().getAttribute("Name", null);
            if (db != null) {
                stoppedDatabases.add(db);
            }
        }
    }

    @Override
    public String getDomainEnforcer() {
        return domainEnforcer;
    }

    @Override
    public boolean isDomainEnforcerDisabled() {
        return isDomainEnforcerDisabled;
    }

    @Override
    public Set<DisabledPeerInfo> getPeerIds() {
        return peerIds;
    }

    @Override
    public Set<String> getStoppedDatabaseNames() {
        return stoppedDatabases;
    }

    @Override
    public Set<String> getExcludedDatabaseNames() {
        return excludedDatabases;
    }
}
