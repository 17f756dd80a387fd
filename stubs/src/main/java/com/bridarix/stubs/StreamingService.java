package com.bridarix.stubs;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The streams of the stand-in: every interval (the system property {@code standin.streamInterval}, in ms,
 * default 300) each broker pushes its Raft view to its domain monitors, and each open HostStats or
 * EventingService connection gets the host, process, database and domain figures of that moment, with the alarm
 * watches and alarms of the alarm definitions. A process's own Monitor port streams through
 * {@link ProcessMonitorService}.
 * <p>
 * The figures are simulated from the domain's state: a process commits at a steady rate of its own from the
 * moment the broker first saw it, which moves its counters (commits, bytes sent and received, archive bytes) and
 * its memory; its CPU use wobbles with time, and drops when it is not RUNNING. A host sums its processes.
 */
final class StreamingService {

    private static final Logger logger = Logger.getLogger(StreamingService.class.getName());

    private static final long MIB = 1024 * 1024;

    private final SimulatedDomain domain;

    /** The period of every stream, in ms. */
    final long interval = Math.max(10, Long.getLong("standin.streamInterval", 300));

    private final ScheduledExecutorService timer;

    /** When the broker first saw each running process, by pid. */
    private final Map<Integer, Long> firstSeen = new LinkedHashMap<>();

    /** The processes and peers seen at the last tick, to tell which have gone since. */
    private final Map<Integer, SimulatedDomain.Process> lastProcesses = new LinkedHashMap<>();

    private final Map<String, SimulatedDomain.Peer> lastPeers = new LinkedHashMap<>();

    private final AlarmStream alarms;

    StreamingService(SimulatedDomain domain) {
        this.domain = domain;
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2, task -> {
            Thread thread = new Thread(task, "stand-in streams");
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        timer = executor;
        alarms = new AlarmStream(domain, this);
        // The first beat comes after one interval: the peers are added after the services are registered.
        timer.scheduleWithFixedDelay(this::tick, interval, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops every stream.
     */
    void close() {
        timer.shutdownNow();
    }

    /**
     * The broker's own beat: it notes the processes that came and went, checks the alarm definitions, and sends
     * each domain monitor the Raft view of its broker.
     */
    private void tick() {
        try {
            if (domain.getPeers().isEmpty()) {
                return;
            }
            long now = System.currentTimeMillis();
            List<SimulatedDomain.Process> endedProcesses = new ArrayList<>();
            synchronized (firstSeen) {
                Map<Integer, SimulatedDomain.Process> running = new LinkedHashMap<>();
                for (SimulatedDomain.Process process : domain.getProcesses()) {
                    running.put(process.pid, process);
                    firstSeen.putIfAbsent(process.pid, now);
                }
                firstSeen.keySet().retainAll(running.keySet());
                lastProcesses.keySet().removeAll(running.keySet());
                endedProcesses.addAll(lastProcesses.values());
                lastProcesses.clear();
                lastProcesses.putAll(running);
            }
            Map<String, SimulatedDomain.Peer> peers = new LinkedHashMap<>();
            for (SimulatedDomain.Peer peer : domain.getPeers()) {
                peers.put(peer.agentId, peer);
            }
            lastPeers.keySet().removeAll(peers.keySet());
            List<SimulatedDomain.Peer> endedPeers = new ArrayList<>(lastPeers.values());
            lastPeers.clear();
            lastPeers.putAll(peers);
            alarms.check(now, endedProcesses, endedPeers);
            // A RaftStats typed like an event: the monitor raft prints it, a manager's domain monitor takes it as
            // the RaftStats event.
            domain.broadcastRaftStats();
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "stream tick failed", e);
        }
    }

    /** One message of a stream, sent each interval. */
    interface Tick {
        void run() throws IOException;
    }

    /** What a stream does with a message its client sends. */
    interface Receiver {
        void receive(Element message) throws IOException;
    }

    /**
     * Runs a stream on a connection until the client closes it or a send fails: the tick runs at once and then
     * every interval, and each message the client sends goes to the receiver.
     */
    void stream(Connection connection, Tick tick, Receiver receiver) throws IOException {
        ScheduledFuture<?> future = timer.scheduleWithFixedDelay(() -> {
            try {
                tick.run();
            } catch (IOException | RuntimeException e) {
                logger.fine("stream to " + connection.getRemote() + " ended: " + e);
                connection.close();
            }
        }, 0, interval, TimeUnit.MILLISECONDS);
        try {
            while (true) {
                receiver.receive(connection.receive());
            }
        } finally {
            future.cancel(false);
        }
    }

    /**
     * HostStats: a {@code Statistics} message each interval, one {@code Host} per peer with its figures as
     * {@code Stat} children.
     */
    void serveHostStats(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        if (!request.isNamed("Connect")) {
            connection.send(Handshake.error("Unsupported HostStats request " + request.getName()));
            return;
        }
        stream(connection, () -> connection.send(hostStatistics()), message ->
                logger.fine("HostStats: ignored " + message.getName()));
    }

    private Element hostStatistics() {
        long now = System.currentTimeMillis();
        Element statistics = new Element("Statistics");
        for (SimulatedDomain.Peer peer : domain.getPeers()) {
            Element host = statistics.add("Host").set("Id", peer.agentId);
            for (Map.Entry<String, Number> figure : hostFigures(peer, now).entrySet()) {
                host.add("Stat")
                        .set("Name", figure.getKey())
                        .set("Time", now)
                        .set("Type", "GAUGE")
                        .setText(String.valueOf(figure.getValue()));
            }
        }
        return statistics;
    }

    /**
     * EventingService: a {@code Statistics2} message each interval with a {@code StatsSet} per host, process,
     * database and one for the domain, then the alarm watches in breach and the alarms raised since the last one.
     */
    void serveEventing(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        if (!request.isNamed("Connect")) {
            String kind = request.getChildren().isEmpty() ? request.getName()
                    : request.getChildren().get(0).getName();
            connection.send(Handshake.error("Unsupported EventingService request " + kind));
            return;
        }
        int[] alarmsSent = {alarms.raisedCount()};
        stream(connection, () -> {
            Element statistics = eventingStatistics();
            alarmsSent[0] = alarms.addTo(statistics, alarmsSent[0]);
            connection.send(statistics);
        }, message -> logger.fine("EventingService: ignored " + message.getName()));
    }

    private Element eventingStatistics() {
        long now = System.currentTimeMillis();
        Element statistics = new Element("Statistics2");
        for (SimulatedDomain.Peer peer : domain.getPeers()) {
            statsSet(statistics, now, hostFigures(peer, now)).set("PeerId", peer.agentId);
        }
        for (SimulatedDomain.Process process : domain.getProcesses()) {
            statsSet(statistics, now, processFigures(process, now))
                    .set("PeerId", process.host.agentId)
                    .set("Database", process.database)
                    .set("Pid", process.pid);
        }
        for (String database : databases()) {
            statsSet(statistics, now, databaseFigures(database, now)).set("Database", database);
        }
        statsSet(statistics, now, domainFigures(now));
        return statistics;
    }

    private static Element statsSet(Element statistics, long now, Map<String, Number> figures) {
        Element set = statistics.add("StatsSet").set("Time", now);
        StringBuilder csv = new StringBuilder();
        for (Map.Entry<String, Number> figure : figures.entrySet()) {
            csv.append(csv.length() == 0 ? "" : ";").append(figure.getKey()).append('=').append(figure.getValue());
        }
        set.add("StatsCsv").setText(csv.toString());
        return set;
    }

    /**
     * The figures of a process now, under the names of its Status attributes: {@code Uptime} (s),
     * {@code P-cpuUsage} (%), {@code Memory} (bytes), {@code Commits}, {@code BytesSent}, {@code BytesReceived},
     * and for an archive process {@code ArchiveWriteBytes} and {@code ArchiveReadBytes}, the bytes it wrote to and
     * read from its archive over the last interval.
     */
    Map<String, Number> processFigures(SimulatedDomain.Process process, long now) {
        long since;
        synchronized (firstSeen) {
            since = firstSeen.computeIfAbsent(process.pid, pid -> now);
        }
        long upMillis = Math.max(0, now - since);
        long commits = commits(process, upMillis);
        boolean running = "RUNNING".equals(process.state);
        double cpu = running ? commitRate(process) / 10.0 + ((now / interval + process.pid) % 5) / 2.0 : 0.1;
        boolean archive = process.type.isArchive();
        Map<String, Number> figures = new LinkedHashMap<>();
        figures.put("Uptime", upMillis / 1000);
        figures.put("P-cpuUsage", cpu);
        figures.put("Memory", (archive ? 96 : 64) * MIB + commits * 256);
        figures.put("Commits", commits);
        figures.put("BytesSent", commits * (archive ? 256 : 512));
        figures.put("BytesReceived", commits * (archive ? 512 : 256));
        if (archive) {
            long earlier = commits(process, Math.max(0, upMillis - interval));
            figures.put("ArchiveWriteBytes", (commits - earlier) * ARCHIVE_WRITE_BYTES);
            figures.put("ArchiveReadBytes", (commits - earlier) * ARCHIVE_READ_BYTES);
        }
        return figures;
    }

    /** Bytes an archive process writes to and reads from its archive per commit. */
    static final int ARCHIVE_WRITE_BYTES = 1024;

    static final int ARCHIVE_READ_BYTES = 128;

    /**
     * The commits of a process so far: each process commits at a steady rate of its own.
     */
    long commits(SimulatedDomain.Process process) {
        long since;
        synchronized (firstSeen) {
            since = firstSeen.computeIfAbsent(process.pid, pid -> System.currentTimeMillis());
        }
        return commits(process, Math.max(0, System.currentTimeMillis() - since));
    }

    private static long commits(SimulatedDomain.Process process, long upMillis) {
        return upMillis * commitRate(process) / 1000;
    }

    /** Commits per second. */
    private static int commitRate(SimulatedDomain.Process process) {
        return 20 + process.pid % 10;
    }

    /**
     * The figures of a host now: the CPU use ({@code cpu}, %) and memory in use ({@code memory}, bytes) of its
     * processes and itself, and the same under the metric keys the eventing service lists:
     * {@code OS-cpuTotalTimePercent} and {@code OS-memUsedPercent}, the share of the memory of the machine the
     * stand-in runs on (every simulated host runs there).
     */
    Map<String, Number> hostFigures(SimulatedDomain.Peer peer, long now) {
        double cpu = 0.5;
        long memory = 256 * MIB;
        for (SimulatedDomain.Process process : domain.getProcesses()) {
            if (process.host == peer) {
                Map<String, Number> figures = processFigures(process, now);
                cpu += figures.get("P-cpuUsage").doubleValue();
                memory += figures.get("Memory").longValue();
            }
        }
        Map<String, Number> figures = new LinkedHashMap<>();
        figures.put("cpu", round(cpu));
        figures.put("memory", memory);
        figures.put("OS-cpuTotalTimePercent", round(Math.min(100.0, cpu)));
        figures.put("OS-memUsedPercent", round(100.0 * memory / MACHINE_MEMORY));
        return figures;
    }

    /**
     * A percentage to two decimals.
     */
    private static double round(double percent) {
        return Math.round(percent * 100) / 100.0;
    }

    /** The physical memory of the machine. */
    private static final long MACHINE_MEMORY = ((com.sun.management.OperatingSystemMXBean)
            ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();

    /**
     * The figures of a database now: its {@code processes}, and the sums of their CPU use, memory and commits.
     */
    Map<String, Number> databaseFigures(String database, long now) {
        return sum(now, process -> process.database.equals(database));
    }

    /**
     * The figures of the domain now: its {@code hosts} and {@code databases}, and the sums over every process.
     */
    Map<String, Number> domainFigures(long now) {
        Map<String, Number> figures = new LinkedHashMap<>();
        figures.put("hosts", domain.getPeers().size());
        figures.put("databases", databases().size());
        figures.putAll(sum(now, process -> true));
        return figures;
    }

    private Map<String, Number> sum(long now, Predicate<SimulatedDomain.Process> which) {
        int processes = 0;
        double cpu = 0;
        long memory = 0;
        long commits = 0;
        for (SimulatedDomain.Process process : domain.getProcesses()) {
            if (which.test(process)) {
                Map<String, Number> figures = processFigures(process, now);
                processes++;
                cpu += figures.get("P-cpuUsage").doubleValue();
                memory += figures.get("Memory").longValue();
                commits += figures.get("Commits").longValue();
            }
        }
        Map<String, Number> figures = new LinkedHashMap<>();
        figures.put("processes", processes);
        figures.put("P-cpuUsage", round(cpu));
        figures.put("Memory", memory);
        figures.put("Commits", commits);
        return figures;
    }

    /**
     * The databases that have a running process.
     */
    Set<String> databases() {
        Set<String> databases = new TreeSet<>();
        for (SimulatedDomain.Process process : domain.getProcesses()) {
            databases.add(process.database);
        }
        return databases;
    }
}
