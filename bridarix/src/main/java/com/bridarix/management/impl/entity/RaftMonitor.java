/*
 * Opens a monitor connection to the given address and passes RaftStats messages to a listener. The
 * constructor connects and, when an identity is given, secures the session as "Monitor". It then
 * sends a Connect request for the Monitor service and starts the listener only after that.
 * Received tags with any other name are dropped, and connection failures and listener errors are
 * reported to the listener's failed method. A null listener makes every message and failure be
 * ignored.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.IOException;
import java.net.InetSocketAddress;

public class RaftMonitor extends SecureSocketListener {
    private final RaftStatsListener listener;

    public RaftMonitor(InetSocketAddress address, RaftStatsListener listener) throws IOException {
        this(address, null, listener);
    }

    public RaftMonitor(InetSocketAddress address, SecureIdentity identity, RaftStatsListener listener) throws IOException {
        this.listener = listener;
        // Connecting happens outside the try, so a failed connect has nothing to close.
        connect(address.getAddress(), address.getPort());
        try {
            if (identity != null) {
                secureSession("Monitor", identity);
            }

            Tag tag = TagFactory.createTag("Connect");
            tag.addAttribute("Service", "Monitor");
            send(tag);
        } catch (IOException e) {
            // A failed handshake or send closes the socket before the exception is rethrown, so
            // start() is never reached.
            close();
            throw e;
        }
        start();
    }

    @Override
    public void messageReceived(Tag tag) {
        if (listener == null) {
            return;
        }

        try {
            // Only RaftStats tags are forwarded. Listener exceptions go to failed, and any
            // exception from failed itself is printed to stderr along with the original.
            if (tag.isNamed("RaftStats")) {
                listener.domainStatsUpdated(tag);
            }
        } catch (Exception e) {
            try {
                listener.failed(e);
            } catch (Exception failException) {
                e.printStackTrace();
                failException.printStackTrace();
            }
        }
    }

    @Override
    public void connectionFailed(IOException exception) {
        if (listener != null) {
            listener.failed(exception);
        }
    }

    public interface RaftStatsListener {

        void domainStatsUpdated(Tag tag);

        /**
         * Receives both exceptions thrown by domainStatsUpdated and connection IOExceptions.
         */
        void failed(Throwable cause);
    }
}
