/*
 * Builds a fixed picture of a storage group from a StorageGroup XML tag. Each Node child is looked
 * up in the Database by node id and filed as a leader candidate or an observer. Ids that cannot be
 * found go to unreachableNodes instead. The state of every node, found or not, is kept by node id.
 * The getters return read-only views of these sets, and isAvailable turns the group status into a
 * boolean.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.StorageGroup;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class StorageGroupImpl implements StorageGroup {

    private final String name;

    private final String dbName;

    private final long id;

    private final String status;

    /**
     * ConcurrentSkipListSet keeps elements sorted, so the Process objects must be Comparable or
     * adding them throws ClassCastException.
     */
    private final Set<com.bridarix.management.entity.Process> observers = new ConcurrentSkipListSet<>();

    private final Set<com.bridarix.management.entity.Process> leaders = new ConcurrentSkipListSet<>();

    private final Set<Long> unreachableNodes = new ConcurrentSkipListSet<>();

    /**
     * Keyed by node id and filled for every Node child, including unreachable ones.
     */
    private final Map<Long, String> statusOnNode = new ConcurrentHashMap<>();

    public StorageGroupImpl(Database db, Tag xml) throws XmlException {
        Preconditions.checkArgument(xml.isNamed("StorageGroup"), "Invalid storage group entry" + xml.toString());
        this.id = xml.getLongAttribute("ID");
        this.name = xml.getAttribute("Name");
        this.dbName = db.getName();
        this.status = xml.getAttribute("State");

        for (Tag node : xml) {
            Preconditions.checkArgument(node.isNamed("Node"), "Invalid storage group info" + node.toString());
            // A missing or non-numeric ID throws NumberFormatException, which is not caught here.
            long nodeId = Long.parseLong(node.getAttribute("ID"));
            try {
                com.bridarix.management.entity.Process sm = findProcessByNodeId(db, nodeId);
                // A missing or empty LeaderCandidate makes the process an observer; any non-empty
                // value makes it a leader candidate.
                if (node.getAttribute("LeaderCandidate", "").isEmpty()) {
                    observers.add(sm);
                } else {
                    leaders.add(sm);
                }
            } catch (IllegalStateException e) {
                unreachableNodes.add(nodeId);
            }
            String nodeStatus = node.getAttribute("State");
            statusOnNode.put(nodeId, nodeStatus);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getDbName() {
        return this.dbName;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public String getStatus() {
        return this.status;
    }

    @Override
    public Set<com.bridarix.management.entity.Process> getProcesses() {
        // Copies both sets into a new set; a process that compares equal in both appears only
        // once.
        Set<com.bridarix.management.entity.Process> processes = new ConcurrentSkipListSet<>();
        processes.addAll(leaders);
        processes.addAll(observers);
        return Collections.unmodifiableSet(processes);
    }

    @Override
    public Set<com.bridarix.management.entity.Process> getLeaderCandidates() {
        // Read-only views of sets that are filled only in the constructor, so their contents do
        // not change after construction.
        return Collections.unmodifiableSet(leaders);
    }

    @Override
    public Set<com.bridarix.management.entity.Process> getObservers() {
        return Collections.unmodifiableSet(observers);
    }

    @Override
    public Set<Long> getUnreachableNodes() {
        return Collections.unmodifiableSet(unreachableNodes);
    }

    @Override
    public String getStatusOnProcess(com.bridarix.management.entity.Process p) {
        // Returns null when the process's node id was not listed in this group.
        return statusOnNode.get(p.getNodeId());
    }

    /**
     * Availability is determined from the storage group's status alone,
     * ignoring unreachable nodes.
     */
    @Override
    public boolean isAvailable() throws IOException {
        // "Available" and "Stranded" both count as available. Any status other than these and
        // "Unavailable" throws an IOException.
        if (status.equals("Available") || status.equals("Stranded")) {
            return true;
        }
        if (status.equals("Unavailable")) {
            return false;
        }
        throw new IOException(String.format("Cannot determine availability of storage group %s. Unknown status: %s",
                name, status));
    }

    /**
     * Turns a null lookup result into an IllegalStateException so the constructor can catch it and
     * mark the node unreachable.
     */
    private com.bridarix.management.entity.Process findProcessByNodeId(Database db, long nodeId) {
        com.bridarix.management.entity.Process p = db.findProcessByNodeId(nodeId);
        if (p != null) {
            return p;
        }
        throw new IllegalStateException("Unknown node id " + Long.toString(nodeId));
    }

}
