/*
 * Turns XML health reports from agents into sorted records of brokers, agents, processes and
 * database password hashes, checks whether several reports agree, and renders the records as
 * indented text. AgentHealthInfo fetches one agent's report over a secure session through
 * getHealthReport and parses it with getBrokerInfo, getProcessInfo and getDbCredsInfo. The check
 * methods then compare such parsed sets, several of them using the first list entry as the
 * reference. Some checks also fill a collection owned by the caller (agentsToVisit,
 * agentProcesses, agentCredsInfos) as they go, so one check's result can feed a later one.
 * getDatabaseConnectivityIssues works from the live Domain model rather than from reports.
 */
package com.bridarix.manager;

import com.bridarix.impl.xml.TagUtils;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.impl.entity.SecureSocketListener;
import com.bridarix.management.impl.entity.SecureSocketListener.SecureIdentity;
import com.bridarix.manager.ShowOp.DomainHealthInfo;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HealthUtil {
    
    public static final String HEALTH_SVC_NAME = "Health";

    private static final Logger logger = Logger.getLogger(HealthUtil.class.getName());
    
    public static Set<AgentInfo> getAgentInfo(Tag healthReport) {
      return getAgentInfo(healthReport, "Agent");
    }

    public static Set<AgentInfo> getBrokerInfo(Tag healthReport) {
      return getAgentInfo(healthReport, "Broker");
    }

    /**
     * Keeps each Tag of the report named Process. The TreeSet orders them by agentId, processId
     * and nodeId, and drops any entry that compares equal to one already added.
     */
    public static Set<ProcessInfo> getProcessInfo(Tag healthReport) {
      Set<ProcessInfo> processInfos = new TreeSet<>();
      for (Tag statusTag: healthReport) {
        if (statusTag.isNamed("Process")) {
            processInfos.add(new ProcessInfo(statusTag));
        }        
      }
      return processInfos;
    }
    
    /**
     * Returns an empty map when the report has no DatabaseCredentials child, as with the empty
     * Health tag used for an unreachable agent. Otherwise each key/value pair of the map
     * TagUtils.asMap builds from that child with "PasswordHash" becomes a DbCredsInfo, keyed and
     * named by the same key.
     */
    public static Map<String, DbCredsInfo> getDbCredsInfo(Tag healthReport) {
        Map<String, DbCredsInfo> result = new HashMap<>();
        Tag creds = healthReport.findChild("DatabaseCredentials");
        if (creds != null) {
            for(Map.Entry<String, String> elem : TagUtils.asMap(creds, "PasswordHash").entrySet()){
                result.put(elem.getKey(), new DbCredsInfo(elem.getKey(), elem.getValue()));
            }
        }
        return result;
    }
    
    /**
     * Brokers and agents are both reported as tags named Broker and are told apart only by their
     * Role attribute, which must equal type exactly. A missing Role reads as "" and matches
     * neither. The TreeSet sorts by stableId then id and keeps only the first of entries that
     * share both.
     */
    private static Set<AgentInfo> getAgentInfo(Tag healthReport, String type) {
        Set<AgentInfo> agentInfos = new TreeSet<>();
        for (Tag statusTag : healthReport) {
            if (statusTag.isNamed("Broker") && statusTag.getAttribute("Role", "").equals(type)) {
                agentInfos.add(new AgentInfo(statusTag));
            }
        }
        return agentInfos;
     }
     

     /**
      * Builds one AgentHealthInfo per address, in the collection's iteration order. Each one
      * contacts its agent inside its constructor, so the calls run one after another on this
      * thread. An unreachable agent still yields an entry, with empty broker, process and
      * credential sets.
      */
     public static List<AgentHealthInfo> getBrokerHealth(SecureIdentity identity, Collection<InetSocketAddress> agents) {
         List<AgentHealthInfo> agentHealthInfos = new ArrayList<>();
         for (final InetSocketAddress address : agents){
            agentHealthInfos.add(new AgentHealthInfo(identity, address));
         }
         return agentHealthInfos;
     }
    
    /**
     * Each AgentInfo string ends in a newline, so this gives one entity per line, and "" for an
     * empty collection.
     */
    public static String showKnownEntities(Collection<AgentInfo> entities) {
        StringBuilder builder = new StringBuilder(100);
        for (AgentInfo entity: entities) {
            builder.append(entity.toString());            
        }
        return builder.toString();
    }
    
    public static String showKnownProcesses(Collection<ProcessInfo> entities) {
        StringBuilder builder = new StringBuilder(100);
        for (ProcessInfo entity: entities) {
            builder.append(entity.toString());            
        }
        return builder.toString();
    }

    /**
     * Values are appended in the map's iteration order, which is unspecified for the HashMap that
     * getDbCredsInfo builds.
     */
    public static String showDbCreds(Map<String, DbCredsInfo> credsInfos) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, DbCredsInfo> elem : credsInfos.entrySet()) {
            builder.append(elem.getValue().toString());
        }
        return builder.toString();
    }
    
    /**
     * Checks that every health report lists the same agents as the first one,
     * collecting the reported agents into agentsToVisit along the way.
     */
    public static boolean checkAgentConsistency(List<DomainHealthInfo> healthReports, Map<String, InetSocketAddress> agentsToVisit) {
        boolean agentsAreConsistent = true;
        // An empty list returns true and leaves agentsToVisit unchanged.
        if (healthReports.size() > 0) {
            DomainHealthInfo hr = healthReports.get(0);
            Set<AgentInfo> agentInfos = hr.agentInfos;
            for (DomainHealthInfo healthInfo : healthReports) {
            	// Each report's agents are merged in before that report is compared. The report
            	// that breaks consistency therefore still contributes, but reports after it do
            	// not. On equal keys, a later report's address replaces an earlier one.
            	agentsToVisit.putAll(healthInfo.agents);
                // Two sets count as equal when the reference contains every entry of the other and
                // the sizes match. If they are TreeSets, as getAgentInfo builds, containment goes
                // by compareTo, that is, by the same stableId and id. The first report is compared
                // with itself and always passes.
                if (!(agentInfos.containsAll(healthInfo.agentInfos) && agentInfos.size() == healthInfo.agentInfos.size())) {
                    agentsAreConsistent = false;
                    break;
                }
            }
        }
        return agentsAreConsistent;
    }
    
    public static boolean checkBrokerConsistency(List<AgentHealthInfo> agentHealthInfos) {
        boolean brokersAreConsistent = true;
        // The first agent's broker set is the reference, and an empty list returns true. Sets are
        // compared by containment plus equal size, as in checkAgentConsistency, and the loop stops
        // at the first mismatch.
        if (agentHealthInfos.size() > 0) {
           Set<AgentInfo> brokerInfos = agentHealthInfos.get(0).getBrokerInfos();
           for (AgentHealthInfo agentHealthInfo : agentHealthInfos) {
                if (!(brokerInfos.containsAll(agentHealthInfo.getBrokerInfos()) && brokerInfos.size() == agentHealthInfo.getBrokerInfos().size())) {
                    brokersAreConsistent = false;
                    break;
                }
            }            
        }
        return brokersAreConsistent;
    }
    
    /**
     * Merges every agent's processes into agentProcesses and returns false when any of them
     * compares equal (same agentId, processId and nodeId) to one already there, whether it was
     * added from an earlier agent or was present on entry. The loop never stops early, so
     * agentProcesses ends up holding the union. Example: if agents A and B both report agentId a1,
     * pid 100, nodeId 3, the second add returns false.
     */
    public static boolean checkAgentProcessConsistency(List<AgentHealthInfo> agentHealthInfos, TreeSet<ProcessInfo> agentProcesses) {
        boolean isConsistent = true;
        for (AgentHealthInfo agentHealthInfo : agentHealthInfos) {
            Set<ProcessInfo> processInfos = agentHealthInfo.getProcessInfos();
            // first look for inconsistent processes
            for (ProcessInfo processInfo: processInfos) {
                if (!agentProcesses.add(processInfo)) {
                    isConsistent = false;
                }                
            }
        }
        return isConsistent;
    }
    
    /**
     * Both conditions are checked against the first report. It must contain every process in
     * agentProcesses, such as the set filled by checkAgentProcessConsistency, and every report's
     * process set must match it in content and size. The method returns at the first failure; an
     * empty list returns true even when agentProcesses is not empty.
     */
    public static boolean checkBrokerProcessConsistency(
            List<DomainHealthInfo> healthReports, Set<ProcessInfo> agentProcesses) {
        if (healthReports.size() > 0) {
            DomainHealthInfo hr = healthReports.get(0);
            Set<ProcessInfo> processInfos = hr.processInfos;
            if (!processInfos.containsAll(agentProcesses)) {
                return false;
            }
            for (DomainHealthInfo healthInfo : healthReports) {
                if (!(processInfos.containsAll(healthInfo.processInfos) &&
                        processInfos.size() == healthInfo.processInfos.size())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Merges the agents' credential entries into agentCredsInfos, keyed by database name. The
     * first value seen for a database stays. Any later value for it that differs under
     * DbCredsInfo.equals makes the result false, without stopping the scan. Example: agent A
     * reports db1 with hash h1 and agent B reports db1 with hash h2; h1 is kept and false is
     * returned.
     */
    public static boolean checkAgentDbCredsConsistency(List<AgentHealthInfo> agentHealthInfos, Map<String, DbCredsInfo> agentCredsInfos) {
        boolean isConsistent = true;
        for (AgentHealthInfo agentHealthInfo : agentHealthInfos) {
            Map<String, DbCredsInfo> credsInfos = agentHealthInfo.credsInfos;
            for(Map.Entry<String, DbCredsInfo> info : credsInfos.entrySet()) {
                if (agentCredsInfos.containsKey(info.getKey())) {
                    if (!info.getValue().equals(agentCredsInfos.get(info.getKey()))) {
                        isConsistent = false;
                    }
                } else {
                    agentCredsInfos.put(info.getKey(), info.getValue());
                }
            }
        }
        return isConsistent;
    }

    /**
     * For each database with problems, maps each node id to the ids of nodes that could not
     * confirm contact with it. Databases and nodes without problems are left out, and both map
     * levels sort ascending.
     */
    public static Map<String, Map<Integer, Set<Integer>>> getDatabaseConnectivityIssues(Domain domain) {
        Map<String, Map<Integer, Set<Integer>>> databaseConnIssues = new TreeMap<>();
        for(Database db : domain.getDatabases()) {
            Map<Integer, Set<Integer>> connIssues = new TreeMap<>();
            // Every node gets an empty set first, so the catch block below always finds the node's
            // own entry, and unreported nodes stay until the cleanup after the loop.
            db.getProcesses().forEach(p -> connIssues.put((int) p.getNodeId(), new TreeSet<>()));
            for (com.bridarix.management.entity.Process process : db.getProcesses()) {
                int thisNodeId = (int)process.getNodeId();
                try {
                    Map<Integer, Integer> responsiveness = process.getNodeResponsiveness();
                    // For every other node, this node is recorded as a reporter when its
                    // responsiveness map has no delay for that node or the delay exceeds 10000 ms;
                    // the return only skips the node's own entry. Example: node 1 reporting {2:
                    // 50} and nothing for node 3 adds 1 to node 3's set, giving {3: [1]} after
                    // cleanup.
                    connIssues.forEach((otherNodeId, reportedMissing) -> {
                        Integer ackDelayMs = responsiveness.get(otherNodeId);
                        if (otherNodeId == thisNodeId) {
                            return;
                        }
                        if (ackDelayMs == null || ackDelayMs > 10000) {
                            reportedMissing.add(thisNodeId);
                        }
                    });
                } catch (IOException|RuntimeException e) {
                    // A node whose responsiveness cannot be read lists itself in its own set,
                    // which separates that case from peers reporting it missing.
                    connIssues.get(thisNodeId).add(thisNodeId);
                }
            }
            // Nodes nobody reported are removed, and a database left with no entries is not
            // included at all.
            connIssues.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            if (!connIssues.isEmpty()) {
                databaseConnIssues.put(db.getName(), connIssues);
            }
        }

        return databaseConnIssues;
    }

    /**
     * Applies the same merge rule as checkAgentDbCredsConsistency, now over the reports'
     * credentials. Entries already in agentCredsInfos, for example from that method, serve as the
     * reference, and new databases are added to it.
     */
    public static boolean checkBrokerDbCredsConsistency(List<DomainHealthInfo> healthReports, Map<String, DbCredsInfo> agentCredsInfos) {
        boolean isConsistent = true;
        if (healthReports.size() > 0) {
            for (DomainHealthInfo healthInfo : healthReports) {
                Map<String, DbCredsInfo> credsInfos = healthInfo.dbCredsInfos;
                for(Map.Entry<String, DbCredsInfo> info : credsInfos.entrySet()) {
                    if (agentCredsInfos.containsKey(info.getKey())) {
                        if (!info.getValue().equals(agentCredsInfos.get(info.getKey()))) {
                            isConsistent = false;
                        }
                    } else {
                        agentCredsInfos.put(info.getKey(), info.getValue());
                    }
                }
            }
        }
        return isConsistent;
    }

    /**
     * InetAddress.getHostName may do a reverse DNS lookup when the address was built from an IP.
     */
    private static Tag getHealthReport(SecureIdentity identity, InetSocketAddress address) {
      return getHealthReport(identity, address.getAddress().getHostName(), address.getPort());
    }
    
    /**
     * Opens a fresh connection per call and closes it through try-with-resources once the reply is
     * read. A 5000 ms timeout is set right after connect, before the session named Health is set
     * up and the Request tag with Service=Health is sent; the next XML message read is the result.
     * Only IOException is caught: it is logged with the target address and null is returned, which
     * AgentHealthInfo replaces with an empty Health tag.
     */
    public static Tag getHealthReport(SecureIdentity identity, String address, int port) {
        try (SecureSocketListener ssl = new SecureSocketListener()) {
            ssl.connect(address, port);
            ssl.setSoTimeout(5000);
            ssl.secureSession("Health", identity);
            Tag tag = TagFactory.createTag("Request");
            tag.addAttribute("Service", "Health");
            ssl.send(tag);
            return ssl.getXmlMessage();            
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failure to call Health Service on {0} due to {1}", new Object[]{address, e.getMessage()});
            return null;
        }
    }
    
    /**
     * Holds one Broker-tag entry, where every missing attribute reads as "". There is no equals or
     * hashCode override, so only sorted collections, which use compareTo, treat two instances with
     * the same stableId and id as one entity.
     */
    public static class AgentInfo implements Comparable<AgentInfo> {
        private final String id;
        private final String stableId;
        private final String address;
        private final String port;
        private final String role;
        private final String version;
        private final String hostname;
        private String connectedBrokerId;
        private String peerDescription;
        
        public AgentInfo(Tag info) {
            this.id = info.getAttribute("AgentId", "");
            this.stableId = info.getAttribute("StableId", "");
            this.address = info.getAttribute("Address", "");
            this.port = info.getAttribute("Port", "");
            this.role = info.getAttribute("Role", "");
            this.version = info.getAttribute("Version", "");
            this.hostname = info.getAttribute("Hostname", "");
            this.connectedBrokerId = info.getAttribute("ConnectedBroker", "");
            this.peerDescription = info.getAttribute("PeerDescription", "");
        }    
        
        @Override
        public int compareTo(AgentInfo o) {
            // Orders by plain String comparison of stableId, then id; this pair is the identity
            // that TreeSets and the consistency checks rely on.
            int a = this.stableId.compareTo(o.stableId);
            return a == 0 ? id.compareTo(o.id) : a;
        }
    
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(String.format("    stableId=%s, id=%s, address=%s/%s:%s", 
                    stableId, id, hostname, address, port));
            // Only entries whose Role is Agent show the broker they are connected to.
            if (role.equals("Agent")) {
                builder.append(String.format(", connectedBrokerId=%s", connectedBrokerId));                
            }
            builder.append("\n");
            return builder.toString();
        }
    }
    
    /**
     * Holds one Process tag, where missing attributes read as "". Its sort identity is agentId,
     * processId and nodeId.
     */
    public static class ProcessInfo implements Comparable<ProcessInfo>  {
        private final String address;
        private final String port;
        private final String nodeType;
        private final String version;
        private final String hostname;
        private final String processId;
        private final String database;
        private final String archiveDir;
        private final String agentId;
        private final String nodeId;
        private final String state;
        
        public ProcessInfo(Tag info) {
            this.address = info.getAttribute("Address", "");
            this.port = info.getAttribute("Port", "");
            this.nodeType = info.getAttribute("NodeType", "");
            this.version = info.getAttribute("Version", "");
            this.hostname = info.getAttribute("Hostname", "");
            this.processId = info.getAttribute("ProcessId", "");
            this.database = info.getAttribute("Database", "");
            this.archiveDir = info.getAttribute("ArchiveDir", "");
            this.state = info.getAttribute("State", "");
            this.agentId = info.getAttribute("AgentId", "");
            this.nodeId = info.getAttribute("NodeId", "");
            
        }    
        
        @Override
        public int compareTo(ProcessInfo o) {
            // All three keys compare as strings, so "10" sorts before "9". Entries equal in all
            // three keys count as one process in a TreeSet, even if other fields such as state
            // differ.
            int a = this.agentId.compareTo(o.agentId);
            if (a == 0) {
                int n = this.processId.compareTo(o.processId);
                return n == 0 ? nodeId.compareTo(o.nodeId) : n;
            }
            return a;
        }
    
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(String.format("    agentId=%s, database=%s, pid=%s, nodeId=%s address=%s/%s:%s", 
                    agentId, database, processId, nodeId, hostname, address, port));

            // archiveDir is only reported for node type 2
            if (this.nodeType != null && this.nodeType.equals("2")) {
                builder.append(String.format(", archiveDir=%s", archiveDir));
            }
            
            builder.append("\n");
            return builder.toString();
        }
    }
    
    /**
     * Pairs a database name with the password hash reported for it. equals and hashCode cover both
     * fields, which the credential checks use to detect a differing hash. compareTo looks at the
     * name alone, so a sorted set keeps only one entry per database.
     */
    public static class DbCredsInfo implements Comparable<DbCredsInfo> {

        private final String database;
        private final String pwdHash;

        DbCredsInfo(String database, String pwdHash) {
            this.database = database;
            this.pwdHash = pwdHash;
        }

        @Override
        public int compareTo(DbCredsInfo o) {
            return database.compareTo(o.database);
        }

        public String getDatabase() {
            return database;
        }

        public String getPwdHash() {
            return pwdHash;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((database == null) ? 0 : database.hashCode());
            result = prime * result + ((pwdHash == null) ? 0 : pwdHash.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DbCredsInfo other = (DbCredsInfo) obj;
            if (database == null) {
                if (other.database != null)
                    return false;
            } else if (!database.equals(other.database)) {
                return false;
            }
            if (pwdHash == null) {
                if (other.pwdHash != null)
                    return false;
            } else if (!pwdHash.equals(other.pwdHash)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return String.format("    database=%s pwdHash=%s", database, pwdHash);
        }
    }

    /**
     * One agent's parsed health report. The getters return the stored collections themselves, so
     * callers that modify them change this instance.
     */
    public static class AgentHealthInfo {
        private Tag healthResponse;
        private Set<AgentInfo> brokerInfos;
        private Set<ProcessInfo> processInfos;
        private Map<String, DbCredsInfo> credsInfos;

        /**
         * Builds health info from already collected parts; null arguments become empty collections.
         */
        AgentHealthInfo(Set<AgentInfo> brokerInfos, Set<ProcessInfo> processInfos,
                Map<String, DbCredsInfo> credsInfos) {
            // No report is kept here, so getHealthResponse returns null.
            // getConnectedBrokerDescription and showAgentHealth therefore need an instance built
            // from an address.
            this.healthResponse = null;
            this.brokerInfos = brokerInfos == null ? new HashSet<>() : brokerInfos;
            this.processInfos = processInfos == null ? new HashSet<>() : processInfos;
            this.credsInfos = credsInfos == null ? new HashMap<>() : credsInfos;
        }

        /**
         * Fetches the report synchronously in the constructor, then parses brokers, processes and
         * credentials from it. An agent that cannot be reached gives an empty report.
         */
        public AgentHealthInfo(SecureIdentity currentIdentity, InetSocketAddress address) {
          Tag report = HealthUtil.getHealthReport(currentIdentity, address);
          // The empty substitute tag lets the parsers below run unchanged and return empty
          // results.
          this.healthResponse = report != null ? report : TagFactory.createTag("Health");
          this.brokerInfos = HealthUtil.getBrokerInfo(healthResponse);
          this.processInfos = HealthUtil.getProcessInfo(healthResponse);
          this.credsInfos = HealthUtil.getDbCredsInfo(healthResponse);
       }

       public Tag getHealthResponse() {
          return healthResponse;
       }

        public Set<AgentInfo> getBrokerInfos() {
            return brokerInfos;
        }

        public Set<ProcessInfo> getProcessInfos() {
            return processInfos;
        }

        public Map<String, DbCredsInfo> getDbCredsInfos() {
            return credsInfos;
        }

        public String getConnectedBrokerDescription(){
           // Reads ConnectedBroker from the report's root tag and matches it against each known
           // broker's AgentId. Returns that broker's PeerDescription, or "" when none matches.
           String cbId = healthResponse.getAttribute("ConnectedBroker", "");
           for (AgentInfo agentInfo : brokerInfos) {
              if (cbId.equals(agentInfo.id)){
                 return agentInfo.peerDescription;
              }
           }
           return "";
        }
    }

    /**
     * Builds a header from the report's root attributes StableId, AgentId, LocalAddressDescription
     * and ConnectedBroker, then appends the known brokers, processes and credential hashes through
     * the show helpers.
     */
    public static String showAgentHealth(AgentHealthInfo agentHealthInfo) {
        StringBuilder builder = new StringBuilder(200);
        builder.append("Domain Health on Agent ");
        builder.append(agentHealthInfo.healthResponse.getAttribute("StableId", "")).append("\n");
        builder.append("  Id: ").append(agentHealthInfo.healthResponse.getAttribute("AgentId", "")).append("\n");
        builder.append("  Address: ").append(agentHealthInfo.healthResponse.getAttribute("LocalAddressDescription", "")).append("\n");
        builder.append("  Connected Broker: ").append(agentHealthInfo.healthResponse.getAttribute("ConnectedBroker", ""));
        builder.append(", ").append(agentHealthInfo.getConnectedBrokerDescription()).append("\n");
        builder.append("  Known Brokers: ").append("\n");
        builder.append(HealthUtil.showKnownEntities(agentHealthInfo.brokerInfos));
        builder.append("  Known Processes: ").append("\n");
        builder.append(HealthUtil.showKnownProcesses(agentHealthInfo.processInfos));
        builder.append("  Known Database Creds:\n");
        builder.append(HealthUtil.showDbCreds(agentHealthInfo.credsInfos));
        return builder.toString();
    }
}
