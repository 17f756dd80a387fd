package com.bridarix.stubs;

import java.io.IOException;
import java.util.Map;

/**
 * The Tag service of the stand-in: the tags of a host, set and deleted through the entry broker. Each change is
 * pushed to the domain monitors as a TagsChange event that carries every tag the host has now.
 */
final class TagService {

    private final SimulatedDomain domain;

    TagService(SimulatedDomain domain) {
        this.domain = domain;
    }

    /**
     * {@code <Request Action="SetHostTags" AgentId=..><Tag Key=k Value=v/>...</Request>}: sets each tag.
     */
    void setHostTags(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        change(request, connection, true);
    }

    /**
     * {@code <Request Action="DeleteHostTags" AgentId=..><Tag Key=k/>...</Request>}: removes each tag; a tag the
     * host does not have is no change.
     */
    void deleteHostTags(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        change(request, connection, false);
    }

    private void change(Element request, Connection connection, boolean set) throws IOException {
        String agentId = request.get("AgentId", "");
        // The monitors hear of the change before the caller gets its answer.
        synchronized (domain) {
            SimulatedDomain.Peer host = findPeer(agentId);
            if (host == null) {
                connection.send(Handshake.error("Unknown host " + agentId));
                return;
            }
            for (Element tag : request.getChildren()) {
                if (tag.get("Key", "").isEmpty()) {
                    connection.send(Handshake.error("Tag without Key"));
                    return;
                }
            }
            boolean changed = false;
            for (Element tag : request.getChildren()) {
                String key = tag.get("Key");
                if (set) {
                    String value = tag.get("Value", "");
                    changed |= !value.equals(host.tags.put(key, value));
                } else {
                    changed |= host.tags.remove(key) != null;
                }
            }
            if (changed) {
                Element event = SimulatedDomain.event("TagsChange").set("Peer", host.agentId);
                Element tags = event.add("Tags");
                for (Map.Entry<String, String> tag : host.tags.entrySet()) {
                    tags.add("Tag").set("Key", tag.getKey()).set("Value", tag.getValue());
                }
                domain.broadcast(event);
            }
        }
        connection.send(new Element("Success"));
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
