/*
 * Implements the domainState command, which shows and edits the domain state (DSM) of the current
 * domain. doAction picks a branch from the modifier: list builds a text report from the domain
 * state tag, and the three remove branches call the domain, then format the XML reply with
 * parseRemoveResponse. Processes are named by "hostId%pid" node ids, built by buildNodeId and
 * split back by extractHostId and extractPid. The static show methods compare a domain state tag
 * with connected Process objects. Both sides are keyed the same way, so processes known only to
 * the DSM are printed as unreachable, and connected processes missing from the DSM are returned.
 */
package com.bridarix.manager;

import com.bridarix.impl.descriptions.ProcessType;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.Process;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DomainStateOp extends AbstractOperation {
    private static final String LIST = "list";
    private static final String REMOVE_PROCESS = "removeprocess";
    private static final String REMOVE_HOST = "removehost";
    private static final String REMOVE_ALL_PROCESSES = "removehostprocesses";

    /**
     * Holds only the required "id" input, with a null default; removehost and removeprocess use
     * it.
     */
    private final List<InputSpec> idSpecList = new ArrayList<InputSpec>();
    private final List<InputSpec> removeProcsSpecList = new ArrayList<InputSpec>();

    DomainStateOp(ManagementContext context) {
        super("domainState", context);
        idSpecList.add(new InputSpec("Agent stableId", "id", null));

        // The id spec must be added before this copy, so that removehostprocesses takes "id" first
        // and the optional "database" (default "") second.
        removeProcsSpecList.addAll(idSpecList);
        removeProcsSpecList.add(new InputSpec("Database name", "database", ""));
    }

    @Override
    public String getHelp() {
        return "domainstate list\n" +
                "domainstate removeprocess $id\n" + 
        		"domainstate removehost $id\n" + 
        		"domainstate removehostprocesses $id [ $database ]";
    }

    /**
     * The modifier is matched case-sensitively. A null or unknown modifier ends in
     * IllegalArgumentException.
     */
    @Override
    public String doAction(String modifier, Iterable<String> options) {
        if (LIST.equals(modifier)) {
            return list();
        } else if (REMOVE_PROCESS.equals(modifier)) {
            return removeProcess(options);
        } else if (REMOVE_HOST.equals(modifier)) {
            return removeHost(options);
        } else if (REMOVE_ALL_PROCESSES.equals(modifier)) {
            return removeHostProcs(options);
        } else {
            throw new IllegalArgumentException("Invalid modifier: " + modifier);
        }
    }
    
    /**
     * Gives the node id used in listings and taken by removeprocess, e.g. "h1" and 4321 give
     * "h1%4321".
     */
    static String buildNodeId(String hostId, int pid) {
        return hostId + "%" + pid;
    }
    
    /**
     * Returns the text before the first "%", or the whole string if there is none.
     */
    static String extractHostId(String nodeId) {
        return nodeId.split("%")[0];
    }
    
    /**
     * Parses the text between the first and second "%". An id without "%" throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException. A host
     * id that itself holds "%" gets split at that point.
     */
    static int extractPid(String nodeId) {
        return Integer.valueOf(nodeId.split("%")[1]);
    }

    /**
     * Sorts the children of the domain state into a hosts section (DSMHost) and a databases
     * section (DSMDatabase), and skips other tags. The children of each entry are process tags.
     * The same process can appear under its host and under its database.
     */
    private String list() {
        try {
            StringBuilder hosts = new StringBuilder("Hosts:\n");
            StringBuilder dbs = new StringBuilder("Databases:\n");

            Tag domainStateTag = getContext().getCurrentDomain().getDomainState().getInfo();
            for (Tag entry : domainStateTag) {
                if (entry.isNamed("DSMHost")) {
                    hosts.append("  Host[");
                    hosts.append("id=").append(entry.getAttribute("HostId"));
                    hosts.append(", address=").append(entry.getAttribute("HostAddr"));
                    hosts.append(":").append(entry.getIntAttribute("HostAddrPort"));
                    hosts.append(", advertisedAddress=").append(entry.getAttribute("HostAdvertAddr", null));
                    hosts.append("]\n");

                    // list processes on this host
                    for (Tag procTag : entry) {
                        hosts.append("    ").append("Process[");
                        hosts.append("id=").append(buildNodeId(procTag.getAttribute("HostId"), procTag.getIntAttribute("Pid")));
                        // Transactional true is shown as TE. Anything else is shown as SM.
                        hosts.append(", type=").append(procTag.getBooleanAttribute("Transactional") ? "TE" : "SM");
                        hosts.append(", pid=").append(procTag.getAttribute("Pid"));
                        hosts.append(", port=").append(procTag.getAttribute("ProcessAddrPort"));
                        hosts.append(", database=").append(procTag.getAttribute("DBName"));
                        hosts.append("]\n");
                    }
                } else if (entry.isNamed("DSMDatabase")) {
                    dbs.append("  Database[");
                    dbs.append("name=").append(entry.getAttribute("DBName"));
                    dbs.append("]\n");

                    // list processes on this database
                    for (Tag procTag : entry) {
                        dbs.append("    ").append("Process[");
                        dbs.append("id=").append(buildNodeId(procTag.getAttribute("HostId"), procTag.getIntAttribute("Pid")));
                        dbs.append(", type=").append(procTag.getBooleanAttribute("Transactional") ? "TE" : "SM");
                        dbs.append(", pid=").append(procTag.getAttribute("Pid"));
                        dbs.append(", port=").append(procTag.getAttribute("ProcessAddrPort"));
                        dbs.append(", hostId=").append(procTag.getAttribute("HostId"));
                        dbs.append("]\n");
                    }
                }
            }

            // Hosts come first, then a blank line, then databases, with each section header
            // present even when it is empty.
            return "Domain State (DSM):\n" + hosts.toString() + "\n" + dbs.toString();
        } catch (XmlException e) {
            throw buildException("Failed to parse domain state", e);
        } catch (IOException e) {
            throw buildException("Failed to getDomainState", e);
        }
    }

    /**
     * Uses the agent's stable id, so connected processes match DSM entries, whose HostId holds
     * that id.
     */
    private static String key(Process p) {
        return key(p.getAgent().getStableId(), p.getPid());
    }

    private static String key(Tag procTag) throws XmlException {
        return key(procTag.getAttribute("HostId"), procTag.getIntAttribute("Pid"));
    }

    /**
     * Internal matching key, compared only between connected processes and DSM entries and never
     * shown. Like buildNodeId it separates the parts, e.g. "h1" and 4321 give "h1%4321".
     */
    private static String key(String stableId, int pid) {
        return buildNodeId(stableId, pid);
    }

    /**
     * Values read from one DSM process tag, kept so that a process with no live connection can
     * still be printed.
     */
    static class ProcInfo {
        private final String stableId;
        private final int pid;
        private final String port;
        private final ProcessType type;
        private final String addr;

        public ProcInfo(Tag procTag) throws XmlException {
            stableId = procTag.getAttribute("HostId");
            pid = procTag.getIntAttribute("Pid");
            port = procTag.getAttribute("ProcessAddrPort");
            addr = procTag.getAttribute("ProcessAddr");
            type = procTag.getBooleanAttribute("Transactional") ? ProcessType.TE : ProcessType.SM;
        }

        /**
         * Fields the DSM does not supply are printed as "?", and a missing address also becomes
         * "?". No newline is written here, so callers add their own.
         */
        public void print(StringBuilder b) {
            b.append("[").append(type.name()).append("] ");
            b.append(addr != null ? addr : "?").append(":").append(port);
            b.append(" (?) [ pid = ").append(pid).append(" ] [ nodeId = ? ]");
            b.append("[ stableId = ").append(stableId).append(" ] UNREACHABLE");
        }
    }

    /**
     * Prints the DSM processes of dbName that are not among connectedProcs. A null tag prints
     * nothing, and an XML error is appended to the output as a message instead of being thrown.
     */
    public static void showDisconnectedProcess(StringBuilder builder, Collection<Process> connectedProcs,
            Tag domainStateTag, String dbName) {
        try {
            if (domainStateTag == null) {
                return;
            }
            printDisconnectProcess(builder, dbName, connectedProcs, domainStateTag);
        } catch (XmlException e) {
            builder.append("(failed to read domainstate: ").append(e.getMessage()).append(")\n");
        }
    }

    /**
     * For example, if the DSM lists h1%10 and h1%11 for the database and only h1%10 is connected,
     * only h1%11 is printed. Lines follow HashMap order, which is not fixed.
     */
    private static void printDisconnectProcess(StringBuilder builder, String dbName, Collection<Process> connectedProcs,
            Tag domainStateTag) throws XmlException {
        Map<String, ProcInfo> dsmProcs = pidDsmMap(domainStateTag, dbName);
        Map<String, Process> byPid = pidMap(connectedProcs);

        for (Entry<String, ProcInfo> entry : dsmProcs.entrySet()) {
            if (!byPid.containsKey(entry.getKey())) {
                entry.getValue().print(builder);
                builder.append("\n");
            }
        }
    }

    /**
     * Covers databases that the DSM still knows but that match neither a managed database name nor
     * a description name. Each gets a header, an optional INACTIVE summary, and all of its DSM
     * processes.
     */
    public static void showDisconnectedProcess(StringBuilder builder, List<Database> databases,
            List<String> descriptionNames, boolean printDbSummary, Tag domainStateTag) {
        try {
            if (domainStateTag == null) {
                return;
            }
            List<String> dbNames = new ArrayList<String>();
            for (Database db : databases) {
                dbNames.add(db.getName());
            }

            for (String dbName : dbDsmSet(domainStateTag)) {
                if (!dbNames.contains(dbName) && !descriptionNames.contains(dbName)) {
                    builder.append("\nDatabase: ").append(dbName);
                    if (printDbSummary) {
                        builder.append(", (unmanaged), processes [0 TE, 0 SM], INACTIVE");
                    }
                    builder.append("\n");

                    // for databases that no longer have any processes - print
                    // the domain state
                    Collection<Process> connectedProcs = new HashSet<Process>();
                    printDisconnectProcess(builder, dbName, connectedProcs, domainStateTag);
                }
            }
        } catch (XmlException e) {
            builder.append("(failed to read domainstate: ").append(e.getMessage()).append(")\n");
        }
    }

    /**
     * Prints all DSM processes of db as unreachable. db must be non-null once the DSM has any
     * database, because db.equals is called on it.
     */
    public static void showDisconnectedProcess(StringBuilder builder, String db, Tag domainStateTag) {
        try {
            if (domainStateTag == null) {
                return;
            }

            // The set holds each name once, so the database is printed at most once.
            for (String dbName : dbDsmSet(domainStateTag)) {
                if (db.equals(dbName)) {
                    // print the domain state
                    Collection<Process> connectedProcs = new HashSet<Process>();
                    printDisconnectProcess(builder, dbName, connectedProcs, domainStateTag);
                }
            }
        } catch (XmlException e) {
            builder.append("(failed to read domainstate: ").append(e.getMessage()).append(")\n");
        }
    }

    /**
     * Returns the connected processes whose stableId%pid key is missing from the DSM entries of
     * dbName. The builder is written to only on an XML error. In that case pidDsmMap fails before
     * any process is added, so the result is empty.
     */
    public static Collection<Process> showMissingLastKnownProcess(StringBuilder builder,
            Collection<Process> connectedProcs, Tag domainStateTag, String dbName) {
        Collection<Process> result = new HashSet<Process>();
        try {
            if (domainStateTag == null) {
                return result;
            }
            Map<String, ProcInfo> dsmProcs = pidDsmMap(domainStateTag, dbName);
            Map<String, Process> byPid = pidMap(connectedProcs);

            for (Entry<String, Process> elem : byPid.entrySet()) {
                if (!dsmProcs.containsKey(elem.getKey())) {
                    result.add(elem.getValue());
                }
            }
        } catch (XmlException e) {
            builder.append("(failed to read domainstate: ").append(e.getMessage()).append(")\n");
        }
        return result;
    }

    /**
     * If two processes share a key, the later one replaces the earlier.
     */
    private static Map<String, Process> pidMap(Collection<Process> connectedProcs) {
        Map<String, Process> byPid = new HashMap<String, Process>(connectedProcs.size());
        for (Process p : connectedProcs) {
            byPid.put(key(p), p);
        }
        return byPid;
    }

    /**
     * Gathers processes from every DSMDatabase entry named dbName, merging repeated entries. A
     * repeated key keeps the last tag. dbName must not be null once a DSMDatabase tag is seen.
     */
    private static Map<String, ProcInfo> pidDsmMap(Tag domainStateTag, String dbName) throws XmlException {
        Map<String, ProcInfo> dsmProcs = new HashMap<String, ProcInfo>();

        for (Tag entry : domainStateTag) {
            if (entry.isNamed("DSMDatabase") && dbName.equals(entry.getAttribute("DBName"))) {
                for (Tag procTag : entry) {
                    dsmProcs.put(key(procTag), new ProcInfo(procTag));
                }
            }
        }
        return dsmProcs;
    }

    /**
     * DSMDatabase names, without duplicates. Host entries are ignored.
     */
    static Set<String> dbDsmSet(Tag domainStateTag) throws XmlException {
        Set<String> dsmDbs = new HashSet<String>();

        for (Tag entry : domainStateTag) {
            if (entry.isNamed("DSMDatabase")) {
                dsmDbs.add(entry.getAttribute("DBName"));
            }
        }
        return dsmDbs;
    }

    private String removeHost(Iterable<String> args) {
        // The id is passed to the domain unchanged as the host's stable id.
        OperationParams params = getInputs("id", args, idSpecList);
        String id = params.getRequiredParam("id");
        try {
            return "Host " + parseRemoveResponse(getContext().getCurrentDomain().removeDomainStateHost(id));
        } catch (XmlException e) {
            throw buildException("Invalid removeHost response", e);
        } catch (IOException e) {
            throw buildException("Failed to removeHost", e);
        }
    }
    
    private String removeProcess(Iterable<String> args) {
        OperationParams params = getInputs("id", args, idSpecList);
        // The id must be a node id such as "h1%4321". It is parsed before the try, so a malformed
        // id throws its own exception rather than one from buildException.
        String nodeId = params.getRequiredParam("id");
        String hostId = extractHostId(nodeId);
        int pid = extractPid(nodeId);

        try {
            return "Process "
                    + parseRemoveResponse(getContext().getCurrentDomain().removeDomainStateProcess(hostId, pid));
        } catch (XmlException e) {
            throw buildException("Invalid removeProcess response", e);
        } catch (IOException e) {
            throw buildException("Failed to removeProcess", e);
        }
    }

    private String removeHostProcs(Iterable<String> args) {
        OperationParams params = getInputs("id", args, removeProcsSpecList);
        String id = params.getRequiredParam("id");
        // This optional database name goes to the domain along with the host id. Unlike the other
        // remove commands, no prefix is added to the reply.
        String db = params.getParam("database");

        try {
            Tag response = getContext().getCurrentDomain().removeDomainStateHostProcesses(id, db);
            return parseRemoveResponse(response);
        } catch (XmlException e) {
            throw buildException("Invalid removeHostProcesses response", e);
        } catch (IOException e) {
            throw buildException("Failed to removeHostProcesses", e);
        }
    }

    /**
     * Formats the domain's reply. For example, Action "RemoveHost", IsChanged true and an empty
     * InfoMsg give "RemoveHost: state was changed", while InfoMsg "x" adds ": x". A missing or
     * empty InfoMsg adds nothing.
     */
    private static String parseRemoveResponse(Tag response) throws XmlException {
        String actionName = response.getAttribute("Action");
        boolean isChanged = response.getBooleanAttribute("IsChanged");
        String infoMsg = response.getAttribute("InfoMsg", null);

        return String.format("%s: state %s changed%s", actionName, isChanged ? "was" : "was not", infoMsg != null
                && !infoMsg.equals("") ? ": " + infoMsg : "");
    }
}
