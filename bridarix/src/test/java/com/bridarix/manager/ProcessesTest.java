/*
 * Each test drives a fresh StandInDomain through its ok and fails helpers, which run one or more
 * semicolon-separated manager commands in a single call and return a result whose out text the
 * assertions search. startDomain builds the domain before every test and reads the SM and TE pids
 * from its process listing, so tests can address those processes by host and pid. stopDomain
 * closes the domain afterwards, so no processes carry over between tests. The started helper pulls
 * a new pid from a Started line, which lets a test chain a start or restart with a later shutdown,
 * restart or config query on that pid. Every test is bounded by the class-level 60-second timeout.
 */
package com.bridarix.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Database processes: start, stop, restart, inspect, quiesce, storage groups and upgrade, against a fresh
 * two-host stand-in domain for each test. Database db1 runs an SM on the broker host and a TE on the agent.
 */
@Timeout(60)
public class ProcessesTest {

    /**
     * Rebuilt by startDomain before every test and closed by stopDomain, so each test begins with
     * only db1's initial processes.
     */
    StandInDomain domain;

    /** The broker's and the agent's address:port. */
    String broker;
    String agent;

    /** The pids of db1's SM and TE. */
    String sm;
    String te;

    /**
     * JUnit supplies a new temporary directory per test; archives and snapshot archives for
     * started storage processes go under it, so paths never collide between tests.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void startDomain() throws Exception {
        // Two hosts: the broker, whose address comes from address(), and one agent, from
        // agentAddress(). Database db1 is already running when the constructor returns.
        domain = new StandInDomain("--hosts", "2", "--database", "db1");
        broker = domain.address();
        agent = domain.agentAddress();
        // The pids are read once here; a test that restarts or replaces these processes must take
        // the new pid from that command's own output through started.
        String processes = domain.ok("show domain processes").out;
        sm = StandInDomain.pid(processes, "SM");
        te = StandInDomain.pid(processes, "TE");
    }

    @AfterEach
    void stopDomain() {
        domain.close();
    }

    /**
     * Finds the first Started line of the given type for db1 that reached RUNNING and returns its
     * pid as group 1, failing the test with the whole output if none matches. type is pasted into
     * the regex unquoted, so it must hold no regex metacharacters; SM, TE and SSM qualify. A start
     * for another database never matches, because db1 is fixed in the pattern.
     */
    private static String started(String out, String type) {
        Matcher matcher = Pattern.compile("Started: \\[" + type + "\\] .*\\[ pid = (\\d+) \\] \\[ db = db1 \\] "
                + "\\[ nodeId = \\d+ \\] RUNNING").matcher(out);
        assertTrue(matcher.find(), out);
        return matcher.group(1);
    }

    @Test
    public void startedProcessesRunAndShowInTheDomain() throws Exception {
        // Three processes start in order and the domain is listed at the end; waitForRunning makes
        // each start return only once that process runs, so the final listing should already show
        // all three.
        String out = domain.ok("start process te host " + agent + " database db1 waitForRunning true"
                + "; start process sm host " + agent + " database db1 archive " + dir.resolve("a1")
                + " initialize true waitForRunning true"
                + "; start process ssm host " + broker + " database db1 archive " + dir.resolve("a2")
                + " initialize true snapshotArchive " + dir.resolve("s2") + " options '--mem 1000'"
                + " waitForRunning true; show domain processes").out;
        String newTe = started(out, "TE");
        String newSm = started(out, "SM");
        String ssm = started(out, "SSM");
        assertTrue(out.contains("[TE] "), out);
        // Each new pid must also appear in the listing with RUNNING ending its line, not only in
        // the Started lines above it.
        for (String pid : new String[] {newTe, newSm, ssm}) {
            assertTrue(Pattern.compile("\\[ pid = " + pid + " \\] \\[ nodeId = \\d+ \\] RUNNING\n").matcher(out).find(),
                    out);
        }
        // The options string '--mem 1000' is expected to surface as the mem key in the SSM's
        // config, and the snapshotArchive argument as snapshot-archive.
        String config = domain.ok("show process config host " + broker + " pid " + ssm).out;
        assertTrue(config.contains("  mem = 1000\n"), config);
        assertTrue(config.contains("  snapshot-archive = " + dir.resolve("s2")), config);
    }

    @Test
    public void startOnAManagedDatabaseNeedsTheProperty() throws Exception {
        // Creating mdb from a template makes it a managed database, on which a direct process
        // start is refused.
        domain.ok("create database dbname mdb dbaUser dba dbaPassword pw template 'Single Host' variables 'HOST " + agent
                + "'");
        assertTrue(domain.fails("start process te host " + agent + " database mdb").out
                .contains("Create process TE not permitted for a managed database [mdb]"));
        // Setting allowManagedDatabaseProcessStart in the same call as the start lifts that
        // refusal, and the TE then runs for mdb.
        String out = domain.ok("set property allowManagedDatabaseProcessStart value true; start process te host " + agent
                + " database mdb waitForRunning true").out;
        assertTrue(Pattern.compile("Started: \\[TE\\] .*\\[ db = mdb \\] .*RUNNING").matcher(out).find(), out);
    }

    @Test
    public void shutdownProcessGracefullyOrByForce() throws Exception {
        // A graceful shutdown of db1's TE removes its pid from the listing that follows in the
        // same call.
        String out = domain.ok("shutdown process host " + agent + " pid " + te + "; show domain processes").out;
        assertTrue(out.contains("Process shutdown cleanly"), out);
        assertFalse(out.contains("[ pid = " + te + " ]"), out);

        // the only SM of a database
        assertTrue(domain.fails("shutdown process host " + broker + " pid " + sm).out
                .contains("The property allowNonDurable must be true to shutdown the only SM"));
        // The original TE was shut down above, so a new one is started to be the target of the
        // forced shutdown below.
        out = domain.ok("start process te host " + agent + " database db1 waitForRunning true").out;
        String newTe = started(out, "TE");
        // allowNonDurable true lifts the refusal checked above; graceful false then forces the new
        // TE down. The expected output has the SM's clean-shutdown line directly followed by the
        // forced line for the TE, and no pid left afterwards.
        out = domain.ok("shutdown process host " + broker + " pid " + sm + " allowNonDurable true"
                + "; shutdown process host " + agent + " pid " + newTe + " graceful false; show domain processes").out;
        assertTrue(out.contains("Process shutdown cleanly\nForce shutdown succeeded with exit code: 137"), out);
        assertFalse(out.contains("[ pid = "), out);
    }

    @Test
    public void shutdownHostStopsItsProcessesAndTheHost() throws Exception {
        // A forced host shutdown stops the agent's one process, db1's TE, and reports that count.
        String out = domain.ok("shutdown host " + agent + " graceful false").out;
        assertTrue(Pattern.compile("Force shutdown process: \\S+ succeeded with exit code: 137\n"
                + "Shut down 1 processes on ").matcher(out).find(), out);

        // A TE is started again so the second host shutdown has a process to stop; shutdownHost
        // true also shuts the agent host itself down.
        out = domain.ok("start process te host " + agent + " database db1 waitForRunning true"
                + "; shutdown host " + agent + " shutdownHost true removeFromMembership true").out;
        assertTrue(out.contains("Shut down 1 processes on ") && out.contains(agent + "\nShut down host "), out);
        // only a broker is a member of the domain
        assertFalse(out.contains("removed from membership"), out);
        // The agent leaves the host list after the command returns, so eventually polls the
        // listing until no agent line remains before the broker line is checked.
        String hosts = domain.eventually("show domain hosts", shown -> !shown.contains("agent"));
        assertTrue(hosts.contains("[broker] "), hosts);
    }

    @Test
    public void shutdownDatabaseAndDomain() throws Exception {
        // Shutting down db1 stops both its SM and its TE, so the listing holds no pid at all.
        String out = domain.ok("shutdown database db1; show domain processes").out;
        assertTrue(out.contains("Shutdown database db1"), out);
        assertFalse(out.contains("[ pid = "), out);

        // db2 gets an SM on the broker and a TE on the agent, and db3 only an SM on the broker, so
        // the domain shutdown below must stop several databases spread over both hosts.
        domain.ok("start process sm host " + broker + " database db2 archive " + dir.resolve("db2") + " initialize true"
                + " waitForRunning true; start process te host " + agent + " database db2 waitForRunning true"
                + "; start process sm host " + broker + " database db3 archive " + dir.resolve("db3")
                + " initialize true waitForRunning true");
        out = domain.ok("shutdown domain; show domain processes").out;
        assertTrue(out.contains("Shutdown database db2\n"), out);
        assertTrue(out.contains("Shutdown database db3\n"), out);
        assertFalse(out.contains("[ pid = "), out);
    }

    @Test
    public void restartProcessOnItsHostOrATeOnANewOne() throws Exception {
        // newHost moves the TE from the agent to the broker; the broker's host listing must then
        // include the pid the restart reported.
        String out = domain.ok("restart process host " + agent + " pid " + te + " newHost " + broker
                + " waitForRunning true; show host processes host " + broker).out;
        String newTe = started(out, "TE");
        assertTrue(out.contains("[ pid = " + newTe + " ]"), out);

        // the SM starts again on its archive
        out = domain.ok("restart process host " + broker + " pid " + sm + " waitForRunning true; show domain processes").out;
        // The restart gives the SM a new pid, and the old pid must be gone from the domain
        // listing.
        String newSm = started(out, "SM");
        assertFalse(out.contains("[ pid = " + sm + " ]"), out);
        // Unlike the TE above, the restarted SM may not be moved to the agent.
        assertTrue(domain.fails("restart process host " + broker + " pid " + newSm + " newHost " + agent).out
                .contains("Storage Managers may not be re-started on a new host"));

        // an SSM starts again with its snapshot archive
        String ssm = started(domain.ok("start process ssm host " + broker + " database db1 archive " + dir.resolve("a")
                + " initialize true snapshotArchive " + dir.resolve("s") + " waitForRunning true").out, "SSM");
        // The restarted SSM keeps the snapshot archive it was first started with; this is read
        // back from the config of the pid the restart reported.
        out = domain.ok("restart process host " + broker + " pid " + ssm + " waitForRunning true").out;
        String config = domain.ok("show process config host " + broker + " pid " + started(out, "SSM")).out;
        assertTrue(config.contains("  snapshot-archive = " + dir.resolve("s") + "\n"), config);
    }

    @Test
    public void aHostOutsideTheDomainIsRefusedBeforeAnythingStops() throws Exception {
        // A second, separate StandInDomain provides an address that answers but is not a member of
        // this domain; try-with-resources closes it even when an assertion fails.
        try (StandInDomain other = new StandInDomain()) {
            String outside = other.address();
            assertTrue(domain.fails("restart process host " + agent + " pid " + te + " newHost " + outside).out
                    .contains("restart: Host " + outside + " is not in this domain"));
            assertTrue(domain.fails("shutdown host " + outside).out.contains("Unknown host: [" + outside + "]"));
            assertTrue(domain.fails("shutdown process host " + outside + " pid " + te).out
                    .contains("Unknown host: [" + outside + "]"));
        }
        // All three commands failed before acting, so db1's original TE is still listed
        // afterwards.
        assertTrue(domain.ok("show domain processes").out.contains("[ pid = " + te + " ]"));
    }

    @Test
    public void showProcessDetails() throws Exception {
        // Six show commands on the TE run in one call, and the assertions pick fragments from each
        // section of the combined output.
        String out = domain.ok("show process config host " + agent + " pid " + te
                + "; show process config host " + agent + " pid " + te + " showHiddenConfig true"
                + "; show process memory host " + agent + " pid " + te
                + "; show process status host " + agent + " pid " + te
                + "; show process version host " + agent + " pid " + te
                + "; show process connectivity host " + agent + " pid " + te).out;
        // The plain config listing ends with mem and is directly followed by the Configuration for
        // header of the showHiddenConfig listing.
        assertTrue(out.contains("\n  database = db1\n  mem = 2147483648\nConfiguration for "), out);
        // agent-port must equal the port part of the agent's host:port address.
        assertTrue(out.contains("  agent-port = " + agent.split(":")[1] + "\n"), out);
        assertTrue(out.contains("Memory Manager Details\n  Allocated: 134217728  Active: 100663296"), out);
        assertTrue(out.contains("  NodeState: RUNNING  Clients: "), out);
        assertTrue(out.contains("Connected peers for ") && out.contains(", lastAck: "), out);
    }

    @Test
    public void showDatabaseDetails() throws Exception {
        // inclOptions mem adds a mem field to each process line, which the assertion on the SM
        // line below depends on.
        String out = domain.ok("show database hosts database db1; show database processes database db1 inclOptions mem"
                + "; show database connectivity database db1; show database version database db1 details true").out;
        // The broker line carries an asterisk, and the agent name is space-padded to the width of
        // broker.
        assertTrue(out.contains("[broker] * ") && out.contains("[ agent] "), out);
        assertTrue(out.contains("[ pid = " + sm + " ] [ db = db1 ] [ nodeId = 1 ] [ mem = 2147483648 ] RUNNING"), out);
        // The connectivity matrix header lists node ids 1 and 2, one for each of db1's two
        // processes.
        assertTrue(out.contains("Connectivity for database db1:\n       1    2  \n"), out);
        assertTrue(out.contains("Database Version: 3.4\nAvailable Upgrade Versions: 3.5, 4.0\nNode Versions:\n"), out);
        assertTrue(out.contains(" [ nodeId = 2 ] Release 4.0-1 (Version 4.0)"), out);
    }

    @Test
    public void quiesceAndUnquiesce() throws Exception {
        String out = domain.ok("quiesce database db1 timeout 5s; show database processes database db1").out;
        // split with limit -1 keeps trailing empty strings, so the piece count minus one is the
        // number of QUIESCED line endings: "a QUIESCED\nb QUIESCED\n" splits into three pieces,
        // giving 2, one per process.
        assertEquals(2, out.split("QUIESCED\n", -1).length - 1, out);
        out = domain.ok("unquiesce database db1 timeout 5s; show database processes database db1").out;
        // The same count on RUNNING line endings shows that both processes came back.
        assertEquals(2, out.split("RUNNING\n", -1).length - 1, out);
    }

    @Test
    public void updateConfigurationAndRequestGarbageCollection() throws Exception {
        // updateconfig sets verbose for db1's processes, and the TE's config then shows the new
        // value; the requestgc and show process memory output is not checked.
        String out = domain.ok("updateconfig database db1 name verbose value error,warn; requestgc database db1 minMemory 1M"
                + "; show process config host " + agent + " pid " + te + "; show process memory host " + agent
                + " pid " + te).out;
        assertTrue(out.contains("  verbose = error,warn"), out);
    }

    @Test
    public void storageGroupsAreAddedShownRemovedAndDeleted() throws Exception {
        // sg1 becomes the second group, id 2, after UNPARTITIONED with id 1, and db1's SM is
        // listed as its leader candidate.
        String out = domain.ok("add storageGroup name sg1 host " + broker + " pid " + sm + "; show storageGroups").out;
        assertTrue(out.contains("Success\nDatabase: db1\n  [id=1] UNPARTITIONED Available\n"), out);
        assertTrue(Pattern.compile("  \\[id=2\\] sg1 Available\n    Leader Candidates:\n    \\[SM\\] .*\\[ pid = " + sm
                + " \\]").matcher(out).find(), out);

        // This delete is run through fails while sg1 is still on the SM, before it is removed
        // below.
        domain.fails("delete storageGroup name sg1 database db1");
        out = domain.ok("remove storageGroup name sg1 host " + broker + " pid " + sm + "; show storageGroups").out;
        // Once removed from its only SM, sg1 is Stranded with no leader candidates; only then does
        // the delete go through ok and sg1 vanish.
        assertTrue(out.contains("  [id=2] sg1 Stranded\n    No Leader Candidates.\n"), out);
        out = domain.ok("delete storageGroup name sg1 database db1; show storageGroups").out;
        assertFalse(out.contains("sg1"), out);
    }

    @Test
    public void upgradeDatabase() throws Exception {
        // After upgrading from 3.4 to 4.0 no newer version is offered.
        String out = domain.ok("upgrade database db1 version 4.0; show database version database db1").out;
        assertTrue(out.contains("Upgrading database db1 to version 4.0...\nDatabase db1 upgraded from version 3.4 to 4.0"),
                out);
        assertTrue(out.contains("Database Version: 4.0\nAvailable Upgrade Versions: None"), out);
        // Asking for 3.5, below the current 4.0, reports Upgrade Failed in the output while the
        // command itself passes through ok.
        assertTrue(domain.ok("upgrade database db1 version 3.5").out.contains("Upgrade Failed: "));
    }

    @Test
    public void batonShutdownStopsEveryProcess() throws Exception {
        // Runs the Baton class through StartupTest.run with the domain password and -shutdown
        // aimed at the broker; exit code 0 is required, with stderr as the failure message.
        StartupTest.Run run = StartupTest.run("com.bridarix.manager.validate.Baton", "-password",
                StandInDomain.PASSWORD, "-shutdown", broker);
        assertEquals(0, run.code, run.err);
        // Processes stop after Baton returns, so eventually polls until the listing holds no pid.
        domain.eventually("show domain processes", shown -> !shown.contains("[ pid = "));
    }
}
