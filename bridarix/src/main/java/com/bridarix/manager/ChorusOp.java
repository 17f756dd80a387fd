/*
 * Runs the per-database administrative commands listed in Type against a database of the current
 * domain, one ChorusOp instance per command. The command's row in inputSpecs drives both the help
 * text and the parameter prompts. doAction resolves the database and dispatches on the type, and
 * for the non-hot-copy commands it can wait until every process of the database reports the
 * expected status. Hot copy goes through requestHotCopy. It validates the options, then builds one
 * HotCopyArchive per target process, either from a JSON plan or from host/pid parameters. It then
 * submits the request under a fresh UUID and polls its status until it finishes.
 */
package com.bridarix.manager;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.HotCopyArchive;
import com.bridarix.management.impl.entity.InternalDatabase;
import com.bridarix.management.utils.HotCopyEligibleProcessFilter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class ChorusOp extends AbstractOperation {

    /**
     * Declaration order matters because ordinal() indexes inputSpecs. A new constant needs a row
     * at the same position: appended without one, getHelp and doAction throw
     * ArrayIndexOutOfBoundsException, and inserted mid-list, every later row misaligns.
     */
    enum Type {
        QUIESCE,
        UNQUIESCE,
        VALIDATE,
        REQUESTGC,
        UPDATECONFIG /*(symbolic param name) (value)*/,
        HOTCOPY
    };

    // map of parameters for each operation type, with index 0 corresponding to QUIESCE, etc.
    // Array slots: user label, short param, type, [ required | optional | hidden ], dependent parameter
    private static final String[][][] inputSpecs = {
            { { "Timeout (ms/s/m/h/d/w)", "timeout", "duration", "optional", null } },
            { { "Timeout (ms/s/m/h/d/w)", "timeout", "duration", "optional", null } },
            new String[][] {},
            { { "Minimum memory size", "minMemory", "bytes", "optional", null } },
            { { "Name", "name", "parameter-name", "required", null },
                    { "Value", "value", "value", "required", null } },
            { { "Hot copy type", "type", "type", "optional", null },
                    { "Snapshot to copy, or firstSnapshot-lastSnapshot", "snapshot", "number[-number]", "optional", null },
                    { "Album to copy, or firstAlbum-lastAlbum, 0 means current state", "album", "number[-number]", "optional", null },
                    { "Hot copy plan", "plan", "plan", "optional", "destinationArchiveDirectory" }, // either a JSONObject string or @filename
                    { "Destination directory", "destinationArchiveDirectory", "pathname", "optional", "plan" },
                    { "Destination journal directory", "destinationJournalDirectory", "pathname", "optional", "plan" },
                    { "Destination snapshot directory", "destinationSnapshotDirectory", "pathname", "optional", "plan" },
                    { "Backup set directory", "backupSetDirectory", "pathname", "optional", "plan" },
                    { "Storage Manager host", "host", "host", "optional", "plan" },
                    { "Storage Manager process id", "pid", "pid", "optional", "plan" },
                    { "Timeout (ms/s/m/h/d/w)", "timeout", "duration", "optional", null },
                    { "Test Mode (internal use only)", "testMode", "number", "hidden", null }
            },
    };

    /**
     * Selects both the inputSpecs row and the doAction branch; its lowercase name is also the
     * operation name handed to the superclass.
     */
    private final Type type;

    public ChorusOp(ManagementContext context, Type type) {
        super(type.name().toLowerCase(), context);
        this.type = type;
    }

    @Override
    public String getHelp() {
        // Yields for example "quiesce database {dbname} [ $timeout ]" or "updateconfig database
        // {dbname} $name $value"; optional parameters are bracketed and hidden ones such as
        // testMode are omitted.
        StringBuilder result = new StringBuilder(type.name().toLowerCase());
        result.append(" database {dbname}");
        for (String[] spec : inputSpecs[type.ordinal()]) {
            if (!spec[3].equals("hidden")) {
                String option = spec[1];
                boolean optional = spec[3].equals("optional");

                result.append(" ");
                if (optional)
                    result.append("[ ");
                result.append("$").append(option);
                if (optional)
                    result.append(" ]");
            }
        }

        return result.toString();
    }

    @Override
    public String doAction(String modifier, Iterable<String> args) {
        if (!modifier.equals("database"))
            throw new IllegalArgumentException("Unknown target: " + modifier);

        final List<InputSpec> specList = new ArrayList<InputSpec>();
        for (final String[] spec : inputSpecs[type.ordinal()]) {
            // Required parameters get a null default and every other kind an empty string; the
            // fifth slot is passed on unchanged as the dependent parameter.
            final boolean required = spec[3].equals("required");
            final boolean hidden = spec[3].equals("hidden");
            String prompt = hidden ? null : spec[0];
            String defaultValue;

            defaultValue = required ? null : "";

            final String withoutParam = spec[4];

            specList.add(new InputSpec(prompt, spec[1], defaultValue, withoutParam));
        }
        // The database name is read as the "database" parameter on top of these specs, which is
        // why no row in inputSpecs lists it.
        final OperationParams params = getInputs("database", args, specList);
        String dbName = params.getRequiredParam("database");
        Database db = getContext().getCurrentDomain().getDatabase(dbName);
        Preconditions.checkArgument(db != null, "Unknown database: " + dbName);

        try {
            // An IOException from any branch, including agent lookups inside requestHotCopy,
            // surfaces as a single "Request failed" error.
            switch (type) {
                case QUIESCE:
                    db.quiesce();
                    break;

                case UNQUIESCE:
                    db.unquiesce();
                    break;

                case VALIDATE:
                    ((InternalDatabase)db).validate();
                    return "Database validation is not supported in this version";

                case UPDATECONFIG:
                    db.updateConfiguration(params.getParam("name"), params.getParam("value"));
                    break;

                case REQUESTGC:
                    ((InternalDatabase)db).requestGarbageCollection(params.getOptionalDataSizeParam("minMemory", -1L));
                    break;

                // Hot copy returns its own status message and never reaches the process wait
                // below; it reads its own timeout.
                case HOTCOPY:
                    return requestHotCopy(db, params);

                default:
                    break;
            }
        } catch (IOException ioe) {
            throw buildException("Request failed", ioe);
        }

        // QUIESCE, UNQUIESCE, UPDATECONFIG and REQUESTGC all get here; a zero timeout returns at
        // once without waiting.
        long timeout = getTimeout(params, "quiesceTimeout");
        if (timeout != 0) {
            // wait for the requested state to manifest
            String expectedStatus = type == Type.QUIESCE ? "QUIESCED" : "RUNNING";
            // One deadline is shared by all processes, so the timeout bounds the whole wait: with
            // 5000 ms and a first process that answers after 3000 ms, the second gets about 2000
            // ms, and once the deadline has passed the next process fails without being asked.
            long deadline = System.currentTimeMillis() + timeout;
            for (com.bridarix.management.entity.Process p : db.getProcesses()) {
                try {
                    long waitTime = deadline - System.currentTimeMillis();
                    if (waitTime <= 0 || !p.awaitStatus(expectedStatus, waitTime))
                        throw new RuntimeException(String.format("Timed out (%d) waiting to hear from all processes", timeout));
                } catch (InterruptedException ie) {
                    throw new RuntimeException("Interrupted waiting to hear from all processes");
                }
            }
        }
        return null;
    }

    /**
     * Accepts exactly full, incremental or journal, case-sensitively; an upper-case variant is
     * rejected.
     */
    private void checkHotCopyType(String hcType) throws IllegalArgumentException {
        switch (hcType) {
        case "full":
        case "incremental":
        case "journal":
            return;
        default:
            throw new IllegalArgumentException("Invalid hot copy type: " + hcType);
        }
    }

    /**
     * All option checks run before any process lookup or request, so conflicting input fails
     * without side effects. The result is the target description followed by the poller's final
     * status message.
     */
    private String requestHotCopy(Database db, OperationParams params)
            throws IOException {
        String plan = params.getParam("plan");
        String destArchive = params.getParam("destinationArchiveDirectory");
        String backupSetDir = params.getParam("backupSetDirectory");
        String hcType = params.getParam("type");

        // Backup sets exclude a destination archive directory, and album ranges exclude snapshot
        // ranges; the type is checked here for spelling and below for fit with the chosen mode.
        if (destArchive != null && backupSetDir != null)
            throw new IllegalArgumentException("You cannot specify both backupSetDirectory and destinationArchiveDirectory parameters");
        if (params.getParam("album") != null && params.getParam("snapshot") != null)
            throw new IllegalArgumentException("You cannot specify both album and snapshot parameters");
        if (hcType != null)
            checkHotCopyType(hcType);
        // Positions 1 and 2 read the two halves of the number[-number] form declared in
        // inputSpecs, null when not given.
        final Long minAlbum = params.getLongPairParameter("album", 1, null);
        final Long maxAlbum = params.getLongPairParameter("album", 2, null);
        final Long firstSnapshot = params.getLongPairParameter("snapshot", 1, null);
        final Long lastSnapshot = params.getLongPairParameter("snapshot", 2, null);
        if (backupSetDir != null && (minAlbum != null || firstSnapshot != null))
            throw new IllegalArgumentException("You cannot specify snapshots / albums with backup sets");

        List<HotCopyArchive> archives = new Vector<HotCopyArchive>();
        StringBuilder info_msg = new StringBuilder("Hot copy to ");
        boolean oldStyle;
        // With a plan, host, pid and the destination parameters are ignored. The type defaults to
        // full only after createHotCopyList has run, so the plan check still sees null and rejects
        // backup-set entries unless a type was given.
        if (plan != null) {
            oldStyle = false; // uses plan
            archives = createHotCopyList(db, plan, hcType, info_msg);
            if (hcType == null)
                hcType = "full";
        } else {
            // Without a plan one target comes from host and pid: an archive copy must be full and
            // defaults to it, while a backup set copy needs an explicit type.
            oldStyle = true;
            if (backupSetDir == null) {
                if (hcType != null && !hcType.equals("full"))
                    throw new IllegalArgumentException("Invalid hot copy type: is " + hcType + ", must be 'full'");
                hcType = "full";
            } else if (hcType == null)
                throw new IllegalArgumentException("Backup set hot copy requires a type to be provided");

            // Agent lookup errors propagate here as IOException, unlike in findTargetProcess,
            // which swallows them.
            com.bridarix.management.entity.Process target = findTargetProcessOldSchool(db, params.getParam("host"),
                    params.getIntParam("pid"));
            // Produces for example "Hot copy to Node 3 (host h1 pid 1234) /backups/a".
            info_msg.append(String.format("Node %d (host %s pid %d) ", target.getNodeId(), target.getAgent()
                    .getHostAddress(), target.getPid()));
            if (backupSetDir != null) {
                info_msg.append(backupSetDir);
                archives.add(new HotCopyArchive(target, backupSetDir));
            } else {
                info_msg.append(destArchive);
                archives.add(new HotCopyArchive(target, destArchive, params
                        .getParam("destinationJournalDirectory"),
                        params.getParam("destinationSnapshotDirectory")));
            }
        }

        // The random id links the submitted request to the status the poller watches; oldStyle is
        // true only when the target came from host and pid rather than a plan.
        UUID id = java.util.UUID.randomUUID();
        com.bridarix.management.entity.Process proc = db.requestHotCopy(id, minAlbum, maxAlbum, firstSnapshot, lastSnapshot, archives,
                oldStyle, hcType, params.getIntParam("testMode"));
        String msg = info_msg.toString();
        // hotcopyTimeout is read separately from the quiesce timeout of doAction and narrowed to
        // int for the poller.
        int waitTimeout = (int) getTimeout(params, "hotcopyTimeout");
        StatusPoller poller = new StatusPoller(waitTimeout, proc, "HotCopy", id);
        // After waiting, the status text is appended and the full message, targets included, is
        // handed to assertLastStatus.
        poller.waitForCondition();
        msg += " " + poller.getStatusMessage();
        poller.assertLastStatus(msg);
        return msg;
    }

    /**
     * Builds one HotCopyArchive per entry of the plan's archives array and appends each target to
     * info_msg; plan-level defaults fill in any directory an entry leaves out.
     */
    private List<HotCopyArchive> createHotCopyList(Database db, String plan, String hcType, StringBuilder info_msg) {
        Set<com.bridarix.management.entity.Process> usedProcesses = new HashSet<com.bridarix.management.entity.Process>();

        // A leading @ names a file whose lines are joined with newlines; read errors and malformed
        // JSON both surface as IllegalArgumentException.
        if (plan.startsWith("@"))
            try {
                plan = String.join("\n", Files.readAllLines(Paths.get(plan.substring(1))));
            } catch (IOException ie) {
                throw new IllegalArgumentException("Invalid hot copy plan file");
            }

        JSONObject obj;
        try {
            obj = JSONObject.fromObject(plan);
        } catch (JSONException je) {
            throw new IllegalArgumentException("Malformed hot copy plan string");
        }
        // Example:
        // {"defaultArchiveDir":"/a","archives":[{"host":"h1"},{"host":"h2","copyArchiveDir":"/b"}]}
        // copies h1 to /a and h2 to /b.
        String defArchive = obj.optString("defaultArchiveDir", null);
        String defJournal = obj.optString("defaultJournalDir", null);
        String defSnapshot = obj.optString("defaultSnapshotDir", null);
        String defBackupSet = obj.optString("defaultBackupSetDir", null);
        if (defBackupSet != null) {
            if (defArchive != null)
                throw new IllegalArgumentException("You cannot specify both defaultBackupSetDir and defaultArchiveDir parameters");
            if (hcType == null)
                throw new IllegalArgumentException("Backup set hot copy requires a type to be provided");
        }

        JSONArray arArray;
        try {
            arArray = obj.getJSONArray("archives");
        } catch (JSONException je) {
            throw new IllegalArgumentException(
                    "Malformed hot copy plan: missing archives array");
        }

        String pre = "";
        List<HotCopyArchive> archives = new Vector<HotCopyArchive>();
        for (Object o : arArray) {
            JSONObject ar = (JSONObject) o;
            // pid stays 0 when absent; a non-integer value is rejected.
            String hostname = ar.optString("host", null);
            int pid = 0;
            if (ar.has("pid"))
                try {
                    pid = ar.getInt("pid");
                } catch (JSONException je) {
                    throw new IllegalArgumentException("Malformed hot copy plan: invalid PID value");
                }
            // An entry value overrides its default even when it is an empty string.
            String copyArchive = ar.optString("copyArchiveDir", defArchive);
            String copyJournal = ar.optString("copyJournalDir", defJournal);
            String copySnapshot = ar.optString("copySnapshotDir", defSnapshot);
            String backupSetDir = ar.optString("backupSetDir", defBackupSet);

            // Blank counts as absent, so an entry can set copyArchiveDir to "" to use a backup set
            // despite a defaultArchiveDir. An entry that sets copyArchiveDir in a plan with
            // defaultBackupSetDir fails the both-given check, because it inherits that backup set.
            if (StringUtils.isBlank(copyArchive)) {
                if (StringUtils.isBlank(backupSetDir))
                    throw new IllegalArgumentException("Malformed hot copy plan: missing copyArchiveDir or backupSetDir");
                if (hcType == null)
                    throw new IllegalArgumentException("Backup set hot copy requires a type to be provided");
            } else {
                if (!StringUtils.isBlank(backupSetDir))
                    throw new IllegalArgumentException("You cannot specify both backupSetDir and copyArchiveDir parameters in a plan");
                if (hcType != null && !hcType.equals("full"))
                    throw new IllegalArgumentException("Invalid hot copy type: is " + hcType + ", must be 'full'");
            }

            // Entries must resolve to distinct processes; naming the same node twice, even by
            // different host spellings, is rejected.
            com.bridarix.management.entity.Process target = findTargetProcess(db, hostname, pid);

            if (usedProcesses.contains(target))
                throw new IllegalArgumentException("Malformed hot copy plan: duplicate nodes");
            usedProcesses.add(target);

            // pre puts ", " before every target after the first, giving "Node 1 (...) /a, Node 2
            // (...) /b".
            info_msg.append(String.format("%sNode %d (host %s pid %d) ", pre,
                    target.getNodeId(), target.getAgent().getHostAddress(),
                    target.getPid()));
            if (!StringUtils.isBlank(backupSetDir)) {
                archives.add(new HotCopyArchive(target, backupSetDir));
                info_msg.append(backupSetDir);
            } else {
                archives.add(new HotCopyArchive(target, copyArchive, copyJournal, copySnapshot));
                info_msg.append(copyArchive);
            }
            pre = ", ";
        }
        // An empty archives array is caught only here, after the loop has added nothing.
        if (archives.isEmpty())
            throw new IllegalArgumentException("Malformed hot copy plan: empty archives array");
        return archives;
    }

    /**
     * Defaults a blank host to localhost:48004 and passes pid 0 through unchanged. Matches via the
     * host's agent and via the hostname are merged in one set, so a process found both ways counts
     * once. A failed agent lookup leaves only the hostname matches.
     */
    private com.bridarix.management.entity.Process findTargetProcess(Database db, String host, int pid) {
        String hostname = StringUtils.isBlank(host) ? "localhost:48004"
                : parseAddress(host);
        Set<com.bridarix.management.entity.Process> targets = new HashSet<>();
        try {
            Agent agent = getHostAgent(hostname);
            com.bridarix.management.utils.HotCopyEligibleProcessFilter hotCopyFilter = new HotCopyEligibleProcessFilter(agent, pid);
            targets.addAll(db.findProcessesByFilter(hotCopyFilter));
        } catch (IOException | IllegalArgumentException e) {
            // agent lookup failed; fall back to matching by hostname below
        }
        com.bridarix.management.utils.HotCopyEligibleProcessFilter hotCopyFilter = new HotCopyEligibleProcessFilter(hostname, pid);
        targets.addAll(db.findProcessesByFilter(hotCopyFilter));
        return Util.validateSingleTargetProcess(targets, db, hotCopyFilter, "hot copy");
    }

    /**
     * Matches only through the host's agent: there is no hostname fallback and no parseAddress,
     * and a failed lookup propagates as IOException.
     */
    private com.bridarix.management.entity.Process findTargetProcessOldSchool(Database db, String hostname, int pid) throws IOException {
        HotCopyEligibleProcessFilter hotCopyFilter = new HotCopyEligibleProcessFilter(getHostAgent(hostname), pid);
        Set<com.bridarix.management.entity.Process> targets = db.findProcessesByFilter(hotCopyFilter);
        return Util.validateSingleTargetProcess(targets, db, hotCopyFilter, "hot copy");
    }
}
