/*
 * Starts a domain of two hosts with database db1 before each test and swaps System.out and
 * System.err for buffers, restoring them afterwards. A Shell runs one streaming command on a
 * daemon thread; the test polls the buffers through StandInDomain.eventually until the expected
 * text appears. It then ends the shell either by calling shutdown until the thread stops, or by
 * stopping the followed process from a second batch shell and awaiting the first. The assertions
 * show pid 1001 as the SM and pid 1002 as the TE of db1. The last test checks that interactive
 * mode refuses each streaming command.
 */
package com.bridarix.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The streaming commands (monitor, log, trace) against the stand-in broker. Each blocks its shell until the
 * process it follows ends, its connection is lost or the shell shuts down (what its shutdown hook does on Ctrl-C);
 * the tests run the shell on a thread of its own and end it one of these ways. The streams print to the standard
 * output and error of the JVM, which the tests capture.
 */
public class StreamingTest {

    /**
     * assertTimeoutPreemptively runs each test body on another thread and aborts it after this
     * limit, so a stream that never returns fails its test instead of hanging the run; each single
     * wait is capped at 20 s by StandInDomain.eventually.
     */
    private static final Duration LIMIT = Duration.ofSeconds(60);

    private StandInDomain domain;

    private PrintStream savedOut;

    private PrintStream savedErr;

    /**
     * Written by the shell and its streams on other threads while the test polls;
     * ByteArrayOutputStream synchronizes its write and toString.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach
    void start() throws IOException {
        // Two hosts give two sets of host figures, the broker's own and an agent's, as
        // monitorHostsPrintsEachHostsFigures expects.
        domain = new StandInDomain("--hosts", "2", "--database", "db1");
        savedOut = System.out;
        savedErr = System.err;
        // Swapped before any Shell starts, so every stream a test opens prints into these buffers;
        // autoflush makes each println visible to the polling at once.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        domain.close();
        // Restoring the saved streams keeps later tests from printing into this test's buffers.
        System.setOut(savedOut);
        System.setErr(savedErr);
    }

    /** A batch shell running commands on a thread of its own. */
    private final class Shell {
        private final NuoManager manager;
        private final Thread thread;
        private final ByteArrayOutputStream prompt = new ByteArrayOutputStream();
        /**
         * Starts at -1, and stays there if prompt threw; volatile because the shell thread writes
         * it and the test thread reads it.
         */
        private volatile int code = -1;

        Shell(String commands) throws IOException {
            this(commands, new Properties());
        }

        Shell(String commands, Properties props) throws IOException {
            // Not interactive and not piped, the same flags StandInDomain.batch passes;
            // interactive mode would refuse the streaming commands, as the last test shows.
            manager = new NuoManager(true, false, false, props);
            // The join runs on the test thread before the shell thread exists, so the commands
            // only start on a joined shell.
            manager.setInitialDomain(domain.address(), "domain", StandInDomain.PASSWORD);
            // Only the shell's own messages land in this buffer; the streamed figures and lines go
            // to the swapped System.out and System.err.
            PrintStream print = new PrintStream(prompt, true, StandardCharsets.UTF_8);
            thread = new Thread(() -> {
                try {
                    code = manager.prompt(new StringReader(commands), print);
                } catch (IOException e) {
                    // The trace goes into the shell's buffer so printed() shows it in the failure
                    // message.
                    e.printStackTrace(print);
                }
            }, "shell");
            // A daemon thread cannot keep the JVM alive if a shell is still blocked when the tests
            // end.
            thread.setDaemon(true);
            thread.start();
        }

        /** Shuts the shell down as its shutdown hook does, until the streaming command returns. */
        int shutdown() throws InterruptedException {
            // Repeats shutdown every 200 ms until the shell thread has ended, so the method
            // returns only after prompt has returned and code is set.
            while (thread.isAlive()) {
                manager.shutdown();
                thread.join(200);
            }
            return code;
        }

        /** Waits for the commands to end by themselves. */
        int await() throws InterruptedException {
            // Waits without its own limit; the preemptive test timeout bounds it. The manager is
            // shut down only after prompt returns, as StandInDomain.run does.
            thread.join();
            manager.shutdown();
            return code;
        }

        String printed() {
            return prompt.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * What the captured stream holds once it passes the test.
     */
    private static String printed(ByteArrayOutputStream stream, Predicate<String> test) throws Exception {
        // Reads the buffer's current text every 100 ms, for at most 20 s, until the test passes,
        // and fails the test if it never does.
        return StandInDomain.eventually(() -> stream.toString(StandardCharsets.UTF_8), test);
    }

    /**
     * Waits until the captured stream holds every text.
     */
    private static String await(ByteArrayOutputStream stream, String... texts) throws Exception {
        // Every text must occur somewhere, in any order, not necessarily on one line.
        return printed(stream, printed -> Arrays.stream(texts).allMatch(printed::contains));
    }

    /**
     * Waits until the captured stream holds the text so many times.
     */
    private static void awaitTimes(ByteArrayOutputStream stream, String text, int times) throws Exception {
        // count splits on the quoted text, e.g. three "<RaftStats" in the output give four pieces
        // and a count of 3.
        printed(stream, shown -> StandInDomain.count(shown, text) >= times);
    }

    /** The distinct values of a "Name = number" line. */
    private static Set<Long> values(String printed, String name) {
        Set<Long> values = new TreeSet<>();
        // (?m) lets ^ and $ match at each line; lines "Commits = 5", "Commits = 5", "Commits = 7"
        // give the set {5, 7}.
        Matcher matcher = Pattern.compile("(?m)^" + Pattern.quote(name) + " = (\\d+)$").matcher(printed);
        while (matcher.find()) {
            values.add(Long.parseLong(matcher.group(1)));
        }
        return values;
    }

    private String sm() {
        // Selects the process with pid 1001 on the host at the broker's address, which the
        // assertions show is the SM of db1 on nodeId 1.
        return "host " + domain.address() + " pid 1001";
    }

    @Test
    public void monitorDomainAndDatabasePrintEachProcessStatus() {
        assertTimeoutPreemptively(LIMIT, () -> {
            Shell shell = new Shell("monitor domain");
            await(out, "[ pid = 1001 ] [ db = db1 ]", "[ pid = 1002 ] [ db = db1 ]",
                    "ProcessId = 1001", "ProcessId = 1002", "Type = SM", "Type = TE", "usage: samples=3");
            // More than two distinct Commits values means the monitor printed at least three
            // reports whose figures changed.
            printed(out, shown -> values(shown, "Commits").size() > 2);
            // A stream ended by shutdown still gives exit 0.
            assertEquals(0, shell.shutdown(), shell.printed());

            // Drops earlier text; the lines awaited next carry nodeId in place of db, the form of
            // the database monitor.
            out.reset();
            shell = new Shell("monitor database db1");
            // (the first shell's monitors go on printing: a shut down shell leaves them to the JVM's exit)
            await(out, "[ pid = 1001 ] [ nodeId = 1 ] RUNNING", "[ pid = 1002 ] [ nodeId = 2 ] RUNNING");
            assertEquals(0, shell.shutdown(), shell.printed());

            Shell unknown = new Shell("monitor database nosuch");
            // An unknown database fails at once with exit 1, before any streaming, so await needs
            // no shutdown.
            assertEquals(1, unknown.await());
            assertTrue(unknown.printed().contains("A running database must be specified"), unknown.printed());
        });
    }

    @Test
    public void monitorProcessEndsWhenTheProcessEnds() {
        assertTimeoutPreemptively(LIMIT, () -> {
            // The set and echo after the ";" run only once the monitor returns, so seeing "done"
            // proves the shell went on by itself.
            Shell shell = new Shell("monitor process " + sm() + "; set property after value done; echo property after");
            String printed = await(out, "ProcessId = 1001", "archiveWriteBytes=");
            // A process monitor follows only pid 1001, so lines of pid 1002 must not appear.
            assertFalse(printed.contains("ProcessId = 1002"), printed);

            // A second shell with its own connection stops the followed process, which ends the
            // first shell's monitor.
            StandInDomain.Result stop = domain.batch("shutdown process " + sm() + " graceful false");
            assertEquals(0, stop.code, stop.out);
            // the shell goes on with the next command by itself
            assertEquals(0, shell.await(), shell.printed());
            assertTrue(shell.printed().contains("done"), shell.printed());
        });
    }

    @Test
    public void monitorHostsPrintsEachHostsFigures() {
        assertTimeoutPreemptively(LIMIT, () -> {
            // Read through a separate batch run before the monitor starts, so it never mixes with
            // the captured stream.
            String agent = domain.agentAddress();
            Shell shell = new Shell("monitor hosts");
            String printed = await(out, domain.address() + " ]: OS-cpuTotalTimePercent = ",
                    agent + " ]: OS-cpuTotalTimePercent = ", "]: OS-memUsedPercent = ", "]: memory = ");
            assertEquals(0, shell.shutdown(), shell.printed());
            Set<String> hosts = new TreeSet<>();
            // Collects the host name of each cpu line; two distinct names show that both hosts
            // reported.
            Matcher matcher = Pattern.compile("\\[ (\\S+) \\]: OS-cpuTotalTimePercent = [0-9.]+").matcher(printed);
            while (matcher.find()) {
                hosts.add(matcher.group(1));
            }
            assertEquals(2, hosts.size(), printed);
        });
    }

    @Test
    public void monitorDomain2PrintsHostProcessAndAggregateFigures() {
        assertTimeoutPreemptively(LIMIT, () -> {
            Properties props = new Properties();
            props.setProperty("monitorHostStats", "true");
            props.setProperty("monitorDatabaseProcessStats", "true");
            // With these three properties set to true, the await expects host (OS), per-process
            // (db1:pid) and aggregate lines for db1 and the domain.
            props.setProperty("monitorDomainAggregates", "true");
            Shell shell = new Shell("monitor domain2", props);
            await(out, "(OS) [ ", "db1:1001 [ ", "db1:1002 [ ", "(aggregate) [ db1 ]",
                    "(aggregate) [ domain ]", "\nCommits = ", "\nprocesses = 2.0", "\nOS-memUsedPercent = ");
            assertEquals(0, shell.shutdown(), shell.printed());
        });
    }

    @Test
    public void monitorAlarmsShowsWatchesAndRaisedAlarms() {
        assertTimeoutPreemptively(LIMIT, () -> {
            Shell shell = new Shell("monitor alarms");
            StandInDomain.Result created = domain.batch("create alarmDefinition metric name memWatch"
                    + " metricName OS-memUsedPercent dimension Host aggrFunc avg operator GT threshold 0"
                    + " breachDuration 5");
            assertTrue(created.out.contains("Created memWatch"), created.out);
            // a watch in breach is reported at each beat, so it is seen once the monitor is connected
            await(err, "memWatch");

            // Two definitions created by one batch run; only the last one's message is checked.
            created = domain.batch("create alarmDefinition metric name cpuBusy metricName P-cpuUsage"
                    + " dimension Node aggrFunc max operator GT threshold 0 breachDuration 0;"
                    + " create alarmDefinition event name procExit eventType ProcessExit dimension Database");
            assertTrue(created.out.contains("Created procExit"), created.out);
            await(err, "cpuBusy");
            // Killing the SM produces the ProcessExit event that procExit watches, reported with
            // the process, database and host.
            StandInDomain.Result stop = domain.batch("shutdown process " + sm() + " graceful false");
            assertEquals(0, stop.code, stop.out);
            await(err, "procExit", "SM process 1001 of database db1 on host");

            assertEquals(0, shell.shutdown(), shell.printed());
        });
    }

    @Test
    public void monitorRaftPrintsTheRaftView() {
        assertTimeoutPreemptively(LIMIT, () -> {
            Shell shell = new Shell("monitor raft");
            // The raft view is printed as XML; the leader's address is the broker's own.
            await(out, "state=\"LEADER\"", "address=\"" + domain.address() + "\"");
            // one at each beat
            awaitTimes(out, "<RaftStats", 3);
            assertEquals(0, shell.shutdown(), shell.printed());
        });
    }

    @Test
    public void logDomainAndDatabasePrintTheProcessesLogLines() {
        assertTimeoutPreemptively(LIMIT, () -> {
            Shell shell = new Shell("log domain categories info");
            // Each line carries pid, db, nodeId and state, then "=>" and the category in brackets,
            // then the process's message.
            String printed = await(out, "[ pid = 1001 ] [ db = db1 ] [ nodeId = 1 ] RUNNING=>[info] SM 1 db1: RUNNING,",
                    "[ pid = 1002 ] [ db = db1 ] [ nodeId = 2 ] RUNNING=>[info] TE 2 db1: RUNNING,");
            assertEquals(0, shell.shutdown(), shell.printed());
            // Only the categories asked for are printed, so no net lines may appear.
            assertFalse(printed.contains("=>[net]"), printed);
            // (the first shell's monitors go on printing: a shut down shell leaves them to the JVM's exit)

            out.reset();
            shell = new Shell("log database db1 categories net,warn");
            // The listener line for net,warn shows the category list reached the process.
            await(out, "[ pid = 1001 ] [ nodeId = 1 ] RUNNING=>[net] monitor: log listener added for net,warn",
                    "[ pid = 1002 ] [ nodeId = 2 ] RUNNING=>[net] TE 2 db1: ");
            assertEquals(0, shell.shutdown(), shell.printed());
        });
    }

    @Test
    public void logProcessFailsWhenTheProcessEndsOrRefusesACategory() {
        assertTimeoutPreemptively(LIMIT, () -> {
            Shell bogus = new Shell("log process " + sm() + " categories info,bogus");
            assertEquals(1, bogus.await());
            // An unknown category makes log process fail at once with exit 1, before any line is
            // streamed.
            assertTrue(bogus.printed().contains("log: Logging failed: Unknown log option: bogus"), bogus.printed());

            Shell shell = new Shell("log process " + sm() + " categories info");
            await(out, "[ pid = 1001 ] [ nodeId = 1 ] RUNNING=>[info] SM 1 db1: RUNNING,");
            StandInDomain.Result stop = domain.batch("shutdown process " + sm() + " graceful false");
            assertEquals(0, stop.code, stop.out);
            // Unlike monitor process, which returns 0 when its process ends, log process ends with
            // exit 1 and "Logging failed".
            assertEquals(1, shell.await(), shell.printed());
            assertTrue(shell.printed().contains("log: Logging failed"), shell.printed());
        });
    }

    @Test
    public void traceReportsStatisticsLogLinesAndProcessTraces() {
        assertTimeoutPreemptively(LIMIT, () -> {
            Shell shell = new Shell("trace domain reportInterval 500 syncTraceInterval 700 statNames Commits,Memory"
                    + " logCategories info");
            await(out, "<AgentJoined ", "<ProcessJoined ", "<Stat Name=\"Commits\">",
                    "<Stat Name=\"Memory\">", "<ProcessUsage samples=", "<HostStats ", "<Stat Name=\"cpu\">",
                    "Options=\"info\">SM 1 db1: RUNNING,", "<Trace ");
            // [^>]* keeps the match inside one tag, so ProcessId and Type must belong to the same
            // Trace element.
            Pattern teTrace = Pattern.compile("<Trace [^>]*ProcessId=\"1002\"[^>]*Type=\"TE\"");
            String printed = printed(out, shown -> teTrace.matcher(shown).find());
            assertEquals(0, shell.shutdown(), shell.printed());
            assertFalse(printed.contains("<Stat Name=\"BytesSent\">"), "only the stats asked for:\n" + printed);

            out.reset();
            // An unknown category does not end trace; it reports an UnknownLogOption element in
            // the stream, and the shell still exits 0 on shutdown.
            shell = new Shell("trace domain reportInterval 500 logCategories bogus");
            await(out, "<UnknownLogOption Reason=\"Unknown log option: bogus\"");
            assertEquals(0, shell.shutdown(), shell.printed());
        });
    }

    @Test
    public void interactiveModeRefusesEachStreamingCommand() throws Exception {
        // Interactive mode refuses each command with a message and goes on, so all three refusals
        // appear and the exit code stays 0.
        StandInDomain.Result result = domain.run(true, false, new Properties(),
                "monitor domain\nlog domain categories info\ntrace domain\n");
        assertEquals(0, result.code, result.out);
        assertTrue(result.out.contains("monitor: Interactive monitoring is not supported in this version"),
                result.out);
        assertTrue(result.out.contains("log: Interactive logging is not supported in this version"), result.out);
        assertTrue(result.out.contains("trace: Interactive tracing is not supported in this version"), result.out);
    }
}
