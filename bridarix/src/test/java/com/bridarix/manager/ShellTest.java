/*
 * Tests the manager shell against one StandInDomain shared by the whole class, started once before
 * all tests and closed after them, so any state the domain keeps is shared between tests. Some
 * tests launch the NuoManager main class through StartupTest.run and check its exit code and its
 * stdout and stderr text. Others go through domain.run, which takes two flags, a Properties and
 * the input text, or domain.batch, which runs a command string; both return a code and output.
 * Exit code 0 marks success, and 1 a failed join or a failed command.
 */
package com.bridarix.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Joining a domain through the stand-in broker, the shell's modes and its local commands.
 */
public class ShellTest {

    static StandInDomain domain;

    @TempDir
    Path dir;

    @BeforeAll
    static void startDomain() throws Exception {
        domain = new StandInDomain("--hosts", "2", "--database", "db1");
    }

    @AfterAll
    static void stopDomain() {
        domain.close();
    }

    @Test
    public void interactiveStartShowsVersionAndPrompt() throws Exception {
        // Without --command or --file the shell runs interactively; the version banner must come
        // first and the domain prompt must appear.
        StartupTest.Run run = StartupTest.run("com.bridarix.manager.NuoManager", "--broker", domain.address(),
                "--password", StandInDomain.PASSWORD, "--noLineEditor");
        assertEquals(0, run.code, run.err);
        assertTrue(run.out.startsWith("BridaRix host version: 4.0-1: Community Edition"), run.out);
        assertTrue(run.out.contains("bridarix [domain] > "), run.out);
    }

    @Test
    public void wrongPasswordOrUserFailsTheJoin() throws Exception {
        StartupTest.Run run = StartupTest.run("com.bridarix.manager.NuoManager", "--broker", domain.address(),
                "--password", "wrong", "--command", "show domain hosts");
        assertEquals(1, run.code);
        assertTrue(run.err.startsWith("Domain entry failed: "), run.err);

        // A NuoManager built in-process with empty Properties; setInitialDomain with the unknown
        // user nobody must throw, and shutdown sits in finally so the manager is released even
        // when the assertion fails.
        NuoManager manager = new NuoManager(true, false, false, new Properties());
        try {
            assertThrows(RuntimeException.class,
                    () -> manager.setInitialDomain(domain.address(), "nobody", StandInDomain.PASSWORD));
        } finally {
            manager.shutdown();
        }
    }

    @Test
    public void joinThroughASilentListenerEndsAfterTheConnectTimeout() throws Exception {
        // Port 0 picks a free loopback port and the socket is never accepted from, so a client can
        // reach it but never gets a reply.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // well before the default of 10 s
            StartupTest.Run run = assertTimeoutPreemptively(Duration.ofSeconds(8), () -> StartupTest.run(
                    "com.bridarix.manager.NuoManager", "--broker", "127.0.0.1:" + silent.getLocalPort(),
                    "--password", "pw", "--connect-timeout", "1", "--command", "show domain hosts"));
            // With --connect-timeout 1 the join gives up after about a second with the usual join
            // failure, inside the 8-second preemptive limit.
            assertEquals(1, run.code);
            assertTrue(run.err.startsWith("Domain entry failed: "), run.err);
        }
    }

    @Test
    public void interactiveModeEndsOnExitQuitOrEndOfInput() throws Exception {
        // The input lines are bogus, exit and help: the error is printed and the session goes on,
        // exit ends it, so help never runs and no Usage text appears.
        StandInDomain.Result exit = domain.run(true, false, new Properties(), "bogus\nexit\nhelp\n");
        assertEquals(0, exit.code, exit.out);
        // an error does not end an interactive session, exit does
        assertTrue(exit.out.contains("Unknown operation: bogus"), exit.out);
        assertFalse(exit.out.contains("Usage"), exit.out);
        // Three pieces mean two prompts, one before bogus and one before exit, with none printed
        // after exit.
        assertEquals(3, exit.out.split("bridarix \\[domain\\] > ", -1).length, exit.out);

        // Empty input ends the session at once, also with code 0.
        assertEquals(0, domain.run(true, false, new Properties(), "").code);
    }

    @Test
    public void batchStopsAtTheFirstError() throws Exception {
        // Semicolons separate commands within one batch string, and echo property prints only the
        // value.
        StandInDomain.Result ok = domain.batch("set property a value 1; echo property a");
        assertEquals(0, ok.code, ok.out);
        assertEquals("1", ok.out.trim());

        StandInDomain.Result failed = domain.batch("echo property a\nbogus; echo all");
        assertEquals(1, failed.code);
        assertTrue(failed.out.endsWith("At line 2: Unknown operation: bogus\n"), failed.out);

        // An unknown modifier of a known action also fails, with the error naming the action.
        StandInDomain.Result badModifier = domain.batch("show bogus");
        assertEquals(1, badModifier.code);
        assertTrue(badModifier.out.startsWith("At line 1: show: "), badModifier.out);
    }

    @Test
    public void batchFileReportsTheLineOfTheError() throws Exception {
        File file = dir.resolve("commands.txt").toFile();
        Files.writeString(file.toPath(), "set property x value 2\necho property x\nshow nothing\n");
        StartupTest.Run run = StartupTest.run("com.bridarix.manager.NuoManager", "--broker", domain.address(),
                "--password", StandInDomain.PASSWORD, "--file", file.getPath());
        assertEquals(1, run.code, run.err);
        assertTrue(run.out.startsWith("2\nAt line 3: show: "), run.out);
    }

    @Test
    public void pipedInputEchoesEachCommand() throws Exception {
        // With the second flag set, each input line is echoed after a next> prompt and its output
        // follows; a final next> appears after the last command.
        StandInDomain.Result piped = domain.run(false, true, new Properties(), "set property p value 3\necho property p\n");
        assertEquals(0, piped.code, piped.out);
        assertEquals("next>\nset property p value 3\nnext>\necho property p\n3\nnext>\n", piped.out);
    }

    @Test
    public void helpAndProperties() throws Exception {
        StandInDomain.Result help = domain.batch("help");
        assertTrue(help.out.contains("shutdown"), help.out);
        StandInDomain.Result helpAction = domain.batch("help set");
        assertEquals(0, helpAction.code, helpAction.out);
        assertTrue(helpAction.out.contains("set property"), helpAction.out);

        // echo all lists q = 4 before the unset; after it, echo property q must no longer print 4
        // at the end of the output.
        StandInDomain.Result props = domain.batch(
                "set property q value 4; echo all; unset property q; echo property q");
        assertEquals(0, props.code, props.out);
        assertTrue(props.out.contains("q = 4\n"), props.out);
        assertFalse(props.out.endsWith("4\n"), props.out);
    }

    @Test
    public void manageDatabaseSetsThePrompt() throws Exception {
        // After manage database db1 the last prompt printed carries domain/db1.
        StandInDomain.Result managed = domain.run(true, false, new Properties(), "manage database db1\n");
        assertTrue(managed.out.endsWith("bridarix [domain/db1] > "), managed.out);

        StandInDomain.Result unknown = domain.batch("manage database nodb");
        assertEquals(1, unknown.code);
        assertTrue(unknown.out.contains("nodb"), unknown.out);
    }

    @Test
    public void startOptionsDatabasePropertiesLogAndTimeout() throws Exception {
        // The properties file supplies broker, password, user and a log level; the command line
        // adds --database, a different --log and --connect-timeout.
        File props = dir.resolve("manager.properties").toFile();
        Files.writeString(props.toPath(), "broker=" + domain.address() + "\npassword=" + StandInDomain.PASSWORD
                + "\nuser=domain\nlog=WARNING\n");
        StartupTest.Run run = StartupTest.run("com.bridarix.manager.NuoManager", "--properties", props.getPath(),
                "--database", "db1", "--log", "INFO", "--connect-timeout", "5", "--noLineEditor");
        assertEquals(0, run.code, run.err);
        assertTrue(run.out.contains("bridarix [domain/db1] > "), run.out);

        // The same properties with an unknown database make the run exit with code 1 and a Failed
        // to manage database message on stderr.
        StartupTest.Run noDatabase = StartupTest.run("com.bridarix.manager.NuoManager", "--properties",
                props.getPath(), "--database", "nodb", "--command", "echo all");
        assertEquals(1, noDatabase.code);
        assertTrue(noDatabase.err.startsWith("Failed to manage database"), noDatabase.err);
    }
}
