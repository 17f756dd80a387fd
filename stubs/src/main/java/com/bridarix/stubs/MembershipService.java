package com.bridarix.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Manager requests of the stand-in that change who is in the domain: Unreachable, which makes the broker give up a
 * peer as lost (its processes and then itself leave the domain, while their domain-state records stay, and a broker
 * stays in the Raft membership), and Deprovision, which takes a broker out of the Raft membership.
 */
final class MembershipService {

    /** The exit code a process lost with its host is reported with. */
    static final int LOST_EXIT_CODE = -1;

    private final StandInBroker broker;

    private final SimulatedDomain domain;

    private final DomainStateService domainState;

    MembershipService(StandInBroker broker, DomainStateService domainState) {
        this.broker = broker;
        this.domain = broker.getDomain();
        this.domainState = domainState;
    }

    /**
     * {@code <Request Type="Unreachable" AgentId=..>} to a broker: the peer and its processes leave the domain; the
     * answer is {@code <UnreachableRequestAck>}, with an Error attribute when the peer is unknown or is the broker
     * asked.
     */
    void unreachable(SimulatedDomain.Peer self, Element request, Connection connection) throws IOException {
        String agentId = request.get("AgentId", "");
        Element ack = new Element("UnreachableRequestAck").set("AgentId", agentId);
        SimulatedDomain.Peer lost = null;
        for (SimulatedDomain.Peer peer : domain.getPeers()) {
            if (peer.agentId.equals(agentId)) {
                lost = peer;
            }
        }
        if (lost == null) {
            connection.send(ack.set("Error", "Unknown peer " + agentId));
            return;
        }
        if (lost == self) {
            connection.send(ack.set("Error", "Peer " + agentId + " is the broker asked, which reaches itself"));
            return;
        }
        List<SimulatedDomain.Process> processes = new ArrayList<>();
        for (SimulatedDomain.Process process : domain.getProcesses()) {
            if (process.host == lost) {
                processes.add(process);
            }
        }
        domainState.retain(lost, processes);
        for (SimulatedDomain.Process process : processes) {
            broker.stopProcess(process, LOST_EXIT_CODE);
        }
        broker.stopPeer(lost);
        connection.send(ack);
    }

    /**
     * {@code <Request Type="Deprovision" ServerId=..>}: the broker whose Raft server id that is leaves the
     * membership; the answer is {@code <DeprovisionResponse>}, with an Error attribute when no member has that id
     * or it is the leader.
     */
    void deprovision(SimulatedDomain.Peer self, Element request, Connection connection) throws IOException {
        String serverId = request.get("ServerId", "");
        Element response = new Element("DeprovisionResponse").set("ServerId", serverId);
        SimulatedDomain.Peer member = null;
        for (SimulatedDomain.Peer candidate : domain.getMembers()) {
            if (String.valueOf(SimulatedDomain.serverId(candidate.stableId)).equals(serverId)) {
                member = candidate;
            }
        }
        if (member == null) {
            response.set("Error", "No member of the membership has server id " + serverId);
        } else if (member == domain.getEntryBroker()) {
            response.set("Error", "Server " + serverId + " is the leader and cannot be deprovisioned");
        } else if (!domain.removeMember(member)) {
            response.set("Error", "Server " + serverId + " has already left the membership");
        }
        connection.send(response);
    }
}
