package com.bridarix.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * The state of the stand-in's simulated domain, kept in memory: its peers (the entry broker and the agents), the
 * database processes they run, the databases with their passwords, host tags and the domain configuration. Every
 * message about the domain is built here from that state, and events are pushed to the open domain monitor connections.
 * All methods lock the domain, so a monitor gets its Status before any event.
 */
final class SimulatedDomain {

    private static final Logger logger = Logger.getLogger(SimulatedDomain.class.getName());

    /** The version every peer and process reports. */
    static final String VERSION = "4.0-1";

    /** Process types, numbered as in the NodeType attribute. */
    enum ProcessType {
        TE(1), SM(2), SSM(3);

        final int nodeType;

        ProcessType(int nodeType) {
            this.nodeType = nodeType;
        }

        boolean isArchive() {
            return this != TE;
        }
    }

    /** One host of the domain: the entry broker or an agent. */
    static final class Peer {
        final String agentId;
        final String stableId;
        final String address;
        final int port;
        final String hostname;
        final boolean broker;
        /** The AgentId of the broker an agent is attached to; a broker's own id for a broker. */
        final String brokerId;
        final Map<String, String> tags = new TreeMap<>();

        Peer(String agentId, String stableId, String address, int port, String hostname, boolean broker,
                String brokerId) {
            this.agentId = agentId;
            this.stableId = stableId;
            this.address = address;
            this.port = port;
            this.hostname = hostname;
            this.broker = broker;
            this.brokerId = brokerId;
        }

        String getRole() {
            return broker ? "Broker" : "Agent";
        }

        String getAddressPort() {
            return address + ":" + port;
        }
    }

    /** One simulated database process, listening on its own port. */
    static final class Process {
        final int pid;
        final long nodeId;
        final ProcessType type;
        final String database;
        final Peer host;
        final int port;
        final long startId;
        final String archiveDir;
        /** The options it was started with, by name without the leading "--"; "true" for a flag. */
        final Map<String, String> options = new TreeMap<>();
        String state;
        boolean managed;

        Process(int pid, long nodeId, ProcessType type, String database, Peer host, int port, long startId,
                String archiveDir, String state) {
            this.pid = pid;
            this.nodeId = nodeId;
            this.type = type;
            this.database = database;
            this.host = host;
            this.port = port;
            this.startId = startId;
            this.archiveDir = archiveDir;
            this.state = state;
        }
    }

    private final String name;

    private final List<Peer> peers = new ArrayList<>();

    private final Map<Integer, Process> processes = new LinkedHashMap<>();

    private final Map<String, String> databasePasswords = new TreeMap<>();

    /** Domain configuration keys and their values. */
    private final Map<String, String> configuration = new TreeMap<>();

    /** The domain administrators by user name, with their passwords: every peer's port accepts each of them. */
    private final Map<String, String> accounts = new TreeMap<>();

    /** Alarm definitions (AlarmDef elements) by name. */
    private final Map<String, Element> alarmDefinitions = new TreeMap<>();

    /** Whether the peers speak TLS (the broker was given a keystore). */
    private boolean tlsEnabled;

    /** The open domain monitor connections, each with the broker it is connected to. */
    private final Map<Connection, Peer> monitors = new LinkedHashMap<>();

    /** The Raft membership: the brokers in the order they joined, until deprovisioned, connected or not. */
    private final List<Peer> members = new ArrayList<>();

    /** Told of every process that exits. */
    private final List<Consumer<Process>> exitListeners = new ArrayList<>();

    /** Fills the Descriptions element of the Status. */
    private Consumer<Element> descriptions = element -> { };

    private int lastPid = 1000;

    private long lastStartId = 0;

    private final Map<String, Long> lastNodeIds = new TreeMap<>();

    /** The database each archive directory holds, for every archive a process has run on. */
    private final Map<String, String> archives = new TreeMap<>();

    SimulatedDomain(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    /**
     * Adds a peer; the first one added is the entry broker.
     */
    synchronized void addPeer(Peer peer) {
        peers.add(peer);
        if (peer.broker) {
            members.add(peer);
        }
    }

    /**
     * The brokers of the Raft membership, connected or not.
     */
    synchronized List<Peer> getMembers() {
        return new ArrayList<>(members);
    }

    /**
     * Removes a broker from the Raft membership and tells each domain monitor its broker's new view; returns
     * whether it was a member.
     */
    synchronized boolean removeMember(Peer peer) {
        if (!members.remove(peer)) {
            return false;
        }
        broadcastRaftStats();
        return true;
    }

    synchronized Peer getEntryBroker() {
        return peers.get(0);
    }

    synchronized List<Peer> getPeers() {
        return new ArrayList<>(peers);
    }

    /**
     * The value of a domain configuration key, or null when it is not set.
     */
    synchronized String getConfiguration(String key) {
        return configuration.get(key);
    }

    /**
     * Sets a domain configuration key; a null value removes it. Returns whether the value changed.
     */
    synchronized boolean setConfiguration(String key, String value) {
        String old = value == null ? configuration.remove(key) : configuration.put(key, value);
        return value == null ? old != null : !value.equals(old);
    }

    /**
     * The domain configuration keys that start with the prefix, with their values, sorted by key.
     */
    synchronized Map<String, String> getConfigurations(String prefix) {
        Map<String, String> matching = new TreeMap<>();
        for (Map.Entry<String, String> entry : configuration.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                matching.put(entry.getKey(), entry.getValue());
            }
        }
        return matching;
    }

    /**
     * Adds a domain administrator, or changes its password.
     */
    synchronized void putAccount(String user, String password) {
        accounts.put(user, password);
    }

    /**
     * Removes a domain administrator; returns whether there was one of that name.
     */
    synchronized boolean removeAccount(String user) {
        return accounts.remove(user) != null;
    }

    /**
     * The password of a domain administrator, or null when there is no such user.
     */
    synchronized String getAccountPassword(String user) {
        return accounts.get(user);
    }

    /**
     * The user names of the domain administrators, sorted.
     */
    synchronized List<String> getAccountNames() {
        return new ArrayList<>(accounts.keySet());
    }

    /**
     * Stores an alarm definition under its name; with putIfAbsent an existing one is kept. Returns whether the
     * definition was stored.
     */
    synchronized boolean putAlarmDefinition(Element alarmDef, boolean putIfAbsent) {
        String alarmName = alarmDef.get("name");
        if (putIfAbsent && alarmDefinitions.containsKey(alarmName)) {
            return false;
        }
        alarmDefinitions.put(alarmName, alarmDef);
        return true;
    }

    synchronized boolean removeAlarmDefinition(String alarmName) {
        return alarmDefinitions.remove(alarmName) != null;
    }

    /**
     * The alarm definitions, sorted by name.
     */
    synchronized List<Element> getAlarmDefinitions() {
        return new ArrayList<>(alarmDefinitions.values());
    }

    synchronized void setTlsEnabled(boolean tlsEnabled) {
        this.tlsEnabled = tlsEnabled;
    }

    synchronized boolean isTlsEnabled() {
        return tlsEnabled;
    }

    synchronized void addDatabase(String database, String password) {
        databasePasswords.put(database, password);
    }

    synchronized String getDatabasePassword(String database) {
        return databasePasswords.get(database);
    }

    synchronized Process getProcess(int pid) {
        return processes.get(pid);
    }

    synchronized int nextPid() {
        return ++lastPid;
    }

    synchronized long nextStartId() {
        return ++lastStartId;
    }

    /**
     * Node ids count from 1 in each database.
     */
    synchronized long nextNodeId(String database) {
        long nodeId = lastNodeIds.getOrDefault(database, 0L) + 1;
        lastNodeIds.put(database, nodeId);
        return nodeId;
    }

    /**
     * Records a process that has started and tells the monitors with a NewProcess event.
     */
    synchronized void processStarted(Process process) {
        processes.put(process.pid, process);
        if (process.archiveDir != null) {
            archives.put(process.archiveDir, process.database);
        }
        Element event = event("NewProcess");
        event.add(processElement(process));
        broadcast(event);
    }

    /**
     * The database an archive directory holds, or null when no process has run on it.
     */
    synchronized String getArchiveDatabase(String archiveDir) {
        return archives.get(archiveDir);
    }

    /**
     * Records that an archive directory holds a database though no process has run on it (a hot copy made it).
     */
    synchronized void putArchive(String archiveDir, String database) {
        archives.put(archiveDir, database);
    }

    /**
     * Removes a peer that has shut down and tells the monitors with a BrokerExit event.
     */
    synchronized void peerExited(Peer peer) {
        if (peers.remove(peer)) {
            Element event = event("BrokerExit");
            event.add(peerElement(peer));
            broadcast(event);
        }
    }

    /**
     * Records that a process has ended and tells the monitors with a ProcessExit event.
     */
    synchronized void processExited(Process process, int exitCode) {
        if (processes.remove(process.pid) == null) {
            return;
        }
        process.state = "EXITED";
        Element event = event("ProcessExit").set("ExitCode", exitCode);
        event.add(processElement(process));
        broadcast(event);
        for (Consumer<Process> listener : new ArrayList<>(exitListeners)) {
            listener.accept(process);
        }
    }

    /**
     * Adds what is told of each process that exits, after the monitors heard of it (the enforcer).
     */
    synchronized void addExitListener(Consumer<Process> listener) {
        exitListeners.add(listener);
    }

    /**
     * Sets what fills the Descriptions element of the Status (the descriptions and templates).
     */
    synchronized void setDescriptions(Consumer<Element> descriptions) {
        this.descriptions = descriptions;
    }

    /**
     * Changes the state of a process and tells the monitors with a StatusChanged event.
     */
    synchronized void changeState(Process process, String state) {
        process.state = state;
        Element event = event("StatusChanged").set("Status", state);
        event.add(processElement(process));
        broadcast(event);
    }

    /**
     * The running processes, in the order they started.
     */
    synchronized List<Process> getProcesses() {
        return new ArrayList<>(processes.values());
    }

    /**
     * The running processes of a database, in the order they started.
     */
    synchronized List<Process> processesOf(String database) {
        List<Process> running = new ArrayList<>();
        for (Process process : processes.values()) {
            if (process.database.equals(database)) {
                running.add(process);
            }
        }
        return running;
    }

    /**
     * The process of a database with the node id, or null.
     */
    synchronized Process findProcess(String database, String nodeId) {
        for (Process process : processesOf(database)) {
            if (String.valueOf(process.nodeId).equals(nodeId)) {
                return process;
            }
        }
        return null;
    }

    /**
     * Sends the Status to a new domain monitor connection and adds it to those that get events.
     */
    synchronized void addMonitor(Connection connection, Peer broker) throws IOException {
        connection.send(status(broker));
        monitors.put(connection, broker);
    }

    synchronized void removeMonitor(Connection connection) {
        monitors.remove(connection);
    }

    /**
     * Sends a message to every open domain monitor connection; a connection that fails is dropped.
     */
    synchronized void broadcast(Element message) {
        for (Connection connection : new ArrayList<>(monitors.keySet())) {
            try {
                connection.send(message);
            } catch (IOException e) {
                logger.fine("dropping monitor " + connection.getRemote() + ": " + e);
                monitors.remove(connection);
                connection.close();
            }
        }
    }

    /**
     * Sends each domain monitor the Raft view of the broker it is connected to, as a RaftStats event.
     */
    synchronized void broadcastRaftStats() {
        for (Map.Entry<Connection, Peer> monitor : new ArrayList<>(monitors.entrySet())) {
            try {
                monitor.getKey().send(raftStats(monitor.getValue()).set("Type", "RaftStats"));
            } catch (IOException e) {
                logger.fine("dropping monitor " + monitor.getKey().getRemote() + ": " + e);
                monitors.remove(monitor.getKey());
                monitor.getKey().close();
            }
        }
    }

    static Element event(String type) {
        return new Element("Event").set("Type", type);
    }

    /**
     * The first message on a domain monitor of a broker: that broker, every peer, the running processes by
     * database, the descriptions, the host tags, the broker's Raft view and the TLS health check.
     */
    synchronized Element status(Peer entry) {
        Element status = new Element("Status")
                .set("AgentId", entry.agentId)
                .set("StableId", entry.stableId)
                .set("Domain", name)
                .set("Hostname", entry.hostname)
                .set("Address", entry.address)
                .set("Version", VERSION);
        for (Peer peer : peers) {
            status.add(peerElement(peer));
        }
        for (Map.Entry<String, List<Process>> database : processesByDatabase().entrySet()) {
            Element databaseElement = status.add("Database").set("Name", database.getKey());
            for (Process process : database.getValue()) {
                databaseElement.add(processElement(process));
            }
        }
        // Sent even when empty: it tells the client that description and template changes come as events.
        descriptions.accept(status.add("Descriptions"));
        status.add(tags());
        status.add(raftStats(entry));
        status.add(ConfigurationService.tlsHealthCheck(this, entry));
        return status;
    }

    private Map<String, List<Process>> processesByDatabase() {
        Map<String, List<Process>> byDatabase = new TreeMap<>();
        for (Process process : processes.values()) {
            byDatabase.computeIfAbsent(process.database, database -> new ArrayList<>()).add(process);
        }
        return byDatabase;
    }

    private Element tags() {
        Element tags = new Element("Tags");
        for (Peer peer : peers) {
            Element host = tags.add("Host").set("AgentId", peer.agentId);
            for (Map.Entry<String, String> tag : peer.tags.entrySet()) {
                host.add("Tag").set("Key", tag.getKey()).set("Value", tag.getValue());
            }
        }
        return tags;
    }

    /**
     * The Raft view of the entry broker, the leader.
     */
    synchronized Element raftStats() {
        return raftStats(getEntryBroker());
    }

    /**
     * The Raft view of a broker: the membership, and its role. The entry broker leads, and every other connected
     * member follows it.
     */
    synchronized Element raftStats(Peer self) {
        Peer leader = getEntryBroker();
        Element raftStats = new Element("RaftStats");
        Element config = raftStats.add("Config").set("state", self == leader ? "LEADER" : "FOLLOWER")
                .set("peerId", self.agentId);
        int position = 0;
        for (Peer member : members) {
            config.add("server")
                    .set("pos", position++)
                    .set("id", serverId(member.stableId))
                    .set("stableId", member.stableId)
                    .set("address", member.getAddressPort())
                    .set("advAddress", member.getAddressPort())
                    .set("local", member == self);
        }
        Element state = raftStats.add("State");
        if (self == leader) {
            Element followers = state.add("Followers");
            for (Peer member : members) {
                if (member != leader && peers.contains(member)) {
                    followers.add("follower").set("peerId", member.agentId);
                }
            }
        } else {
            state.add("Following").add("server").set("peerId", leader.agentId);
        }
        return raftStats;
    }

    /**
     * The Raft server id of a stable id: the 64-bit FNV-1a hash of its UTF-8 bytes, as a signed long.
     */
    static long serverId(String stableId) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : stableId.getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xff;
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    /**
     * The answer of the Identity service on a peer's port.
     */
    synchronized Element identity(Peer peer) {
        return new Element("Identity")
                .set("Domain", name)
                .set("AgentId", peer.agentId)
                .set("StableId", peer.stableId)
                .set("Role", peer.getRole());
    }

    /**
     * The answer of the Health service on a peer's port: the peers it knows and the processes it knows of, which
     * for a broker are all of them and for an agent its own.
     */
    synchronized Element health(Peer peer) {
        Element health = new Element("Health")
                .set("AgentId", peer.agentId)
                .set("StableId", peer.stableId)
                .set("ConnectedBroker", peer.brokerId)
                .set("LocalAddressDescription", peer.getAddressPort());
        for (Peer known : peers) {
            health.add(peerElement(known)).set("PeerDescription", known.hostname + "/" + known.getAddressPort());
        }
        for (Process process : processes.values()) {
            if (peer.broker || process.host == peer) {
                health.add(processElement(process));
            }
        }
        return health;
    }

    static Element peerElement(Peer peer) {
        Element element = new Element("Broker")
                .set("AgentId", peer.agentId)
                .set("StableId", peer.stableId)
                .set("Role", peer.getRole())
                .set("Address", peer.address)
                .set("Port", peer.port)
                .set("Hostname", peer.hostname)
                .set("Version", VERSION);
        if (!peer.broker) {
            element.set("ConnectedBroker", peer.brokerId);
        }
        return element;
    }

    static Element processElement(Process process) {
        return new Element("Process")
                .set("AgentId", process.host.agentId)
                .set("ProcessId", process.pid)
                .set("Port", process.port)
                .set("Address", process.host.address)
                .set("Hostname", process.host.hostname)
                .set("NodeType", process.type.nodeType)
                .set("NodeId", process.nodeId)
                .set("Database", process.database)
                .set("State", process.state)
                .set("Managed", process.managed)
                .set("Version", VERSION)
                .set("ArchiveDir", process.archiveDir)
                .set("SnapshotArchiveDir", process.type == ProcessType.SSM
                        ? process.options.getOrDefault("snapshot-archive", process.archiveDir) : null)
                .set("StartId", process.startId);
    }
}
