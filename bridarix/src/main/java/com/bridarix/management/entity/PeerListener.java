package com.bridarix.management.entity;

/**
 * An external callback for Peer agent events
 */
public interface PeerListener {

    /**
     * Called when a peer connection needs to be established
     */
    public void peerAvailable(Agent peerSession);

    /**
     * Called when a peerSession ended
     */
    public void peerEnded(Agent peerSession);

}
