package com.bridarix.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * The life of the stand-in's database processes: the agents start and stop them, a process answers about itself through
 * the domain monitor (configuration, summary, memory, versions, responsiveness, storage groups, shutdown), and a
 * database acts as a whole through ChorusManagement (quiesce, configuration updates, garbage collection, storage
 * groups).
 * <p>
 * A process the agent starts is announced a little after the agent's reply, in the state SYNCING, and is RUNNING
 * a little later. Its archive, if it has one, holds the database from then on: an SM may start again on it
 * without initializing. A process stopped gracefully exits with code 0, one the agent kills with
 * {@value #KILLED_EXIT_CODE}.
 */
final class DatabaseProcesses {

    /** The memory a process is given when it is started without a "mem" option, in bytes. */
    static final String DEFAULT_MEM = "2147483648";

    /** The exit code of a process the agent kills. */
    static final int KILLED_EXIT_CODE = 137;

    /** The state a process the agent starts is announced in, before it is RUNNING. */
    static final String JOINING_STATE = "SYNCING";

    /** How long the stand-in takes for each step a real process takes time for, in milliseconds. */
    static final long STEP_MILLIS = 100;

    /** How long the agent waits for the client to close the connection after the start reply. */
    private static final int CLOSE_WAIT_MILLIS = 2000;

    /** The database versions the simulated processes can run, oldest first. */
    static final List<String> DATABASE_VERSIONS = Arrays.asList("3.4", "3.5", "4.0");

    /** The storage group every archive of a database holds. */
    static final String UNPARTITIONED = "UNPARTITIONED";

    /** The value of the storage-group option that makes an archive serve every storage group. */
    private static final String ALL_STORAGE_GROUPS = "ALL";

    private static final long MEBIBYTE = 1024 * 1024;

    /** The memory the heap of a process has allocated, and the part in use that a collection keeps. */
    private static final long HEAP_ALLOCATED = 128 * MEBIBYTE;
    private static final long HEAP_LIVE = 64 * MEBIBYTE;
    /** The garbage a process holds until it collects it. */
    private static final long HEAP_GARBAGE = 32 * MEBIBYTE;

    /** One storage group of a database. */
    private static final class StorageGroup {
        final long id;
        final String name;
        /** The archive directories that hold it explicitly, each with whether its process may lead the group. */
        final Map<String, Boolean> archives = new TreeMap<>();

        StorageGroup(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final StandInBroker broker;

    private final SimulatedDomain domain;

    /** The garbage each process holds, by pid; a process not listed holds {@link #HEAP_GARBAGE}. */
    private final Map<Integer, Long> garbage = new TreeMap<>();

    /** The version of each database; one not listed runs the oldest. */
    private final Map<String, String> databaseVersions = new TreeMap<>();

    /** The storage groups of each database, by upper-case name. */
    private final Map<String, Map<String, StorageGroup>> storageGroups = new TreeMap<>();

    /** The id of the storage group each database got last. */
    private final Map<String, Long> lastStorageGroupIds = new TreeMap<>();

    /** What fills in more of each Summary. */
    private final List<BiConsumer<SimulatedDomain.Process, Element>> summaryParts = new CopyOnWriteArrayList<>();

    DatabaseProcesses(StandInBroker broker) {
        this.broker = broker;
        this.domain = broker.getDomain();
    }

    // ---- agent services

    /**
     * ProcessStart server: the options name the database and the kind of process (an archive makes an SM, a
     * snapshot flag too an SSM). The agent replies with the start id, and once the client has closed the
     * connection the process either starts or fails with a ProcessFailed event.
     */
    void processStart(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        Map<String, String> options = new LinkedHashMap<>();
        for (Element option : request.getChildren()) {
            if (option.isNamed("Option") && option.get("option") != null) {
                options.put(trimPrefix(option.get("option")), option.get("value", "true"));
            }
        }
        String database = options.remove("database");
        if (database == null || database.isEmpty() || database.equals("true")) {
            connection.send(Handshake.error("Missing option --database"));
            return;
        }
        // "db@broker" names the broker the process enters by
        database = database.split("@", 2)[0];
        SimulatedDomain.ProcessType type = !options.containsKey("archive") ? SimulatedDomain.ProcessType.TE
                : options.containsKey("snapshot") ? SimulatedDomain.ProcessType.SSM : SimulatedDomain.ProcessType.SM;
        long startId = domain.nextStartId();
        connection.send(new Element("Success").set("StartId", startId));
        // The client waits for the process only after it has closed the connection.
        connection.setSoTimeout(CLOSE_WAIT_MILLIS);
        try {
            connection.receive();
        } catch (IOException e) {
            // closed, or it took too long
        }
        pause();
        launch(peer, type, database, startId, options);
    }

    private synchronized void launch(SimulatedDomain.Peer peer, SimulatedDomain.ProcessType type, String database,
            long startId, Map<String, String> options) throws IOException {
        String failure = startFailure(type, database, options);
        if (failure != null) {
            Element event = SimulatedDomain.event("ProcessFailed").set("StartId", startId).set("Reason", failure);
            event.add(SimulatedDomain.peerElement(peer));
            domain.broadcast(event);
            return;
        }
        if (domain.getDatabasePassword(database) == null) {
            String password = options.get("password");
            domain.addDatabase(database, password != null ? password : UUID.randomUUID().toString());
            databaseVersions.put(database, DATABASE_VERSIONS.get(DATABASE_VERSIONS.size() - 1));
        }
        SimulatedDomain.Process process = broker.startProcess(type, database, peer, startId, options.get("archive"),
                JOINING_STATE, options);
        String groups = options.get("storage-group");
        if (type.isArchive() && groups != null && !groups.equalsIgnoreCase(ALL_STORAGE_GROUPS)) {
            for (String group : groups.split(",")) {
                if (!group.trim().isEmpty() && !isUnpartitioned(group.trim())) {
                    group(database, group.trim(), true).archives.put(process.archiveDir, true);
                }
            }
        }
        broker.later(STEP_MILLIS, () -> {
            if (domain.getProcess(process.pid) == process && process.state.equals(JOINING_STATE)) {
                domain.changeState(process, "RUNNING");
            }
        });
    }

    /**
     * Why a process cannot start, or null when it can: a new database needs an archive to be initialized, an
     * archive is used by one process at a time and initialized only once, a TE needs a running archive of its
     * database, and a password given must be the database's.
     */
    private String startFailure(SimulatedDomain.ProcessType type, String database, Map<String, String> options) {
        String password = domain.getDatabasePassword(database);
        if (password != null && options.containsKey("password") && !options.get("password").equals(password)) {
            return "Wrong password for database " + database;
        }
        List<SimulatedDomain.Process> running = domain.processesOf(database);
        if (!type.isArchive()) {
            for (SimulatedDomain.Process process : running) {
                if (process.type.isArchive()) {
                    return null;
                }
            }
            return "Database " + database + " has no running storage manager";
        }
        String archive = options.get("archive");
        for (SimulatedDomain.Process process : domain.getProcesses()) {
            if (archive.equals(process.archiveDir)) {
                return "Archive " + archive + " is in use by process " + process.pid;
            }
        }
        String holds = domain.getArchiveDatabase(archive);
        if (options.containsKey("initialize")) {
            if (holds != null && !options.containsKey("force")) {
                return "Archive " + archive + " already holds database " + holds;
            }
        } else if (!database.equals(holds)) {
            return "Archive " + archive + " does not hold database " + database;
        }
        return null;
    }

    /**
     * ProcessStop: the agent kills one of its processes and replies with its exit code.
     */
    void processStop(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String pid = request.get("PID", "");
        SimulatedDomain.Process process = pid.matches("\\d{1,9}") ? domain.getProcess(Integer.parseInt(pid)) : null;
        if (process == null || process.host != peer) {
            connection.send(Handshake.error("No process with pid " + pid + " on this host"));
            return;
        }
        broker.stopProcess(process, KILLED_EXIT_CODE);
        connection.send(new Element("Success").set("ExitCode", KILLED_EXIT_CODE));
    }

    /**
     * Manager ShutdownHost: the agent replies, then stops the processes it still runs and shuts down. Only a
     * broker is a member of the domain, so only a broker is removed from the membership.
     */
    void shutdownHost(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        boolean removed = Boolean.parseBoolean(request.get("RemoveFromMembership", "false")) && peer.broker;
        connection.send(new Element("Success").set("Removed", removed));
        broker.later(STEP_MILLIS, () -> {
            for (SimulatedDomain.Process process : domain.getProcesses()) {
                if (process.host == peer) {
                    broker.stopProcess(process, 0);
                }
            }
            broker.stopPeer(peer);
            if (removed) {
                domain.removeMember(peer);
            }
        });
    }

    // ---- ChorusManagement: a database as a whole

    /**
     * Quiesce: every RUNNING process of the database becomes QUIESCED.
     */
    void quiesce(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        connection.send(changeStates(request.get("Database"), "RUNNING", "QUIESCED"));
    }

    /**
     * Unquiesce: every QUIESCED process of the database is RUNNING again.
     */
    void unquiesce(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        connection.send(changeStates(request.get("Database"), "QUIESCED", "RUNNING"));
    }

    private Element changeStates(String database, String from, String to) {
        List<SimulatedDomain.Process> processes = domain.processesOf(database);
        if (processes.isEmpty()) {
            return notRunning(database);
        }
        for (SimulatedDomain.Process process : processes) {
            if (process.state.equals(from)) {
                domain.changeState(process, to);
            }
        }
        return new Element("Success");
    }

    /**
     * UpdateConfiguration: the Option child's value replaces that option of every process of the database; an
     * Option without text drops it, so the process's default applies again.
     */
    void updateConfiguration(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String database = request.get("Database");
        Element option = request.findChild("Option");
        List<SimulatedDomain.Process> processes = domain.processesOf(database);
        if (processes.isEmpty()) {
            connection.send(notRunning(database));
            return;
        }
        if (option == null || option.get("Name", "").trim().isEmpty()) {
            connection.send(Handshake.error("Missing option name"));
            return;
        }
        String name = trimPrefix(option.get("Name").trim());
        String value = option.getText() == null ? "" : option.getText().trim();
        for (SimulatedDomain.Process process : processes) {
            synchronized (domain) {
                if (value.isEmpty()) {
                    process.options.remove(name);
                } else {
                    process.options.put(name, value);
                }
            }
        }
        connection.send(new Element("Success"));
    }

    /**
     * RequestGarbageCollection: every process of the database whose heap in use is at least MinMemory bytes (any
     * process when it is negative) collects its garbage.
     */
    void requestGarbageCollection(SimulatedDomain.Peer peer, Element request, Connection connection)
            throws IOException {
        String database = request.get("Database");
        Element minMemoryElement = request.findChild("MinMemory");
        long minMemory;
        try {
            minMemory = minMemoryElement == null ? -1 : Long.parseLong(minMemoryElement.getText().trim());
        } catch (NumberFormatException | NullPointerException e) {
            connection.send(Handshake.error("Bad MinMemory"));
            return;
        }
        List<SimulatedDomain.Process> processes = domain.processesOf(database);
        if (processes.isEmpty()) {
            connection.send(notRunning(database));
            return;
        }
        synchronized (this) {
            for (SimulatedDomain.Process process : processes) {
                if (active(process) >= minMemory) {
                    garbage.put(process.pid, 0L);
                }
            }
        }
        connection.send(new Element("Success"));
    }

    /**
     * DeleteStorageGroup: a storage group that no archive of the database holds any more, and no archive started
     * for all storage groups serves, is forgotten.
     */
    void deleteStorageGroup(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String database = request.get("Database");
        Element nameElement = request.findChild("StorageGroupName");
        String name = nameElement == null || nameElement.getText() == null ? "" : nameElement.getText().trim();
        if (domain.processesOf(database).isEmpty()) {
            connection.send(notRunning(database));
            return;
        }
        synchronized (this) {
            StorageGroup group = group(database, name, false);
            if (group == null) {
                connection.send(Handshake.error("Storage group " + name + " does not exist"));
            } else if (isUnpartitioned(group.name) || !group.archives.isEmpty() || isHeld(group, database)) {
                connection.send(Handshake.error("Storage group " + group.name + " is in use"));
            } else {
                groups(database).remove(group.name.toUpperCase(Locale.ROOT));
                connection.send(new Element("Success"));
            }
        }
    }

    // ---- management requests: one process

    /**
     * Admin Shutdown: the process exits cleanly a moment later. It has no clients, so it need not wait.
     */
    Element shutdown(SimulatedDomain.Process process, Element request) {
        broker.later(STEP_MILLIS, () -> broker.stopProcess(process, 0));
        return new Element("Success");
    }

    /**
     * NodeResponsiveness: every other process of the database is a peer, and each one acked just now.
     */
    Element nodeResponsiveness(SimulatedDomain.Process process, Element request) {
        Element responsiveness = new Element("NodeResponsiveness");
        for (SimulatedDomain.Process peer : domain.processesOf(process.database)) {
            if (peer != process) {
                responsiveness.add("Node").set("NodeId", peer.nodeId).set("LastAckDeltaInMilliSeconds", 0);
            }
        }
        return responsiveness;
    }

    /**
     * Query Configuration: the process's options with "--" before each name; those bound to its ports only when
     * the Configuration child asks for hidden ones.
     */
    Element configuration(SimulatedDomain.Process process, Element request) {
        Element configurationRequest = request.findChild("Configuration");
        boolean showHidden = configurationRequest != null
                && Boolean.parseBoolean(configurationRequest.get("ShowHidden", "false"));
        Element configuration = new Element("Configuration");
        for (Map.Entry<String, String> option : configuration(process, showHidden).entrySet()) {
            configuration.add("Option").set("Name", "--" + option.getKey()).setText(option.getValue());
        }
        return configuration;
    }

    /**
     * The configuration of a process by option name: the defaults, overridden by the options it was started
     * with or that were updated since.
     */
    Map<String, String> configuration(SimulatedDomain.Process process, boolean showHidden) {
        Map<String, String> configuration = new TreeMap<>();
        configuration.put("database", process.database);
        configuration.put("mem", DEFAULT_MEM);
        if (process.archiveDir != null) {
            configuration.put("archive", process.archiveDir);
        }
        synchronized (domain) {
            configuration.putAll(process.options);
        }
        if (showHidden) {
            configuration.put("node-port", String.valueOf(process.port));
            configuration.put("agent-port", String.valueOf(process.host.port));
        }
        return configuration;
    }

    /**
     * Query Summary: the node id and client count, built from the process's state, and what the summary parts
     * add.
     */
    Element summary(SimulatedDomain.Process process, Element request) {
        Element summary = new Element("Summary")
                .set("NodeId", process.nodeId)
                .set("Clients", 0);
        for (BiConsumer<SimulatedDomain.Process, Element> part : summaryParts) {
            part.accept(process, summary);
        }
        return summary;
    }

    /**
     * Adds what fills in more of each Summary: it is given the process and the Summary element (the progress of
     * hot copies and snapshot pruning).
     */
    void addSummaryPart(BiConsumer<SimulatedDomain.Process, Element> part) {
        summaryParts.add(part);
    }

    /**
     * Query Memory: the heap has a fixed size; the part in use is the live data plus the garbage not yet
     * collected.
     */
    synchronized Element memory(SimulatedDomain.Process process, Element request) {
        Element memory = new Element("Memory");
        memory.add("HeapInformation")
                .set("Allocated", HEAP_ALLOCATED)
                .set("Active", active(process))
                .set("Mapped", HEAP_ALLOCATED)
                .set("Resident", active(process));
        return memory;
    }

    private long active(SimulatedDomain.Process process) {
        return HEAP_LIVE + garbage.getOrDefault(process.pid, HEAP_GARBAGE);
    }

    /**
     * Query DbVersion: the database's version, the newer ones it can be upgraded to, and what each process runs.
     */
    synchronized Element dbVersion(SimulatedDomain.Process process, Element request) {
        String current = databaseVersion(process.database);
        Element dbVersion = new Element("dbVersion").set("Version", current);
        Element versions = dbVersion.add("Versions");
        for (String version : newerVersions(current)) {
            versions.add("Version").set("name", version);
        }
        Element nodes = dbVersion.add("Nodes");
        for (SimulatedDomain.Process node : domain.processesOf(process.database)) {
            nodes.add("Node")
                    .set("address", node.host.address + ":" + node.port)
                    .set("id", node.nodeId)
                    .set("release", SimulatedDomain.VERSION)
                    .set("version", DATABASE_VERSIONS.get(DATABASE_VERSIONS.size() - 1));
        }
        return dbVersion;
    }

    /**
     * Query Upgrade: the database moves to a newer version its processes can run.
     */
    synchronized Element upgrade(SimulatedDomain.Process process, Element request) {
        Element args = request.findChild("Args");
        String version = args == null ? null : args.get("version");
        String current = databaseVersion(process.database);
        if (!newerVersions(current).contains(version)) {
            return Handshake.error("Cannot upgrade database " + process.database + " from version " + current
                    + " to " + version + "; available: " + newerVersions(current));
        }
        databaseVersions.put(process.database, version);
        return new Element("Upgrade").set("message",
                "Database " + process.database + " upgraded from version " + current + " to " + version);
    }

    private String databaseVersion(String database) {
        return databaseVersions.getOrDefault(database, DATABASE_VERSIONS.get(0));
    }

    private static List<String> newerVersions(String version) {
        int index = DATABASE_VERSIONS.indexOf(version);
        return new ArrayList<>(DATABASE_VERSIONS.subList(index + 1, DATABASE_VERSIONS.size()));
    }

    /**
     * Query StorageGroups: the storage groups of the process's database, each with the running archive processes
     * that hold it. A group is Available while one of them may lead it, Unavailable while only archives that do
     * not run (or only observers) hold it, and Stranded when no archive holds it.
     */
    synchronized Element storageGroups(SimulatedDomain.Process process, Element request) {
        Element storageGroupsElement = new Element("StorageGroups");
        List<SimulatedDomain.Process> processes = domain.processesOf(process.database);
        for (StorageGroup group : groups(process.database).values()) {
            Element groupElement = new Element("StorageGroup").set("ID", group.id).set("Name", group.name);
            boolean available = false;
            boolean held = isUnpartitioned(group.name) ? hasArchive(processes) : !group.archives.isEmpty();
            for (SimulatedDomain.Process node : processes) {
                Boolean leaderCandidate = holds(group, node);
                if (leaderCandidate != null) {
                    groupElement.add("Node")
                            .set("ID", node.nodeId)
                            .set("LeaderCandidate", leaderCandidate ? "true" : null)
                            .set("State", node.state);
                    available |= leaderCandidate;
                    held = true;
                }
            }
            groupElement.set("State", available ? "Available" : held ? "Unavailable" : "Stranded");
            storageGroupsElement.add(groupElement);
        }
        return storageGroupsElement;
    }

    /**
     * Admin AddStorageGroup: the archive of an SM or SSM comes to hold the storage group, which the database
     * gets if it is new; an observer does not lead it.
     */
    synchronized Element addStorageGroup(SimulatedDomain.Process process, Element request) {
        String name = request.get("StorageGroupName", "");
        if (!process.type.isArchive()) {
            return Handshake.error("Process " + process.pid + " is not a storage manager");
        }
        StorageGroup existing = group(process.database, name, false);
        if (existing != null && holds(existing, process) != null) {
            return Handshake.error("Storage group " + existing.name + " is already served by node "
                    + process.nodeId);
        }
        boolean observer = Boolean.parseBoolean(request.get("StorageGroupObserver", "false"));
        group(process.database, name, true).archives.put(process.archiveDir, !observer);
        return new Element("Success");
    }

    /**
     * Admin RemoveStorageGroup: the process's archive no longer holds a storage group it was given.
     */
    synchronized Element removeStorageGroup(SimulatedDomain.Process process, Element request) {
        String name = request.get("StorageGroupName", "");
        StorageGroup group = group(process.database, name, false);
        if (group != null && isUnpartitioned(group.name)) {
            return Handshake.error("Storage group " + group.name + " cannot be removed");
        }
        if (group == null || process.archiveDir == null || group.archives.remove(process.archiveDir) == null) {
            return Handshake.error("Storage group " + name + " is not served by node " + process.nodeId);
        }
        return new Element("Success");
    }

    private Map<String, StorageGroup> groups(String database) {
        return storageGroups.computeIfAbsent(database, name -> {
            Map<String, StorageGroup> groups = new LinkedHashMap<>();
            groups.put(UNPARTITIONED, new StorageGroup(1, UNPARTITIONED));
            return groups;
        });
    }

    /**
     * A storage group by name, in any case; a new one (numbered after the others) when asked to create it.
     */
    private StorageGroup group(String database, String name, boolean create) {
        Map<String, StorageGroup> groups = groups(database);
        StorageGroup group = groups.get(name.toUpperCase(Locale.ROOT));
        if (group == null && create) {
            long id = lastStorageGroupIds.merge(database, 2L, (last, first) -> last + 1);
            group = new StorageGroup(id, name);
            groups.put(name.toUpperCase(Locale.ROOT), group);
        }
        return group;
    }

    /**
     * Whether a process holds a storage group: null if it does not, else whether it may lead it. Every archive
     * holds UNPARTITIONED, and an archive started for all storage groups holds every one.
     */
    private static Boolean holds(StorageGroup group, SimulatedDomain.Process process) {
        if (!process.type.isArchive()) {
            return null;
        }
        if (isUnpartitioned(group.name)
                || ALL_STORAGE_GROUPS.equalsIgnoreCase(process.options.get("storage-group"))) {
            return true;
        }
        return group.archives.get(process.archiveDir);
    }

    /**
     * The storage groups an archive process holds, running or not, by id with their names.
     */
    synchronized Map<Long, String> storageGroupsOf(SimulatedDomain.Process process) {
        Map<Long, String> held = new TreeMap<>();
        for (StorageGroup group : groups(process.database).values()) {
            if (holds(group, process) != null) {
                held.put(group.id, group.name);
            }
        }
        return held;
    }

    private boolean isHeld(StorageGroup group, String database) {
        for (SimulatedDomain.Process process : domain.processesOf(database)) {
            if (holds(group, process) != null) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUnpartitioned(String name) {
        return UNPARTITIONED.equalsIgnoreCase(name);
    }

    private static boolean hasArchive(List<SimulatedDomain.Process> processes) {
        for (SimulatedDomain.Process process : processes) {
            if (process.type.isArchive()) {
                return true;
            }
        }
        return false;
    }

    // ---- helpers

    private static Element notRunning(String database) {
        return Handshake.error("Database " + database + " is not running");
    }

    private static String trimPrefix(String option) {
        return option.startsWith("--") ? option.substring(2) : option;
    }

    private static void pause() {
        try {
            Thread.sleep(STEP_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
