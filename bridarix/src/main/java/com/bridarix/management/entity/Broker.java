/*
 * Agent view that can also take listeners for process, peer, tag, description, template,
 * server-config and TLS health events, and can be disconnected. Listeners are added one at a time,
 * and this interface declares no way to remove them.
 */
package com.bridarix.management.entity;

import com.bridarix.descriptions.DescriptionListener;
import com.bridarix.descriptions.TemplateListener;

/**
 * An external view of a Broker entity
 * 
 */
public interface Broker extends Agent {

    public void addProcessListener(final ProcessListener listener);

    public void addPeerListener(final PeerListener listener);

    public void addTagsListener(final TagsListener listener);

    public void addDescriptionListener(final DescriptionListener listener);

    public void addTemplateListener(final TemplateListener listener);

    public void addDomainServerConfigStatsListener(
            final DomainServerConfigStatsListener listener);

    public void addTLSHealthInfoListener(final TLSHealthInfoListener listener);

    public void disconnect();

}
