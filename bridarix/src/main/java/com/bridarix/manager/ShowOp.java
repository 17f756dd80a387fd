/*
 * Implements the "show" command: doAction checks that the current domain is connected, then
 * dispatches on the modifier to text reports about the domain, a database, a host, a process or
 * metric keys, or hands off to the alarm, template and storage-group helpers. Every report reads
 * live state from the current Domain (peers, databases, processes, descriptions, server config
 * stats) and builds its text in a StringBuilder, usually after sorting with the nested
 * comparators. The domain health report walks brokers breadth first, opening a temporary peer
 * connection to each and capturing a DomainHealthInfo snapshot per broker. It then compares those
 * snapshots for membership, leader, agent, process and credential consistency, and adds memory and
 * CPU threshold warnings gathered by ResourceThreshold. Most failed lookups become a message in
 * the output, while a few are rethrown through buildException.
 */
package com.bridarix.manager;

import com.bridarix.agent.TLSHealthInfo;
import com.bridarix.descriptions.ArchiveJournalDirs;
import com.bridarix.descriptions.DescriptionArchives;
import com.bridarix.descriptions.DescriptionBackoffStats;
import com.bridarix.descriptions.DisabledEnforcerInfo;
import com.bridarix.impl.descriptions.ProcessType;
import com.bridarix.impl.stats.Alarm;
import com.bridarix.impl.util.Addresses;
import com.bridarix.impl.util.Duration;
import com.bridarix.impl.util.NuoLogFormatter;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.Administrator;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.DbDescription;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.entity.DomainServerConfigStats;
import com.bridarix.management.entity.License;
import com.bridarix.management.entity.Process;
import com.bridarix.management.impl.entity.MonitorAdapter;
import com.bridarix.management.impl.entity.ProcessUtil;
import com.bridarix.management.utils.DomainServerConfigs;
import com.bridarix.stats.metrics.Metric;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ShowOp extends AbstractOperation {

    private static final Logger logger = Logger.getLogger(ShowOp.class.getName());

    /**
     * Sentinel stored as a snapshot's leader ID when the server config names no leader;
     * reportLeader tests for it by value to print "WARN NO LEADER".
     */
    private static final String NO_LEADER = "<NO LEADER>";
    /**
     * Base input specs per command, built once in the constructor; showDatabaseDetails copies its
     * list before adding query-specific specs, so the shared lists are never extended per call.
     */
    private final List<InputSpec> databaseSpecList = new ArrayList<>();
    private final List<InputSpec> hostSpecList = new ArrayList<>();
    private final List<InputSpec> processSpecList = new ArrayList<>();
    /**
     * Specs for "show metricKeys": schema defaults to "true", csv to "false" and keyRegex to ".*",
     * so a bare command lists every key with its type, one per line.
     */
    private final List<InputSpec> metricKeysSpecList = new ArrayList<>();

    /**
     * Verbosity of "show domain health": Summary prints no per-process lines, Detailed prints
     * every process plus per-broker and per-agent detail, and Warning prints only processes that
     * crossed a memory or CPU threshold.
     */
    private enum DomainHealthVerboseLevels {
        Summary, Detailed, Warning
    }

    /**
     * Constructor for the show operation.
     * 
     * @param context
     *            {@link ManagementContext}
     */
    public ShowOp(ManagementContext context) {
        super("show", context);

        // Host and process commands share the "host" spec, and the process command also needs a
        // "pid" to pick one process on that host.
        databaseSpecList.add(new InputSpec("Database", "database", null));
        hostSpecList.add(new InputSpec("Host", "host", null));
        processSpecList.add(new InputSpec("Host", "host", null));
        processSpecList.add(new InputSpec("Process ID", "pid", null));
        // Spec with no prompt text and a default, so showHiddenConfig is optional and never asked
        // for interactively.
        processSpecList.add(new InputSpec(null, "showHiddenConfig", ""));
        metricKeysSpecList.add(new InputSpec("Schema", "schema", "true"));
        metricKeysSpecList.add(new InputSpec("As CSV", "csv", "false"));
        metricKeysSpecList.add(new InputSpec("Key regex", "keyRegex", ".*"));
    }

    /*
     * (non-Javadoc)
     * @see com.bridarix.manager.AbstractOperation#getHelp()
     */
    @Override
    public String getHelp() {
        final String tlsParam = "";

        // Usage grammar for every target; the alarm, template and storage-group sections come from
        // those helper classes, so their syntax is maintained there.
        return "show domain ( summary | license | hosts | databases | processes | serverConfig | "
                + "administrators | disabledEnforcer | health [ $verbose ]" + tlsParam + " )\n"
                + "show domain config $key\n"
                + "show database ( config | hosts | processes [ $inclOptions ] | updateCommand | connectivity [ $responseThreshold ] | version [ $details ] ) $database\n"
                + "show host ( processes | version | properties ) $host\n"
                + "show process ( config | memory | status | version | connectivity ) $host $pid\n"
                + AlarmActions.getShowHelp()
                + TemplateActions.getShowHelp()
                + StorageGroupActions.getShowHelp()
                + "\nshow metricKeys [ $schema ] [ $csv ] [ keyRegex ]\n";
    }

    /*
     * (non-Javadoc)
     * @see com.bridarix.manager.AbstractOperation#doAction(java.lang.String,
     * java.lang.Iterable)
     */
    @Override
    public String doAction(String modifier, Iterable<String> args) {
        // Every target needs a connected domain, so the check runs before dispatch and applies
        // even to targets served by the helper classes.
        if (!getContext().getCurrentDomain().isConnected()) {
            throw new IllegalArgumentException("Domain is not connected");
        }

        // domain, database, host, process, template and templates are matched case-sensitively,
        // while the remaining targets use equalsIgnoreCase, so "show ALARMDEFINITIONS" works but
        // "show DOMAIN" falls through to the unknown-target error.
        if (modifier.equals("domain")) {
            return showDomainDetails(args);

        } else if (modifier.equals("database")) {
            return showDatabaseDetails(args);

        } else if (modifier.equals("host")) {
            return showHostDetails(args);

        } else if (modifier.equals("process")) {
            return showProcessDetails(args);

        } else if (modifier.equalsIgnoreCase("alarmDefinitions")) {
            return new AlarmActions(getContext()).showAlarmDefinitions(args);
        } else if (modifier.equals("template")) {
            return new TemplateActions(getContext()).showTemplate(args);
        } else if (modifier.equals("templates")) {
            return new TemplateActions(getContext()).showTemplates();
        } else if (modifier.equalsIgnoreCase("templateNames")) {
            return new TemplateActions(getContext()).showTemplateNames();
        } else if (modifier.equalsIgnoreCase("storageGroups")) {
            return new StorageGroupActions(getContext()).showStorageGroups();
        } else if (modifier.equalsIgnoreCase("metricKeys")) {
            return showMetricKeys(args);
        }

        throw new IllegalArgumentException("Unknown target: " + modifier);
    }

    /**
     * Runs each argument as a separate query and joins the results, each preceded by a newline, so
     * "show domain hosts databases" prints both sections in order.
     */
    private String showDomainDetails(Iterable<String> args) {
        // An empty query list is an error, but an unrecognised query only adds an "Unknown domain
        // query" line to the output and does not stop the remaining queries.
        if (!args.iterator().hasNext()) {
            throw new IllegalArgumentException("Missing domain query type");
        }

        StringBuilder builder = new StringBuilder();
        for (String query : args) {
            builder.append("\n");

            if (query.equals("summary")) {
                builder.append(showSummary());

            } else if (query.equals("license")) {
                builder.append(showLicense());

            } else if (query.equals("hosts")) {
                builder.append(showHosts());

            } else if (query.equals("databases")) {
                builder.append(showDatabases());

            } else if (query.equals("processes")) {
                builder.append(showProcesses());

            } else if (query.equals("config")) {
                // The whole argument iterable is passed on here so the config query can read its
                // key from the same arguments.
                builder.append(showDomainConfig(args));

            } else if (query.equals("serverConfig")) {
                builder.append(showDomainServerConfig());

            } else if (query.equalsIgnoreCase("administrators")) {
                builder.append(showAdministrators());

            } else if (query.equalsIgnoreCase("disabledEnforcer")) {
                builder.append(showEnforcerDisabled());

            } else if (query.equalsIgnoreCase("health")) {
                builder.append(showDomainHealth(args));

            } else {
                builder.append("Unknown domain query: "
                        + query);
            }
        }

        return builder.toString();
    }

    /**
     * Summary layout: the host list first, then each live database (sorted by name) with its
     * process list and backed-off processes, then databases that exist only as descriptions, and
     * finally disconnected processes known from domain state.
     */
    private String showSummary() {
        StringBuilder builder = new StringBuilder("Hosts:\n");
        builder.append(showHosts());

        Domain domain = getContext().getCurrentDomain();
        ArrayList<Database> databases = new ArrayList<>(domain.getDatabases());
        Collections.sort(databases, new DatabaseComparator());
        // Domain state info is fetched once and shared by every database section; it is null when
        // domain state display is off or the fetch failed.
        Tag info = getDsmInfo();

        for (Database db : databases) {
            builder.append("\nDatabase: ").append(db.getName());
            builder.append(", ").append(encodeManaged(db));
            builder.append("\n").append(showProcesses(db, false, info));
            builder.append(showBackedOff(db));
        }
        // A description with no live database is printed with zero processes and INACTIVE, so
        // stopped or never-started managed databases still appear in the summary.
        for (DbDescription desc : getDescriptions(domain)) {
            if (domain.getDatabase(desc.getName()) == null) {
                builder.append("\nDatabase: ").append(desc.getName());
                builder.append(", ").append(encodeDescription(desc));
                builder.append(", processes [0 TE, 0 SM], INACTIVE\n");
                DomainStateOp.showDisconnectedProcess(builder, desc.getName(),
                        info);
            }
        }
        // Called after the per-database loop with the live databases and all description names, so
        // processes from domain state that belong to none of them can be reported.
        DomainStateOp.showDisconnectedProcess(builder, databases,
                getDescriptionNames(), true, info);

        return builder.toString();
    }

    /**
     * Reads one domain configuration value by key; an IOException is treated like a missing key
     * and prints "(not found)".
     */
    private String showDomainConfig(Iterable<String> args) {
        List<InputSpec> inputs = new ArrayList<>();
        inputs.add(new InputSpec("key", "key", null));
        OperationParams params = getInputs(args, inputs);

        String key = params.getRequiredParam("key");
        String value;
        try {
            value = getContext().getCurrentDomain().getDomainConfigurationValue(
                    key);
        } catch (IOException e) {
            value = null;
        }
        // Values that parse as XML are re-rendered through Tag.toString to normalise their layout;
        // a parse failure of either kind keeps the raw text.
        if (!StringUtils.isBlank(value)) {
            // Reformat the value if it is XML
            try {
                value = TagFactory.parseTag(value).toString();
            } catch (XmlException | RuntimeException e) {
                // just use the value
            }
        }
        return (value == null) ? "(not found)" : value;
    }

    private String showLicense() {
        try {
            License license = getContext().getCurrentDomain().getLicense();
            return license.toString();

        } catch (IOException ioe) {
            // Unlike most reports, a license lookup failure is not turned into text but raised
            // through buildException, which aborts the whole command.
            throw buildException("Failed to retrieve license", ioe);
        }
    }

    /**
     * Prints each server entry of the domain server config in the order of getSortedServersConfig,
     * two-space indented, one per line.
     */
    private String showDomainServerConfig() {
        StringBuilder builder = new StringBuilder();
        builder.append("Domain Server Config:\n");

        DomainServerConfigs.ServerConfigReport report = serverConfig(getContext().getCurrentDomain().getDomainServerConfigStats());
        for (DomainServerConfigs.ServerInfo entry : report.getConfig().getSortedServersConfig()) {
            builder.append("  ").append(entry).append("\n");
        }
        return builder.toString();
    }

    /**
     * Builds the health report. It first crawls every reachable broker, then runs cross-broker
     * consistency checks on the collected snapshots, prints one OK/WARN line per aspect, and
     * appends detail only for Detailed verbosity, followed by the memory and CPU metrics section.
     */
    private String showDomainHealth(Iterable<String> args) {
        List<InputSpec> inputs = new ArrayList<>();
        inputs.add(new InputSpec("Verbose output", "verbose", DomainHealthVerboseLevels.Summary.toString()));
        // The tls input spec is added only for non-interactive use; when present it forces TLS
        // details to print even for brokers that report TLS disabled.
        if (!getContext().isInteractive()) {
            inputs.add(new InputSpec("TLS output", "tls", Boolean.toString(false)));
        }

        OperationParams params = getInputs(args, inputs);
        DomainHealthVerboseLevels verbose = params.getEnumParam(DomainHealthVerboseLevels.class, "verbose");
        final boolean hasTLSParam = params.getBoolParam("tls");

        // Start true and only ever flip to false, so a single broker with unreachable members,
        // untracked brokers or a differing membership list turns the matching summary line to
        // WARN.
        boolean noUnreachableMembers = true;
        boolean noUntrackedBrokers = true;
        boolean consistentMembership = true;

        // Breadth-first crawl: visitedPeers holds stable IDs of brokers already queried, and
        // peersToVisit holds socket addresses still to query, starting with the entry broker of
        // the current connection.
        Set<String> visitedPeers = new HashSet<>();
        LinkedList<InetSocketAddress> peersToVisit = new LinkedList<>();
        Agent connectedBroker = getContext().getCurrentDomain().getEntryBroker();
        peersToVisit.add(new InetSocketAddress(connectedBroker.getAddress(), connectedBroker.getPort()));
        StringBuilder report = new StringBuilder();
        List<DomainHealthInfo> healthReports = new ArrayList<>();
        List<TLSHealthInfo> tlsHealthInfoList = new ArrayList<>();

        while (!peersToVisit.isEmpty()) {
            // Addresses are taken in FIFO order; every broker found through membership or as
            // untracked is appended, so the crawl ends once no new broker turns up.
            InetSocketAddress addr = peersToVisit.removeFirst();
            try {
                DomainHealthInfo healthInfo = getDomainHealth(getContext().getCurrentDomain(), addr);
                healthReports.add(healthInfo);
                if (healthInfo.tlsHealthInfo != null) {
                    tlsHealthInfoList.add(healthInfo.tlsHealthInfo);
                }
                // The broker is marked visited by the stable ID it reports, not by the address
                // used to reach it, so a second address for the same broker is not queued again
                // once it has been seen.
                visitedPeers.add(healthInfo.connectedBroker);

                if (!healthInfo.unreachableMembers.isEmpty()) {
                    noUnreachableMembers = false;
                }

                if (!healthInfo.untrackedBrokers.isEmpty()) {
                    noUntrackedBrokers = false;
                }
                // Snapshot 0 is the reference; each later snapshot is compared with it by list
                // size and by stable ID at each position. For example, a reference list [s1, s2,
                // s3] against a broker reporting [s1, s3] differs in size, so membership becomes
                // inconsistent.
                final List<DomainServerConfigs.ServerInfo> firstMemberList = healthReports.get(0).memberList;
                if (firstMemberList.size() != healthInfo.memberList.size()) {
                    consistentMembership = false;
                }

                for (DomainServerConfigs.ServerInfo member : healthInfo.memberList) {
                    // Positions beyond the reference list's length are not compared by ID; the
                    // size check above already marks that case inconsistent.
                    if (member.getPosition() < firstMemberList.size()) {
                        DomainServerConfigs.ServerInfo memberFromFirst = firstMemberList.get(member.getPosition());
                        if (!member.getStableId().equals(memberFromFirst.getStableId())) {
                            consistentMembership = false;
                        }
                    }

                    // Only members that are neither visited nor unreachable from this broker are
                    // queued, and an address already waiting is not added twice.
                    if (!visitedPeers.contains(member.getStableId()) && !healthInfo.unreachableMembers.contains(member)) {
                        InetSocketAddress inetAddr = Addresses.splitAddress(member.getAddr(), 0);
                        if (!peersToVisit.contains(inetAddr)) {
                            peersToVisit.addLast(inetAddr);
                        }
                    }
                }

                // Untracked brokers are peers outside the durable membership; they are crawled as
                // well so their view of the domain is checked too.
                for (Map.Entry<String, InetSocketAddress> entry : healthInfo.untrackedBrokers.entrySet()) {
                    if (!visitedPeers.contains(entry.getKey()) && !peersToVisit.contains(entry.getValue())) {
                        peersToVisit.addLast(entry.getValue());
                    }
                }

            } catch (IOException | InterruptedException | RuntimeException e) {
                // A broker that cannot be queried is recorded as text in the detail buffer and the
                // crawl continues; this buffer reaches the output only at Detailed verbosity.
                report.append(String.format("Unable to show domain health on %s: %s\n\n", addr, e.getMessage()));
            }
        }

        // The map is passed empty to the agent check, and its values are the agents whose health
        // is then queried; a TreeMap keeps that order stable by stable ID.
        Map<String, InetSocketAddress> agentsToVisit = new TreeMap<>();
        boolean agentsAreConsistent = HealthUtil.checkAgentConsistency(healthReports, agentsToVisit);
        final List<HealthUtil.AgentHealthInfo> agentHealthInfos = HealthUtil.getBrokerHealth(getContext().getCurrentIdentity(), agentsToVisit.values());
        boolean brokersAreConsistent = HealthUtil.checkBrokerConsistency(agentHealthInfos);

        TreeSet<HealthUtil.ProcessInfo> agentProcessInfos = new TreeSet<>();
        // The agent process check and the broker process check share agentProcessInfos, so these
        // two calls must stay in this order.
        boolean agentProcessesAreConsistent = HealthUtil.checkAgentProcessConsistency(agentHealthInfos, agentProcessInfos);
        boolean brokerProcessesAreConsistent = HealthUtil.checkBrokerProcessConsistency(healthReports, agentProcessInfos);

        final Map<String, Map<Integer, Set<Integer>>> connIssues = HealthUtil.getDatabaseConnectivityIssues(getContext().getCurrentDomain());

        Map<String, HealthUtil.DbCredsInfo> agentDbCredsInfos = new HashMap<>();
        // The credential checks share agentDbCredsInfos as well, here with the broker check first
        // and the agent check second; reordering would change what each one compares against.
        boolean brokerDbCredsAreConsistent = HealthUtil.checkBrokerDbCredsConsistency(healthReports, agentDbCredsInfos);
        boolean agentDbCredsAreConsistent = HealthUtil.checkAgentDbCredsConsistency(agentHealthInfos, agentDbCredsInfos);

        final TLSHealthProcessor tlsHealthProcessor = new TLSHealthProcessor(tlsHealthInfoList);

        StringBuilder builder = new StringBuilder();
        // Membership is OK only if all broker lists agree and no broker saw an untracked broker.
        builder.append("Membership: ").append((consistentMembership && noUntrackedBrokers) ? "OK" : "WARN").append("\n");
        builder.append("Leader: ").append(reportLeader(getContext().getCurrentDomain(), healthReports)).append("\n");
        builder.append("Connectivity: ").append(noUnreachableMembers ? "OK" : "WARN").append("\n");
        // The per-broker majority summary is added only when some check failed, or when TLS output
        // was requested and invalid certificates were found.
        if (!consistentMembership || !noUntrackedBrokers || !noUnreachableMembers || (hasTLSParam && tlsHealthProcessor.hasInvalidCertificates())) {
            builder.append(showHealthSummary(healthReports, tlsHealthProcessor, hasTLSParam));
        }
        builder.append("Agents: ").append(getConsistencyReport(agentsAreConsistent, brokersAreConsistent)).append("\n");
        builder.append("Processes: ").append(getProcessConsistencyReport(agentProcessesAreConsistent, brokerProcessesAreConsistent)).append("\n");
        builder.append("Process Connectivity: ").append(getProcessConnectivityReport(connIssues)).append("\n");
        builder.append("Database Creds: ").append(getDbCredsConsistencyReport(agentDbCredsAreConsistent, brokerDbCredsAreConsistent)).append("\n");
        // Detailed verbosity appends each broker's full snapshot after any crawl errors already in
        // the buffer, then the per-database partition list and each agent's health.
        if (verbose == DomainHealthVerboseLevels.Detailed) {
            for (DomainHealthInfo healthInfo : healthReports) {
                report.append(showDomainHealth(healthInfo, tlsHealthProcessor, hasTLSParam)).append("\n");
            }
            builder.append("\n").append(report);
            if (!connIssues.isEmpty()) {
                builder.append("Database Partitions:\n").append(getProcessConnectivityReportDetails(connIssues)).append("\n");
            }
            for (HealthUtil.AgentHealthInfo agentHealthInfo : agentHealthInfos) {
                builder.append(HealthUtil.showAgentHealth(agentHealthInfo)).append("\n");
            }
        }
        // The metrics section is always appended; the verbosity level only controls whether
        // per-process lines appear in it.
        builder.append(showDomainMetrics(verbose));

        return builder.toString();
    }

    /**
     * Returns the leader as a printable agent if all snapshots agree on one leader stable ID.
     * Otherwise it returns a WARN naming the first mismatch, "WARN NO LEADER" for the sentinel, or
     * UNKNOWN when no current peer has that ID, which includes an empty report list.
     */
    private static String reportLeader(Domain domain, List<DomainHealthInfo> healthReports) {
        String leaderStableId = null;
        if (healthReports.size() > 0) {
            leaderStableId = healthReports.get(0).leaderStableId;
            for (DomainHealthInfo domainHealthInfo : healthReports) {
                // Null-safe inequality: two nulls, or equal strings, count as the same leader.
                // With snapshots reporting s1, s1 and s2 the result is "WARN Inconsistent leaders
                // s1 vs. s2".
                if (leaderStableId != domainHealthInfo.leaderStableId && !(leaderStableId != null && leaderStableId.equals(domainHealthInfo.leaderStableId))) {
                    return String.format("WARN Inconsistent leaders %s vs. %s", leaderStableId, domainHealthInfo.leaderStableId);
                }
            }
        }
        if (NO_LEADER.equals(leaderStableId)) {
            return "WARN NO LEADER";
        }
        // The leader is resolved against the peers known to the current connection, not the peer
        // connections used during the crawl.
        final Set<Agent> peers = domain.getPeers();
        for (Agent agent : peers) {
            if (agent.getStableId().equals(leaderStableId)) {
                return agent.toString();
            }
        }

        return "UNKNOWN";
    }

    /**
     * Builds the Agents line; with both checks failing the result is "WARN Inconsistent known
     * Agents, Brokers", and with one failing only that name appears.
     */
    private static String getConsistencyReport(boolean agentsAreConsistent, boolean brokersAreConsistent) {
        if (agentsAreConsistent && brokersAreConsistent) {
            return "OK";
        }

        final StringBuilder report = new StringBuilder("WARN Inconsistent known ");
        if (!agentsAreConsistent) {
            report.append("Agents");
        }
        if (!agentsAreConsistent && !brokersAreConsistent) {
            report.append(", ");
        }
        if (!brokersAreConsistent) {
            report.append("Brokers");
        }

        return report.toString();
    }

    /**
     * Same pattern as the agent line, ending with a fixed suffix, for example "WARN Brokers have
     * inconsistent process lists".
     */
    private static String getProcessConsistencyReport(boolean agentsAreConsistent, boolean brokersAreConsistent) {
        if (agentsAreConsistent && brokersAreConsistent) {
            return "OK";
        }

        final StringBuilder report = new StringBuilder("WARN ");
        if (!agentsAreConsistent) {
            report.append("Agents");
        }
        if (!agentsAreConsistent && !brokersAreConsistent) {
            report.append(", ");
        }
        if (!brokersAreConsistent) {
            report.append("Brokers");
        }
        report.append(" have inconsistent process lists");

        return report.toString();
    }

    /**
     * Lists the database names with partitions in the map's iteration order; the map is non-empty
     * past the first check, so the first next call always has an element.
     */
    private static String getProcessConnectivityReport(final Map<String, Map<Integer, Set<Integer>>> connIssues) {
        if (connIssues.isEmpty()) {
            return "OK";
        }

        final Iterator<String> iter = connIssues.keySet().iterator();
        final StringBuilder builder = new StringBuilder("WARN Partition detected for database(s) ").append(iter.next());
        while (iter.hasNext()) {
            builder.append(", ").append(iter.next());
        }
        return builder.toString();
    }

    /**
     * One block per database, with one line per node that lists the node IDs it found
     * unresponsive, joined by ", ", or "?" when that set is empty.
     */
    private static String getProcessConnectivityReportDetails(final Map<String, Map<Integer, Set<Integer>>> connIssues) {
        final StringBuilder builder = new StringBuilder();
        connIssues.forEach((dbName, partitions) -> {
            builder.append("  Database ").append(dbName).append(":\n");
            partitions.forEach((nodeId, partitioned) -> {
                builder.append("    nodeId ")
                        .append(nodeId)
                        .append(" unresponsive to nodeIds ")
                        .append(partitioned.stream().map(String::valueOf).reduce((n1, n2) -> n1 + ", " + n2).orElse("?"))
                        .append("\n");
            });
        });
        return builder.toString();
    }

    /**
     * Same pattern as the process line, naming which side disagrees on database credentials.
     */
    private static String getDbCredsConsistencyReport(boolean agentsAreConsistent, boolean brokersAreConsistent) {
        if (agentsAreConsistent && brokersAreConsistent) {
            return "OK";
        }

        final StringBuilder report = new StringBuilder("WARN ");
        if (!agentsAreConsistent) {
            report.append("Agents");
        }
        if (!agentsAreConsistent && !brokersAreConsistent) {
            report.append(", ");
        }
        if (!brokersAreConsistent) {
            report.append("Brokers");
        }
        report.append(" have inconsistent database credentials");

        return report.toString();
    }

    /**
     * Null or NaN prints UNKNOWN; otherwise two decimals and a percent sign, so 42.5 prints
     * "42.50%".
     */
    private static String getPercentageFormatted(final Double percentage) {
        if (percentage == null || percentage.isNaN()) {
            return "UNKNOWN";
        }
        return String.format("%.2f%%", percentage);
    }

    /**
     * Converts a ratio to percent before formatting: 512 over 1024 gives 50.00%, and 0 over 0
     * gives NaN, which prints UNKNOWN.
     */
    private static String getPercentageFormatted(final double numerator, final double denominator) {
        return getPercentageFormatted(Double.valueOf((100 * numerator) / denominator));
    }

    /**
     * Feeds every process of every database through one ResourceThreshold, then prints total
     * process memory, host memory and CPU with their threshold warnings. Per-process lines are
     * added afterwards unless verbosity is Summary.
     */
    private String showDomainMetrics(DomainHealthVerboseLevels verboseLevel) {
        final Domain domain = getContext().getCurrentDomain();
        final StringBuilder builder = new StringBuilder();
        final StringBuilder processReport = new StringBuilder();
        // Threshold lists come from the properties memoryResourceThresholds and
        // cpuResourceThresholds; when either is absent, its line carries no warning suffix.
        final ResourceThreshold resourceThreshold = new ResourceThreshold(verboseLevel, getContext().getProperties());
        for (Database database : domain.getDatabases()) {
            for (Process process : database.getProcesses()) {
                try {
                    // A process whose stats cannot be read is logged and skipped, so one failing
                    // node does not stop the metrics section.
                    resourceThreshold.reportProcess(domain, processReport, process);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Unable to compute process memory/cpu usage for process: " + process.toString() + ":" + process.getPid(), e);
                }
            }
        }
        // Must run after the loop, since it prints the totals that reportProcess accumulated.
        resourceThreshold.reportProcessMemory(builder);
        try {
            // Host memory and CPU come from a domain-wide stats snapshot; missing keys print
            // UNKNOWN, and an IOException drops both lines with only a log entry.
            final Map<String, Double> domainStats = domain.getDomainStatsSnapshot();
            final Double hostMemUsage = domainStats.get("OS-memUsedPercent");
            final Double cpuUsage = domainStats.get("OS-cpuTotalTimePercent");
            builder.append("Host memory: ").append(getPercentageFormatted(hostMemUsage));
            resourceThreshold.reportMemoryThresholds(builder);
            builder.append("\n");
            builder.append("CPU: ").append(getPercentageFormatted(cpuUsage));
            resourceThreshold.reportCPUThresholds(builder);
            builder.append("\n");
        } catch (IOException e) {
            logger.log(Level.WARNING, "Unable to domain CPU and memory usage", e);
        }

        if (verboseLevel != DomainHealthVerboseLevels.Summary) {
            builder.append("\n").append(processReport);
        }
        return builder.toString();
    }

    /**
     * Opens a temporary connection to one broker, waits up to five seconds for it to report ready,
     * then builds that broker's snapshot; the finally block disconnects whether the snapshot
     * succeeds or throws.
     */
    private DomainHealthInfo getDomainHealth(Domain currentDomain, InetSocketAddress addr) throws IOException, InterruptedException {
        JoinOp.DomainReadyListener listener = new JoinOp.DomainReadyListener();
        Domain domain = currentDomain.getPeerConnection(addr.getAddress(), addr.getPort(), listener);

        try {
            listener.await(5L, TimeUnit.SECONDS);
            return getDomainHealth(domain);
        } finally {
            domain.disconnect();
        }
    }

    /**
     * Builds one broker's snapshot. Unreachable members start as the full membership, and each
     * connected broker peer found in the membership is removed. For example, members {A, B, C}
     * with broker peers A, B and D leave C unreachable and record D as untracked. Non-broker peers
     * are collected as agents.
     */
    private DomainHealthInfo getDomainHealth(Domain domain) throws IOException {
        DomainServerConfigStats conf = domain.getDomainServerConfigStats();
        DomainServerConfigs.ServerConfigReport report = new DomainServerConfigs.ServerConfigReport(conf);
        Map<String, DomainServerConfigs.ServerInfo> members = report.getConfig().getServers();
        List<DomainServerConfigs.ServerInfo> memberList = report.getConfig().getSortedServersConfig();
        Set<DomainServerConfigs.ServerInfo> unreachableMembers = new TreeSet<>(memberList);
        Map<String, InetSocketAddress> untrackedBrokers = new TreeMap<>();
        Map<String, InetSocketAddress> agents = new TreeMap<>();

        for (Agent agent : domain.getPeers()) {
            if (agent.isBroker()) {
                Preconditions.checkArgument(agent.getStableId() != null, "Stable ID for agent [%s] is null", agent);
                // Membership is keyed by a server ID derived from the stable ID, so a broker needs
                // a non-null stable ID to be matched; the precondition above enforces this.
                DomainServerConfigs.ServerInfo member = members.get(getServerId(agent.getStableId()));
                if (member != null) {
                    unreachableMembers.remove(member);
                } else {
                    untrackedBrokers.put(agent.getStableId(), new InetSocketAddress(agent.getAddress(), agent.getPort()));
                }
            } else {
                agents.put(agent.getStableId(), new InetSocketAddress(agent.getAddress(), agent.getPort()));
            }
        }

        Agent entryBroker = domain.getEntryBroker();

        // The entry broker's "peer" property is shown as "<SELF>" when blank, and
        // "removeSelfOnShutdown" is shown as given.
        String peerProp = entryBroker.getProperties().get("peer");
        Agent leader = null;
        // With no leader peer ID in the server config, leader stays null and the snapshot stores
        // NO_LEADER.
        if (report.getLeaderPeerId() != null)
            leader = domain.getPeer(report.getLeaderPeerId());
        String rsosProp = entryBroker.getProperties().get("removeSelfOnShutdown");

        Preconditions.checkArgument(getContext() != null, "null context");
        Preconditions.checkArgument(entryBroker != null, "null entryBroker");
        Preconditions.checkArgument(entryBroker.getAddress() != null, "null entryBroker.getAddress()");
        Preconditions.checkArgument(entryBroker.getAddress().getHostName() != null, "null entryBroker.getAddress().getHostName()");
        final Tag healthReport = HealthUtil.getHealthReport(getContext().getCurrentIdentity(),
                entryBroker.getAddress().getHostName(), entryBroker.getPort());

        // The agent, process and credential sets come from a separate health report fetched from
        // the entry broker's host name and port.
        return new DomainHealthInfo(entryBroker.getStableId(), genString(entryBroker),
                memberList, unreachableMembers, untrackedBrokers, StringUtils.isBlank(peerProp) ? "<SELF>" : peerProp,
                rsosProp,
                leader == null ? NO_LEADER : leader.getStableId(),
                domain.getTLSHealthInfo(), agents, HealthUtil.getAgentInfo(healthReport),
                HealthUtil.getProcessInfo(healthReport), HealthUtil.getDbCredsInfo(healthReport));
    }

    /**
     * Immutable per-broker snapshot from the health crawl. The member list, unreachable set,
     * untracked map and agent map are stored as unmodifiable views; the three collections derived
     * from the health report are stored as passed.
     */
    static class DomainHealthInfo {
        final String connectedBroker;
        final String connectedBrokerAddr;
        final List<DomainServerConfigs.ServerInfo> memberList;
        final Set<DomainServerConfigs.ServerInfo> unreachableMembers;
        final Map<String, InetSocketAddress> agents;
        final Map<String, InetSocketAddress> untrackedBrokers;
        final String peerProp;
        final String rsosProp;
        final String leaderStableId;
        final TLSHealthInfo tlsHealthInfo;
        final Set<HealthUtil.AgentInfo> agentInfos;
        final Set<HealthUtil.ProcessInfo> processInfos;
        final Map<String, HealthUtil.DbCredsInfo> dbCredsInfos;

        DomainHealthInfo(String connectedBroker, String connectedBrokerAddr,
                List<DomainServerConfigs.ServerInfo> memberList, Set<DomainServerConfigs.ServerInfo> unreachableMembers,
                Map<String, InetSocketAddress> untrackedBrokers,
                String peerProp, String rsosProp, String leaderStableID, TLSHealthInfo tlsHealthInfo,
                Map<String, InetSocketAddress> agents, Set<HealthUtil.AgentInfo> agentInfos,
                Set<HealthUtil.ProcessInfo> processInfos, Map<String, HealthUtil.DbCredsInfo> credsInfos) {
            this.connectedBroker = connectedBroker;
            this.connectedBrokerAddr = connectedBrokerAddr;
            // Wrapping prevents the reporting code from changing these collections, but it does
            // not copy them, so the caller's collections are the ones read.
            this.memberList = Collections.unmodifiableList(memberList);
            this.unreachableMembers = Collections.unmodifiableSet(unreachableMembers);
            this.untrackedBrokers = Collections.unmodifiableMap(untrackedBrokers);
            this.agents = Collections.unmodifiableMap(agents);
            this.peerProp = peerProp;
            this.rsosProp = rsosProp;
            this.leaderStableId = leaderStableID;
            this.tlsHealthInfo = tlsHealthInfo;
            this.agentInfos = agentInfos;
            this.processInfos = processInfos;
            this.dbCredsInfos = credsInfos;
        }
    }

    /**
     * One summary line per broker: the broker is MAJORITY only when reachable members strictly
     * outnumber unreachable ones. Three members with one unreachable gives "MAJORITY 2/3", while
     * four with two unreachable gives MINORITY.
     */
    private static String showHealthSummary(List<DomainHealthInfo> healthReports, TLSHealthProcessor tlsHealthProcessor, boolean hasTLSParam) {
        StringBuilder builder = new StringBuilder();
        for (DomainHealthInfo healthReport : healthReports) {
            int members = healthReport.memberList.size();
            int unreachableMembers = healthReport.unreachableMembers.size();
            int reachableMembers = members - unreachableMembers;
            builder.append(
                    String.format("[%s]: %s %s/%s, UNTRACKED: %s",
                            healthReport.connectedBrokerAddr,
                            (reachableMembers > unreachableMembers ? "MAJORITY" : "MINORITY"),
                            members - unreachableMembers,
                            members,
                            healthReport.untrackedBrokers.size()));
            // The invalid-certificate count is the number of flagged peers for this broker over
            // the number of snapshots, shown when TLS output was requested or the broker has TLS
            // enabled.
            if (healthReport.tlsHealthInfo != null && (hasTLSParam || healthReport.tlsHealthInfo.enableTLS)) {
                TLSHealthProcessor.BrokerResult brokerResult = tlsHealthProcessor.getBrokerResults().get(healthReport.connectedBroker);
                builder.append(", INVALID CERTS: ").append(brokerResult.getPeerResults().size()).append("/").append(healthReports.size());
            }
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Full per-broker detail: entry peer, shutdown flag, leader, durable membership, unreachable
     * members, untracked brokers, then the known agents, processes and credentials from the health
     * report, and optionally the TLS section.
     */
    private static String showDomainHealth(DomainHealthInfo healthInfo, TLSHealthProcessor tlsHealthProcessor, boolean hasTLSParam) {
        StringBuilder builder = new StringBuilder();
        builder.append("Domain Health on Broker ").append(healthInfo.connectedBroker).append(":\n");
        builder.append("  Entry peer: ").append(healthInfo.peerProp).append("\n");
        builder.append("  Remove self on shutdown: ").append(healthInfo.rsosProp).append("\n");
        builder.append("  Leader stable ID: ").append(healthInfo.leaderStableId).append("\n");

        builder.append("  Durable membership:\n");
        for (DomainServerConfigs.ServerInfo member : healthInfo.memberList) {
            builder.append("    ").append(member.toStringWithStableId()).append("\n");
        }

        builder.append("  Unreachable members:\n");
        for (DomainServerConfigs.ServerInfo member : healthInfo.unreachableMembers) {
            builder.append("    ").append(member.toStringWithStableId()).append("\n");
        }

        builder.append("  Untracked brokers:\n");
        for (Map.Entry<String, InetSocketAddress> entry : healthInfo.untrackedBrokers.entrySet()) {
            builder.append("    ").append("stableId=").append(entry.getKey()).append(", address=").append(entry.getValue()).append("\n");
        }

        builder.append("  Known Agents:\n");
        builder.append(HealthUtil.showKnownEntities(healthInfo.agentInfos));

        builder.append("  Known Processes:\n");
        builder.append(HealthUtil.showKnownProcesses(healthInfo.processInfos));

        builder.append("  Known Database Creds:\n");
        builder.append(HealthUtil.showDbCreds(healthInfo.dbCredsInfos));

        // TLS readiness is True only with an empty error list; the consistency line is True only
        // when the TLS processor recorded no peer problems for this broker.
        if (healthInfo.tlsHealthInfo != null && (hasTLSParam || healthInfo.tlsHealthInfo.enableTLS)) {
            List<String> errorList = healthInfo.tlsHealthInfo.errorList;
            if (errorList.size() == 0) {
                builder.append("  TLS ready: True\n");
            } else {
                builder.append("  TLS ready: False\n");
                for (String error : errorList) {
                    builder.append("    ").append(error).append("\n");
                }
            }
            builder.append("  TLS certificates consistency: ");
            TLSHealthProcessor.BrokerResult brokerResult = tlsHealthProcessor.getBrokerResults().get(healthInfo.connectedBroker);
            boolean noProblems = brokerResult.getPeerResults().size() == 0;
            builder.append(noProblems ? "True\n" : "False\n");
            for (TLSHealthProcessor.PeerResult peerResult : brokerResult.getPeerResults()) {
                // Only the MISSING and MISMATCH certificate states produce a line; any other state
                // is listed as no detail.
                switch (peerResult.selfCertEnum) {
                case MISSING:
                    builder.append(String.format("    stableId=%s, peer certificate on broker is missing\n", peerResult.stableId));
                    break;
                case MISMATCH:
                    builder.append(String.format("    stableId=%s, peer certificate on broker differs from peer self-certificate\n", peerResult.stableId));
                    break;
                default:
                    break;
                }
            }
        }

        return builder.toString();
    }

    /**
     * Returns the builder itself; the caller appends it as an Object, which uses its toString.
     * Administrators are sorted by name first.
     */
    private Object showAdministrators() {
        StringBuilder builder = new StringBuilder();
        builder.append("Administrators:\n");
        try {
            ArrayList<Administrator> admins = new ArrayList<>(getContext().getCurrentDomain().getAdministrators());
            Collections.sort(admins, new AdministratorComparator());
            for (Administrator admin : admins) {
                builder.append(admin).append("\n");
            }
            return builder;

        } catch (IOException ioe) {
            throw buildException("Failed to retrieve administrators", ioe);
        }
    }

    /**
     * One line per peer, sorted by region and then address. Role and connected-broker detail
     * appear only when showServerConfig is enabled, and untracked and unreachable markers only
     * when domain state display is enabled and server config stats exist.
     */
    private String showHosts() {
        StringBuilder builder = new StringBuilder();
        Domain domain = getContext().getCurrentDomain();
        DomainServerConfigStats conf = domain.getDomainServerConfigStats();
        DomainServerConfigs.ServerConfigReport report = isShowServersEnabled() ?
                new DomainServerConfigs.ServerConfigReport(conf) :
                new DomainServerConfigs.ServerConfigReport();

        Map<String, DomainServerConfigs.ServerInfo> members = null;
        // members stays null when domain state display is off, which makes getUntracked return
        // null and the unreachable list empty.
        if (isWithShowDomainState() && conf != null) {
            members = getMembershipServers(conf);
        }

        ArrayList<Agent> agents = new ArrayList<Agent>(domain.getPeers());
        Collections.sort(agents, new AgentComparator());

        for (Agent agent : agents) {
            builder.append(showHost(agent, report, getUntracked(agent, members))).append("\n");
        }
        try {
            // Unreachable brokers are members with no connected broker peer; a runtime failure
            // here becomes one line of text so the host list above still prints.
            for (DomainServerConfigs.ServerInfo unreachable : getUnreachableBrokers(members, agents)) {
                builder.append(encodeHost(unreachable)).append("\n");
            }
        } catch (RuntimeException e) {
            builder.append("failed to determine unreachable brokers: ").append(e.getMessage()).append("\n");
        }
        return builder.toString();
    }

    /**
     * Copies the server map into a new HashMap, so the caller can remove entries without touching
     * the report.
     */
    Map<String, DomainServerConfigs.ServerInfo> getMembershipServers(DomainServerConfigStats conf) {
        return new HashMap<String, DomainServerConfigs.ServerInfo>(
                new DomainServerConfigs.ServerConfigReport(conf).getConfig().getServers());
    }

    /**
     * Set difference: all membership servers minus those whose derived server ID matches a
     * connected broker; a null membership map yields an empty collection.
     */
    Collection<DomainServerConfigs.ServerInfo> getUnreachableBrokers(Map<String, DomainServerConfigs.ServerInfo> members, List<Agent> agents) {
        Map<String, DomainServerConfigs.ServerInfo> result = new HashMap<String, DomainServerConfigs.ServerInfo>();
        if (members != null) {
            result.putAll(members);
            for (Agent agent : agents) {
                if (agent.isBroker()) {
                    result.remove(getServerId(agent.getStableId()));
                }
            }
        }
        return result.values();
    }

    /**
     * One line per live database with its process count and management state, then one line per
     * description with no live database, shown with count 0 and INACTIVE.
     */
    private String showDatabases() {
        StringBuilder builder = new StringBuilder();
        Domain domain = getContext().getCurrentDomain();
        ArrayList<Database> databases = new ArrayList<>(domain.getDatabases());
        Collections.sort(databases, new DatabaseComparator());
        for (Database db : databases) {
            builder.append(db.getName())
                    .append(" [ count = ")
                    .append(db.getProcesses().size())
                    .append(" ], ")
                    .append(encodeManaged(db))
                    .append("\n");
        }
        for (DbDescription desc : getDescriptions(domain)) {
            if (domain.getDatabase(desc.getName()) == null) {
                builder.append(desc.getName()).append(" [ count = 0 ], ").append(encodeDescription(desc));
                builder.append(", processes [0 TE, 0 SM], INACTIVE\n");
            }
        }
        return builder.toString();
    }

    /**
     * Returns descriptions sorted by name; if the domain cannot supply them, the IOException is
     * swallowed and the list is empty.
     */
    List<DbDescription> getDescriptions(Domain domain) {
        ArrayList<DbDescription> descriptions = new ArrayList<>();
        try {
            descriptions.addAll(domain.getDescriptions());
            Collections.sort(descriptions, new DescriptionComparator());
        } catch (IOException e) {
            // Descriptions not available; return what was collected.
        }
        return descriptions;
    }

    List<String> getDescriptionNames() {
        ArrayList<String> names = new ArrayList<>();
        for (DbDescription desc : getDescriptions(getContext().getCurrentDomain())) {
            names.add(desc.getName());
        }
        return names;
    }

    /**
     * A failed stopped-state lookup counts as not stopped, so the description prints without
     * STOPPED rather than failing.
     */
    boolean isStopped(DbDescription desc) {
        try {
            return desc.isStopped();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Process lists for all live databases sorted by name, then any disconnected processes from
     * domain state, passing an empty description list and false.
     */
    private String showProcesses() {
        StringBuilder builder = new StringBuilder();
        ArrayList<Database> databases = new ArrayList<>(getContext().getCurrentDomain().getDatabases());
        Collections.sort(databases, new DatabaseComparator());
        Tag info = getDsmInfo();
        for (Database db : databases) {
            builder.append("\nDatabase").append(": ")
                    .append(db.getName())
                    .append("\n")
                    .append(showProcesses(db, false, info));
        }
        DomainStateOp.showDisconnectedProcess(builder, databases, new ArrayList<String>(), false, getDsmInfo());
        return builder.toString();
    }

    /**
     * The first argument selects the query and decides which optional input is added: inclOptions
     * for processes, responseThreshold (default "10s") for connectivity, details (default "false")
     * for version.
     */
    private String showDatabaseDetails(Iterable<String> args) {
        // A copy, so adding the query-specific spec does not alter the shared databaseSpecList.
        List<InputSpec> spec = new ArrayList<>(databaseSpecList);

        String query = null;
        Preconditions.checkArgument(args.iterator().hasNext(), "Missing parameter value: query");
        query = args.iterator().next();

        if ("processes".equals(query)) {
            spec.add(new InputSpec("Include options", "inclOptions", ""));
        } else if ("connectivity".equals(query)) {
            spec.add(new InputSpec("Response threshold", "responseThreshold", "10s"));
        } else if ("version".equals(query)) {
            spec.add(new InputSpec("Details", "details", "false"));
        }

        OperationParams params = getInputs(args, spec);
        final String dbName = params.getRequiredParam("database");

        final Database db = getContext().getCurrentDomain().getDatabase(dbName);

        // config and updateCommand are handled before the null-database check because they read
        // the stored description, which can exist when no live database does.
        if (query.equals("config")) {
            return showDatabaseConfig(dbName, db);
        }

        if ("updateCommand".equals(query)) {
            return showDatabaseConfigAsCommand(dbName);
        }

        if (db == null) {
            throw new IllegalArgumentException("Requires a valid database");
        }

        if (query.equals("hosts")) {
            return showHosts(db);

        } else if (query.equals("processes")) {
            // inclOptions names configuration keys to print beside each process; see
            // getConfigKeys.
            return showProcesses(db, true, getDsmInfo(), params.getParam("inclOptions"));

        } else if (query.equals("connectivity")) {
            final String responseThreshold = params.getParam("responseThreshold");
            // The threshold is parsed as a Duration and passed in milliseconds; reply delays at or
            // below it print as blank cells.
            return showDatabaseConnectivity(db, new Duration(responseThreshold).asMilliSeconds());

        } else if (query.equals("version")) {
            boolean details = params.getBoolParam("details");
            return showDatabaseVersion(db, details);
        }

        throw new IllegalArgumentException("Unknown process query: " + query);
    }

    /**
     * Asks each process in turn for its version and uses the first reply tagged "dbVersion".
     * Processes that fail or reply differently are skipped, but a malformed dbVersion reply aborts
     * through buildException instead of trying the next process.
     */
    private String showDatabaseVersion(Database db, boolean details) {
        for (Process p : db.getProcesses()) {
            Tag response;
            try {
                response = p.queryProcess("DbVersion");
            } catch (IOException e) {
                continue;
            }

            if (!response.getName().equals("dbVersion")) {
                continue;
            }

            try {
                StringBuilder ret = new StringBuilder();
                ret.append("Database Version: ");
                ret.append(response.getAttribute("Version"));
                ret.append("\nAvailable Upgrade Versions: ");
                String sep = "";
                Tag vlist = response.findChild("Versions");
                for (Tag child : vlist) {
                    ret.append(sep);
                    ret.append(child.getAttribute("name"));
                    sep = ", ";
                }
                // sep stays empty only when the Versions element had no children, so "None" is
                // printed.
                if (sep.equals("")) {
                    ret.append("None");
                }
                ret.append("\n");
                if (details) {
                    Tag nlist = response.findChild("Nodes");
                    ret.append("Node Versions:\n");
                    for (Tag child : nlist) {
                        ret.append(child.getAttribute("address"));
                        ret.append(" [ nodeId = ");
                        ret.append(child.getAttribute("id"));
                        ret.append(" ] Release ");
                        ret.append(child.getAttribute("release"));
                        ret.append(" (Version ");
                        ret.append(child.getAttribute("version"));
                        ret.append(")\n");
                    }
                }
                return ret.toString();
            } catch (XmlException xm) {
                throw buildException("Show version failed", xm);
            }
        }

        // Reached when the database has no processes or none answered with a usable version reply.
        return "Database '" + db.getName() + "' has no nodes capable of running this command";
    }

    /**
     * Domain state info used to spot missing or disconnected processes; null when that display is
     * off or the fetch fails, and callers pass the null on.
     */
    private Tag getDsmInfo() {
        try {
            return isWithShowDomainState() ?
                    getContext().getCurrentDomain().getDomainState().getInfo() :
                    null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A database is managed when its description's template name is not "UnmanagedTemplate". A
     * STOPPED description overrides the status computed from processes. Template detail, archives,
     * unmet messages, backoff and the last enforcer alarm print only for managed databases.
     */
    private String showDatabaseConfig(String dbName, Database db) {
        final Domain domain = getContext().getCurrentDomain();
        final StringBuilder b = new StringBuilder();
        try {
            DbDescription desc = domain.getDescription(dbName);
            String templ = null;
            boolean isManaged = false;
            if (desc != null) {
                templ = desc.getTemplate().getName();
                isManaged = !"UnmanagedTemplate".equals(templ);
            }

            b.append("Database: ").append(dbName).append(", ");
            b.append(ProcessUtil.isReallyActive(db) ? "ACTIVE" : "INACTIVE");
            b.append(", Status=");
            b.append((desc != null && desc.isStopped()) ? "STOPPED" : ProcessUtil.computeDominantStatus(db));
            b.append(", template [");
            b.append(isManaged ? templ : "(unmanaged)");
            b.append("]");
            // A template version of -1 is not shown, so only templates with a real version get the
            // "(v...)" suffix.
            if (isManaged && -1 != desc.getTemplate().getVersion()) {
                b.append(" (v").append(desc.getTemplate().getVersion()).append(")");
            }
            b.append("\n");
            if (isManaged) {
                boolean isMet = desc.isMet();
                b.append("  Variables: ").append(desc.getVariables()).append("\n");
                b.append("  Options: ").append(desc.getOptions()).append("\n");
                b.append("  Default Options: ").append(desc.getTemplate().getOptions()).append("\n");
                if (desc.getDatabaseUuid() != null) {
                    b.append("  DB UUID: ").append(desc.getDatabaseUuid()).append("\n");
                }
                printMapOfMaps(desc.getGroupOptions(), b, "  Process group options:\n", "     ");
                printMapOfMaps(desc.getTagConstraints(), b, "  Process group tag constraints:\n", "     ");
                b.append("  Archive Locations:\n");
                for (Map.Entry<DescriptionArchives.PeerAndReqKey, ArchiveJournalDirs> elem : desc.getArchives().entrySet()) {
                    final Agent agent = domain.getPeer(elem.getKey().getStableId());
                    b.append("    ").append((agent != null) ? genString(agent) : elem.getKey().getStableId());
                    b.append(", requirements: ").append(elem.getValue().getRequirementsName());
                    b.append(", region: ").append(elem.getValue().getRegion()).append(":\n");
                    b.append("      archive: ").append(elem.getValue().getArchiveDir()).append("\n");
                    b.append("      journal-dir: ").append(elem.getValue().getJournalDir()).append("\n");
                }
                b.append("  ").append(templ).append(" ").append(isMet ? "MET" : (desc.isError() ? "ERROR" : "UNMET"));
                // Unmet messages and backoff detail print only when the description is unmet and
                // not in error; an ERROR description shows just the status word.
                if (!isMet && !desc.isError()) {
                    b.append("\n");
                    for (Map.Entry<String, List<String>> elem : desc.getUnmetMessages().entrySet()) {
                        b.append("    Region [").append(elem.getKey()).append("]:\n");
                        for (String msg : elem.getValue()) {
                            b.append("      ").append(msg).append("\n");
                        }
                    }
                    printBackoffStats(domain, desc, b);
                }
                printLastEnforcerAlarm(desc, b);
            }
        } catch (IOException e) {
            // Any IOException while reading the description replaces the whole report with the
            // exception message.
            return e.getMessage();
        }

        return b.toString();
    }

    /**
     * Rebuilds an "update database" command from the stored description: template, variables,
     * options with a "--" prefix, and one entry per process group's options and tag constraints. A
     * missing or unmanaged description fails the precondition check.
     */
    private String showDatabaseConfigAsCommand(String dbName) {
        StringBuilder b = new StringBuilder();
        try {
            DbDescription desc = getContext().getCurrentDomain().getDescription(dbName);
            String templ = null;
            boolean isManaged = false;
            if (desc != null) {
                templ = desc.getTemplate().getName();
                isManaged = !"UnmanagedTemplate".equals(templ);
            }

            Preconditions.checkArgument(isManaged, "database [%s] is not managed", dbName);

            b.append("update database dbname ").append(dbName);
            b.append(" template '").append(templ).append("'");

            keyWithQuotedValue(b, "variables", joiner(desc.getVariables()));
            keyWithQuotedValue(b, "options", joiner(desc.getOptions(), "--"));

            for (Map.Entry<String, Map<String, String>> elem : desc.getGroupOptions().entrySet()) {
                keyWithQuotedValue(b, "groupOptions:" + elem.getKey(), joiner(elem.getValue(), "--"));
            }

            for (Map.Entry<String, Map<String, String>> elem : desc.getTagConstraints().entrySet()) {
                keyWithQuotedValue(b, "tagConstraints:" + elem.getKey(), joiner(elem.getValue()));
            }

            b.append("\n");
        } catch (IOException e) {
            return e.getMessage();
        }
        return b.toString();
    }

    /**
     * Prints the header even when the map is empty, then one indented "group: map" line per entry,
     * each inner map in its own toString form.
     */
    private void printMapOfMaps(Map<String, Map<String, String>> data, StringBuilder b, String header, String indent) {
        // can't use a joiner here since the map values are also maps, and it
        // would format them as maps

        b.append(header);
        for (Map.Entry<String, Map<String, String>> group : data.entrySet()) {
            b.append(indent).append(group.getKey()).append(": ");
            b.append(group.getValue()).append("\n");
        }
    }

    /**
     * Joins map entries using StringUtils.joiner with space separators and no prefix; the
     * two-argument form adds a prefix such as "--" for option names.
     */
    static String joiner(Map<String, String> map) {
        return joiner(map, null);
    }

    static String joiner(Map<String, String> map, String prefix) {
        return StringUtils.joiner(map, " ", " ", prefix);
    }

    /**
     * Appends " name 'value'"; the value is not escaped, so a value containing a single quote
     * passes through unchanged.
     */
    static void keyWithQuotedValue(StringBuilder b, String name, String value) {
        b.append(" ").append(name).append(" '").append(value).append("'");
    }

    /**
     * Parses the query and host, resolves the host to an agent, and runs one of processes, version
     * or properties. An unknown host or query throws IllegalArgumentException, and an IOException
     * is wrapped with the query name.
     */
    private String showHostDetails(Iterable<String> args) {
        OperationParams params = getInputs("query", args, hostSpecList);
        String query = params.getRequiredParam("query");

        try {
            Agent host = lookupAgent(params.getRequiredParam("host"));
            if (host == null) {
                throw new IllegalArgumentException("Host not found");
            }

            if (query.equals("processes")) {
                return showProcesses(host);

            } else if (query.equals("version")) {
                return showVersion(host);

            } else if (query.equals("properties")) {
                return showProperties(host);
            }

            throw new IllegalArgumentException("Unknown host query: " + query);

        } catch (IOException ioe) {
            throw buildException("Failed to get " + query, ioe);
        }
    }

    /**
     * One line per distinct host that runs a process of this database. The LinkedHashSet removes
     * duplicates and keeps the order of first appearance in the region-and-address sort.
     */
    private String showHosts(Database db) {
        Domain domain = getContext().getCurrentDomain();
        StringBuilder builder = new StringBuilder();
        Set<String> hostIds = new LinkedHashSet<>();
        ArrayList<Process> processes = new ArrayList<>(db.getProcesses());
        Collections.sort(processes, new ProcessComparator());

        DomainServerConfigs.ServerConfigReport report = new DomainServerConfigs.ServerConfigReport();

        for (Process p : processes) {
            hostIds.add(p.getAgentId());
        }

        for (String id : hostIds) {
            builder.append(showHost(domain.getPeer(id), report, null)).append("\n");
        }
        return builder.toString();
    }

    /**
     * Resolves the host and pid to one process, then runs the named query; IOExceptions are
     * wrapped with the query name.
     */
    private String showProcessDetails(Iterable<String> args) {
        OperationParams params = getInputs("query", args, processSpecList);
        String query = params.getRequiredParam("query");

        try {
            Agent host = lookupAgent(params.getRequiredParam("host"));
            Process p = findProcess(host, params.getRequiredIntParam("pid"));

            if (query.equals("config")) {
                return showProcessConfig(p, params.getBoolParam("showHiddenConfig"));

            } else if (query.equals("memory")) {
                return showProcessMemory(p);

            } else if (query.equals("status")) {
                return showProcessStatus(p);

            } else if (query.equals("version")) {
                return showProcessVersion(p);

            } else if (query.equals("connectivity")) {
                return showProcessConnectivity(p);
            }

            throw new IllegalArgumentException("Unknown query: " + query);

        } catch (IOException ioe) {
            throw buildException("Failed to get " + query, ioe);
        }
    }

    /**
     * Brokers get their role from the server config report when one is given, and agents get the
     * broker they are connected to; the host that is the current entry broker is flagged when
     * encoded.
     */
    private String showHost(Agent host, DomainServerConfigs.ServerConfigReport info, String untracked) {
        String additionalInfo = null;
        if (host.isBroker()) {
            if (info != null) {
                additionalInfo = encodeRole(info.forHost(host, getContext().getCurrentDomain()));
            }
        } else {
            // This is an agent.
            additionalInfo = encodeAgentConnectedBroker(host);
        }
        return encodeHost(host, host.equals(getContext().getCurrentDomain().getEntryBroker()), additionalInfo, untracked);
    }

    /**
     * Returns "" when no role is known. A LEADER prints just " (LEADER)", and any other role
     * prints " (role: leader)", with "unknown" when the leader agent is not known.
     */
    String encodeRole(DomainServerConfigs.RoleInfo info) {
        if ((!info.isNull()) && (info.role != null)) {
            if ("LEADER".equals(info.role)) {
                return String.format(" (%s)", info.role);
            }
            return String.format(" (%s: %s)", info.role, (info.leader != null) ? genString(info.leader) : "unknown");
        }
        return "";
    }

    /**
     * Only for non-broker agents with showServerConfig enabled: names the connected broker, "
     * (BROKER: null)" when the agent has no broker ID, or "unknown id=..." when that ID matches no
     * peer.
     */
    String encodeAgentConnectedBroker(Agent host) {
        if (!host.isBroker() && isShowServersEnabled()) {
            if (host.getBrokerId() == null) {
                return String.format(" (BROKER: null)");
            }

            Agent broker = getContext().getCurrentDomain().getPeer(host.getBrokerId());
            return String.format(" (BROKER: %s)", (broker != null) ? genString(broker) : "unknown id=" + host.getBrokerId());
        }

        return "";
    }

    /**
     * Returns "/UNTRACKED" for a broker with a stable ID whose derived server ID is absent from
     * the membership; null in every other case, including when membership is unknown.
     */
    String getUntracked(Agent agent, Map<String, DomainServerConfigs.ServerInfo> members) {
        if (members != null && agent.isBroker() && agent.getStableId() != null) {
            DomainServerConfigs.ServerInfo info = members.get(getServerId(agent.getStableId()));
            if (info == null) {
                return "/UNTRACKED";
            }
        }
        return null;
    }

    /**
     * Server config entries are keyed by the decimal string of StringUtils.stableLong applied to
     * the stable ID; every membership lookup here goes through this conversion.
     */
    private static String getServerId(String stableId) {
        return String.valueOf(StringUtils.stableLong(stableId));
    }

    private String showProcesses(Database db, boolean includeDbName, Tag info) {
        return showProcesses(db, includeDbName, info, null);
    }

    /**
     * confKeys, when not blank, selects configuration values to append to each process line; the
     * overload without it passes null, which shows none.
     */
    private String showProcesses(Database db, boolean includeDbName, Tag info, String confKeys) {
        StringBuilder builder = new StringBuilder();
        ArrayList<Process> processes = new ArrayList<>(db.getProcesses());
        Collections.sort(processes, new ProcessComparator());
        encodeProcessList(builder, processes, includeDbName, info, db.getName(), confKeys);
        return builder.toString();
    }

    /**
     * Prints an N-by-N grid over the database's processes sorted by node ID, each cell five
     * characters wide. A row is the querying node and a column the node it heard from: blank for
     * itself or a recent reply, X when not a peer, and a rounded age when the last reply is older
     * than the threshold.
     */
    private String showDatabaseConnectivity(Database db, long responseThresholdMs) {
        final List<Process> orderedProcesses =
                db.getProcesses()
                        .stream()
                        .sorted(Comparator.comparing((final Process p) -> p.getNodeId()))
                        .collect(Collectors.toList());
        final StringBuilder builder = new StringBuilder("Connectivity for database ")
                .append(db.getName())
                .append(":\n");
        final int cellWidth = 5;
        final String blankCell = StringUtils.centered(" ", cellWidth);
        builder.append(blankCell);
        orderedProcesses.forEach(p -> {
            builder.append(StringUtils.centered(p.getNodeId(), cellWidth));
        });
        builder.append("\n");
        for (final Process process : orderedProcesses) {
            builder.append(StringUtils.centered(process.getNodeId(), cellWidth));
            try {
                final Map<Integer, Integer> responsiveness = process.getNodeResponsiveness();
                for (final Process otherProcess : orderedProcesses) {
                    if (otherProcess.equals(process)) {
                        builder.append(blankCell);
                        continue;
                    }

                    // The cast makes the boxed lookup key an Integer, matching the map's key type.
                    final Integer ackDeltaMs = responsiveness.get((int)otherProcess.getNodeId());
                    if (ackDeltaMs == null) {
                        builder.append(StringUtils.centered("X", cellWidth));
                        continue;
                    }

                    // The age uses its largest non-zero unit, truncated: 5,400,000 ms is 1h,
                    // 150,000 ms is 2m, 45,000 ms is 45s, and anything over 99 hours prints ">99h"
                    // to fit the cell.
                    if (ackDeltaMs > responseThresholdMs) {
                        final Long ackDeltaHr = TimeUnit.MILLISECONDS.toHours(ackDeltaMs);
                        final Long ackDeltaMin = TimeUnit.MILLISECONDS.toMinutes(ackDeltaMs);
                        final Long ackDeltaSec = TimeUnit.MILLISECONDS.toSeconds(ackDeltaMs);
                        final String fmt;
                        if (ackDeltaHr > 99) {
                            fmt = ">99h";
                        } else if (ackDeltaHr != 0) {
                            fmt = ackDeltaHr + "h";
                        } else if (ackDeltaMin != 0) {
                            fmt = ackDeltaMin + "m";
                        } else {
                            fmt = ackDeltaSec + "s";
                        }
                        builder.append(StringUtils.centered(fmt, cellWidth));
                    } else {
                        builder.append(blankCell);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // When a row's node cannot be queried, the row is filled with "?" cells instead.
                for (final Process otherProcess : orderedProcesses) {
                    builder.append(StringUtils.centered("?", cellWidth));
                }
            }
            builder.append("\n");
        }
        builder.append("\n");
        builder.append("Legend:\n");
        builder.append("          X: node at this row does not consider node at this column a peer\n");
        builder.append("          ?: node at this row could not be queried for connectivity information\n");
        builder.append("[0-9]+[hms]: time since node at this row last heard from node at this column\n");

        return builder.toString();
    }

    /**
     * Generate a version string for the given {@link Agent}.
     * 
     * @param agent
     *            agent whose version is reported
     * @return the version, followed by the license edition when available
     */
    public static String showVersion(Agent agent) {
        String version = "UNKNOWN VERSION";
        if (agent.getVersion() != null) {
            version = agent.getVersion();
        }
        try {
            // The license edition is looked up through the agent's domain; if that fails the bare
            // version is returned and the failure is only logged.
            String typeName = agent.getDomain().getLicense().getType().typeName;
            return new StringBuilder(version).append(": ").append(typeName).append(" Edition").toString();

        } catch (IOException e) {
            logger.log(Level.WARNING, "Unable to get license", e);
            return version;
        }
    }

    /**
     * Properties print as "key=value" lines sorted by key so the output is stable between runs.
     */
    private static String showProperties(Agent agent) throws IOException {
        Map<String, String> props = agent.getProperties();
        List<String> sortedKeys = new ArrayList<>(props.keySet());
        Collections.sort(sortedKeys);
        StringBuilder builder = new StringBuilder();
        for (String key : sortedKeys) {
            builder.append("  ").append(key).append("=").append(
                    props.get(key)).append(
                    "\n");
        }
        return builder.toString();
    }

    /**
     * Lists the processes on one host, sorted and with database names included; no domain state
     * info is passed, so no missing or disconnected processes are added.
     */
    private String showProcesses(Agent agent) {
        StringBuilder builder = new StringBuilder();
        ArrayList<Process> processes = new ArrayList<>(agent.getProcesses());
        Collections.sort(processes, new ProcessComparator());
        encodeProcessList(builder, processes, true, null, null, null);
        return builder.toString();
    }

    /**
     * showHidden is forwarded to the process, which decides whether hidden settings are included;
     * each entry goes on its own indented line.
     */
    private String showProcessConfig(Process p, boolean showHidden) throws IOException {
        Map<String, String> map = p.getConfiguration(showHidden);
        StringBuilder builder = new StringBuilder("Configuration for ")
                .append(genString(p))
                .append("\n");

        for (Map.Entry<String, String> entry : map.entrySet()) {
            builder.append("\n  ").append(entry.getKey()).append(" = ").append(entry.getValue());
        }

        return builder.toString();
    }

    /**
     * Asks the process for its memory summary. Allocated, Active and Mapped are required, and a
     * missing one becomes an IOException; Resident is optional and skipped when absent.
     */
    private String showProcessMemory(Process p) throws IOException {
        Tag memoryTag = p.queryProcess("Memory");

        StringBuilder builder = new StringBuilder();
        try {
            Tag tag = memoryTag.getChild("HeapInformation");
            builder.append("Memory Manager Details\n");
            builder.append("  Allocated: ").append(tag.getAttribute("Allocated"));
            builder.append("  Active: ").append(tag.getAttribute("Active"));
            builder.append("  Mapped: ").append(tag.getAttribute("Mapped"));
            try {
                String resident = tag.getAttribute("Resident");
                builder.append("  Resident: ").append(resident);
            } catch (XmlException e) {
                // If the attribute is missing, don't produce an exception.
            }

        } catch (XmlException xmle) {
            throw new IOException("Invalid details from server", xmle);
        }

        return builder.toString();
    }

    /**
     * One line per node this process tracks, with the last acknowledgement time in seconds to one
     * decimal, so 1500 ms prints "1.5 seconds".
     */
    private String showProcessConnectivity(Process p) throws IOException {
        final StringBuilder builder = new StringBuilder("Connected peers for ")
                .append(genString(p))
                .append("\n");
        p.getNodeResponsiveness().forEach((nodeId, lastAckMillis) -> {
            builder.append("  nodeId: ")
                    .append(String.format("%3d", nodeId))
                    .append(", lastAck: ")
                    .append(String.format("%.1f seconds\n", (lastAckMillis / 1000.0)));
        });
        return builder.toString();
    }

    /**
     * Shared renderer for process lists. Missing processes known from domain state are printed
     * first and returned, so matching live processes can be marked /UNTRACKED; each live line then
     * gets its selected config values and status, and disconnected processes go last.
     */
    private void encodeProcessList(StringBuilder builder, Collection<Process> processes,
            boolean includeDbName, Tag info, String dbName, String confKeysStr) {

        Collection<Process> missingProcs = DomainStateOp.showMissingLastKnownProcess(
                builder, processes, info, dbName);

        Set<String> confKeys = getConfigKeys(confKeysStr);

        for (Process p : processes) {
            builder.append(encodeProcess(p, null, includeDbName));
            appendConfig(p, confKeys, builder);
            builder.append(" ").append(p.getStatus());
            if (missingProcs.contains(p)) {
                builder.append("/UNTRACKED");
            }
            builder.append('\n');
        }
        DomainStateOp.showDisconnectedProcess(builder, processes, info, dbName);
    }

    /**
     * Splits on commas and spaces, so "mem, verbose" yields {mem, verbose}; a blank or null string
     * yields an empty set, which turns off config output in appendConfig.
     */
    private static Set<String> getConfigKeys(String confKeysString) {
        Set<String> confKeys = new HashSet<String>();
        if (!StringUtils.isBlank(confKeysString)) {
            StringTokenizer tok = new StringTokenizer(confKeysString, ", ");
            while (tok.hasMoreElements()) {
                confKeys.add(tok.nextToken().trim());
            }
        }
        return Collections.unmodifiableSet(confKeys);
    }

    /**
     * Appends " [ key = value ]" for each selected key found in the process configuration (hidden
     * settings included), then for each matching user-data entry. Any failure is printed inline
     * instead of aborting the list.
     */
    private void appendConfig(Process p, Set<String> confKeys, StringBuilder builder) {
        // Formatting is important here: leave a space before each "[".
        if (confKeys.isEmpty()) {
            return;
        }
        try {
            Map<String, String> conf = p.getConfiguration(true);
            for (String key : confKeys) {
                String value = conf.get(key);
                if (value != null) {
                    builder.append(" [ ").append(key).append(" = ").append(value).append(" ]");
                }
            }
            for (Map.Entry<String, String> elem : p.getUserData().entrySet()) {
                if (confKeys.contains(elem.getKey())) {
                    builder.append(" [ ").append(elem.getKey()).append(" = ").append(elem.getValue()).append(" ]");
                }
            }
        } catch (Exception e) {
            builder.append("[ <failed>: ").append(e.getMessage()).append(" ]");
        }
    }

    /**
     * Arguments are label/value pairs, so an even count is expected. Pairs with a null value are
     * skipped: ("started at", "t1", "ended at", null) appends only " started at t1".
     */
    private void appendNamedStatusPairs(StringBuilder stringBuilder,
            String... statusPairs) {
        Formatter formatter = null;
        try {
            formatter = new Formatter(stringBuilder);
            for (int i = 0; i < statusPairs.length; i += 2) {
                if (statusPairs[i + 1] != null) {
                    formatter.format(" %s %s", statusPairs[i], statusPairs[i + 1]);
                }
            }
        } finally {
            // Closing a Formatter whose destination is a StringBuilder does not close the builder,
            // which the caller keeps appending to.
            if (formatter != null) {
                formatter.close();
            }
        }
    }

    /**
     * Asks the process for its summary and prints node ID ("Unknown" if absent), state and client
     * count (0 if absent). Archive processes also list each hot copy, and SSM processes their
     * prune-snapshots job.
     */
    private String showProcessStatus(Process p) throws IOException {
        Tag summary = p.queryProcess("Summary");

        StringBuilder builder = new StringBuilder();
        builder.append("  NodeID: ").append(summary.getAttribute("NodeId", "Unknown"));
        builder.append("  NodeState: ").append(p.getStatus());
        builder.append("  Clients: ").append(summary.getIntAttribute("Clients", 0));

        if (p.getProcessType().isArchive()) {
            for (Tag hotCopyTag : summary) {
                if (hotCopyTag.getName().equals("HotCopy")) {
                    try {
                        builder.append("\n  Hot copy:");

                        // The id is printed only when present; the remaining pairs drop their null
                        // values, but Status has no default, so a missing Status goes to the
                        // parse-error branch.
                        String id = hotCopyTag.getAttribute("id", "");
                        if (!id.isEmpty()) {
                            appendNamedStatusPairs(builder, "id", id);
                        }

                        appendNamedStatusPairs(builder,
                                "started at", hotCopyTag.getAttribute("BeginTimestamp", null),
                                "ended at", hotCopyTag.getAttribute("EndTimestamp", null),
                                "copying to", hotCopyTag.getAttribute("DestinationDirectory", null),
                                "status", hotCopyTag.getAttribute("Status"),
                                "message", hotCopyTag.getAttribute("Message", null));

                    } catch (XmlException e) {
                        // If the hot copy status is errored out, don't produce
                        // an exception
                        builder.append(" error parsing hot copy status (" + e.toString() + ")");
                    }
                }
            }
        }

        if (p.getProcessType() == ProcessType.SSM) {
            Tag pruneSnapshotsTag = summary.findChild("PruneSnapshots");
            if (pruneSnapshotsTag != null) {
                try {
                    builder.append("\n  Prune snapshots:");
                    appendNamedStatusPairs(builder,
                            "started at", pruneSnapshotsTag.getAttribute("BeginTimestamp", null),
                            "ended at", pruneSnapshotsTag.getAttribute("EndTimestamp", null),
                            "output file", pruneSnapshotsTag.getAttribute("OutputFile", null),
                            "status", pruneSnapshotsTag.getAttribute("Status"),
                            "message", pruneSnapshotsTag.getAttribute("Message", null));
                } catch (XmlException e) {
                    // Avoid producing an exception if the status is errored out
                    builder.append(" error parsing prune snapshots status (" + e.toString() + ")");
                }
            }
        }

        return builder.toString();
    }

    private String showProcessVersion(Process p) {
        if (p.getVersion() == null) {
            return "Unknown Version";
        }
        return p.getVersion();
    }

    /**
     * Lists metric keys matching the regex, optionally with their type name after ":". Separators
     * go only between entries, comma for CSV and newline otherwise, so there is no trailing
     * separator.
     */
    private String showMetricKeys(Iterable<String> args) {
        final StringBuilder b;
        try {
            b = new StringBuilder();
            OperationParams params = getInputs(args, metricKeysSpecList);
            final boolean asCsv = params.getBoolParam("csv");
            final boolean schema = params.getBoolParam("schema");
            final String keyRegex = params.getParam("keyRegex");
            Map<String, Metric.Type> keys = getContext().getCurrentDomain().getMetricKeys(keyRegex);
            final Iterator<Map.Entry<String, Metric.Type>> iter = keys.entrySet().iterator();
            while (iter.hasNext()) {
                final Map.Entry<String, Metric.Type> elem = iter.next();
                b.append(elem.getKey());
                if (schema) {
                    b.append(":").append(elem.getValue().name());
                }
                if (iter.hasNext()) {
                    b.append(asCsv ? "," : "\n");
                }
            }

        } catch (IOException e) {
            throw buildException("failed to get metric keys", e);
        }
        return b.toString();
    }

    /**
     * Hands a received status tag, or null on monitor failure, to another thread through the
     * exchanger. The zero timeout means the hand-off succeeds only if the other side is already
     * waiting; otherwise the timeout is ignored and the tag is dropped.
     */
    private static class InitialStatusListener extends MonitorAdapter {
        private final Exchanger<Tag> exchanger;

        InitialStatusListener(Exchanger<Tag> exchanger) {
            this.exchanger = exchanger;
        }

        @Override
        public void statusReceived(Tag tag) {
            try {
                exchanger.exchange(tag, 0, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Silently ignored.
            }
        }

        @Override
        public void monitorFailed(Exception cause) {
            try {
                // Exchange null to indicate failure
                exchanger.exchange(null, 0, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Silently ignored.
            }
        }
    }

    /**
     * Orders processes by the same region-plus-address key as their agents, so processes on one
     * host sort next to each other.
     */
    private static class ProcessComparator implements Comparator<Process> {
        public int compare(Process p1, Process p2) {
            return compareRegionAddressable(p1.getAgent(), p2.getAgent());
        }
    }

    private static class DatabaseComparator implements Comparator<Database> {
        public int compare(Database d1, Database d2) {
            return d1.getName().compareTo(d2.getName());
        }
    }

    private static class DescriptionComparator implements Comparator<DbDescription> {
        public int compare(DbDescription d1, DbDescription d2) {
            return d1.getName().compareTo(d2.getName());
        }
    }

    public static class AgentComparator implements Comparator<Agent> {
        public int compare(Agent a1, Agent a2) {
            return compareRegionAddressable(a1, a2);
        }
    }

    public static class AdministratorComparator implements Comparator<Administrator> {
        public int compare(Administrator a1, Administrator a2) {
            return a1.getName().compareTo(a2.getName());
        }
    }

    /**
     * Sort key is the region tag concatenated with the agent's string form, so agents group by
     * region first and then by address within a region.
     */
    private static int compareRegionAddressable(Agent a1, Agent a2) {
        return (a1.getTag("region") + genString(a1)).compareTo(a2.getTag("region") + genString(a2));
    }

    /**
     * Renders the description state followed by process counts and activity, for example ",
     * processes [2 TE, 1 SM], ACTIVE". SSM appears only when non-zero, and ACTIVE needs at least
     * one RUNNING TE. Any failure returns its message as the text.
     */
    private String encodeManaged(Database db) {
        final StringBuilder b = new StringBuilder();
        try {
            DbDescription desc = db.getDescription();
            b.append(encodeDescription(desc));

            int numTE = 0;
            int numSM = 0;
            int numSSM = 0;
            boolean isActive = false;
            for (Process proc : db.getProcesses()) {
                if (proc.getProcessType() == ProcessType.TE) {
                    numTE++;
                    if ("RUNNING".equals(proc.getStatus())) {
                        isActive = true;
                    }
                } else if (proc.getProcessType() == ProcessType.SM) {
                    numSM++;
                } else if (proc.getProcessType() == ProcessType.SSM) {
                    numSSM++;
                }
            }
            b.append(", processes [").append(numTE).append(" TE");
            b.append(", ").append(numSM).append(" SM");
            if (numSSM != 0) {
                b.append(", ").append(numSSM).append(" SSM");
            }
            b.append("],");
            b.append(isActive ? " ACTIVE" : " INACTIVE");
            // The backoff count is shown only for an unmet description that is not in error, the
            // same condition used for the detail in the config report.
            if (!desc.isMet() && !desc.isError()) {
                printBackoffIndicator(getContext().getCurrentDomain(), desc, b);
            }
        } catch (IOException e) {
            return e.getMessage();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        return b.toString();
    }

    /**
     * "(unmanaged)" for the unmanaged template; otherwise "template [name]" with MET, ERROR or
     * UNMET, plus STOPPED when the description is stopped. Failures return their message as the
     * text.
     */
    String encodeDescription(DbDescription desc) {
        final StringBuilder b = new StringBuilder();
        try {
            String templ = desc.getTemplate().getName();
            if ("UnmanagedTemplate".equals(templ)) {
                b.append("(unmanaged)");
            } else {
                b.append("template [").append(templ).append("]");
                b.append(desc.isMet() ? " MET" : (desc.isError() ? " ERROR" : " UNMET"));
                b.append(isStopped(desc) ? " STOPPED" : "");
            }
        } catch (IOException e) {
            return e.getMessage();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        return b.toString();
    }

    private DomainServerConfigs.ServerConfigReport serverConfig(final DomainServerConfigStats leaderInfoStats) {
        return new DomainServerConfigs.ServerConfigReport(leaderInfoStats);
    }

    /**
     * On only when the showServerConfig property parses as true; an absent property or a runtime
     * failure reading it leaves the flag off.
     */
    private boolean isShowServersEnabled() {
        boolean enabled = false;
        try {
            String prop = getContext().getProperties().getProperty("showServerConfig");
            enabled = (prop != null) && Boolean.parseBoolean(prop);
        } catch (RuntimeException e) {
            // defaults to false
        }
        return enabled;
    }

    /**
     * Prints the domain enforcer setting ("enabled" when unset), disabled hosts (by stable ID and
     * UNREACHABLE when no longer a peer) and databases whose enforcement is stopped. IOException
     * replaces the output with its message.
     */
    private String showEnforcerDisabled() {
        final StringBuilder b = new StringBuilder();
        try {
            DisabledEnforcerInfo info = getContext().getCurrentDomain().getDisabledEnforcer();
            if (info.getDomainEnforcer() != null) {
                b.append("Domain enforcer: ").append(info.getDomainEnforcer()).append("\n");
                String domainInfo = info.getDomainEnforcer();
                // A setting other than true or false is split into database names, each printed
                // with its template.
                if (!domainInfo.equalsIgnoreCase(Boolean.FALSE.toString()) &&
                        !domainInfo.equalsIgnoreCase(Boolean.TRUE.toString())) {
                    for (String db : StringUtils.split(domainInfo)) {
                        printDisabledDbInfo(db, b);
                    }
                }
            } else {
                b.append("Domain enforcer: enabled\n");
            }
            b.append("Disabled hosts:\n");
            for (DisabledEnforcerInfo.DisabledPeerInfo i : info.getPeerIds()) {
                Agent p = getContext().getCurrentDomain().getPeer(i.getPeerId());
                if (p != null) {
                    b.append("    Host: ").append(genString(p)).
                            append(" untilRestart=").append(i.isUntilRestart()).append("\n");
                } else {
                    b.append("    Host stableId: ").append(i.getPeerId()).append(" (UNREACHABLE)\n");
                }
            }
            b.append("Disabled databases:\n");
            for (String db : info.getStoppedDatabaseNames()) {
                printDisabledDbInfo(db, b);
            }
        } catch (IOException e) {
            return e.getMessage();
        }
        return b.toString();
    }

    /**
     * Shows "unknown" as the template when the description or its template is missing or cannot be
     * read.
     */
    private void printDisabledDbInfo(String db, StringBuilder b) {
        String templ = "unknown";
        try {
            DbDescription desc = getContext().getCurrentDomain().getDescription(db);
            if (desc != null && desc.getTemplate() != null) {
                templ = desc.getTemplate().getName();
            }
        } catch (IOException e) {
            // ignore, display the name and unknown template.
        }
        b.append("    Database: ").append(db).append(" (").append(templ).append(")").append("\n");
    }

    /**
     * Lists backoff entries that have retried at least once and whose next retry is in the future
     * or set to Long.MAX_VALUE, shown as "(never)". The header is written once before the first
     * listed entry.
     */
    private void printBackoffStats(Domain domain, DbDescription desc, StringBuilder builder) throws IOException {
        final List<DescriptionBackoffStats> backOffStats = desc.getBackoffStatus();
        boolean printHeader = true;
        if (backOffStats.size() > 0) {
            for (DescriptionBackoffStats status : backOffStats) {
                final String id = status.getId();
                Agent agent = domain.getPeer(id);
                final long nextRetry = status.getNextRetry();
                final int retryCount = status.getRetryCount();

                if (retryCount != 0 && (nextRetry == Long.MAX_VALUE || nextRetry >= System.currentTimeMillis())) {
                    if (printHeader) {
                        builder.append("\n    Backoff: ").append("\n");
                        printHeader = false;
                    }
                    final String nextRetryString;
                    if (nextRetry == -1) {
                        nextRetryString = "";
                    } else {
                        nextRetryString = "nextRetry: " + ((nextRetry == Long.MAX_VALUE) ? "(never)" : NuoLogFormatter.formatDate(nextRetry));
                    }
                    final String statsReport = String.format("[%s] %d/%d %s  %s ", status.getType(), retryCount, status.getMaxRetryCount(), (agent != null) ? genString(agent) : status.getStableId(), nextRetryString);
                    builder.append("      ").append(statsReport).append("\n");
                }
            }
        }
    }

    /**
     * Counts SM and TE entries with a positive retry count, ignoring other types, and appends for
     * example ", Backoff [1 SM, 2 TE]"; nothing is appended when both counts are zero.
     */
    private void printBackoffIndicator(Domain domain, DbDescription desc, StringBuilder builder) throws IOException {
        final List<DescriptionBackoffStats> backOffStats = desc.getBackoffStatus();
        if (backOffStats.size() > 0) {
            int[] retryingProcessCount = { 0, 0 };
            for (DescriptionBackoffStats status : backOffStats) {
                final int retryCount = status.getRetryCount();

                if (retryCount > 0) {
                    if (status.getType().equals("SM")) {
                        retryingProcessCount[0]++;
                    } else if (status.getType().equals("TE")) {
                        retryingProcessCount[1]++;
                    }
                }
            }
            if (retryingProcessCount[0] > 0 || retryingProcessCount[1] > 0) {
                final String statsReport = String.format(", Backoff [%d SM, %d TE]", retryingProcessCount[0], retryingProcessCount[1]);
                builder.append(statsReport);
            }
        }
    }

    /**
     * Backed-off processes of one database for the summary; failures return their message as the
     * text.
     */
    private String showBackedOff(Database db) {
        final StringBuilder b = new StringBuilder();
        try {
            DbDescription desc = db.getDescription();
            printBackoffProcesses(getContext().getCurrentDomain(), desc, b);
        } catch (IOException e) {
            return e.getMessage();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        return b.toString();
    }

    /**
     * && binds tighter than ||, so an entry is listed when it has a future positive nextRetry, or
     * when its retry count equals the maximum. For example, 3 of 3 retries prints BACKEDOFF
     * regardless of time, while 1 of 3 with a future retry prints BACKINGOFF. pid and nodeId print
     * as "?".
     */
    private void printBackoffProcesses(Domain domain, DbDescription desc, StringBuilder builder) throws IOException {
        final List<DescriptionBackoffStats> backOffStats = desc.getBackoffStatus();
        if (backOffStats.size() > 0) {
            for (DescriptionBackoffStats status : backOffStats) {
                final int retryCount = status.getRetryCount();
                final long nextRetry = status.getNextRetry();
                final int maxRetry = status.getMaxRetryCount();
                if (nextRetry > 0 && nextRetry > System.currentTimeMillis() ||
                        retryCount == maxRetry) {
                    final String id = status.getId();
                    Agent agent = domain.getPeer(id);
                    String backedOffProcess = String.format("[%s] %s%s [ pid = ? ] [ nodeId = ? ] %s\n", status.getType(), genString(agent), encodeRegion(agent), retryCount == maxRetry ? "BACKEDOFF" : "BACKINGOFF");
                    builder.append(backedOffProcess);
                }
            }
        }
    }

    /**
     * Buckets the alarm's age: under one minute, ten minutes, one hour, or older. An alarm
     * signalled five minutes ago lands in "Last 10 minutes". Newlines in its user data become ". "
     * so the entry stays on one line.
     */
    private void printLastEnforcerAlarm(DbDescription desc, StringBuilder builder) throws IOException {
        final Alarm alarm = desc.getLastEnforcerFailedAlarm();
        if (alarm != null) {
            builder.append("\n  Last EnforcerFailed alarm:\n");
            final long now = System.currentTimeMillis();
            final long minute = 1000 * 60;
            if (now - alarm.getSignalTime() < minute) {
                builder.append("    Last minute: ");
            } else if (now - alarm.getSignalTime() < 10 * minute) {
                builder.append("    Last 10 minutes: ");
            } else if (now - alarm.getSignalTime() < 60 * minute) {
                builder.append("    Last hour: ");
            } else {
                builder.append("    Older than last hour: ");
            }
            String ud = alarm.getUserData();
            builder.append(NuoLogFormatter.formatDate(alarm.getSignalTime()))
                    .append(" ")
                    .append(ud.replace("\n", ". "));
        }
    }

    /**
     * Per-call accumulator for the metrics section. reportProcess must be called for every process
     * first; the report methods then read the totals and the per-threshold counters it built.
     */
    private static class ResourceThreshold {
        DomainHealthVerboseLevels domainHealthVerboseLevels;
        double[] memThresholds;
        double[] cpuThresholds;
        int[] memCounter;
        int[] cpuCounter;
        private double procMemAllocated = 0.0;
        private double procMemUsed = 0.0;
        private int numProcesses = 0;

        public ResourceThreshold(DomainHealthVerboseLevels domainHealthVerboseLevels, Properties properties) {
            this.domainHealthVerboseLevels = domainHealthVerboseLevels;
            memThresholds = parseThresholds(properties.getProperty("memoryResourceThresholds"));
            cpuThresholds = parseThresholds(properties.getProperty("cpuResourceThresholds"));

            // Thresholds are sorted ascending so checkThresholds can scan from the top and
            // reportThresholds lists them from low to high; each counter slot matches the
            // threshold at the same index.
            Arrays.sort(memThresholds);
            memCounter = new int[memThresholds.length];

            Arrays.sort(cpuThresholds);
            cpuCounter = new int[cpuThresholds.length];
        }

        /**
         * Counts the process, then needs its "mem" configuration value and its Memory and
         * P-cpuUsage stats; if any is missing it logs and returns false without adding to the
         * totals.
         */
        boolean reportProcess(Domain domain, StringBuilder processReport,
                Process process) throws IOException {
            // The count is increased before the early returns, so a process without stats still
            // counts. With a single such process, memory totals stay 0 over 0, which prints
            // UNKNOWN instead of N/A.
            numProcesses++;
            String memValue = process.getConfiguration().get("mem");
            if (memValue == null) {
                logger.log(Level.WARNING, "No value for \"mem\" engine option for process {0}", process);
                return false;
            }
            Map<String, Double> nodeStats = domain.getNodeStatsSnapshot(process);
            Double memUsed = nodeStats.get("Memory");
            if (memUsed == null) {
                logger.log(Level.WARNING, "No value for \"Memory\" metric for process {0}", process);
                return false;
            }
            Double cpuUsed = nodeStats.get("P-cpuUsage");
            if (cpuUsed == null) {
                logger.log(Level.WARNING, "No value for \"P-cpuUsage\" metric for process {0}", process);
                return false;
            }
            Double memAllocated = Double.valueOf(memValue);
            // Memory use is a percentage of the configured "mem" value: 512 used of 1024 gives
            // 50.0, checked against the memory thresholds; CPU usage is checked directly.
            Double memPercent = 100 * memUsed.doubleValue() / memAllocated.doubleValue();
            boolean warningIssued = checkThresholds(memThresholds, memCounter, memPercent.doubleValue());
            warningIssued |= checkThresholds(cpuThresholds, cpuCounter, cpuUsed.doubleValue());

            // Warning falls through to Detailed only when a threshold was crossed; Summary matches
            // no case and adds no process line.
            switch (domainHealthVerboseLevels) {
            case Warning:
                if (!warningIssued) {
                    break;
                }
                // fall through;
            case Detailed:
                processReport.append(encodeProcess(process, null, true)).
                        append(" [ memUsed = ").append(getPercentageFormatted(memUsed.doubleValue(), memAllocated.doubleValue())).append(" ]");
                processReport.append(" [ cpuUsed = ").append(getPercentageFormatted(cpuUsed)).append(" ]\n");
                break;
            }

            procMemAllocated += memAllocated.doubleValue();
            procMemUsed += memUsed.doubleValue();

            return true;
        }

        /**
         * Total process memory as used over allocated across all counted processes, or N/A when
         * none were counted.
         */
        void reportProcessMemory(StringBuilder builder) {
            builder.append("Process memory: ").append((numProcesses != 0) ?
                    getPercentageFormatted(procMemUsed, procMemAllocated) :
                    "N/A").append("\n");
        }

        void reportMemoryThresholds(StringBuilder builder) {
            reportThresholds(memThresholds, memCounter, builder);
        }

        void reportCPUThresholds(StringBuilder builder) {
            reportThresholds(cpuThresholds, cpuCounter, builder);
        }

        /**
         * Parses a comma-separated list such as "70,90" into [70.0, 90.0]; an absent property
         * gives an empty array, and a bad entry throws IllegalArgumentException naming it.
         */
        private double[] parseThresholds(String value) {
            double[] thresholds;
            if (value != null) {
                String[] values = value.split(",");
                thresholds = new double[values.length];
                for (int i = 0; i < values.length; i++) {
                    try {
                        thresholds[i] = Double.valueOf(values[i]).doubleValue();
                    } catch (NumberFormatException nfe) {
                        throw new IllegalArgumentException(String.format("Invalid value for threshold [%s]", values[i]));
                    }
                }
            } else {
                thresholds = new double[0];
            }

            return thresholds;
        }

        /**
         * Counts a value only under the highest threshold it exceeds. With thresholds [70, 90], 95
         * increments the 90 slot, 80 increments the 70 slot, and 50 returns false.
         */
        private boolean checkThresholds(double[] thresholds, int[] counter, double value) {
            for (int i = thresholds.length - 1; i >= 0; i--) {
                if (value > thresholds[i]) {
                    counter[i]++;
                    return true;
                }
            }

            return false;
        }

        /**
         * Prints counts for thresholds that were exceeded, lowest first. Counts [2, 1] for [70,
         * 90] print " WARN [ 2 > 70.00%, 1 > 90.00% ]", and nothing is printed when every count is
         * zero.
         */
        private void reportThresholds(double[] thresholds, int[] counter, StringBuilder builder) {
            {
                boolean thresholdExceeded = false;

                for (int i = 0; i < thresholds.length; i++) {
                    int count = counter[i];
                    if (count > 0) {
                        if (!thresholdExceeded) {
                            builder.append(" WARN [ ");
                        } else {
                            builder.append(", ");
                        }

                        thresholdExceeded = true;
                        builder.append(String.format("%d > %s", count, getPercentageFormatted(thresholds[i])));
                    }
                }
                if (thresholdExceeded) {
                    builder.append(" ]");
                }
            }
        }
    }
}
