package com.bridarix.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The Monitor service of a simulated process's own port in the stand-in. After the client's {@code Connect} the process
 * sends a {@code Status} each interval of the streams, with its identity, state and figures (see
 * {@link StreamingService#processFigures}); for an archive process {@code ArchiveWriteBytes} and
 * {@code ArchiveReadBytes} are the bytes since the previous Status to this client. The client may then ask for
 * <ul>
 * <li>statistics: {@code <Request Action="monitor"><Item name="Commits"/>...</Request>}, answered by an
 * {@code Items} message naming, with its units, each of them that is a statistic of the process (units 1: a
 * value since the previous Status, 2: a count, 3: seconds, 4: percent, 5: bytes);</li>
 * <li>log lines: {@code <Request Action="log" Options="info,net"/>} (without Options: no more lines), after which
 * each interval brings a {@code LogMessage} per category that has something to say; a category the process does
 * not know is refused with {@code <LogFailure Text="Unknown log option: ..."/>} and the request is ignored; lines
 * a process logs outside its beat (category validate, see {@link ValidationService}) come through {@link #log}.</li>
 * </ul>
 */
final class ProcessMonitorService {

    private static final Logger logger = Logger.getLogger(ProcessMonitorService.class.getName());

    /** The log categories a process knows, in mask bit order. */
    private static final List<String> CATEGORIES = Arrays.asList("error", "warn", "info", "net", "validate");

    /** The Status attributes that are statistics, with their units. */
    private static final Map<String, Integer> UNITS = new LinkedHashMap<>();

    static {
        UNITS.put("Uptime", 3);
        UNITS.put("P-cpuUsage", 4);
        UNITS.put("Memory", 5);
        UNITS.put("Commits", 2);
        UNITS.put("BytesSent", 5);
        UNITS.put("BytesReceived", 5);
        UNITS.put("ArchiveWriteBytes", 1);
        UNITS.put("ArchiveReadBytes", 1);
    }

    private final StreamingService streams;

    /** The open Monitor connections. */
    private final Set<Subscription> subscriptions = ConcurrentHashMap.newKeySet();

    ProcessMonitorService(StreamingService streams) {
        this.streams = streams;
    }

    void serve(SimulatedDomain.Process process, Element request, Connection connection) throws IOException {
        if (!request.isNamed("Connect")) {
            connection.send(Handshake.error("Unsupported Monitor request " + request.getName()));
            return;
        }
        Subscription subscription = new Subscription(process, connection);
        subscriptions.add(subscription);
        try {
            streams.stream(connection, subscription::tick, subscription::receive);
        } finally {
            subscriptions.remove(subscription);
        }
    }

    /**
     * A line a process logs now, outside its beat (a validation): it goes to each Monitor client of the process
     * that asked for the category.
     */
    void log(SimulatedDomain.Process process, String category, String text) {
        for (Subscription subscription : subscriptions) {
            if (subscription.process == process) {
                subscription.log(category, text);
            }
        }
    }

    /**
     * The management query Trace of a process (what {@code trace} collects each syncTraceInterval): the process
     * with its figures now, as {@code <Trace ProcessId=.. NodeId=.. Type=.. Database=.. State=.. Uptime=..
     * Commits=.. .../>}.
     */
    Element trace(SimulatedDomain.Process process, Element request) {
        Element trace = new Element("Trace")
                .set("ProcessId", process.pid)
                .set("NodeId", process.nodeId)
                .set("Type", process.type)
                .set("Database", process.database)
                .set("State", process.state);
        for (Map.Entry<String, Number> figure : streams.processFigures(process, System.currentTimeMillis())
                .entrySet()) {
            trace.set(figure.getKey(), figure.getValue());
        }
        return trace;
    }

    /**
     * One client's Monitor connection: what it asked for, and the archive totals of its last Status.
     */
    private final class Subscription {
        private final SimulatedDomain.Process process;
        private final Connection connection;
        /** The log categories asked for, or null when no log lines are wanted. */
        private volatile List<String> logCategories;
        /** The commits of the process at the last Status, for the archive bytes since then. */
        private long lastCommits;

        Subscription(SimulatedDomain.Process process, Connection connection) {
            this.process = process;
            this.connection = connection;
            lastCommits = streams.commits(process);
        }


        synchronized void tick() throws IOException {
            long now = System.currentTimeMillis();
            Map<String, Number> figures = streams.processFigures(process, now);
            Element status = new Element("Status")
                    .set("ProcessId", process.pid)
                    .set("NodeId", process.nodeId)
                    .set("Type", process.type)
                    .set("Database", process.database)
                    .set("State", process.state)
                    .set("Time", now);
            for (Map.Entry<String, Number> figure : figures.entrySet()) {
                status.set(figure.getKey(), figure.getValue());
            }
            long commits = figures.get("Commits").longValue();
            if (process.type.isArchive()) {
                status.set("ArchiveWriteBytes", (commits - lastCommits) * StreamingService.ARCHIVE_WRITE_BYTES)
                        .set("ArchiveReadBytes", (commits - lastCommits) * StreamingService.ARCHIVE_READ_BYTES);
            }
            lastCommits = commits;
            connection.send(status);
            List<String> categories = logCategories;
            if (categories != null) {
                for (String category : categories) {
                    String line = logLine(category, figures);
                    if (line != null) {
                        connection.send(logMessage(category, line));
                    }
                }
            }
        }

        /**
         * What the process logs in a category at a beat, or null when it has nothing to say there.
         */
        private String logLine(String category, Map<String, Number> figures) {
            String self = process.type + " " + process.nodeId + " " + process.database + ": ";
            switch (category) {
                case "info":
                    return self + process.state + ", " + figures.get("Commits") + " commits, up "
                            + figures.get("Uptime") + " s";
                case "warn":
                    return "RUNNING".equals(process.state) ? null : self + "state " + process.state;
                case "net":
                    return self + figures.get("BytesSent") + " bytes sent, " + figures.get("BytesReceived")
                            + " bytes received";
                default:
                    return null;
            }
        }

        synchronized void log(String category, String text) {
            List<String> categories = logCategories;
            if (categories != null && categories.contains(category)) {
                try {
                    connection.send(logMessage(category, text));
                } catch (IOException e) {
                    // the stream ends at its next beat
                    logger.fine(process.type + " " + process.pid + " monitor: " + e);
                }
            }
        }

        void receive(Element message) throws IOException {
            String action = message.isNamed("Request") ? message.get("Action", "") : "";
            if (action.equals("monitor")) {
                Element items = new Element("Items");
                for (Element item : message.getChildren()) {
                    String name = item.get("name");
                    boolean archiveOnly = name != null && name.startsWith("Archive");
                    if (UNITS.containsKey(name) && (!archiveOnly || process.type.isArchive())) {
                        items.add("Item").set("name", name).set("units", UNITS.get(name));
                    }
                }
                connection.send(items);
            } else if (action.equals("log")) {
                setLogCategories(message.get("Options"));
            } else {
                logger.fine(process.type + " " + process.pid + " monitor: ignored " + message);
            }
        }

        private void setLogCategories(String options) throws IOException {
            List<String> categories = new ArrayList<>();
            for (String name : options == null ? new String[0] : options.split(",")) {
                name = name.trim();
                if (name.isEmpty()) {
                    continue;
                }
                if (!CATEGORIES.contains(name)) {
                    connection.send(new Element("LogFailure").set("Text", "Unknown log option: " + name));
                    return;
                }
                if (!categories.contains(name)) {
                    categories.add(name);
                }
            }
            logCategories = categories.isEmpty() ? null : categories;
            if (categories.contains("net")) {
                connection.send(logMessage("net", "monitor: log listener added for " + String.join(",", categories)));
            }
        }

        private Element logMessage(String category, String text) {
            return new Element("LogMessage").set("Options", category).setText(text);
        }
    }
}
