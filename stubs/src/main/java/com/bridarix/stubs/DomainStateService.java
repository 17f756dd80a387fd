package com.bridarix.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The DomainState service of the stand-in: the durable records the domain keeps of its hosts and their database
 * processes. A host or process that is in the domain has its record, and a clean exit ends it; a host the domain
 * lost without one (marked unreachable) keeps its records, with those of its processes, until they are removed
 * here. The records of a host or process still in the domain cannot be removed.
 */
final class DomainStateService {

    /** The record of a host. */
    private static final class HostRecord {
        final String hostId;
        final String address;
        final int port;

        HostRecord(SimulatedDomain.Peer peer) {
            hostId = peer.stableId;
            address = peer.address;
            port = peer.port;
        }
    }

    /** The record of a database process. */
    private static final class ProcessRecord {
        final String hostId;
        final int pid;
        final boolean transactional;
        final String address;
        final int port;
        final String database;

        ProcessRecord(SimulatedDomain.Process process) {
            hostId = process.host.stableId;
            pid = process.pid;
            transactional = !process.type.isArchive();
            address = process.host.address;
            port = process.port;
            database = process.database;
        }

        Element toElement() {
            return new Element("DSMProcess")
                    .set("HostId", hostId)
                    .set("Pid", pid)
                    .set("Transactional", transactional)
                    .set("ProcessAddr", address)
                    .set("ProcessAddrPort", port)
                    .set("DBName", database);
        }
    }

    private final SimulatedDomain domain;

    /** The records of hosts lost without a clean exit, by stable id. */
    private final Map<String, HostRecord> lostHosts = new LinkedHashMap<>();

    /** The records of processes lost without a clean exit. */
    private final List<ProcessRecord> lostProcesses = new ArrayList<>();

    DomainStateService(SimulatedDomain domain) {
        this.domain = domain;
    }

    /**
     * Keeps the records of a peer and of its processes, which are about to leave the domain without a clean exit.
     */
    synchronized void retain(SimulatedDomain.Peer peer, List<SimulatedDomain.Process> processes) {
        lostHosts.put(peer.stableId, new HostRecord(peer));
        for (SimulatedDomain.Process process : processes) {
            lostProcesses.add(new ProcessRecord(process));
        }
    }

    /**
     * List: the records, as {@link #toElement()} shows them.
     */
    void list(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        connection.send(toElement());
    }

    /**
     * The records: {@code <DSMDomain>} with a {@code DSMHost} per host record holding its process records, then a
     * {@code DSMDatabase} per database holding its process records. Also the DomainState state machine that
     * diagnose shows.
     */
    Element toElement() {
        Element reply = new Element("DSMDomain");
        List<ProcessRecord> processes = processRecords();
        for (HostRecord host : hostRecords()) {
            Element hostElement = reply.add("DSMHost")
                    .set("HostId", host.hostId)
                    .set("HostAddr", host.address)
                    .set("HostAddrPort", host.port)
                    .set("HostAdvertAddr", host.address);
            for (ProcessRecord process : processes) {
                if (process.hostId.equals(host.hostId)) {
                    hostElement.add(process.toElement());
                }
            }
        }
        Map<String, Element> databases = new TreeMap<>();
        for (ProcessRecord process : processes) {
            databases.computeIfAbsent(process.database, name -> new Element("DSMDatabase").set("DBName", name))
                    .add(process.toElement());
        }
        for (Element database : databases.values()) {
            reply.add(database);
        }
        return reply;
    }

    /**
     * RemoveProcess HostId Pid: removes the record of a process lost with its host.
     */
    void removeProcess(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String hostId = request.get("HostId", "");
        String pidText = request.get("Pid", "");
        if (!pidText.matches("-?\\d{1,9}")) {
            connection.send(Handshake.error("Bad Pid " + pidText));
            return;
        }
        int pid = Integer.parseInt(pidText);
        String id = hostId + "%" + pid;
        synchronized (this) {
            for (SimulatedDomain.Process process : domain.getProcesses()) {
                if (process.host.stableId.equals(hostId) && process.pid == pid) {
                    connection.send(change(request, false, "process " + id + " is running"));
                    return;
                }
            }
            for (Iterator<ProcessRecord> records = lostProcesses.iterator(); records.hasNext();) {
                ProcessRecord record = records.next();
                if (record.hostId.equals(hostId) && record.pid == pid) {
                    records.remove();
                    connection.send(change(request, true, null));
                    return;
                }
            }
        }
        connection.send(change(request, false, "no record of process " + id));
    }

    /**
     * RemoveHost HostId: removes the record of a lost host that has no process records left.
     */
    void removeHost(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String hostId = request.get("HostId", "");
        synchronized (this) {
            for (SimulatedDomain.Peer known : domain.getPeers()) {
                if (known.stableId.equals(hostId)) {
                    connection.send(change(request, false, "host " + hostId + " is connected"));
                    return;
                }
            }
            if (!lostHosts.containsKey(hostId)) {
                connection.send(change(request, false, "no record of host " + hostId));
                return;
            }
            int processes = 0;
            for (ProcessRecord record : lostProcesses) {
                processes += record.hostId.equals(hostId) ? 1 : 0;
            }
            if (processes > 0) {
                connection.send(change(request, false, "host " + hostId + " still has " + processes
                        + " process records"));
                return;
            }
            lostHosts.remove(hostId);
        }
        connection.send(change(request, true, null));
    }

    /**
     * RemoveHostProcesses HostId [DBName]: removes the records of the lost processes of a host, those of one
     * database when DBName is given.
     */
    void removeHostProcesses(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String hostId = request.get("HostId", "");
        String database = request.get("DBName", "");
        int removed = 0;
        synchronized (this) {
            for (Iterator<ProcessRecord> records = lostProcesses.iterator(); records.hasNext();) {
                ProcessRecord record = records.next();
                if (record.hostId.equals(hostId) && (database.isEmpty() || record.database.equals(database))) {
                    records.remove();
                    removed++;
                }
            }
        }
        int running = 0;
        for (SimulatedDomain.Process process : domain.getProcesses()) {
            if (process.host.stableId.equals(hostId) && (database.isEmpty() || process.database.equals(database))) {
                running++;
            }
        }
        String info = removed + " process records removed" + (running > 0 ? ", " + running + " running kept" : "");
        connection.send(change(request, removed > 0, info));
    }

    private static Element change(Element request, boolean changed, String info) {
        return new Element("DomainStateChange")
                .set("Action", request.get("Action"))
                .set("IsChanged", changed)
                .set("InfoMsg", info);
    }

    /**
     * The host records: the peers in the domain, then the hosts lost (a host being lost is still a peer).
     */
    private synchronized List<HostRecord> hostRecords() {
        Map<String, HostRecord> hosts = new LinkedHashMap<>();
        for (SimulatedDomain.Peer peer : domain.getPeers()) {
            hosts.put(peer.stableId, new HostRecord(peer));
        }
        for (HostRecord host : lostHosts.values()) {
            hosts.putIfAbsent(host.hostId, host);
        }
        return new ArrayList<>(hosts.values());
    }

    /**
     * The process records: the processes in the domain, then those lost (a process being lost is still running).
     */
    private synchronized List<ProcessRecord> processRecords() {
        Map<String, ProcessRecord> processes = new LinkedHashMap<>();
        for (SimulatedDomain.Process process : domain.getProcesses()) {
            ProcessRecord record = new ProcessRecord(process);
            processes.put(record.hostId + "%" + record.pid, record);
        }
        for (ProcessRecord record : lostProcesses) {
            processes.putIfAbsent(record.hostId + "%" + record.pid, record);
        }
        return new ArrayList<>(processes.values());
    }
}
