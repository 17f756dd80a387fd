/*
 * Answers diagnostic requests by building plain text from the SimulatedDomain's hosts, processes,
 * configuration and Raft statistics at the moment of the call. Where a file is returned, it sends
 * a reply element first, then the file's bytes in raw frames of at most 64 KiB, then an empty
 * frame. The diagnose request writes the whole zip into memory before sending anything, so its
 * byte count can go in the DiagnoseStream element. Each agent's log is a list per agent id,
 * created on first use and guarded by locking the list itself; readers get a copy. Lines reach
 * that log from the exit listener registered in the constructor, from LogString, and from several
 * requests that record what they sent and to whom. Refused requests get an error and no frames.
 */
package com.bridarix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Diagnostics of the stand-in's simulated domain. An agent streams, for the ProcessStart requests diagnose (everything
 * in one zip), sysinfo, sysdeps, logs, binary and coredump, plain-text files made from its host, its processes and a
 * log it keeps in memory; its DebugConsole dumps its Raft log and writes lines into that log; the DomainState service
 * shows the Raft state machines; a process's own port streams a core (Admin GetCoreDump) and its instrumentation (Query
 * Instrumentation). Files travel as raw frames, a frame of length 0 ending each file.
 */
final class DiagnoseService {

    /** Largest raw frame sent. */
    private static final int CHUNK = 64 * 1024;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault());

    /** The state machines ShowStateMachineState knows, in the order ALL shows them. */
    private static final List<String> STATE_MACHINES = Arrays.asList("Membership", "DomainState", "HostTags",
            "DomainConfiguration");

    private final SimulatedDomain domain;

    private final DomainStateService domainState;

    /** When the simulated hosts came up: the stand-in starts them all at once. */
    private final long started = System.currentTimeMillis();

    /** The lines each agent has logged since it started, by agent id. */
    private final Map<String, List<String>> agentLogs = new ConcurrentHashMap<>();

    DiagnoseService(SimulatedDomain domain, DomainStateService domainState) {
        this.domain = domain;
        this.domainState = domainState;
        domain.addExitListener(this::processExited);
    }

    /** The agent of a process's host logs its exit. */
    private void processExited(SimulatedDomain.Process process) {
        log(process.host, process.type + " " + process.pid + " node " + process.nodeId + " of database "
                + process.database + " exited");
    }

    /**
     * ProcessStart diagnose: one zip of what the FileList asks for, each entry under the zipPrefix, announced by a
     * DiagnoseStream child.
     */
    void diagnose(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        Element fileList = request.findChild("FileList");
        if (fileList == null) {
            connection.send(Handshake.error("Missing FileList"));
            return;
        }
        String prefix = request.get("zipPrefix", "");
        Map<String, String> files = new LinkedHashMap<>();
        if (asked(fileList, "sysinfo")) {
            files.put("sysinfo.txt", sysinfo(peer));
        }
        if (asked(fileList, "sysdeps")) {
            files.put("sysdeps.txt", sysdeps(peer));
        }
        if (asked(fileList, "logs")) {
            for (Map.Entry<String, String> log : logFiles(peer).entrySet()) {
                files.put("logs/" + log.getKey(), log.getValue());
            }
        }
        if (asked(fileList, "binary")) {
            files.put("binary.txt", binary(peer));
        }
        log(peer, "diagnose: " + String.join(", ", files.keySet()) + " to " + connection.getRemote());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(prefix + file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        Element reply = new Element("Success");
        reply.add("DiagnoseStream").set("Files", files.size()).set("Bytes", bytes.size());
        connection.send(reply);
        stream(connection, bytes.toByteArray());
    }

    private static boolean asked(Element fileList, String item) {
        return Boolean.parseBoolean(fileList.get(item, "false"));
    }

    /** ProcessStart sysinfo. */
    void sysinfo(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        send(peer, connection, "sysinfo", sysinfo(peer));
    }

    /** ProcessStart sysdeps. */
    void sysdeps(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        send(peer, connection, "sysdeps", sysdeps(peer));
    }

    /** ProcessStart binary. */
    void binary(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        send(peer, connection, "binary", binary(peer));
    }

    /**
     * ProcessStart logs: each log file of the host announced by an element with a File child, then streamed;
     * EndFileList after the last.
     */
    void logs(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        Map<String, String> files = logFiles(peer);
        log(peer, "logs: " + String.join(", ", files.keySet()) + " to " + connection.getRemote());
        for (Map.Entry<String, String> file : files.entrySet()) {
            byte[] data = file.getValue().getBytes(StandardCharsets.UTF_8);
            Element entry = new Element("Success");
            entry.add("File").set("Name", file.getKey()).set("Bytes", data.length);
            connection.send(entry);
            stream(connection, data);
        }
        connection.send(new Element("EndFileList").set("Files", files.size()));
    }

    /**
     * ProcessStart coredump: a core of a process of this host, named by a valueless Option with its pid; an Option
     * --full asks for a full core.
     */
    void coredump(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String pid = null;
        boolean full = false;
        for (Element option : request.getChildren()) {
            String name = option.isNamed("Option") ? option.get("option", "") : "";
            if (name.equals("--full")) {
                full = true;
            } else if (name.matches("\\d{1,9}")) {
                pid = name;
            }
        }
        SimulatedDomain.Process process = pid == null ? null : domain.getProcess(Integer.parseInt(pid));
        if (process == null || process.host != peer) {
            connection.send(Handshake.error(pid == null ? "coredump needs a process id"
                    : "No process " + pid + " on " + peer.hostname + " " + peer.getAddressPort()));
            return;
        }
        String how = (full ? "full core" : "core") + " taken by agent " + peer.agentId;
        send(peer, connection, "coredump of " + pid, core(process, how) + "\n");
    }

    /**
     * DebugConsole RaftDump: this host's Raft role and configuration, and the log of entries that brought the
     * domain to its present state.
     */
    void raftDump(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        Element dump = new Element("RaftDump")
                .set("AgentId", peer.agentId)
                .set("StableId", peer.stableId)
                .set("ServerId", SimulatedDomain.serverId(peer.stableId))
                .set("Leader", domain.getEntryBroker().agentId)
                .set("Time", TIME.format(Instant.now()));
        for (Element view : domain.raftStats(peer).getChildren()) {
            dump.add(view);
        }
        Element log = dump.add("Log");
        for (SimulatedDomain.Peer member : domain.getMembers()) {
            entry(log, "AddServer").set("StableId", member.stableId).set("Address", member.getAddressPort());
        }
        for (Map.Entry<String, String> setting : domain.getConfigurations("").entrySet()) {
            entry(log, "SetConfiguration").set("Key", setting.getKey()).set("Value", setting.getValue());
        }
        for (SimulatedDomain.Peer host : domain.getPeers()) {
            entry(log, "AddHost").set("AgentId", host.agentId).set("Hostname", host.hostname)
                    .set("Address", host.getAddressPort());
            for (Map.Entry<String, String> tag : host.tags.entrySet()) {
                entry(log, "SetHostTag").set("AgentId", host.agentId).set("Key", tag.getKey())
                        .set("Value", tag.getValue());
            }
        }
        for (SimulatedDomain.Process process : domain.getProcesses()) {
            entry(log, "ProcessState").set("Database", process.database).set("Pid", process.pid)
                    .set("NodeId", process.nodeId).set("NodeType", process.type).set("AgentId", process.host.agentId)
                    .set("State", process.state).set("StartId", process.startId);
        }
        log.set("Entries", log.getChildren().size());
        log(peer, "raft: dumped " + log.getChildren().size() + " log entries to " + connection.getRemote());
        connection.send(dump);
    }

    private static Element entry(Element log, String type) {
        Element entry = log.add("Entry");
        return entry.set("Index", log.getChildren().size()).set("Type", type);
    }

    /** DebugConsole LogString: the text becomes a line of the agent's log. */
    void logString(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String text = request.getText() == null ? "" : request.getText();
        log(peer, text);
        connection.send(new Element("Success"));
    }

    /**
     * DomainState ShowStateMachineState: the named Raft state machines (comma separated, or ALL), each from the
     * state the domain holds.
     */
    void showStateMachines(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String names = request.get("StateMachineNames", "ALL");
        List<String> wanted = new ArrayList<>();
        for (String name : names.split(",")) {
            name = name.trim();
            if (name.equalsIgnoreCase("ALL")) {
                wanted.addAll(STATE_MACHINES);
            } else if (STATE_MACHINES.contains(name)) {
                wanted.add(name);
            } else {
                connection.send(Handshake.error("Unknown state machine " + name + ": use ALL or any of "
                        + String.join(",", STATE_MACHINES)));
                return;
            }
        }
        Element states = new Element("StateMachines").set("Leader", domain.getEntryBroker().agentId);
        for (String name : new LinkedHashSet<>(wanted)) {
            states.add(stateMachine(name));
        }
        connection.send(states);
    }

    private Element stateMachine(String name) {
        Element machine = new Element("StateMachine").set("Name", name);
        switch (name) {
            case "Membership":
                for (Element server : domain.raftStats().findChild("Config").getChildren()) {
                    machine.add(server);
                }
                break;
            case "DomainState":
                for (Element record : domainState.toElement().getChildren()) {
                    machine.add(record);
                }
                break;
            case "HostTags":
                for (SimulatedDomain.Peer host : domain.getPeers()) {
                    Element tags = machine.add("Host").set("AgentId", host.agentId);
                    for (Map.Entry<String, String> tag : host.tags.entrySet()) {
                        tags.add("Tag").set("Key", tag.getKey()).set("Value", tag.getValue());
                    }
                }
                break;
            default:
                for (Map.Entry<String, String> setting : domain.getConfigurations("").entrySet()) {
                    machine.add("Configuration").set("Key", setting.getKey()).set("Value", setting.getValue());
                }
        }
        machine.set("Size", machine.getChildren().size());
        return machine;
    }

    /**
     * Admin on a process's port, whose one direct request is GetCoreDump: the reply, then the core as a file.
     */
    void processAdmin(SimulatedDomain.Process process, Element request, Connection connection) throws IOException {
        Element inner = request.findChild("Request");
        String type = inner == null ? "" : inner.get("Type", "");
        Element reply = new Element("Response");
        if (!type.equals("GetCoreDump")) {
            reply.add(Handshake.error("Unsupported Admin request " + type));
            connection.send(reply);
            return;
        }
        byte[] core = (core(process, "core taken by the process itself") + "\n").getBytes(StandardCharsets.UTF_8);
        reply.add("CoreDump").set("Pid", process.pid).set("Bytes", core.length);
        connection.send(reply);
        stream(connection, core);
    }

    /**
     * Query Instrumentation on a process's port: one frame, read as the content of a file.
     */
    void instrumentation(SimulatedDomain.Process process, Element request, Connection connection)
            throws IOException {
        Element instrumentation = new Element("Instrumentation")
                .set("Time", TIME.format(Instant.now()));
        instrumentation.add(SimulatedDomain.processElement(process));
        instrumentation.add(SimulatedDomain.peerElement(process.host));
        connection.send(instrumentation);
    }

    private String sysinfo(SimulatedDomain.Peer peer) {
        long now = System.currentTimeMillis();
        StringBuilder text = new StringBuilder();
        line(text, "hostname", peer.hostname);
        line(text, "address", peer.getAddressPort());
        line(text, "domain", domain.getName());
        line(text, "role", peer.getRole());
        line(text, "agent id", peer.agentId);
        line(text, "stable id", peer.stableId);
        line(text, "connected broker", peer.brokerId);
        line(text, "version", SimulatedDomain.VERSION);
        line(text, "time", TIME.format(Instant.ofEpochMilli(now)));
        line(text, "up since", TIME.format(Instant.ofEpochMilli(started)));
        line(text, "uptime", (now - started) / 1000 + " s");
        line(text, "peers", String.valueOf(domain.getPeers().size()));
        for (Map.Entry<String, String> tag : peer.tags.entrySet()) {
            line(text, "tag " + tag.getKey(), tag.getValue());
        }
        List<SimulatedDomain.Process> processes = processes(peer);
        line(text, "processes", String.valueOf(processes.size()));
        for (SimulatedDomain.Process process : processes) {
            text.append(String.format("  pid %d %s node %d database %s port %d state %s%n", process.pid,
                    process.type, process.nodeId, process.database, process.port, process.state));
        }
        return text.toString();
    }

    /**
     * What the host's processes depend on: the engine version, the ports they listen on and the archives they use.
     */
    private String sysdeps(SimulatedDomain.Peer peer) {
        StringBuilder text = new StringBuilder();
        line(text, "hostname", peer.hostname);
        line(text, "engine", "bridarix " + SimulatedDomain.VERSION);
        line(text, "agent port", peer.getAddressPort());
        for (SimulatedDomain.Process process : processes(peer)) {
            line(text, process.type + " " + process.pid + " port", peer.address + ":" + process.port);
            if (process.archiveDir != null) {
                line(text, process.type + " " + process.pid + " archive", process.archiveDir);
            }
        }
        return text.toString();
    }

    private String binary(SimulatedDomain.Peer peer) {
        StringBuilder text = new StringBuilder();
        line(text, "executable", "bridarix " + SimulatedDomain.VERSION + " on " + peer.hostname);
        List<String> users = new ArrayList<>();
        for (SimulatedDomain.Process process : processes(peer)) {
            users.add(process.type + " " + process.pid);
        }
        line(text, "run by", users.isEmpty() ? "no process" : String.join(", ", users));
        return text.toString();
    }

    /**
     * The host's log files: the agent's log, then one per process with the state it last logged.
     */
    private Map<String, String> logFiles(SimulatedDomain.Peer peer) {
        Map<String, String> files = new LinkedHashMap<>();
        StringBuilder agentLog = new StringBuilder();
        agentLog.append(TIME.format(Instant.ofEpochMilli(started))).append(" INFO  agent ").append(peer.agentId)
                .append(" started on ").append(peer.hostname).append(" ").append(peer.getAddressPort())
                .append(" as ").append(peer.getRole()).append(" of domain ").append(domain.getName()).append('\n');
        for (String line : log(peer)) {
            agentLog.append(line).append('\n');
        }
        files.put("agent.log", agentLog.toString());
        String now = TIME.format(Instant.now());
        for (SimulatedDomain.Process process : processes(peer)) {
            files.put(process.type + "-" + process.pid + ".log", now + " INFO  " + process.type + " " + process.pid
                    + " node " + process.nodeId + " of database " + process.database + " on " + peer.address + ":"
                    + process.port + ", state " + process.state + " (start id " + process.startId + ")\n");
        }
        return files;
    }

    private static String core(SimulatedDomain.Process process, String how) {
        return "core of " + process.type + " process " + process.pid + " (node " + process.nodeId + " of database "
                + process.database + ")\n"
                + "host " + process.host.hostname + " " + process.host.address + ":" + process.port + "\n"
                + "state " + process.state + ", start id " + process.startId + "\n"
                + how + " at " + TIME.format(Instant.now());
    }

    private List<SimulatedDomain.Process> processes(SimulatedDomain.Peer peer) {
        List<SimulatedDomain.Process> processes = new ArrayList<>();
        for (SimulatedDomain.Process process : domain.getProcesses()) {
            if (process.host == peer) {
                processes.add(process);
            }
        }
        return processes;
    }

    private static void line(StringBuilder text, String name, String value) {
        text.append(name).append(": ").append(value).append('\n');
    }

    private List<String> log(SimulatedDomain.Peer peer) {
        List<String> lines = agentLogs.computeIfAbsent(peer.agentId, id -> new ArrayList<>());
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    private void log(SimulatedDomain.Peer peer, String text) {
        List<String> lines = agentLogs.computeIfAbsent(peer.agentId, id -> new ArrayList<>());
        synchronized (lines) {
            lines.add(TIME.format(Instant.now()) + " INFO  " + text);
        }
    }

    /**
     * Logs what the agent sends, then sends a reply and the text as a file.
     */
    private void send(SimulatedDomain.Peer peer, Connection connection, String what, String text)
            throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        log(peer, what + ": " + data.length + " bytes to " + connection.getRemote());
        connection.send(new Element("Success").set("Bytes", data.length));
        stream(connection, data);
    }

    /**
     * Sends a file as raw frames of at most CHUNK bytes, then the empty frame that ends it.
     */
    private static void stream(Connection connection, byte[] data) throws IOException {
        for (int offset = 0; offset < data.length; offset += CHUNK) {
            connection.sendRaw(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + CHUNK)));
        }
        connection.sendRaw(new byte[0]);
    }
}
