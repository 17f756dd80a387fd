package com.bridarix.management.impl.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.IOException;
import java.net.InetSocketAddress;

public class StatsMonitor extends SecureSocketListener {
    public static interface StatsListener {
        void hostStatsUpdated(String agentId, Tag stats);

        void failed(Throwable ioe);
    }

    private final StatsListener listener;

    public StatsMonitor(InetSocketAddress address, StatsListener listener) throws IOException {
        this(address, null, listener);
    }

    /**
     * Unlike ServerMonitor, no timeout is set, so connecting and securing can block indefinitely.
     */
    public StatsMonitor(InetSocketAddress address, SecureIdentity identity, StatsListener listener)
            throws IOException {
        this.listener = listener;

        // Using the default socket factory, connect to a process server
        connect(address.getAddress(), address.getPort());
        // If requested, secure the stream session
        if (identity != null) {
            secureSession("HostStats", identity);
        }
        // Send a Connect message to the requested service
        Tag connectTag = TagFactory.createTag("Connect");
        connectTag.addAttribute("Service", "HostStats");
        send(connectTag);

        start();
    }

    public void messageReceived(Tag tag) {
        if (listener == null)
            return;

        try {
            if (tag.isNamed("Statistics")) {
                // Only Host children of a Statistics message are reported; all other messages and
                // children are ignored.
                for (Tag child : tag) {
                    if (child.isNamed("Host")) {
                        String agentId = child.getAttribute("Id");
                        listener.hostStatsUpdated(agentId, child);
                    }
                }
            }
        } catch (Exception ie) {
            // A listener exception is passed back to the same listener through failed. If that
            // throws too, both stack traces go to stderr and the reader continues.
            try {
                listener.failed(ie);
            } catch (Exception ex) {
                ie.printStackTrace();
                ex.printStackTrace();
            }
        }
    }

    public void connectionFailed(IOException ioe) {
        if (listener != null) {
            listener.failed(ioe);
        }
    }

}
