package com.bridarix.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Inspecting the domain through the stand-in broker: show domain and show host, verify, tags, domainstate and
 * agent, and Baton's -identify and -validateDomain.
 */
public class InspectTest {

    /** A host as show domain hosts lists it. */
    static final class Host {
        /**
         * True when the line's role bracket says broker, false for agent.
         */
        final boolean broker;
        /**
         * True when the address is preceded by the '* ' marker, which shows only because hosts()
         * turns on showConnectedBroker; the tests treat this host as the entry broker.
         */
        final boolean entry;
        /**
         * The host:port after the slash, without the name that precedes it.
         */
        final String address;
        /**
         * The stable id shown when showHostStableId is on; domainstate, tags and deprovision
         * commands name hosts by it.
         */
        final String stableId;

        Host(boolean broker, boolean entry, String address, String stableId) {
            this.broker = broker;
            this.entry = entry;
            this.address = address;
            this.stableId = stableId;
        }
    }

    /**
     * Group 1 is the role, group 2 the optional '* ' marker, group 3 the host:port after the slash
     * and group 4 the stable id. Only CONNECTED lines match, so unreachable hosts drop out; for
     * example '[broker] * localhost/h:48004 (?) [ stableId = s1 ] CONNECTED' yields broker, entry,
     * h:48004 and s1.
     */
    private static final Pattern HOST_LINE = Pattern.compile(
            "\\[\\s*(broker|agent)\\] (\\* )?\\S*/(\\S+:\\d+) \\S+ \\[ stableId = (\\S+) \\].* CONNECTED");

    /** Two brokers and an agent; the SM runs on the entry broker, the TE on the other broker. */
    static StandInDomain domain;

    /**
     * Parsed once in startDomain; tests that change hosts use their own domain, so this list stays
     * accurate.
     */
    static List<Host> hosts;

    @BeforeAll
    static void startDomain() throws Exception {
        // Three hosts, two of them brokers: the entry broker, a follower broker and one agent, the
        // three kinds host() looks up.
        domain = new StandInDomain("--hosts", "3", "--brokers", "2", "--database", "db1");
        hosts = hosts(domain);
    }

    @AfterAll
    static void stopDomain() {
        domain.close();
    }

    /**
     * Sets both display properties in the same batch as the listing, so the lines carry the marker
     * and stable ids HOST_LINE needs; each matching line becomes one Host, in listing order.
     */
    static List<Host> hosts(StandInDomain standIn) throws Exception {
        StandInDomain.Result result = standIn.batch(
                "set property showConnectedBroker value true; set property showHostStableId value true;"
                        + " show domain hosts");
        List<Host> found = new ArrayList<>();
        for (String line : result.out.split("\n")) {
            Matcher matcher = HOST_LINE.matcher(line);
            if (matcher.find()) {
                // group(2) is null when the '* ' marker is absent, and that is how entry becomes
                // false.
                found.add(new Host(matcher.group(1).equals("broker"), matcher.group(2) != null, matcher.group(3),
                        matcher.group(4)));
            }
        }
        return found;
    }

    /**
     * Returns the first host with the given role and marker, so (true, true) is the entry broker,
     * (true, false) a follower and (false, false) an agent. It throws AssertionError, so a missing
     * host fails the test rather than yielding null.
     */
    static Host host(List<Host> list, boolean broker, boolean entry) {
        for (Host host : list) {
            if (host.broker == broker && host.entry == entry) {
                return host;
            }
        }
        throw new AssertionError("no such host");
    }

    @Test
    public void showDomainSummary() throws Exception {
        StandInDomain.Result summary = domain.batch("show domain summary");
        assertEquals(0, summary.code, summary.out);
        assertTrue(summary.out.startsWith("\nHosts:\n"), summary.out);
        // Splitting on CONNECTED with limit -1 keeps trailing empty pieces, so the piece count
        // minus one is the exact number of occurrences: three hosts give three.
        assertEquals(3, summary.out.split("CONNECTED", -1).length - 1, summary.out);
        assertTrue(summary.out.contains("\nDatabase: db1, (unmanaged), processes [1 TE, 1 SM], ACTIVE\n"),
                summary.out);
        // The SM is expected with pid 1001 and nodeId 1, and the TE with pid 1002 and nodeId 2.
        assertTrue(summary.out.matches("(?s).*\\[SM\\] \\S+ \\(\\?\\) \\[ pid = 1001 \\] \\[ nodeId = 1 \\] RUNNING.*"),
                summary.out);
        assertTrue(summary.out.matches("(?s).*\\[TE\\] \\S+ \\(\\?\\) \\[ pid = 1002 \\] \\[ nodeId = 2 \\] RUNNING.*"),
                summary.out);
    }

    @Test
    public void showDomainHostsAndServerConfig() throws Exception {
        assertEquals(3, hosts.size());
        Host entry = host(hosts, true, true);
        Host follower = host(hosts, true, false);
        Host agent = host(hosts, false, false);
        // The entry broker's address ends in the port of the domain's broker.
        assertTrue(entry.address.endsWith(":" + domain.broker.getPort()));

        // With showServerConfig set, each hosts line shows the host's role: the entry broker
        // leads, the other broker follows it, and the agent names it as its broker.
        StandInDomain.Result roles = domain.batch("set property showServerConfig value true; show domain hosts");
        assertTrue(roles.out.contains(entry.address + " (?) (LEADER) CONNECTED"), roles.out);
        assertTrue(roles.out.contains(follower.address + " (?) (FOLLOWER: localhost/" + entry.address
                + ") CONNECTED"), roles.out);
        assertTrue(roles.out.contains(agent.address + " (?) (BROKER: localhost/" + entry.address + ") CONNECTED"),
                roles.out);

        // The server config lists the membership by position; pos 0 is the entry broker, which is
        // local, and pos 1 is the follower.
        StandInDomain.Result config = domain.batch("show domain serverConfig");
        assertTrue(config.out.startsWith("\nDomain Server Config:\n  ServerInfo[id="), config.out);
        assertTrue(config.out.contains(", pos=0, address=" + entry.address + ", advAddress=" + entry.address
                + ", isLocal=true]"), config.out);
        assertTrue(config.out.contains(", pos=1, address=" + follower.address + ", advAddress=" + follower.address
                + ", isLocal=false]"), config.out);
    }

    @Test
    public void showDomainDatabasesAndProcesses() throws Exception {
        StandInDomain.Result result = domain.batch("show domain databases processes");
        assertEquals(0, result.code, result.out);
        assertTrue(result.out.startsWith("\ndb1 [ count = 2 ], (unmanaged), processes [1 TE, 1 SM], ACTIVE\n"),
                result.out);
        // the client lists a database's processes in no fixed order
        assertTrue(result.out.matches("(?s).*\nDatabase: db1\n\\[(SM|TE)\\] .*\n\\[(SM|TE)\\] .*"), result.out);
        // Both types must appear at the start of a line, whichever comes first.
        assertTrue(result.out.contains("\n[SM] ") && result.out.contains("\n[TE] "), result.out);
        assertTrue(result.out.contains("[ pid = 1002 ] [ nodeId = 2 ] RUNNING"), result.out);
    }

    @Test
    public void showDomainHealth() throws Exception {
        StandInDomain.Result summary = domain.batch("show domain health");
        assertEquals(0, summary.code, summary.out);
        // The health report opens with fixed OK lines after the leader's address; memory and CPU
        // vary, so only their format with two decimals is matched.
        assertTrue(summary.out.startsWith("\nMembership: OK\nLeader: localhost/"
                + host(hosts, true, true).address + " (null)\nConnectivity: OK\nAgents: OK\nProcesses: OK\n"
                + "Process Connectivity: OK\nDatabase Creds: OK\nProcess memory: "), summary.out);
        assertTrue(summary.out.matches("(?s).*\nHost memory: \\d+\\.\\d\\d%\nCPU: \\d+\\.\\d\\d%\n.*"), summary.out);

        // Detailed mode adds a section per host, labelled Broker or Agent with its stable id; the
        // entry broker shows itself as <SELF>, and the other hosts name it as entry peer.
        StandInDomain.Result detailed = domain.batch("show domain health verbose Detailed");
        assertEquals(0, detailed.code, detailed.out);
        assertFalse(detailed.out.contains("Unable to show domain health"), detailed.out);
        for (Host host : hosts) {
            assertTrue(detailed.out.contains("Domain Health on " + (host.broker ? "Broker " : "Agent ")
                    + host.stableId), detailed.out);
        }
        assertTrue(detailed.out.contains("  Entry peer: <SELF>\n"), detailed.out);
        assertTrue(detailed.out.contains("  Entry peer: " + host(hosts, true, true).address + "\n"), detailed.out);
        assertTrue(detailed.out.matches("(?s).*\\[TE\\] \\S+ \\(\\?\\) \\[ pid = 1002 \\] \\[ db = db1 \\] "
                + "\\[ nodeId = 2 \\] \\[ memUsed = \\d+\\.\\d\\d% \\] \\[ cpuUsed = \\d+\\.\\d\\d% \\].*"), detailed.out);
    }

    @Test
    public void unknownDomainQueryIsReportedNotFailed() throws Exception {
        // An unknown query word is printed as a message while the exit code stays 0.
        StandInDomain.Result result = domain.batch("show domain hosts bogus");
        assertEquals(0, result.code, result.out);
        assertTrue(result.out.endsWith("\nUnknown domain query: bogus\n"), result.out);
    }

    @Test
    public void showHostProcessesVersionAndProperties() throws Exception {
        Host entry = host(hosts, true, true);
        Host follower = host(hosts, true, false);
        Host agent = host(hosts, false, false);
        // The follower broker runs the TE, so its listing is exactly that process followed by a
        // blank line, and the agent's listing is empty.
        StandInDomain.Result processes = domain.batch("show host processes host " + follower.address);
        assertEquals(0, processes.code, processes.out);
        assertTrue(processes.out.matches("\\[TE\\] \\S+ \\(\\?\\) \\[ pid = 1002 \\] \\[ db = db1 \\] "
                + "\\[ nodeId = 2 \\] RUNNING\n\n"), processes.out);
        assertEquals("", domain.batch("show host processes host " + agent.address).out);

        StandInDomain.Result version = domain.batch("show host version host " + agent.address);
        assertEquals("4.0-1: Community Edition\n", version.out);

        // The agent's properties name the entry broker as peer and give the agent's own port; the
        // entry broker's properties have no peer line.
        StandInDomain.Result properties = domain.batch("show host properties host " + agent.address);
        assertEquals(0, properties.code, properties.out);
        assertTrue(properties.out.contains("  broker=false\n"), properties.out);
        assertTrue(properties.out.contains("  peer=" + entry.address + "\n"), properties.out);
        // split(":")[1] takes the port from host:port.
        assertTrue(properties.out.contains("  port=" + agent.address.split(":")[1] + "\n"), properties.out);
        StandInDomain.Result entryProperties = domain.batch("show host properties host " + entry.address);
        assertTrue(entryProperties.out.contains("  broker=true\n"), entryProperties.out);
        assertFalse(entryProperties.out.contains("peer="), entryProperties.out);
    }

    @Test
    public void verifyDomainVersion() throws Exception {
        StandInDomain.Result same = domain.batch("verify domain version");
        assertEquals(0, same.code, same.out);
        assertEquals("All agents and processes are at version: 4.0-1", same.out.trim());

        // A targetVersion other than the running 4.0-1 makes verify exit with code 1.
        StandInDomain.Result other = domain.batch("verify domain version targetVersion 4.0-2");
        assertEquals(1, other.code);
        assertTrue(other.out.contains("Agent versions do not match"), other.out);
    }

    @Test
    public void tagsSetListSearchDelete() throws Exception {
        // Tags are changed on a separate two-host domain, so the shared domain's tags are never
        // touched.
        try (StandInDomain tagged = new StandInDomain("--hosts", "2")) {
            Host agent = host(hosts(tagged), false, false);
            // A tag set without a value is stored and later listed with an empty value, as spare
            // shows.
            assertEquals(0, tagged.batch("tags set host " + agent.address + " name zone value east; tags set host "
                    + agent.address + " name spare").code);

            StandInDomain.Result list = tagged.batch("tags list");
            // spare is listed before zone even though it was set after it.
            assertTrue(list.out.contains(agent.address + " (?):\n\tspare = \n\tzone = east\n"), list.out);
            // search takes a regular expression over tag names; zo.* matches zone but not spare.
            StandInDomain.Result search = tagged.batch("tags search name zo.*");
            assertEquals("localhost/" + agent.address + " (?):\tzone = east\n\n", search.out);

            tagged.batch("tags delete host " + agent.address + " name zone");
            // Here tags list host is given only the port of the agent's address.
            StandInDomain.Result deleted = tagged.batch("tags list host " + agent.address.split(":")[1]);
            assertEquals("localhost/" + agent.address + " (?):\n\tspare = \n\n", deleted.out);
        }
    }

    @Test
    public void domainStateListsHostsAndProcesses() throws Exception {
        StandInDomain.Result list = domain.batch("domainstate list");
        assertEquals(0, list.code, list.out);
        Host entry = host(hosts, true, true);
        Host follower = host(hosts, true, false);
        assertTrue(list.out.startsWith("Domain State (DSM):\nHosts:\n  Host[id=" + entry.stableId + ", address="
                + entry.address + ", advertisedAddress=127.0.0.1]\n    Process[id=" + entry.stableId
                + "%1001, type=SM, pid=1001, port="), list.out);
        assertTrue(list.out.contains("\nDatabases:\n  Database[name=db1]\n"), list.out);
        assertTrue(list.out.contains("Process[id=" + follower.stableId + "%1002, type=TE, pid=1002, port="),
                list.out);
    }

    @Test
    public void unreachableHostKeepsRecordsUntilDomainStateRemovesThem() throws Exception {
        // A separate domain, since the follower is marked unreachable and its records are deleted.
        try (StandInDomain lost = new StandInDomain("--hosts", "3", "--brokers", "2", "--database", "db1")) {
            List<Host> before = hosts(lost);
            Host follower = host(before, true, false);
            String id = follower.stableId;
            // After agent unreachable, the summary still lists the follower and its TE as
            // UNREACHABLE, and db1 turns INACTIVE with no TE counted.
            StandInDomain.Result unreachable = lost.batch("agent unreachable host " + follower.address);
            assertEquals("request unreachable: localhost/" + follower.address + " (null)\n", unreachable.out);

            StandInDomain.Result summary = lost.batch("show domain summary");
            assertTrue(summary.out.contains("[broker] " + follower.address + "/" + follower.address
                    + " (?) [ stableId = " + id + " ] UNREACHABLE"), summary.out);
            assertTrue(summary.out.contains("processes [0 TE, 1 SM], INACTIVE"), summary.out);
            assertTrue(summary.out.contains("[ pid = 1002 ] [ nodeId = ? ][ stableId = " + id + " ] UNREACHABLE"),
                    summary.out);

            // Process record ids are stableId%pid. removeprocess drops the TE, removehostprocesses
            // for db1 then finds nothing left to remove, and removehost drops the host, after
            // which the id appears nowhere in the domain state.
            assertEquals("Process RemoveProcess: state was changed",
                    lost.batch("domainstate removeprocess " + id + "%1002").out.trim());
            assertEquals("RemoveHostProcesses: state was not changed: 0 process records removed",
                    lost.batch("domainstate removehostprocesses " + id + " database db1").out.trim());
            assertEquals("Host RemoveHost: state was changed", lost.batch("domainstate removehost " + id).out.trim());

            StandInDomain.Result list = lost.batch("domainstate list");
            assertFalse(list.out.contains(id), list.out);
            assertFalse(lost.batch("show domain summary").out.contains("[ pid = 1002 ]"));
        }
    }

    @Test
    public void removeHostProcessesDropsTheRecordsOfALostHost() throws Exception {
        // Here removehostprocesses runs without a database, removing the agent's one process
        // record while the host record itself stays.
        try (StandInDomain lost = new StandInDomain("--hosts", "2", "--database", "db1")) {
            Host agent = host(hosts(lost), false, false);
            lost.batch("agent unreachable host " + agent.address);
            assertEquals("RemoveHostProcesses: state was changed: 1 process records removed",
                    lost.batch("domainstate removehostprocesses " + agent.stableId).out.trim());
            StandInDomain.Result list = lost.batch("domainstate list");
            assertTrue(list.out.contains("Host[id=" + agent.stableId), list.out);
            // Process ids start with stableId%, so no such prefix means the host has no process
            // records left.
            assertFalse(list.out.contains(agent.stableId + "%"), list.out);
        }
    }

    @Test
    public void deprovisionTakesALostBrokerOutOfTheMembership() throws Exception {
        // Three brokers and no database; the leader stays connected, and the other two are marked
        // unreachable.
        try (StandInDomain lost = new StandInDomain("--hosts", "3", "--brokers", "3")) {
            List<Host> brokers = hosts(lost);
            Host leader = host(brokers, true, true);
            // remove(leader) matches by object identity, since Host does not override equals,
            // which works because leader was taken from this same list.
            brokers.remove(leader);
            for (Host broker : brokers) {
                lost.batch("agent unreachable host " + broker.address);
            }
            // The same split-and-count as in showDomainSummary, here counting two UNREACHABLE
            // lines.
            assertEquals(2, lost.batch("show domain hosts").out.split("UNREACHABLE", -1).length - 1);

            StandInDomain.Result config = lost.batch("show domain serverConfig");
            // The server id may be negative, hence -?; it is read from the config line whose
            // address is the first unreachable broker.
            Matcher serverId = Pattern.compile("id=(-?\\d+), pos=\\d, address=" + brokers.get(0).address)
                    .matcher(config.out);
            assertTrue(serverId.find(), config.out);
            // One broker is deprovisioned by server id and the other by stable id, after which
            // only the leader is listed.
            assertEquals(0, lost.batch("agent deprovision serverId " + serverId.group(1)).code);
            assertEquals(0, lost.batch("agent deprovision stableId " + brokers.get(1).stableId).code);
            StandInDomain.Result hostsLeft = lost.batch("show domain hosts");
            assertEquals("\n[broker] * localhost/" + leader.address + " (?) CONNECTED\n\n", hostsLeft.out);

            // Deprovisioning the same server id a second time exits with code 1.
            StandInDomain.Result again = lost.batch("agent deprovision serverId " + serverId.group(1));
            assertEquals(1, again.code);
        }
    }

    @Test
    public void batonIdentifyPrintsTheIdentityReply() throws Exception {
        // Each host, broker or agent, answers -identify with an Identity element carrying its role
        // and stable id.
        for (Host host : hosts) {
            StartupTest.Run run = StartupTest.run("com.bridarix.manager.validate.Baton", "-password",
                    StandInDomain.PASSWORD, "-identify", host.address);
            assertEquals(0, run.code, run.err);
            assertTrue(run.out.startsWith("<Identity "), run.out);
            assertTrue(run.out.contains(" Domain=\"domain\""), run.out);
            assertTrue(run.out.contains(" Role=\"" + (host.broker ? "Broker" : "Agent") + "\""), run.out);
            assertTrue(run.out.contains(" StableId=\"" + host.stableId + "\""), run.out);
        }
    }

    @Test
    public void batonValidateDomainComparesTheBrokers() throws Exception {
        // Validating with the entry broker alone gives exit code 0 and no output.
        StartupTest.Run entry = StartupTest.run("com.bridarix.manager.validate.Baton", "-password",
                StandInDomain.PASSWORD, "-validateDomain", domain.address());
        assertEquals(0, entry.code, entry.err);
        assertEquals("", entry.out);

        StartupTest.Run both = StartupTest.run("com.bridarix.manager.validate.Baton", "-password",
                StandInDomain.PASSWORD, "-validateDomain", host(hosts, true, true).address,
                host(hosts, true, false).address);
        assertEquals(0, both.code, both.err);

        // Brokers from two separate domains do not agree, so validation exits 1, prints the
        // membership on stdout and reports the failure on stderr.
        try (StandInDomain other = new StandInDomain("--hosts", "3", "--brokers", "2", "--database", "db1")) {
            StartupTest.Run mixed = StartupTest.run("com.bridarix.manager.validate.Baton", "-password",
                    StandInDomain.PASSWORD, "-validateDomain", domain.address(), other.address());
            assertEquals(1, mixed.code, mixed.out);
            assertTrue(mixed.out.contains(" membership ["), mixed.out);
            assertTrue(mixed.err.contains("Domain validation failed"), mixed.err);
        }
    }
}
