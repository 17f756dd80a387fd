/*
 * Gathers statistics from a domain's processes and hosts, turns them into named schemas and data
 * items, and hands them to registered listeners and archivers. Per-process monitors, created
 * through the domain adapter, send item lists that define "node:" schemas and status messages
 * whose attributes become values; a stats monitor on the entry broker sends host "Stat" tags under
 * "host:" schemas. All schemas live in one shared map where the first schema stored for a name
 * wins, and each new one is announced to every listener, while a newly registered listener is sent
 * the ones already known. Items reach listeners at once and, while any archiver is registered,
 * also go to a queue that a single scheduled thread drains in batches every stats interval.
 * shutdown stops that schedule, flushes the queue once more, then closes the domain and monitor
 * connections.
 */
package com.bridarix.management.impl.stat;

import com.bridarix.impl.stats.ProcessUsageSummary;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.entity.Process;
import com.bridarix.management.impl.entity.DomainAdapter;
import com.bridarix.management.impl.entity.ManagedDomain;
import com.bridarix.management.impl.entity.MonitorAdapter;
import com.bridarix.management.impl.entity.SecureSocketListener;
import com.bridarix.management.impl.entity.ServerMonitor;
import com.bridarix.management.impl.entity.StatsMonitor;
import com.bridarix.management.stat.DataAggregator;
import com.bridarix.management.stat.DataArchiver;
import com.bridarix.management.stat.DataItem;
import com.bridarix.management.stat.DataListener;
import com.bridarix.management.stat.DataSchema;
import com.bridarix.xml.Attribute;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DomainDataAggregator implements DataAggregator {

    /**
     * Items waiting for the next ArchiveReporter pass; filled only while at least one archiver is
     * registered, so items produced before the first archiver arrives are never archived.
     */
    private final BlockingQueue<DataItem> archiveQueue = new LinkedBlockingQueue<>();
    /**
     * Keyed by the prefixed name ("node:..." or "host:..."); putIfAbsent keeps the first schema
     * for a name, so later creators of the same name reuse that instance.
     */
    private final ConcurrentMap<String, DataSchema> schemaMap = new ConcurrentHashMap<>();
    private final Queue<DataArchiver> archivers = new ConcurrentLinkedQueue<>();
    private final Queue<ConsumerDetail<DataListener>> listeners = new ConcurrentLinkedQueue<>();
    /**
     * Agent id to Agent; supplies the host attached to items and decides whether host stats for an
     * agent are reported at all.
     */
    private final Map<String, Agent> peerMap = new ConcurrentHashMap<>();

    /**
     * Runs every ArchiveReporter pass on one thread; its shutdown state is also what
     * processAvailable reads to refuse new monitors once the aggregator is shut down.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Domain domain;
    /**
     * True only when this aggregator built the ManagedDomain itself, and so is the one to
     * disconnect it.
     */
    private final boolean createdDomain;
    private final StatsMonitor statsMonitor;
    /**
     * When null, monitors keep their default stats because configStats is not called.
     */
    private final String[] requestedStats;
    private final DomainAdapterImpl adapter;

    /**
     * Creates an aggregator with its own managed domain, using a broker's
     * management port for stats.
     *
     * @param broker Broker for stats.
     * @param authKey Identity used for the domain and stats connections.
     * @param statsInterval Milliseconds between stat archive pulsings.
     * @param itemTTL Currently unused.
     * @throws IOException If broker management port unreachable.
     */
    public DomainDataAggregator(InetSocketAddress broker, SecureSocketListener.SecureIdentity authKey,
            long statsInterval, long itemTTL) throws IOException {

        this.requestedStats = null;
        // An unresolved address is looked up here; a failed lookup raises UnknownHostException,
        // which is an IOException and leaves through the constructor.
        final InetAddress addr = broker.isUnresolved() ? InetAddress.getByName(broker.getHostName()) : broker.getAddress();
        // With false, databaseActive does not register process listeners; the adapter must exist
        // first because the domain constructor receives it.
        this.adapter = new DomainAdapterImpl(false);
        this.domain = new ManagedDomain(addr, broker.getPort(), authKey, adapter);
        this.createdDomain = true;
        // Runs last because setupMonitor reads domain and adapter and tears them down on failure.
        this.statsMonitor = setupMonitor(statsInterval, authKey);
    }

    /**
     * Creates an aggregator on an existing domain, using its entry broker's management port for stats.
     *
     * @param domain management domain.
     * @param authKey Identity used for the stats connection.
     * @param statsInterval Milliseconds between stat archive pulses.
     * @param itemTTL Currently unused.
     * @param requestedStats list of stats that should be captured
     * @throws IOException If broker management port unreachable.
     */
    public DomainDataAggregator(Domain domain, SecureSocketListener.SecureIdentity authKey, long statsInterval,
            long itemTTL, String[] requestedStats) throws IOException {

        this.domain = domain;
        this.createdDomain = false;
        this.requestedStats = requestedStats;
        this.adapter = new DomainAdapterImpl(true);
        // The listener is registered before the existing peers are replayed, so a peer that joins
        // in between is not missed; seeing it twice only overwrites the same peerMap entry.
        domain.addPeerListener(adapter);
        // Peers are replayed before processes because MonitorAdapterImpl looks up its host in
        // peerMap when it is built.
        for (Agent peer : domain.getPeers()) {
            adapter.peerAvailable(peer);
        }
        domain.addDatabaseListener(adapter);
        for (Database db : domain.getDatabases()) {
            // With addOnDatabaseActive true this registers the adapter for process events;
            // existing processes are then replayed, and processAvailable skips any already
            // monitored.
            adapter.databaseActive(db);
            for (Process p : db.getProcesses()) {
                adapter.processAvailable(p);
            }
        }
        this.statsMonitor = setupMonitor(statsInterval, authKey);
    }

    private StatsMonitor setupMonitor(long statsInterval, SecureSocketListener.SecureIdentity authKey)
            throws IOException {
        // The first pass runs one interval after construction; a statsInterval of zero or less
        // makes scheduleAtFixedRate throw IllegalArgumentException.
        executor.scheduleAtFixedRate(new ArchiveReporter(), statsInterval, statsInterval, TimeUnit.MILLISECONDS);

        // Host stats come from the domain's entry broker, at its address and port.
        final InetSocketAddress statsAddr = new InetSocketAddress(domain.getEntryBroker().getAddress(), domain
                .getEntryBroker()
                .getPort());
        try {
            return new StatsMonitor(statsAddr, authKey, new StatsListenerImpl());
        } catch (IOException e) {
            // No aggregator is returned to shut down, so what was started for it stops here.
            executor.shutdown();
            adapter.closeMonitors();
            if (createdDomain) {
                domain.disconnect();
            }
            throw e;
        }
    }

    @Override
    public void registerArchiver(DataArchiver archiver) {
        archivers.add(archiver);
    }

    @Override
    public void registerListener(DataListener listener) {
        // The listener is queued before the replay, so a schema added concurrently may be sent to
        // it twice, once by each path.
        listeners.add(new ConsumerDetail<>(listener));
        notifySchemas(listener);
    }

    @Override
    public void registerListener(DataListener listener, String databaseName) {
        // The database name filters items only; this listener still receives every schema.
        listeners.add(new ConsumerDetail<>(listener, databaseName));
        notifySchemas(listener);
    }

    @Override
    public Collection<DataItem> getItems(Date since, String itemName) {
        throw new UnsupportedOperationException("Method still in discussion");
    }

    @Override
    public void shutdown() {
        // The schedule stops first, then one last pass runs on the calling thread to flush what is
        // still queued; after shutdown() processAvailable starts no new monitors.
        executor.shutdown();
        new ArchiveReporter().run();
        // Only a domain this aggregator created is disconnected, and only if still connected.
        if (createdDomain && domain.isConnected()) {
            domain.disconnect();
        }
        statsMonitor.close();
        adapter.closeMonitors();
    }

    private DataSchema notifySchemaIfAbsent(DataSchema schema) {

        // The schema returned is the one actually stored, so concurrent creators of one name share
        // one instance and only the winner is announced.
        DataSchema previous = schemaMap.putIfAbsent(schema.getName(), schema);
        if (previous != null) {
            return previous;
        }

        for (ConsumerDetail<DataListener> detail : listeners) {
            try {
                // Locking on the listener serialises schema calls with a concurrent replay in
                // notifySchemas for the same listener; an exception from one listener is printed
                // and the rest are still notified.
                synchronized (detail.consumer) {
                    detail.consumer.notifySchema(schema);
                }
            } catch (Exception e) {
                System.err.println("Listener raised exception: " + e.getMessage());
            }
        }

        return schema;
    }

    private void notifySchemas(DataListener listener) {
        try {
            synchronized (listener) {
                for (DataSchema schema : schemaMap.values()) {
                    listener.notifySchema(schema);
                }
            }
        } catch (Exception e) {
            System.err.println("Listener raised exception: " + e.getMessage());
        }
    }

    private void notifyItem(DataItem item) {
        if (!archivers.isEmpty()) {
            // Queued before listeners are called, so archivers see the item even if a listener
            // throws.
            archiveQueue.add(item);
        }

        for (ConsumerDetail<DataListener> detail : listeners) {
            // Unfiltered listeners get every item; filtered ones get only items whose source
            // process reports a matching database name. Host items have no source, so a listener
            // filtered on "db1" gets node items from db1 processes but no host items.
            if (detail.dbName == null || (item.getSource() != null && detail.dbName.equals(item.getSource()
                    .getDbName()))) {
                try {
                    detail.consumer.notifyItem(item);
                } catch (Exception e) {
                    System.err.println("Listener raised exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * One numeric sample under a schema; host stats use the four-argument constructor, which
     * leaves the source process null.
     */
    private class DataItemImpl implements DataItem {

        private final DataSchema schema;
        private final Date timestamp;
        private final Agent host;
        private final Process source;
        private final double value;

        DataItemImpl(DataSchema schema, Date timestamp, Agent host, double value) {
            this(schema, timestamp, host, null, value);
        }

        DataItemImpl(DataSchema schema, Date timestamp, Agent host, Process source, double value) {
            this.schema = schema;
            this.timestamp = timestamp;
            this.host = host;
            this.source = source;
            this.value = value;
        }

        @Override
        public DataSchema getSchema() {
            return schema;
        }

        @Override
        public Date getTimestamp() {
            return timestamp;
        }

        @Override
        public Agent getHost() {
            return host;
        }

        @Override
        public Process getSource() {
            return source;
        }

        @Override
        public double getValue() {
            return value;
        }

        @Override
        public Tag getXml() {
            return null;
        }
    }

    /**
     * Carries a process usage summary as XML with no schema, and getValue throws, so a null schema
     * marks an item whose content is in getXml.
     */
    private class XMLDataItemImpl implements DataItem {

        private final Date timestamp;
        private final Agent host;
        private final Process source;
        private final Tag xml;

        XMLDataItemImpl(Date timestamp, Agent host, Process source, Tag xml) {
            this.timestamp = timestamp;
            this.host = host;
            this.source = source;
            this.xml = xml;
        }

        @Override
        public DataSchema getSchema() {
            return null;
        }

        @Override
        public Date getTimestamp() {
            return timestamp;
        }

        @Override
        public Agent getHost() {
            return host;
        }

        @Override
        public Process getSource() {
            return source;
        }

        @Override
        public double getValue() {
            throw new UnsupportedOperationException("Use getXml()");
        }

        @Override
        public Tag getXml() {
            return xml;
        }
    }

    private class DataSchemaImpl implements DataSchema {

        private final String name;
        private final Type type;

        DataSchemaImpl(String name, Type type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Type getType() {
            return type;
        }
    }

    /**
     * A consumer plus an optional database filter; dbName null means no filtering.
     */
    private class ConsumerDetail<T> {

        final T consumer;
        final String dbName;

        ConsumerDetail(T consumer) {
            this(consumer, null);
        }

        ConsumerDetail(T consumer, String dbName) {
            this.consumer = consumer;
            this.dbName = dbName;
        }
    }

    /**
     * Keeps peerMap in step with the domain and owns one ServerMonitor and usage summary for each
     * process it sees.
     */
    private class DomainAdapterImpl extends DomainAdapter {

        private final boolean addOnDatabaseActive;
        /**
         * Both maps use the Process as key, so processes must compare equal across repeated events
         * for the duplicate check to work.
         */
        private final Map<Process, ServerMonitor> monitors = new ConcurrentHashMap<>();
        private final Map<Process, ProcessUsageSummary> usages = new ConcurrentHashMap<>();

        DomainAdapterImpl(boolean addOnDatabaseActive) {
            this.addOnDatabaseActive = addOnDatabaseActive;
        }

        @Override
        public void peerAvailable(Agent peer) {
            peerMap.put(peer.getId(), peer);
        }

        @Override
        public void peerEnded(Agent peer) {
            peerMap.remove(peer.getId());
        }

        @Override
        public void databaseActive(Database db) {
            if (addOnDatabaseActive) {
                db.addProcessListener(this);
            }
        }

        /**
         * synchronized with closeMonitors; because shutdown stops the executor before closing
         * monitors, a call arriving after closeMonitors sees isShutdown and returns without
         * opening a connection.
         */
        @Override
        public synchronized void processAvailable(Process p) {

            // The listener stays registered with the domain, so a process seen after shutdown is
            // not monitored.
            if (monitors.containsKey(p) || executor.isShutdown()) {
                return;
            }

            try {
                // The summary accumulates across status messages and is told whether the process
                // type is an archive.
                final ProcessUsageSummary usage = new ProcessUsageSummary(p.getProcessType().isArchive());
                final ServerMonitor monitor = new ServerMonitor(p, new MonitorAdapterImpl(p, usage));
                if (DomainDataAggregator.this.requestedStats != null) {
                    monitor.configStats(DomainDataAggregator.this.requestedStats);
                }
                // Stored only once construction and configuration succeed, so after a connection
                // failure no entry exists and a later event for the same process tries again.
                monitors.put(p, monitor);
                usages.put(p, usage);

            } catch (IOException ioe) {
                System.err.println("Failed to connect to process: " + p.toString());
            }
        }

        @Override
        public void processEnded(Process p, String reason) {
            // remove returns null for a process that was never monitored, so its end event is
            // ignored.
            final ServerMonitor monitor = monitors.remove(p);
            if (monitor != null) {
                monitor.close();
            }
        }

        synchronized void closeMonitors() {
            for (ServerMonitor monitor : monitors.values()) {
                monitor.close();
            }
            monitors.clear();
        }
    }

    /**
     * Turns one process's monitor messages into schemas and items, tagged with that process and
     * its host.
     */
    private class MonitorAdapterImpl extends MonitorAdapter {

        private final Process process;
        private final Agent host;
        private final ProcessUsageSummary usage;

        MonitorAdapterImpl(Process p, ProcessUsageSummary usage) {
            this.process = p;
            // Resolved once; if the peer is not in peerMap yet, every item from this monitor
            // carries a null host.
            this.host = peerMap.get(p.getAgentId());
            this.usage = usage;
        }

        @Override
        public void itemsReceived(Tag message) {
            // Only defines schemas; the values arrive later through statusReceived.
            for (Tag item : message) {
                if (!item.isNamed("Item")) {
                    continue;
                }

                String name = null;
                try {
                    name = item.getAttribute("name");
                    // The prefix keeps process stat names apart from host stat names, e.g. "reads"
                    // becomes "node:reads".
                    name = "node:" + name;
                } catch (XmlException xmle) {
                    System.err.println("Missing name in item list: " + item);
                }

                // The containsKey check saves building a schema that already exists;
                // notifySchemaIfAbsent still settles races between monitors.
                if (name != null && !schemaMap.containsKey(name)) {
                    // A missing units attribute reads as 0, so that item gets no schema. Mapping:
                    // 1 gives ABSOLUTE, 4 or 5 give GAUGE, and any other value except 0 and 6
                    // stays COUNTER, e.g. units 3 gives COUNTER.
                    final int unitType = item.getIntAttribute("units", 0);
                    if (unitType != 0 && unitType != 6) {  /* Skip unit types 0 and 6 */
                        DataSchema.Type type = DataSchema.Type.COUNTER;
                        switch (unitType) {
                            case 1:
                                type = DataSchema.Type.ABSOLUTE;
                                break;
                            case 4:
                            case 5:
                                type = DataSchema.Type.GAUGE;
                                break;
                        }
                        notifySchemaIfAbsent(new DataSchemaImpl(name, type));
                    }

                }
            }
        }

        @Override
        public void statusReceived(Tag message) {

            // One timestamp is shared by the summary item and every value item built from this
            // message.
            final Date now = new Date();
            usage.update(message);
            // A summary item is sent for every status message, whether or not any attribute
            // matches a schema.
            notifyItem(new XMLDataItemImpl(now, host, process, usage.toXML()));

            final Iterator<Attribute> iter = message.getAttributes();
            while (iter.hasNext()) {
                final Attribute attr = iter.next();
                // Schemas are shared across processes, so a "node:" schema defined by any monitor
                // turns this attribute into an item; e.g. reads="12" with "node:reads" known gives
                // the value 12.0, and attributes with no schema are ignored.
                final DataSchema schema = schemaMap.get("node:" + attr.getName());

                if (schema != null) {
                    try {
                        final double value = Double.parseDouble(attr.getValue());
                        notifyItem(new DataItemImpl(schema, now, host, process, value));
                    } catch (NumberFormatException nfe) {
                        System.err.println("Type is non-numeric: " + attr.getName());
                    }
                }
            }
        }
    }

    private class StatsListenerImpl implements StatsMonitor.StatsListener {

        @Override
        public void hostStatsUpdated(String agentId, Tag message) {

            final Agent host = peerMap.get(agentId);
            // A host that has left (every host, once the domain disconnects) has no item to report under.
            if (host == null) {
                return;
            }
            for (Tag stat : message) {
                if (!stat.isNamed("Stat")) {
                    continue;
                }
                // Read before the try so the raw text can be printed if parsing fails.
                final String value = stat.getText();

                // NumberFormatException extends IllegalArgumentException, so its catch has to come
                // before the IllegalArgumentException one; in the other order the code would not
                // compile.
                try {
                    final String name = "host:" + stat.getAttribute("Name");
                    DataSchema schema = schemaMap.get(name);
                    if (schema == null) {

                        // With no Type attribute the stat is treated as a GAUGE.
                        final String typeName = stat.getAttribute("Type", DataSchema.Type.GAUGE.name());
                        // valueOf throws IllegalArgumentException for a Type name it does not
                        // know, and the stat is then skipped.
                        final DataSchema.Type type = Enum.valueOf(DataSchema.Type.class, typeName);

                        // May return a schema another thread stored first, and that one is used
                        // for the item.
                        schema = notifySchemaIfAbsent(new DataSchemaImpl(name, type));
                    }

                    // The Time attribute is taken as milliseconds since the epoch, so the item
                    // keeps the host's own sample time rather than the arrival time.
                    final Date ts = new Date(stat.getLongAttribute("Time"));
                    final double dval = Double.parseDouble(value);
                    notifyItem(new DataItemImpl(schema, ts, host, dval));
                } catch (XmlException xmle) {
                    System.err.println("Mis-formed host stat: " + message);
                } catch (NumberFormatException nfe) {
                    System.err.println("Non-double value in host stat: " + value);
                } catch (IllegalArgumentException iae) {
                    System.err.println("Unknown type in host stat: " + message);
                }
            }
        }

        @Override
        public void failed(Throwable t) {
            // A failure is only printed; nothing here reconnects or stops the aggregator.
            System.err.println(t);
        }
    }

    private class ArchiveReporter implements Runnable {

        @Override
        public void run() {

            // drainTo moves everything queued so far in one step; items added afterwards wait for
            // the next pass, and every archiver receives the same list.
            List<DataItem> items = new ArrayList<>();
            if (archiveQueue.drainTo(items) > 0) {
                for (DataArchiver archiver : archivers) {
                    // A failing archiver must not end the fixed-rate task, which stops at the
                    // first exception it lets through.
                    try {
                        archiver.notifyItems(items);
                    } catch (RuntimeException e) {
                        System.err.println(e);
                    }
                }
            }
        }
    }
}
