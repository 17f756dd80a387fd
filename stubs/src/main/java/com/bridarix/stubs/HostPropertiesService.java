package com.bridarix.stubs;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Configuration GetProperties on a peer's port of the stand-in: the settings that peer runs with, made from its place
 * in the simulated domain, as {@code <Properties><Property Key="k">v</Property>...</Properties>}.
 */
final class HostPropertiesService {

    private final SimulatedDomain domain;

    HostPropertiesService(SimulatedDomain domain) {
        this.domain = domain;
    }

    void getProperties(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        Element reply = new Element("Properties");
        for (Map.Entry<String, String> property : properties(peer).entrySet()) {
            reply.add("Property").set("Key", property.getKey()).setText(property.getValue());
        }
        connection.send(reply);
    }

    /**
     * The properties of a peer by name. {@code peer} is the broker a peer joined the domain through: none for the
     * entry broker, which started the domain; the broker an agent is attached to; the entry broker for any other
     * broker. No peer of the stand-in leaves the membership by itself when it shuts down.
     */
    private Map<String, String> properties(SimulatedDomain.Peer peer) {
        Map<String, String> properties = new TreeMap<>();
        properties.put("domain", domain.getName());
        properties.put("hostname", peer.hostname);
        properties.put("address", peer.address);
        properties.put("port", String.valueOf(peer.port));
        properties.put("broker", String.valueOf(peer.broker));
        properties.put("removeSelfOnShutdown", "false");
        SimulatedDomain.Peer entry = domain.getEntryBroker();
        if (peer != entry) {
            SimulatedDomain.Peer joined = entry;
            for (SimulatedDomain.Peer known : domain.getPeers()) {
                if (!peer.broker && known.agentId.equals(peer.brokerId)) {
                    joined = known;
                }
            }
            properties.put("peer", joined.getAddressPort());
        }
        return properties;
    }
}
