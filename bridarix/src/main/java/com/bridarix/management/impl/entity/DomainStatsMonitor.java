package com.bridarix.management.impl.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * This class provides a listener for the statistics eventing service, which is
 * used to retrieve statistics from an entire domain.
 */
public class DomainStatsMonitor extends SecureSocketListener {

    /**
     * The statistics listener.
     */
    public interface DomainStatsListener {

        /**
         * Called when new host statistics are reported.
         * 
         * @param time
         *            the time the statistics were sampled
         * @param id
         *            the host id
         * @param statSetCsv
         *            the statistics
         */
        public void hostStatsUpdated(long time, String id, Tag statSetCsv);

        /**
         * Called when new node statistics are reported.
         * 
         * @param time
         *            the time the statistics were sampled
         * @param id
         *            the host id
         * @param db
         *            the database name
         * @param pid
         *            the process id
         * @param statSetCsv
         *            the statistics
         */
        public void nodeStatsUpdated(long time, String id, String db, String pid, Tag statSetCsv);

        /**
         * Called when new database statistics are reported.
         * 
         * @param time
         *            the time the statistics were sampled
         * @param db
         *            the database name
         * @param statSetCsv
         *            the statistics
         */
        public void databaseStatsUpdated(long time, String db, Tag statSetCsv);

        /**
         * Called when new domain statistics are reported.
         * 
         * @param time
         *            the time the statistics were sampled
         * @param statSetCsv
         *            the statistics
         */
        public void domainStatsUpdated(long time, Tag statSetCsv);

        /**
         * Called when the connection fails or a statistics message cannot be
         * processed.
         * 
         * @param cause
         *            the failure cause
         */
        public void failed(Throwable cause);
    }

    /**
     * May be null, in which case incoming messages and connection failures are ignored.
     */
    private final DomainStatsListener listener;

    /**
     * Constructs a statistics listener connected to the specified address.
     * 
     * @param address
     *            the address or broker address
     * @param listener
     *            the statistics listener
     * @throws IOException
     *             if the listener cannot connect to the address
     */
    public DomainStatsMonitor(InetSocketAddress address, DomainStatsListener listener) throws IOException {
        this(address, null, listener);
    }

    /**
     * Constructs a statistics listener connected to the specified address, with
     * an optional TLS identity.
     * 
     * @param address
     *            the address or broker address
     * @param identity
     *            the optional TLS identity
     * @param listener
     *            the statistics listener
     * @throws IOException
     *             if the listener cannot connect to the address
     */
    public DomainStatsMonitor(InetSocketAddress address, SecureIdentity identity, DomainStatsListener listener)
            throws IOException {
        // Order matters. The TLS session for EventingService is set up right after connecting, so
        // the Connect request goes over it. start() runs last, once the service has been
        // requested.
        this.listener = listener;
        connect(address.getAddress(), address.getPort());
        if (identity != null) {
            secureSession("EventingService", identity);
        }
        Tag tag = TagFactory.createTag("Connect");
        tag.addAttribute("Service", "EventingService");
        send(tag);
        start();
    }

    @Override
    public void messageReceived(Tag tag) {
        if (listener == null) {
            return;
        }
        try {
            // Only Statistics2 messages are handled; other tags and children not named StatsSet
            // are ignored. A missing Time becomes 0.
            if (tag.isNamed("Statistics2")) {
                for (Tag child : tag) {
                    if (child.isNamed("StatsSet")) {
                        String id = child.getAttribute("PeerId", null);
                        String db = child.getAttribute("Database", null);
                        String pid = child.getAttribute("Pid", null);
                        long time = child.getLongAttribute("Time", 0L);
                        Tag statSetCsv = child.findChild("StatsCsv");
                        // The target is picked by which attributes are present, most specific
                        // first: Pid for node, then PeerId for host, then Database for database,
                        // otherwise domain. A set with PeerId and Database but no Pid is reported
                        // as host stats, and its Database is dropped.
                        if (pid != null) {
                            listener.nodeStatsUpdated(time, id, db, pid, statSetCsv);
                        } else if (id != null) {
                            listener.hostStatsUpdated(time, id, statSetCsv);
                        } else if (db != null) {
                            listener.databaseStatsUpdated(time, db, statSetCsv);
                        } else {
                            listener.domainStatsUpdated(time, statSetCsv);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while dispatching, including one thrown by the listener, goes to
            // failed. The remaining StatsSet children of that message are not delivered. An
            // exception thrown by failed is caught so it doesn't escape messageReceived.
            try {
                listener.failed(e);
            } catch (Exception e2) {
                System.err.println();
            }
        }
    }

    @Override
    public void connectionFailed(IOException exception) {
        // Here an exception thrown by failed is not caught.
        if (listener != null) {
            listener.failed(exception);
        }
    }

}
