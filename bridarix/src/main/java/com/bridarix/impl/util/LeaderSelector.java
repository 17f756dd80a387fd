package com.bridarix.impl.util;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Chooses, from the histories of a database's archives, which storage manager leads each storage
 * group that is not online, and which one starts first.
 * <p>
 * An archive's history is the {@code ArchiveHistory} reply of its agent, one child per storage group
 * the archive holds:
 * <pre>
 * &lt;ArchiveHistory&gt;
 *   &lt;StorageGroup Id="1" Name="UNPARTITIONED" LastCommit="1234"/&gt;
 * &lt;/ArchiveHistory&gt;
 * </pre>
 * {@code LastCommit} is the newest commit of that storage group in the archive; the archive with
 * the highest value leads the group (the first added one on a tie). The first archive to start is
 * the leader of the offline group with the highest LastCommit (the lowest group id on a tie). Each
 * archive gets the option {@code --storage-group-leader} with the comma list of the names of the
 * groups it leads, or {@code none}.
 *
 * @param <T> the archive (storage manager spec)
 */
public class LeaderSelector<T> {

    private static final String LEADER_OPTION = "--storage-group-leader";

    private final Set<Long> onlineStorageGroups = new HashSet<>();

    /** Per archive, in the order added: storage group id to its history entry. */
    private final Map<T, Map<Long, GroupHistory>> histories = new LinkedHashMap<>();

    private final Map<T, Map<String, String>> options = new LinkedHashMap<>();

    private final List<String> notes = new ArrayList<>();

    /**
     * One storage group as an archive holds it.
     */
    private static class GroupHistory {
        final long id;
        final String name;
        final long lastCommit;

        GroupHistory(long id, String name, long lastCommit) {
            this.id = id;
            this.name = name;
            this.lastCommit = lastCommit;
        }
    }

    /**
     * @param storageGroups ids of the storage groups that already have a running leader
     */
    public void addOnlineStorageGroups(Collection<Long> storageGroups) {
        onlineStorageGroups.addAll(storageGroups);
    }

    /**
     * @param archive the archive
     * @param history its ArchiveHistory reply
     * @throws IOException when the reply lacks an attribute or has a non-numeric one
     */
    public void add(T archive, Tag history) throws IOException {
        Map<Long, GroupHistory> groups = new TreeMap<>();
        try {
            for (Tag child : history) {
                if (child.isNamed("StorageGroup")) {
                    GroupHistory group = new GroupHistory(child.getLongAttribute("Id"), child.getAttribute("Name"),
                            child.getLongAttribute("LastCommit"));
                    groups.put(group.id, group);
                }
            }
        } catch (XmlException e) {
            throw new IOException("Invalid archive history of " + display(archive) + ": " + e.getMessage(), e);
        }
        histories.put(archive, groups);
    }

    /**
     * @return whether the archive holds a storage group that is not online, or its history is
     *         unknown (not added), so it must not start without a leader assignment
     */
    public boolean requiresLeaderAssignment(T archive) {
        Map<Long, GroupHistory> groups = histories.get(archive);
        if (groups == null) {
            return true;
        }
        for (Long id : groups.keySet()) {
            if (!onlineStorageGroups.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assigns the leaders of the offline storage groups, sets the options of every added archive
     * and explains the choice in the notes.
     *
     * @return the archive to start first, or null when no history was added
     */
    public T selectLeaders() {
        options.clear();
        notes.clear();
        if (histories.isEmpty()) {
            return null;
        }

        // Leader per offline storage group, in id order.
        Map<Long, T> leaders = new TreeMap<>();
        Map<Long, GroupHistory> leaderHistories = new TreeMap<>();
        for (Map.Entry<T, Map<Long, GroupHistory>> archive : histories.entrySet()) {
            for (GroupHistory group : archive.getValue().values()) {
                if (onlineStorageGroups.contains(group.id)) {
                    continue;
                }
                GroupHistory best = leaderHistories.get(group.id);
                if (best == null || group.lastCommit > best.lastCommit) {
                    leaders.put(group.id, archive.getKey());
                    leaderHistories.put(group.id, group);
                }
            }
        }

        T first = null;
        long firstCommit = 0;
        for (Map.Entry<Long, T> leader : leaders.entrySet()) {
            GroupHistory group = leaderHistories.get(leader.getKey());
            notes.add(String.format("Storage group %s (id %d): leader %s at commit %d", group.name, group.id,
                    display(leader.getValue()), group.lastCommit));
            if (first == null || group.lastCommit > firstCommit) {
                first = leader.getValue();
                firstCommit = group.lastCommit;
            }
        }
        if (first == null) {
            // No offline storage group: any archive can go first.
            first = histories.keySet().iterator().next();
        }

        for (T archive : histories.keySet()) {
            List<String> led = new ArrayList<>();
            for (Map.Entry<Long, T> leader : leaders.entrySet()) {
                if (leader.getValue() == archive) {
                    led.add(leaderHistories.get(leader.getKey()).name);
                }
            }
            options.put(archive, Collections.singletonMap(LEADER_OPTION, led.isEmpty() ? "none" : String.join(",", led)));
        }
        if (onlineStorageGroups.isEmpty()) {
            notes.add("First archive: " + display(first));
        }
        return first;
    }

    /**
     * @return the explanation of the last {@link #selectLeaders()}, one line per entry
     */
    public List<String> getNotes() {
        return new ArrayList<>(notes);
    }

    /**
     * @return the engine options that {@link #selectLeaders()} set for the archive; empty for an
     *         archive without history
     */
    public Map<String, String> getOptions(T archive) {
        Map<String, String> archiveOptions = options.get(archive);
        return archiveOptions == null ? Collections.emptyMap() : archiveOptions;
    }

    private static String display(Object archive) {
        return archive instanceof HasShortString ? ((HasShortString) archive).toShortString() : String.valueOf(archive);
    }
}
