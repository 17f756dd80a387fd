package com.bridarix.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ChorusManagement EvictNodes in the stand-in: removes processes of a database from it, chosen by the region of their
 * host ({@code <Regions><Region>r</Region>...}), by their host ({@code <Hosts><Host>address</Host>...}) or by node id
 * ({@code <Nodes><Node>n</Node>...}). The answer lists the evicted node ids
 * ({@code <Response><Success><EvictedNodes><Node NodeId="n"/>...}), then the evicted processes end.
 */
final class EvictionService {

    /** The exit code an evicted process ends with. */
    static final int EVICTED_EXIT_CODE = 1;

    private final StandInBroker broker;

    private final SimulatedDomain domain;

    EvictionService(StandInBroker broker) {
        this.broker = broker;
        this.domain = broker.getDomain();
    }

    void serve(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String database = request.get("Database", "");
        Element targets = request.findChild("Regions");
        targets = targets != null ? targets : request.findChild("Hosts");
        targets = targets != null ? targets : request.findChild("Nodes");
        if (targets == null) {
            connection.send(Handshake.error("EvictNodes names no Regions, Hosts or Nodes"));
            return;
        }
        Set<String> ids = new HashSet<>();
        for (Element target : targets.getChildren()) {
            ids.add(target.getText() == null ? "" : target.getText().trim());
        }
        List<SimulatedDomain.Process> evicted = new ArrayList<>();
        synchronized (domain) {
            boolean known = domain.getDatabasePassword(database) != null;
            for (SimulatedDomain.Process process : domain.getProcesses()) {
                known |= process.database.equals(database);
                if (process.database.equals(database) && isTarget(process, targets.getName(), ids)) {
                    evicted.add(process);
                }
            }
            if (!known) {
                connection.send(Handshake.error("Database " + database + " does not exist"));
                return;
            }
        }
        Element response = new Element("Response");
        Element nodes = response.add("Success").add("EvictedNodes");
        for (SimulatedDomain.Process process : evicted) {
            nodes.add("Node").set("NodeId", process.nodeId);
        }
        connection.send(response);
        for (SimulatedDomain.Process process : evicted) {
            broker.stopProcess(process, EVICTED_EXIT_CODE);
        }
    }

    /**
     * Whether a process is one of those named: its host's region (its "region" tag, else
     * {@value DescriptionService#DEFAULT_REGION}), its host (the host's address:port, hostname:port, address or
     * hostname) or its node id.
     */
    private static boolean isTarget(SimulatedDomain.Process process, String kind, Set<String> ids) {
        SimulatedDomain.Peer host = process.host;
        switch (kind) {
            case "Regions":
                return ids.contains(host.tags.getOrDefault("region", DescriptionService.DEFAULT_REGION));
            case "Hosts":
                return ids.contains(host.getAddressPort()) || ids.contains(host.hostname + ":" + host.port)
                        || ids.contains(host.address) || ids.contains(host.hostname);
            default:
                return ids.contains(String.valueOf(process.nodeId));
        }
    }
}
