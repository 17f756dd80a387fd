/*
 * Runs the manager shell's and Baton's main in a child JVM each and checks how each one exits and
 * what it prints first. run launches the child with the test's own java binary and class path and
 * closes its standard input at once. It drains standard error on a second thread while the calling
 * thread reads standard output, then collects the exit code. The cases are help, version, an
 * unknown flag and an unreadable batch file, plus joins aimed at a port where closedPort leaves
 * nothing listening.
 */
package com.bridarix.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The start of the manager shell and of Baton, run as a user runs them: their main in a JVM of its own, since
 * both end through System.exit.
 */
public class StartupTest {

    /**
     * Holds the child's exit code and everything it wrote to standard output and error, decoded as
     * UTF-8.
     */
    static final class Run {
        int code;
        String out;
        String err;
    }

    static Run run(String mainClass, String... args) throws IOException, InterruptedException {
        // Uses the same java binary and class path as the running test, so the child loads the
        // same classes; the caller's arguments follow the main class name.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectInput(ProcessBuilder.Redirect.PIPE).start();
        // Closing the child's standard input at once gives it end of input, so a main reading
        // commands from stdin cannot wait for a user.
        process.getOutputStream().close();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Standard error is drained on its own thread while this thread drains standard output;
        // reading one pipe to its end first could stall once the child blocks on the other, full
        // pipe.
        Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(process.getInputStream(), out);
        // copy returns only once standard output is closed, so the 60 s limit counts from then; a
        // child still running after it fails the test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "did not end");
        // Joining before reading err makes sure the reader thread has finished and its writes into
        // the buffer are visible here.
        errReader.join();
        Run run = new Run();
        run.code = process.exitValue();
        run.out = out.toString(StandardCharsets.UTF_8);
        run.err = err.toString(StandardCharsets.UTF_8);
        return run;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try {
            // transferTo copies until end of stream; on an IOException the buffer keeps whatever
            // arrived before it.
            in.transferTo(out);
        } catch (IOException e) {
            // the process ended
        }
    }

    /** A loopback port on which nothing listens. */
    static int closedPort() throws IOException {
        // Port 0 makes the system pick a free port; the socket is closed as the method returns, so
        // nothing listens there when the test connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void helpVersionAndBadFlags() throws Exception {
        Run help = run("com.bridarix.manager.NuoManager", "--help");
        assertEquals(0, help.code);
        assertTrue(help.out.startsWith("Usage: --broker host --password pwd"), help.out);

        Run version = run("com.bridarix.manager.NuoManager", "--version");
        assertEquals(0, version.code);
        assertEquals("BridaRix Manager build 4.0-1", version.out.trim());

        // An unknown flag gives exit 1, with the error line printed first and the usage after it.
        Run unknown = run("com.bridarix.manager.NuoManager", "--bogus");
        assertEquals(1, unknown.code);
        assertTrue(unknown.out.startsWith("Unknown flag: --bogus"), unknown.out);
        assertTrue(unknown.out.contains("Usage:"), unknown.out);

        Run missingFile = run("com.bridarix.manager.NuoManager", "--file", "/no/such/batch/file");
        assertEquals(1, missingFile.code);
        assertTrue(missingFile.out.startsWith("Failed to read batch file"), missingFile.out);
    }

    @Test
    public void joinWithNoBrokerListeningFails() throws Exception {
        // The failed join is reported on standard error, not standard output, with exit 1.
        Run join = run("com.bridarix.manager.NuoManager", "--broker", "127.0.0.1:" + closedPort(), "--password", "x");
        assertEquals(1, join.code);
        assertTrue(join.err.startsWith("Domain entry failed: "), join.err);
    }

    @Test
    public void batonUsageAndIdentifyWithNoBroker() throws Exception {
        // Baton's -help ends with exit 1, unlike the manager's --help, which ends with 0.
        Run help = run("com.bridarix.manager.validate.Baton", "-help");
        assertEquals(1, help.code);
        assertTrue(help.out.contains("Usage: -password password"), help.out);

        Run identify = run("com.bridarix.manager.validate.Baton", "-password", "x", "-identify",
                "127.0.0.1:" + closedPort());
        // With no broker listening, -identify reports an error on standard error and exits 1.
        assertEquals(1, identify.code);
        assertTrue(identify.err.contains("Error: "), identify.err);
    }
}
