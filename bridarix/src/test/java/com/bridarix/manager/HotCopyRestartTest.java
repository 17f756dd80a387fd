package com.bridarix.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hot copies, pruning snapshots, capturing and restarting a database, and Baton's -startup and -validate, against
 * a fresh two-host stand-in domain for each test. Database db1 runs an SM on the broker host and a TE on the agent.
 */
@Timeout(90)
public class HotCopyRestartTest {

    /**
     * One test closes this and assigns a new instance, so every use reads the field at the time of
     * the call.
     */
    StandInDomain domain;

    /** The broker's and the agent's address:port. */
    String broker;
    String agent;

    /** The pid of db1's SM. */
    String sm;

    /**
     * JUnit supplies a new temporary directory for each test, and copies, backup sets, snapshots
     * and capture files all go under it, so tests never share paths.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void startDomain() throws Exception {
        domain = new StandInDomain("--hosts", "2", "--database", "db1");
        broker = domain.address();
        agent = domain.agentAddress();
        // The pid is taken from the process listing by type SM; db1 has one SM here, and that
        // process is the one hot copies and status queries target.
        sm = StandInDomain.pid(domain.ok("show domain processes").out, "SM");
    }

    @AfterEach
    void stopDomain() {
        // Runs after every test, including the one that replaced the domain, so that test's second
        // domain is the one closed.
        domain.close();
    }

    @Test
    public void fullHotCopyMakesAnArchiveAnSmCanStartOn() throws Exception {
        Path copy = dir.resolve("copy");
        // NuoManager runs as its own main class with --command rather than through the domain
        // shell, so the test sees the exit code and stdout of a one-shot command.
        StartupTest.Run run = StartupTest.run("com.bridarix.manager.NuoManager", "--broker", broker, "--password",
                StandInDomain.PASSWORD, "--command", "hotcopy database db1 type full destinationArchiveDirectory "
                        + copy);
        assertEquals(0, run.code, run.out + run.err);
        // The whole output must match: (?s) lets the pattern cross lines, the pid must equal the
        // SM's, and Pattern.quote keeps characters in the temp path from acting as regex syntax.
        assertTrue(run.out.matches("(?s)Hot copy control node: host \\S+ pid " + sm + "\n"
                + "Hot copy to Node 1 \\(host \\S+ pid " + sm + "\\) " + Pattern.quote(copy.toString())
                + " completed\n"), run.out);

        // The SM's process status, looked up by host and pid, records the finished copy with its
        // start and end times.
        String status = domain.ok("show process status host " + broker + " pid " + sm).out;
        assertTrue(Pattern.compile("Hot copy: id \\S+ started at .* ended at .* copying to "
                + Pattern.quote(copy.toString()) + " status completed\n").matcher(status).find(), status);
        // the copy holds db1: an SM starts on it without initializing it
        String started = domain.ok("start process sm host " + agent + " database db1 archive " + copy
                + " waitForRunning true").out;
        assertTrue(started.startsWith("Started: [SM] "), started);
    }

    @Test
    public void hotCopyThatDoesNotFinishInTimeExits2() throws Exception {
        // The property is set only while the new domain is built and is cleared in finally, so it
        // is read during construction and does not reach later tests; 60000 ms is far past the 1s
        // timeout below.
        domain.close();
        System.setProperty("standin.hotCopyMillis", "60000");
        try {
            domain = new StandInDomain("--hosts", "2", "--database", "db1");
        } finally {
            System.clearProperty("standin.hotCopyMillis");
        }
        // broker is refreshed for the new domain but sm is not, so the status query relies on the
        // rebuilt domain giving its SM the same pid.
        broker = domain.address();
        StandInDomain.Result result = domain.batch("hotcopy database db1 type full destinationArchiveDirectory "
                + dir.resolve("copy") + " timeout 1s");
        // Exit code 2 is the timeout case: the request is reported as still running after 1000ms,
        // and the SM's status shows the copy still running.
        assertEquals(2, result.code, result.out);
        assertTrue(result.out.contains("Request failed with status running: Timeout expired: 1000ms"), result.out);
        String status = domain.ok("show process status host " + broker + " pid " + sm).out;
        assertTrue(status.contains("status running"), status);
    }

    @Test
    public void backupSetTakesAFullCopyBeforeIncrementalAndJournalCopies() throws Exception {
        Path set = dir.resolve("backups");
        // An incremental copy into a backup set that has no full copy yet must fail and name the
        // missing full backup.
        String first = domain.fails("hotcopy database db1 type incremental backupSetDirectory " + set).out;
        assertTrue(first.contains(" failed: Backup set directory " + set + " holds no full backup of database db1"),
                first);
        // Full, incremental and journal copies run in that order in one semicolon-separated batch,
        // so the later two find the full copy in the set.
        String out = domain.ok("hotcopy database db1 type full backupSetDirectory " + set
                + "; hotcopy database db1 type incremental backupSetDirectory " + set
                + "; hotcopy database db1 type journal backupSetDirectory " + set).out;
        // count tallies the completion lines that end in the set path; three means each of the
        // three copies completed.
        assertEquals(3, StandInDomain.count(out, ") " + set + " completed\n"), out);
    }

    @Test
    public void hotCopyPlanCopiesEachNamedArchive() throws Exception {
        Path copy = dir.resolve("planned");
        // The plan is JSON inside single quotes that names one archive by host and SM pid together
        // with its destination; the output must be exactly one completion line for node 1.
        String out = domain.ok("hotcopy database db1 plan '{\"archives\": [{\"host\": \"" + broker + "\", \"pid\": " + sm
                + ", \"copyArchiveDir\": \"" + copy + "\"}]}'").out;
        assertTrue(out.matches("Hot copy to Node 1 \\(host \\S+ pid " + sm + "\\) " + Pattern.quote(copy.toString())
                + " completed\n"), out);

        // a blank backupSetDir counts as absent, as the plan's checks read it
        Path again = dir.resolve("again");
        String blank = domain.ok("hotcopy database db1 plan '{\"archives\": [{\"host\": \"" + broker + "\", \"pid\": " + sm
                + ", \"copyArchiveDir\": \"" + again + "\", \"backupSetDir\": \"\"}]}'").out;
        assertTrue(blank.matches("Hot copy to Node 1 \\(host \\S+ pid " + sm + "\\) " + Pattern.quote(again.toString())
                + " completed\n"), blank);
    }

    @Test
    public void pruneSnapshotsOfAnSsm() throws Exception {
        // The SSM gets both an archive and a snapshot archive; initialize true makes a new archive
        // there, and waitForRunning is set before its pid is read.
        domain.ok("start process ssm host " + broker + " database db1 archive " + dir.resolve("ssm") + " snapshotArchive "
                + dir.resolve("snapshots") + " initialize true waitForRunning true");
        String ssm = StandInDomain.pid(domain.ok("show domain processes").out, "SSM");
        // the SSM closes an album each second
        Thread.sleep(2500);
        // With maxStorage 1G nothing is over the limit: zero albums are pruned, and at least one
        // album, closed during the 2.5s wait, is retained.
        String kept = domain.ok("prune snapshots database db1 file " + dir.resolve("pruned") + " maxStorage 1G").out;
        assertTrue(kept.matches("Prune snapshots completed: 0 albums pruned \\(0 bytes\\), [1-9]\\d* retained "
                + "\\(\\d+ bytes\\) on \\S+, pid " + ssm + "\n"), kept);
        // A maxStorage of 1 leaves room for no album, so at least one album with a nonzero byte
        // count is pruned and none are retained.
        String pruned = domain.ok("prune snapshots database db1 file " + dir.resolve("pruned") + " maxStorage 1").out;
        assertTrue(pruned.matches("Prune snapshots completed: [1-9]\\d* albums pruned \\([1-9]\\d* bytes\\), "
                + "0 retained \\(0 bytes\\) on \\S+, pid " + ssm + "\n"), pruned);
        String status = domain.ok("show process status host " + broker + " pid " + ssm).out;
        assertTrue(status.contains("Prune snapshots: started at "), status);
        assertTrue(status.contains(" output file " + dir.resolve("pruned") + " status completed message "), status);

        // A regular file is written so that a path beneath it cannot be created, making the prune
        // fail with a Cannot create message naming that path.
        Path file = Files.writeString(dir.resolve("file"), "x");
        String failed = domain.fails("prune snapshots database db1 file " + file.resolve("pruned") + " maxAge 1h").out;
        assertTrue(failed.contains("Prune snapshots failed: Cannot create " + file.resolve("pruned")), failed);
    }

    @Test
    public void captureShutdownAndRestartTheDatabase() throws Exception {
        Path capture = dir.resolve("db1.xml");
        // The capture is written before the shutdown, so the file still describes db1's SM archive
        // afterwards.
        domain.ok("capture database db1 dbFile " + capture + "; shutdown database db1");
        // The first ArchivePath attribute in the capture is the archive that the restart report
        // must show for the SM.
        String archive = Pattern.compile("ArchivePath=\"([^\"]+)\"").matcher(Files.readString(capture)).results()
                .findFirst().orElseThrow().group(1);
        // eventually is given a predicate on the summary, and the restart is issued only once db1
        // no longer appears there.
        domain.eventually("show domain summary", out -> !out.contains("db1"));

        String report = domain.ok("restart database dbFile " + capture).out;
        assertTrue(report.contains("Restarting database: db1\n"), report);
        assertTrue(report.contains("First archive: "), report);
        assertTrue(report.contains("SM: ArchiveServer dbName=[db1], addr=["), report);
        // The SM is started on the captured archive with Initialize and Overwrite false, so it
        // reopens the existing data rather than making a new database.
        assertTrue(report.contains("ArchiveDir=[" + archive + "] Initialize=[false] Overwrite=[false]"
                + " --storage-group-leader UNPARTITIONED\nStarted: [SM] "), report);
        assertTrue(report.contains("Started: [TE] "), report);
        // After the restart db1 must again reach one TE and one SM, the layout it had before the
        // shutdown.
        String db1 = "Database: db1, (unmanaged), processes [1 TE, 1 SM], ACTIVE";
        domain.eventually("show domain summary", out -> out.contains(db1));
    }

    @Test
    public void restartWithAnExtraTeStillMeetsTheCapturesRequirements() throws Exception {
        Path capture = dir.resolve("db1.xml");
        // A second TE is started after the capture, so the running database has more than the
        // capture lists.
        domain.ok("capture database db1 dbFile " + capture + "; start process te host " + agent
                + " database db1 waitForRunning true");
        // With incremental any and checkRequirements true, the report says the requested TE is
        // already running instead of starting another.
        String report = domain.ok("restart database dbFile " + capture + " incremental any checkRequirements true").out;
        assertTrue(report.contains("A transaction engine with the requested options is already running"), report);
    }

    @Test
    public void restartFromACaptureOfAnArchiveThatHoldsNothingFails() throws Exception {
        Path capture = dir.resolve("db1.xml");
        domain.ok("capture database db1 dbFile " + capture + "; shutdown database db1");
        // Every ArchivePath in the capture is rewritten to a directory that was never created, so
        // restart finds no history for db1 and refuses to start it.
        Files.writeString(capture, Files.readString(capture).replaceAll("ArchivePath=\"[^\"]+\"",
                "ArchivePath=\"" + dir.resolve("nothing") + "\""));
        domain.eventually("show domain summary", out -> !out.contains("db1"));
        String report = domain.fails("restart database dbFile " + capture).out;
        assertTrue(report.contains("Archive " + dir.resolve("nothing") + " does not hold database db1"), report);
        assertTrue(report.contains("Cannot start non-running database because not all archive histories were "
                + "collected"), report);
    }

    @Test
    public void batonStartsTheProcessesOfAFile() throws Exception {
        Path capture = dir.resolve("db1.xml");
        domain.ok("capture database db1 dbFile " + capture + "; shutdown database db1");
        String archive = Pattern.compile("ArchivePath=\"([^\"]+)\"").matcher(Files.readString(capture)).results()
                .findFirst().orElseThrow().group(1);
        domain.eventually("show domain summary", out -> !out.contains("db1"));
        // The part after the colon of host:port is the agent's port, which goes into AgentPort for
        // db1's TransactionServer.
        String agentPort = agent.substring(agent.indexOf(':') + 1);
        // The startup file names db1 with its existing archive and Initialize false, and db2 with
        // a new archive and Initialize true, so one Baton run brings back one database and creates
        // the other.
        Path file = Files.writeString(dir.resolve("startup.xml"), "<Domain><Databases>"
                + "<Database Name=\"db1\">"
                + "<ArchiveServer Address=\"127.0.0.1\" Database=\"db1\" ArchiveDir=\"" + archive
                + "\" Initialize=\"false\" Overwrite=\"false\"/>"
                + "<TransactionServer Address=\"127.0.0.1\" Database=\"db1\" AgentPort=\"" + agentPort + "\"/>"
                + "</Database>"
                + "<Database Name=\"db2\">"
                + "<ArchiveServer Address=\"127.0.0.1\" Database=\"db2\" ArchiveDir=\"" + dir.resolve("db2")
                + "\" Initialize=\"true\" Overwrite=\"false\"/>"
                + "<TransactionServer Address=\"127.0.0.1\" Database=\"db2\"/>"
                + "</Database></Databases></Domain>");
        // Baton takes -startup with the file path and the broker address as its last argument.
        StartupTest.Run run = StartupTest.run("com.bridarix.manager.validate.Baton", "-password",
                StandInDomain.PASSWORD, "-startup", file.toString(), broker);
        assertEquals(0, run.code, run.out + run.err);

        String db1 = "Database: db1, (unmanaged), processes [1 TE, 1 SM], ACTIVE";
        String db2 = "Database: db2, (unmanaged), processes [1 TE, 1 SM], ACTIVE";
        // Both databases must reach one TE and one SM.
        domain.eventually("show domain summary", out -> out.contains(db1) && out.contains(db2));
    }

    @Test
    public void batonValidatesADatabase() throws Exception {
        StartupTest.Run run = StartupTest.run("com.bridarix.manager.validate.Baton", "-password",
                StandInDomain.PASSWORD, "-database", "db1", "-validate", broker);
        assertEquals(0, run.code, run.out + run.err);
        // When validation succeeds, Baton's only output is a single Validation element, compared
        // after trimming the trailing newline.
        assertEquals("<Validation status=\"succeeded\"/>", run.out.trim());
    }
}
