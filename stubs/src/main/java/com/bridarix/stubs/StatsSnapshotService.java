package com.bridarix.stubs;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * EventingService GetStatsSnapshot: the figures of the domain, a database, a host or a process at this moment, the
 * same the stand-in's streams report ({@link StreamingService}), as
 * {@code <Response><StatsSnapshot><Stat Key="k">number</Stat>...</StatsSnapshot></Response>}. The domain's memory
 * and CPU use is the mean of its hosts'.
 */
final class StatsSnapshotService {

    private final StandInBroker broker;

    private final SimulatedDomain domain;

    StatsSnapshotService(StandInBroker broker) {
        this.broker = broker;
        this.domain = broker.getDomain();
    }

    void getStatsSnapshot(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        StreamingService streaming = broker.getStreaming();
        long now = System.currentTimeMillis();
        String dimension = request.get("Dimension", "");
        Map<String, Number> figures;
        switch (dimension) {
            case "Domain":
                figures = new LinkedHashMap<>(streaming.domainFigures(now));
                figures.putAll(hostsMean(streaming, now));
                break;
            case "Database":
                figures = streaming.databaseFigures(request.get("DatabaseName", ""), now);
                break;
            case "Host":
                SimulatedDomain.Peer host = findPeer(request.get("UnstableId", ""));
                if (host == null) {
                    connection.send(Handshake.error("Unknown host " + request.get("UnstableId", "")));
                    return;
                }
                figures = streaming.hostFigures(host, now);
                break;
            case "Node":
                SimulatedDomain.Process process = domain.findProcess(request.get("DatabaseName", ""),
                        request.get("NodeId", ""));
                if (process == null) {
                    connection.send(Handshake.error("No process of database " + request.get("DatabaseName", "")
                            + " has node id " + request.get("NodeId", "")));
                    return;
                }
                figures = streaming.processFigures(process, now);
                break;
            default:
                connection.send(Handshake.error("Unknown dimension " + dimension));
                return;
        }
        Element response = new Element("Response");
        Element snapshot = response.add("StatsSnapshot");
        for (Map.Entry<String, Number> figure : figures.entrySet()) {
            snapshot.add("Stat").set("Key", figure.getKey()).setText(String.valueOf(figure.getValue()));
        }
        connection.send(response);
    }

    /**
     * The memory and CPU use of the domain's hosts, in percent: the mean over its hosts.
     */
    private Map<String, Number> hostsMean(StreamingService streaming, long now) {
        List<SimulatedDomain.Peer> hosts = domain.getPeers();
        Map<String, Number> mean = new LinkedHashMap<>();
        for (String key : new String[] {"OS-memUsedPercent", "OS-cpuTotalTimePercent"}) {
            double sum = 0;
            for (SimulatedDomain.Peer host : hosts) {
                sum += streaming.hostFigures(host, now).get(key).doubleValue();
            }
            mean.put(key, hosts.isEmpty() ? 0 : sum / hosts.size());
        }
        return mean;
    }

    private SimulatedDomain.Peer findPeer(String agentId) {
        for (SimulatedDomain.Peer peer : domain.getPeers()) {
            if (peer.agentId.equals(agentId)) {
                return peer;
            }
        }
        return null;
    }
}
