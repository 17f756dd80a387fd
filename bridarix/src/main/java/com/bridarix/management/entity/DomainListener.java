package com.bridarix.management.entity;

import com.bridarix.descriptions.DescriptionListener;
import com.bridarix.descriptions.TemplateListener;

/**
 * A callback interface for {@link Domain} events
 */
public interface DomainListener extends PeerListener, ProcessListener,
        DatabaseListener, TagsListener, DomainServerConfigStatsListener,
        TLSHealthInfoListener, TemplateListener, DescriptionListener {

    /**
     * Called when a status update from a peer is starting
     */
    public void statusUpdateStarting(Agent peer);

    /**
     * Pairs with statusUpdateStarting; statusUpdateFailed carries the cause instead.
     */
    public void statusUpdateFinished(Agent peer);

    public void statusUpdateFailed(Agent peer, Throwable throwable);

    public void domainEntryFailed();

}
