package com.bridarix.stubs;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Copies of archives while the database runs, and what an archive holds when no process runs on it, in the
 * stand-in, which writes nothing to disk: it only checks that a destination could be written on this host.
 * <ul>
 * <li>Admin InitiateHotCopy / InitiateHotCopyV2 (through the domain monitor, to the control node): each storage
 * manager named copies its archive to a new archive directory (type full), or adds a full backup, an incremental
 * or a journal copy to a backup set directory. The copy runs for {@link #copyMillis} (the system property
 * {@code standin.hotCopyMillis}, default 500 ms) and then holds the database: an SM can start on it. It fails when
 * a destination already holds an archive or backup sets of something else, is not empty, cannot be written on
 * this host, or is in use by another copy; when an incremental or journal copy has no full backup to add to; or
 * when a storage manager exits while copying.</li>
 * <li>Admin InitiatePruneSnapshots (to an SSM): the albums of its snapshots beyond MaxStorage bytes or older than
 * MaxAge microseconds are pruned. The SSM closes an album every second it runs, as big as the archive bytes it
 * writes in a second (see {@link StreamingService}).</li>
 * <li>The progress of each shows in the Summary of the processes taking part: {@code <HotCopy id=.. Status=..
 * BeginTimestamp=.. EndTimestamp=.. DestinationDirectory=.. Message=../>} and {@code <PruneSnapshots Status=..
 * BeginTimestamp=.. EndTimestamp=.. OutputFile=.. Message=../>}, Status running, completed or failed.</li>
 * <li>ProcessStart archiveHistory (on an agent): the storage groups an archive that no process runs on holds, each
 * with its LastCommit, the time in ms it was last written (its process exited, or a hot copy made it).</li>
 * </ul>
 */
final class HotCopyService {

    private static final List<String> HOT_COPY_TYPES = Arrays.asList("full", "incremental", "journal");

    private static final String RUNNING = "running";
    private static final String COMPLETED = "completed";
    private static final String FAILED = "failed";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /** How long a hot copy takes, in ms. */
    private final long copyMillis = Math.max(0, Long.getLong("standin.hotCopyMillis", 500));

    /** How long pruning takes, in ms. */
    private static final long PRUNE_MILLIS = 3 * DatabaseProcesses.STEP_MILLIS;

    /** How long an SSM writes into one album of snapshots before it closes it, in ms. */
    private static final long ALBUM_MILLIS = 1000;

    /** The progress of a hot copy or a pruning on one process, as its Summary shows it. */
    private static final class Progress {
        final String id;
        final String begin = now();
        final String destination;
        String end;
        String status = RUNNING;
        String message;

        Progress(String id, String destination) {
            this.id = id;
            this.destination = destination;
        }

        void finish(String finalStatus, String finalMessage) {
            status = finalStatus;
            message = finalMessage;
            end = now();
        }
    }

    /** One storage manager's part of a hot copy. */
    private static final class Part {
        final SimulatedDomain.Process source;
        /** The new archive directory, or null for a backup set. */
        final String archiveDir;
        final String journalDir;
        final String snapshotDir;
        final String backupSetDir;
        /** Why the part fails, or null. */
        String failure;

        Part(SimulatedDomain.Process source, String archiveDir, String journalDir, String snapshotDir,
                String backupSetDir) {
            this.source = source;
            this.archiveDir = blankToNull(archiveDir);
            this.journalDir = blankToNull(journalDir);
            this.snapshotDir = blankToNull(snapshotDir);
            this.backupSetDir = blankToNull(backupSetDir);
        }

        String destination() {
            return archiveDir != null ? archiveDir : backupSetDir;
        }
    }

    /** What an archive no process runs on holds. */
    private static final class ArchiveRecord {
        final long lastCommit;
        final Map<Long, String> storageGroups;

        ArchiveRecord(long lastCommit, Map<Long, String> storageGroups) {
            this.lastCommit = lastCommit;
            this.storageGroups = storageGroups;
        }
    }

    /** The backup sets in a directory, which holds those of one archive; there is one once a full copy ends. */
    private static final class BackupSets {
        final String database;
        final String archive;

        BackupSets(String database, String archive) {
            this.database = database;
            this.archive = archive;
        }
    }

    private final StandInBroker broker;

    private final SimulatedDomain domain;

    private final DatabaseProcesses processes;

    /** The last hot copy each process took part in, by pid. */
    private final Map<Integer, Progress> hotCopies = new HashMap<>();

    /** The last pruning of each SSM, by pid. */
    private final Map<Integer, Progress> prunes = new HashMap<>();

    /** The newest album each SSM has pruned, by pid. */
    private final Map<Integer, Long> prunedThrough = new HashMap<>();

    /** The destinations of the hot copies that are running. */
    private final Set<String> busy = new HashSet<>();

    /** What each archive held when its last process exited or a hot copy made it, by directory. */
    private final Map<String, ArchiveRecord> archiveRecords = new HashMap<>();

    /** The backup set directories, by directory. */
    private final Map<String, BackupSets> backupSets = new HashMap<>();

    HotCopyService(StandInBroker broker, DatabaseProcesses processes) {
        this.broker = broker;
        this.domain = broker.getDomain();
        this.processes = processes;
        domain.addExitListener(process -> {
            if (process.type.isArchive()) {
                // Told under the domain's lock: the storage groups are read on the timer.
                long exited = System.currentTimeMillis();
                broker.later(0, () -> archiveExited(process, exited));
            }
        });
    }

    // ---- hot copy

    /**
     * Admin InitiateHotCopy: the control node copies its own archive to DestinationArchiveDirectory (with
     * DestinationJournalDirectory and DestinationSnapshotDirectory when not blank), or into BackupSetDirectory.
     */
    Element initiateHotCopy(SimulatedDomain.Process process, Element request) {
        Part part = new Part(process, request.get("DestinationArchiveDirectory"),
                request.get("DestinationJournalDirectory"), request.get("DestinationSnapshotDirectory"),
                request.get("BackupSetDirectory"));
        return startHotCopy(process, request, Collections.singletonList(part));
    }

    /**
     * Admin InitiateHotCopyV2: one {@code <archive nodeId=.. (copyArchiveDir=.. [copyJournalDir=..]
     * [copySnapshotDir=..] | backupSetDir=..)/>} per storage manager of the database that copies its archive.
     */
    Element initiateHotCopyV2(SimulatedDomain.Process process, Element request) {
        List<Part> parts = new ArrayList<>();
        for (Element archive : request.getChildren()) {
            if (!archive.isNamed("archive")) {
                continue;
            }
            String nodeId = archive.get("nodeId", "");
            SimulatedDomain.Process source = domain.findProcess(process.database, nodeId);
            if (source == null) {
                return Handshake.error("Database " + process.database + " has no node " + nodeId);
            }
            parts.add(new Part(source, archive.get("copyArchiveDir"), archive.get("copyJournalDir"),
                    archive.get("copySnapshotDir"), archive.get("backupSetDir")));
        }
        if (parts.isEmpty()) {
            return Handshake.error("No archive to copy");
        }
        return startHotCopy(process, request, parts);
    }

    private Element startHotCopy(SimulatedDomain.Process control, Element request, List<Part> parts) {
        String id = request.get("id", "").trim();
        String type = request.get("HotCopyType", "full");
        boolean snapshots = request.get("FirstSnapshot") != null || request.get("MinAlbum") != null;
        if (id.isEmpty()) {
            return Handshake.error("Missing hot copy id");
        }
        if (!HOT_COPY_TYPES.contains(type)) {
            return Handshake.error("Unknown hot copy type " + type);
        }
        Set<String> destinations = new HashSet<>();
        for (Part part : parts) {
            SimulatedDomain.Process source = part.source;
            if (!source.type.isArchive()) {
                return Handshake.error("Node " + source.nodeId + " is not a storage manager");
            }
            if (!source.state.equals("RUNNING")) {
                return Handshake.error("Node " + source.nodeId + " is " + source.state);
            }
            if (part.destination() == null) {
                return Handshake.error("No destination directory for node " + source.nodeId);
            }
            if (part.archiveDir != null && part.backupSetDir != null) {
                return Handshake.error("Node " + source.nodeId
                        + " copies either to an archive directory or to a backup set directory");
            }
            if (part.archiveDir != null && !type.equals("full")) {
                return Handshake.error("A " + type + " hot copy goes to a backup set directory");
            }
            if (snapshots && source.type != SimulatedDomain.ProcessType.SSM) {
                return Handshake.error("Node " + source.nodeId
                        + " is not a snapshot storage manager: only those copy albums or snapshots");
            }
            for (String directory : Arrays.asList(part.destination(), part.journalDir, part.snapshotDir)) {
                if (directory != null && !destinations.add(directory)) {
                    return Handshake.error("Directory " + directory + " is named twice");
                }
            }
        }
        synchronized (this) {
            Progress running = hotCopies.get(control.pid);
            if (running != null && running.status.equals(RUNNING)) {
                return Handshake.error("Hot copy " + running.id + " is running on node " + control.nodeId);
            }
            for (Part part : parts) {
                part.failure = failure(part, type);
            }
            busy.addAll(destinations);
            String controlDestination = null;
            for (Part part : parts) {
                hotCopies.put(part.source.pid, new Progress(id, part.destination()));
                controlDestination = part.source == control ? part.destination() : controlDestination;
            }
            hotCopies.put(control.pid, new Progress(id, controlDestination));
        }
        for (Part part : parts) {
            if (part.failure != null) {
                broker.later(DatabaseProcesses.STEP_MILLIS, () -> finishHotCopy(control, parts, type, destinations));
                return new Element("ChorusActionStarted");
            }
        }
        broker.later(copyMillis, () -> finishHotCopy(control, parts, type, destinations));
        return new Element("ChorusActionStarted");
    }

    /**
     * Why a part of a hot copy cannot be done, judged when it starts, or null. Called with the lock held.
     */
    private String failure(Part part, String type) {
        String database = part.source.database;
        for (String directory : Arrays.asList(part.destination(), part.journalDir, part.snapshotDir)) {
            if (directory != null && busy.contains(directory)) {
                return "Directory " + directory + " is in use by another hot copy";
            }
        }
        String destination = part.destination();
        String holds = domain.getArchiveDatabase(destination);
        if (holds != null) {
            return "Directory " + destination + " already holds an archive of database " + holds;
        }
        BackupSets sets = backupSets.get(destination);
        if (part.archiveDir != null) {
            if (sets != null) {
                return "Directory " + destination + " holds backup sets of database " + sets.database;
            }
            String problem = emptyDirectoryProblem(destination);
            if (problem != null) {
                return problem;
            }
        } else {
            if (sets != null && !sets.database.equals(database)) {
                return "Backup set directory " + destination + " holds backups of database " + sets.database;
            }
            if (sets != null && !sets.archive.equals(part.source.archiveDir)) {
                return "Backup set directory " + destination + " holds backups of archive " + sets.archive;
            }
            if (!type.equals("full") && sets == null) {
                return "Backup set directory " + destination + " holds no full backup of database " + database;
            }
            String problem = writeProblem(destination);
            if (problem != null) {
                return problem;
            }
        }
        for (String directory : Arrays.asList(part.journalDir, part.snapshotDir)) {
            String problem = directory == null ? null : emptyDirectoryProblem(directory);
            if (problem != null) {
                return problem;
            }
        }
        return null;
    }

    /**
     * Ends a hot copy: a part that failed fails it; otherwise, unless a storage manager has exited meanwhile, each
     * new archive holds the database and each backup set directory has its new backup.
     */
    private void finishHotCopy(SimulatedDomain.Process control, List<Part> parts, String type,
            Set<String> destinations) {
        long now = System.currentTimeMillis();
        Map<Part, Map<Long, String>> groups = new LinkedHashMap<>();
        for (Part part : parts) {
            if (part.failure == null && domain.getProcess(part.source.pid) != part.source) {
                part.failure = "Node " + part.source.nodeId + " exited during the hot copy";
            }
            groups.put(part, processes.storageGroupsOf(part.source));
        }
        String failure = null;
        for (Part part : parts) {
            failure = failure != null ? failure : part.failure;
        }
        synchronized (this) {
            busy.removeAll(destinations);
            // The control node reports the whole copy; each other node its own part.
            hotCopies.get(control.pid).finish(failure != null ? FAILED : COMPLETED, failure);
            for (Part part : parts) {
                Progress progress = hotCopies.get(part.source.pid);
                if (failure == null) {
                    if (part.archiveDir != null) {
                        domain.putArchive(part.archiveDir, part.source.database);
                        archiveRecords.put(part.archiveDir, new ArchiveRecord(now, groups.get(part)));
                    } else if (type.equals("full")) {
                        backupSets.computeIfAbsent(part.backupSetDir,
                                dir -> new BackupSets(part.source.database, part.source.archiveDir));
                    }
                }
                if (progress.status.equals(RUNNING) && failure == null) {
                    progress.finish(COMPLETED, null);
                } else if (progress.status.equals(RUNNING)) {
                    progress.finish(FAILED, part.failure != null ? part.failure : "Hot copy aborted: " + failure);
                }
            }
        }
    }

    // ---- prune snapshots

    /**
     * Admin InitiatePruneSnapshots File=.. MaxStorage=.. MaxAge=..: an SSM prunes the oldest albums of its
     * snapshots, keeping the newest that together take at most MaxStorage bytes and are at most MaxAge
     * microseconds old (0: no limit); the pruned albums go to File.
     */
    Element initiatePruneSnapshots(SimulatedDomain.Process process, Element request) {
        String file = blankToNull(request.get("File"));
        long maxStorage;
        long maxAge;
        try {
            maxStorage = Long.parseLong(request.get("MaxStorage", "0"));
            maxAge = Long.parseLong(request.get("MaxAge", "0"));
        } catch (NumberFormatException e) {
            return Handshake.error("Bad MaxStorage or MaxAge");
        }
        if (process.type != SimulatedDomain.ProcessType.SSM) {
            return Handshake.error("Node " + process.nodeId + " is not a snapshot storage manager");
        }
        if (!process.state.equals("RUNNING")) {
            return Handshake.error("Node " + process.nodeId + " is " + process.state);
        }
        if (file == null) {
            return Handshake.error("Missing File");
        }
        if (maxStorage < 0 || maxAge < 0 || maxStorage == 0 && maxAge == 0) {
            return Handshake.error("MaxStorage or MaxAge must be greater than zero");
        }
        String failure = fileProblem(file);
        synchronized (this) {
            Progress running = prunes.get(process.pid);
            if (running != null && running.status.equals(RUNNING)) {
                return Handshake.error("Node " + process.nodeId + " is pruning its snapshots already");
            }
            prunes.put(process.pid, new Progress(null, file));
        }
        broker.later(failure != null ? DatabaseProcesses.STEP_MILLIS : PRUNE_MILLIS,
                () -> finishPrune(process, maxStorage, maxAge, failure));
        return new Element("ChorusActionStarted");
    }

    /**
     * Ends a pruning: the SSM has closed an album each second it has run, each as big as its archive writes in a
     * second; the newest albums within both limits stay, the older ones are pruned.
     */
    private void finishPrune(SimulatedDomain.Process process, long maxStorage, long maxAge, String failure) {
        if (failure == null && domain.getProcess(process.pid) != process) {
            failure = "Node " + process.nodeId + " exited while pruning";
        }
        long uptimeMillis = 0;
        long albumBytes = 0;
        if (failure == null) {
            Map<String, Number> figures = broker.getStreaming().processFigures(process, System.currentTimeMillis());
            uptimeMillis = figures.get("Uptime").longValue() * 1000;
            long commits = figures.get("Commits").longValue();
            albumBytes = commits * StreamingService.ARCHIVE_WRITE_BYTES * ALBUM_MILLIS / Math.max(1000, uptimeMillis);
        }
        synchronized (this) {
            Progress progress = prunes.get(process.pid);
            if (failure != null) {
                progress.finish(FAILED, failure);
                return;
            }
            long closed = uptimeMillis / ALBUM_MILLIS;
            long first = prunedThrough.getOrDefault(process.pid, 0L) + 1;
            long keptBytes = 0;
            long oldestKept = closed + 1;
            // The newest album first; the first one beyond a limit is pruned with every older one.
            for (long album = closed; album >= first; album--) {
                long ageMicros = (uptimeMillis - album * ALBUM_MILLIS) * 1000;
                if (maxStorage > 0 && keptBytes + albumBytes > maxStorage || maxAge > 0 && ageMicros > maxAge) {
                    break;
                }
                keptBytes += albumBytes;
                oldestKept = album;
            }
            long pruned = oldestKept - first;
            prunedThrough.put(process.pid, oldestKept - 1);
            progress.finish(COMPLETED, String.format("%d albums pruned (%d bytes), %d retained (%d bytes)",
                    pruned, pruned * albumBytes, closed - oldestKept + 1, keptBytes));
        }
    }

    // ---- Summary

    /**
     * Adds to the Summary of a process its last hot copy and, for an SSM, its last pruning.
     */
    synchronized void summary(SimulatedDomain.Process process, Element summary) {
        Progress hotCopy = hotCopies.get(process.pid);
        if (hotCopy != null) {
            summary.add("HotCopy")
                    .set("id", hotCopy.id)
                    .set("Status", hotCopy.status)
                    .set("BeginTimestamp", hotCopy.begin)
                    .set("EndTimestamp", hotCopy.end)
                    .set("DestinationDirectory", hotCopy.destination)
                    .set("Message", hotCopy.message);
        }
        Progress prune = prunes.get(process.pid);
        if (prune != null) {
            summary.add("PruneSnapshots")
                    .set("Status", prune.status)
                    .set("BeginTimestamp", prune.begin)
                    .set("EndTimestamp", prune.end)
                    .set("OutputFile", prune.destination)
                    .set("Message", prune.message);
        }
    }

    // ---- archive history

    /**
     * ProcessStart archiveHistory with the options --archive DIR and --database DB[@BROKER]: the reply is
     * {@code <ArchiveHistory ArchiveDir=.. Database=..><StorageGroup Id=.. Name=.. LastCommit=../>..
     * </ArchiveHistory>}, or an Error when no process may start on the archive as it is.
     */
    void archiveHistory(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (Element option : request.getChildren()) {
            if (option.isNamed("Option") && option.get("option") != null) {
                options.put(option.get("option"), option.get("value", ""));
            }
        }
        String archive = blankToNull(options.get("--archive"));
        String database = blankToNull(options.get("--database"));
        if (archive == null || database == null) {
            connection.send(Handshake.error("Options --archive and --database are required"));
            return;
        }
        database = database.split("@", 2)[0];
        for (SimulatedDomain.Process process : domain.getProcesses()) {
            if (archive.equals(process.archiveDir)) {
                connection.send(Handshake.error("Archive " + archive + " is in use by process " + process.pid));
                return;
            }
        }
        String holds = domain.getArchiveDatabase(archive);
        if (!database.equals(holds)) {
            connection.send(Handshake.error("Archive " + archive + " does not hold database " + database));
            return;
        }
        ArchiveRecord record;
        synchronized (this) {
            record = archiveRecords.get(archive);
        }
        Map<Long, String> groups = record != null ? record.storageGroups
                : Collections.singletonMap(1L, DatabaseProcesses.UNPARTITIONED);
        Element history = new Element("ArchiveHistory").set("ArchiveDir", archive).set("Database", database);
        for (Map.Entry<Long, String> group : groups.entrySet()) {
            history.add("StorageGroup")
                    .set("Id", group.getKey())
                    .set("Name", group.getValue())
                    .set("LastCommit", record != null ? record.lastCommit : 0);
        }
        connection.send(history);
    }

    /**
     * An archive process has exited: its archive was last written then, and holds the storage groups it held.
     */
    private void archiveExited(SimulatedDomain.Process process, long exited) {
        Map<Long, String> groups = new TreeMap<>(processes.storageGroupsOf(process));
        synchronized (this) {
            archiveRecords.put(process.archiveDir, new ArchiveRecord(exited, groups));
        }
    }

    // ---- helpers

    /**
     * Why a new archive directory cannot be made at a path on this host, or null: it may be an empty directory,
     * or a path that can be made under a writable directory.
     */
    private static String emptyDirectoryProblem(String directory) {
        String problem = writeProblem(directory);
        if (problem != null) {
            return problem;
        }
        Path path = Paths.get(directory);
        if (Files.isDirectory(path)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
                if (entries.iterator().hasNext()) {
                    return "Directory " + directory + " is not empty";
                }
            } catch (IOException e) {
                return "Cannot read directory " + directory + ": " + e.getMessage();
            }
        }
        return null;
    }

    /**
     * Why a directory cannot be written to (or made) on this host, or null.
     */
    private static String writeProblem(String directory) {
        Path path;
        try {
            path = Paths.get(directory).toAbsolutePath();
        } catch (InvalidPathException e) {
            return "Bad directory " + directory;
        }
        if (Files.exists(path)) {
            return !Files.isDirectory(path) ? directory + " is not a directory"
                    : !Files.isWritable(path) ? "Directory " + directory + " is not writable" : null;
        }
        return parentProblem(directory, path);
    }

    /**
     * Why a file cannot be written on this host, or null.
     */
    private static String fileProblem(String file) {
        Path path;
        try {
            path = Paths.get(file).toAbsolutePath();
        } catch (InvalidPathException e) {
            return "Bad file name " + file;
        }
        if (Files.exists(path)) {
            return Files.isDirectory(path) ? file + " is a directory"
                    : !Files.isWritable(path) ? "File " + file + " is not writable" : null;
        }
        return parentProblem(file, path);
    }

    /**
     * Why a path that does not exist cannot be made, or null: what exists of its parents must be a writable
     * directory.
     */
    private static String parentProblem(String name, Path path) {
        Path parent = path.getParent();
        while (parent != null && !Files.exists(parent)) {
            parent = parent.getParent();
        }
        if (parent == null || !Files.isDirectory(parent) || !Files.isWritable(parent)) {
            return "Cannot create " + name + ": " + parent + " is not a writable directory";
        }
        return null;
    }

    private static String blankToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String now() {
        return TIME.format(Instant.now());
    }

}
