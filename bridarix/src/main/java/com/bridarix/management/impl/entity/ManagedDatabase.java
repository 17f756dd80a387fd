/*
 * Represents one database of a managed domain, named by its domain and database names, and tracks
 * the processes currently serving it. processNotification adds and removes processes under this
 * object's monitor and calls notifyAll. That wakes waitForActive and softShutdown, which wait on
 * the same monitor, and registered ProcessListeners are told afterwards. Database-wide actions go
 * out as "Connect" requests with service name ChorusManagement through the domain's sendMessage.
 * Hot copy and snapshot pruning go as management messages to one chosen process through its
 * agent's domain entry broker, and checkManagementResponse checks the reply. Equality and hashing
 * depend only on the display name.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.DbDescription;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.entity.HotCopyArchive;
import com.bridarix.management.entity.Process;
import com.bridarix.management.entity.ProcessFilter;
import com.bridarix.management.entity.ProcessListener;
import com.bridarix.management.entity.StorageGroup;
import com.bridarix.stats.metrics.Metric;
import com.bridarix.stats.metrics.MetricPoint;
import com.bridarix.stats.metrics.Range;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

class ManagedDatabase extends AbstractAlarmingEntity implements Database, InternalDatabase {
    private final String name;
    private final ManagedDomain domain;
    private final String displayName;
    /**
     * Cached hash of displayName, so it agrees with equals, which compares displayName alone.
     */
    private final int hash;
    /**
     * A ConcurrentSkipListSet with no comparator needs Process elements to be Comparable. Its
     * weakly consistent iterators let the search and shutdown loops run without the lock while
     * notifications change the set.
     */
    private final Set<Process> processes = new ConcurrentSkipListSet<>();
    /**
     * Iterated by processNotification outside the lock, so adds during a notification are
     * tolerated; adding the same listener twice makes it be called twice.
     */
    private final Collection<ProcessListener> listeners = new ConcurrentLinkedQueue<>();

    ManagedDatabase(String name, ManagedDomain domain) {
        this.name = name;
        this.domain = domain;
        // For example, domain "d1" and database "db" give "d1:db", which is used by toString,
        // equals and hashCode.
        this.displayName = domain.getName() + ":" + name;
        this.hash = displayName.hashCode();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Domain getDomain() {
        return domain;
    }

    @Override
    public Set<Process> getProcesses() {
        // A read-only view, not a snapshot, so callers see later adds and removes.
        return Collections.unmodifiableSet(processes);
    }

    @Override
    public boolean isActive() {
        // if any processes exist for this database then it is active...
        return !processes.isEmpty();
    }

    @Override
    public void waitForActive(int timeout) throws InterruptedException, IOException {
        // Fast path that avoids taking the monitor when a process is already present.
        if (isActive()) {
            return;
        }

        ClientSession.RequestTimer timer = new ClientSession.RequestTimer();
        synchronized (this) {
            // A timeout of 0 means wait with no limit; the short-circuit then skips reading the
            // timer. With timeout 100 and 30 elapsed, the wait is for the remaining 70. isActive
            // is re-checked under the monitor, so an add notified between the fast check and
            // wait() cannot be missed, and spurious wakeups simply loop.
            for (long elapsedTime = 0; timeout == 0 || (elapsedTime = timer.getElapsedTime()) < timeout; ) {
                if (isActive()) {
                    return;
                }
                if (timeout == 0) {
                    wait();
                } else {
                    wait(timeout - elapsedTime);
                }
            }
        }

        // Reached only with a positive timeout once the elapsed time reaches it.
        throw new IOException("Timeout expired before database became active");
    }

    @Override
    public void updateConfiguration(String param, String value) throws IOException {
        // The parameter name goes in the Name attribute; a null value leaves the tag with no text.
        Tag optionTag = TagFactory.createTag("Option");
        optionTag.addAttribute("Name", param);
        if (value != null) {
            optionTag.setText(value);
        }

        sendChorusMessageNoWait("UpdateConfiguration", optionTag);
    }

    @Override
    public void addProcessListener(ProcessListener listener) {
        listeners.add(listener);
    }

    @Override
    public void quiesce() throws IOException {
        sendChorusMessageNoWait("Quiesce", null);
    }

    @Override
    public void unquiesce() throws IOException {
        sendChorusMessageNoWait("Unquiesce", null);
    }

    @Override
    public void shutdown() throws IOException {
        try {
            // A local timeout of 0 makes softShutdown return before any wait, so no interruption
            // can arise here.
            shutdown(0);
        } catch (InterruptedException e) {
            // not expected when not waiting
        }
    }

    @Override
    public boolean shutdown(long localTimeout) throws IOException, InterruptedException {
        // A remote timeout of 0 is passed to each process's soft-shutdown request.
        return softShutdown(localTimeout, 0);
    }

    @Override
    public boolean softShutdown(long localTimeout, long remoteTimeout) throws IOException,
            InterruptedException {
        // Both timeouts must be zero or more, and the local one at least the remote one: local
        // 1000 with remote 2000 is rejected, while equal values pass.
        if (localTimeout < 0 || remoteTimeout < 0) {
            throw new IllegalArgumentException("Timeout cannot be negative");
        }
        if (localTimeout < remoteTimeout) {
            throw new IllegalArgumentException(String.format(
                "Local timeout %d must be longer than remote timeout %d", localTimeout,
                remoteTimeout));
        }

        // first issue a soft shutdown on all the TEs...
        Set<Process> archiveNodes = null;
        // Transactional processes get their request first. Every other process is set aside so
        // that it is asked only after all transactional ones.
        for (Process p : processes) {
            if (p.isTransactional()) {
                p.requestSoftShutdown(remoteTimeout, false);
            } else {
                if (archiveNodes == null) {
                    archiveNodes = new HashSet<Process>();
                }
                archiveNodes.add(p);
            }
        }

        // and follow up with a soft shutdown on all the SMs
        if (archiveNodes != null) {
            for (Process p : archiveNodes) {
                p.requestSoftShutdown(remoteTimeout, false);
            }
        }

        // With no local timeout the requests are only issued, and false means the shutdown is
        // unconfirmed.
        if (localTimeout == 0) {
            // tell the caller shutdown is not confirmed...
            return false;
        }
        synchronized (this) {
            // The processes may all have ended before this point, when nothing will wake the wait.
            if (!isActive()) {
                return true;
            }
            // For example, now 10000 and localTimeout 5000 give deadline 15000. After each wakeup
            // the remaining time is recomputed, so an add notification or a spurious wakeup only
            // shortens the next wait.
            long now = System.currentTimeMillis();
            long deadline = now + localTimeout;
            while (now < deadline) {
                wait(deadline - now);
                if (!isActive()) {
                    // tell the caller this database is in fact shutdown...
                    return true;
                }
                now = System.currentTimeMillis();
            }

            // tell the caller this database is not yet shutdown...
            return false;
        }
    }

    @Override
    public Process requestHotCopy(UUID id, Long minAlbum, Long maxAlbum, Long firstSnapshot,
            Long lastSnapshot, List<HotCopyArchive> archives, boolean oldStyle, String hcType,
            int testMode) throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Service", "Admin");
        request.addAttribute("HotCopyType", hcType);
        request.addAttribute("id", id.toString());
        // A complete snapshot pair takes priority over an album pair; if only one value of a pair
        // is given, that pair is left out.
        if (firstSnapshot != null && lastSnapshot != null) {
            request.addAttribute("FirstSnapshot", Long.toString(firstSnapshot.longValue()));
            request.addAttribute("LastSnapshot", Long.toString(lastSnapshot.longValue()));
        } else if (minAlbum != null && maxAlbum != null) {
            request.addAttribute("MinAlbum", Long.toString(minAlbum.longValue()));
            request.addAttribute("MaxAlbum", Long.toString(maxAlbum.longValue()));
        }

        // Send the message to the first process in the list
        Process target = archives.get(0).process;

        // The single-archive form sets BackupSetDirectory when a backup set is given. Otherwise it
        // sets the destination directories, with a missing journal or snapshot directory sent as
        // an empty string.
        if (oldStyle && archives.size() == 1) {
            // one archive, and the SM is old so provide single archive info..
            request.addAttribute("Type", "InitiateHotCopy");
            HotCopyArchive ar = archives.get(0);
            if (ar.backupSetDir != null) {
                request.addAttribute("BackupSetDirectory", ar.backupSetDir);
            } else {
                request.addAttribute("DestinationArchiveDirectory", ar.copyArchiveDir);
                request.addAttribute("DestinationJournalDirectory",
                    ar.copyJournalDir != null ? ar.copyJournalDir : "");
                request.addAttribute("DestinationSnapshotDirectory",
                    ar.copySnapshotDir != null ? ar.copySnapshotDir : "");
            }
        } else {
            // multiple archives, and/or new style request
            request.addAttribute("Type", "InitiateHotCopyV2");
            // Each archive becomes an "archive" child carrying its process's node id. Blank
            // journal or snapshot directories are omitted rather than sent empty.
            for (HotCopyArchive ar : archives) {
                Tag arTag = TagFactory.createTag("archive");
                arTag.addAttribute("nodeId", String.valueOf(ar.process.getNodeId()));
                if (ar.backupSetDir != null) {
                    arTag.addAttribute("backupSetDir", ar.backupSetDir);
                } else {
                    arTag.addAttribute("copyArchiveDir", ar.copyArchiveDir);
                    if (!StringUtils.isBlank(ar.copyJournalDir)) {
                        arTag.addAttribute("copyJournalDir", ar.copyJournalDir);
                    }
                    if (!StringUtils.isBlank(ar.copySnapshotDir)) {
                        arTag.addAttribute("copySnapshotDir", ar.copySnapshotDir);
                    }
                }
                request.addChild(arTag);
            }
        }

        request.addAttribute("TestMode", Integer.toString(testMode));

        System.out.format("Hot copy control node: host %s pid %d\n", target.getAgent()
            .getHostAddress(), target.getPid());

        // The request goes to the first archive's process, which is returned to the caller once
        // the reply shows the action started.
        Tag result = ((ConnectedBroker)target.getAgent().getDomain().getEntryBroker())
            .sendManagementMessage(request, target, true);
        checkManagementResponse(result);

        return target;
    }

    @Override
    public Process requestPruneSnapshots(String file, long maxStorage, long maxAge,
            Process target) throws IOException {
        // Only the case where both limits are zero is rejected here; one nonzero limit is enough.
        if (maxStorage == 0 && maxAge == 0) {
            throw new IllegalArgumentException(
                "At least one of maxStorage or maxAge must be provided and be greater than zero");
        }

        Tag request = TagFactory.createTag("Request");
        request.addAttribute("File", file);
        request.addAttribute("MaxStorage", Long.toString(maxStorage));
        request.addAttribute("MaxAge", Long.toString(maxAge));
        request.addAttribute("Service", "Admin");
        request.addAttribute("Type", "InitiatePruneSnapshots");

        Tag result = ((ConnectedBroker)target.getAgent().getDomain().getEntryBroker())
            .sendManagementMessage(request, target, true);
        checkManagementResponse(result);
        return target;
    }

    /**
     * Prefers a ChorusActionStarted child and falls back to an Error child. The reply must be a
     * ManagementResponse holding one of them, and an Error fails with its text attribute, or
     * "unknown error" when that is absent.
     */
    private static void checkManagementResponse(Tag result) {
        Tag response = result.findChild("ChorusActionStarted");
        if (response == null) {
            response = result.findChild("Error");
        }

        Preconditions.checkArgument(result.isNamed("ManagementResponse") && response != null,
            "Unexpected response: " + result);
        Preconditions.checkArgument(response.isNamed("ChorusActionStarted"),
            response.getAttribute("text", "unknown error"));
    }

    @Override
    public Tag validate() throws IOException {
        // Passes a timeout of 0 to domain.sendMessage, unlike the fixed 5000 used by the no-wait
        // actions.
        return sendChorusMessage("Validate", null, 0);
    }

    @Override
    public void requestGarbageCollection(long targetMinMemory) throws IOException {
        Tag minMemoryTag = TagFactory.createTag("MinMemory");
        minMemoryTag.setText(Long.toString(targetMinMemory));
        sendChorusMessage("RequestGarbageCollection", minMemoryTag, 0);
    }

    @Override
    public void deleteStorageGroup(String sgName) throws IOException {
        Tag sgNameTag = TagFactory.createTag("StorageGroupName");
        sgNameTag.setText(sgName);

        Tag response = sendChorusMessage("DeleteStorageGroup", sgNameTag, 0);
        // An Error child in the reply is turned into an IOException carrying its text, or
        // "Unknown".
        Tag error = response.findChild("Error");
        if (null != error) {
            throw new IOException(error.getAttribute("text", "Unknown"));
        }
    }

    @Override
    public boolean hasStorageManagers() {
        // Any non-transactional process counts as a storage manager, matching the split used in
        // softShutdown.
        for (Process process : processes) {
            if (!process.isTransactional()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DbDescription getDescription() throws IOException {
        return new DbDescriptionImpl(name, domain);
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for null before the identity shortcut.
        if (!(o instanceof ManagedDatabase)) {
            return false;
        } else if (o == this) {
            return true;
        } else {
            return ((ManagedDatabase)o).displayName.equals(displayName);
        }
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * The set is changed and notifyAll is called under the monitor that softShutdown and
     * waitForActive wait on.
     * Listeners are called outside that lock. A duplicate add returns without telling listeners.
     * An end is always reported, even for a process not in the set.
     */
    void processNotification(Process p, boolean ended, String reason) {
        if (ended) {
            synchronized (this) {
                processes.remove(p);
                if (processes.isEmpty()) {
                    // signal to any threads waiting for the database to become
                    // inactive...
                    notifyAll();
                }
            }
        } else {
            synchronized (this) {
                if (!processes.add(p)) {
                    return;
                }
                // signal to any threads waiting for the database to become active...
                notifyAll();
            }
        }
        for (ProcessListener listener : listeners) {
            if (ended) {
                listener.processEnded(p, reason);
            } else {
                listener.processAvailable(p);
            }
        }
    }

    /**
     * Status updates leave the process set unchanged, so no lock is taken and no waiter is woken.
     */
    void processChangeNotification(Process p, String status) {
        for (ProcessListener listener : listeners) {
            listener.processStatusUpdated(p, status);
        }
    }

    Tag sendChorusMessage(String action) throws IOException {
        return sendChorusMessage(action, null, 0);
    }

    void sendChorusMessageNoWait(String action, Tag child) throws IOException {
        // Every no-wait action (configuration, quiesce, unquiesce) uses the same fixed 5000
        // timeout.
        sendChorusMessage(action, child, 5000);
    }

    /**
     * Builds a Connect request with the Database and Action attributes and an optional child, and
     * returns the domain's reply.
     */
    Tag sendChorusMessage(String action, Tag child, int timeout) throws IOException {
        Tag request = TagFactory.createTag("Connect");
        request.addAttribute("Database", name);
        request.addAttribute("Action", action);
        if (child != null) {
            request.addChild(child);
        }
        return domain.sendMessage("ChorusManagement", request, timeout);
    }

    @Override
    public Map<String, List<MetricPoint>> getMetrics(Metric metric, Range range, String breakdownBy,
            String aggrFunc) throws IOException, XmlException {
        // Delegates to the domain with the same arguments; nothing here narrows the query to this
        // database.
        return domain.getMetrics(metric, range, breakdownBy, aggrFunc);
    }

    @Override
    public List<StorageGroup> getStorageGroups() throws IOException {
        // Query the storage groups from any running process of this database.
        ConnectedProcess target = (ConnectedProcess)findActiveProcess();
        if (null == target) {
            return null;
        }
        return target.getDatabaseStorageGroups();
    }

    @Override
    public Process findProcessByNodeId(long nodeId) {
        // Returns the first process in set order with that node id, or null.
        for (Process p : getProcesses()) {
            if (p.getNodeId() == nodeId) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Set<Process> findProcessesByFilter(ProcessFilter filter) {
        // A new mutable set is returned on each call, and it is empty when nothing matches.
        Set<Process> resultSet = new HashSet<Process>();

        for (Process process : processes) {
            if (filter.matches(process)) {
                resultSet.add(process);
            }
        }

        return resultSet;
    }

    @Override
    public Process findProcessByFilter(ProcessFilter filter) {
        // Returns the first match in the set's sorted order, or null when no process matches.
        for (Process process : processes) {
            if (filter.matches(process)) {
                return process;
            }
        }

        return null;
    }

    private Process findActiveProcess() {

        for (Process process : processes) {
            if (process.getStatus().equals("RUNNING")) {
                return process;
            }
        }

        return null;
    }

}
