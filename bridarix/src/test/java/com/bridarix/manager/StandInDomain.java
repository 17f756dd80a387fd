package com.bridarix.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridarix.stubs.StandInBroker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A test's domain: the stand-in broker on a free loopback port, and the manager shell joined to it the way main
 * joins it, running typed commands through {@code prompt(reader, out)}.
 */
public class StandInDomain implements AutoCloseable {

    public static final String PASSWORD = "secret";

    /** What one run of the shell printed, and the code it ended with. */
    public static final class Result {
        public final int code;
        public final String out;

        Result(int code, String out) {
            this.code = code;
            this.out = out;
        }

        @Override
        public String toString() {
            return "exit " + code + ":\n" + out;
        }
    }

    public final StandInBroker broker;

    /**
     * Starts the stand-in with these extra options, e.g. {@code "--hosts", "2", "--database", "db1"}.
     */
    public StandInDomain(String... options) throws IOException {
        String[] args = new String[options.length + 4];
        args[0] = "--port";
        args[1] = "0";
        args[2] = "--password";
        args[3] = PASSWORD;
        System.arraycopy(options, 0, args, 4, options.length);
        broker = StandInBroker.start(args);
    }

    public String address() {
        return "127.0.0.1:" + broker.getPort();
    }

    /**
     * Joins with the domain's user and password and runs the commands in batch mode, as {@code --command} does.
     */
    public Result batch(String commands) throws IOException {
        return run(false, false, new Properties(), commands);
    }

    /**
     * Joins with the domain's user and password and runs the input in the given mode.
     */
    public Result run(boolean interactive, boolean piped, Properties props, String input) throws IOException {
        return run("domain", PASSWORD, interactive, piped, props, input);
    }

    /**
     * Joins as the user and runs the input in the given mode; the shell is shut down afterwards. A refused join
     * throws.
     */
    public Result run(String user, String password, boolean interactive, boolean piped, Properties props,
            String input) throws IOException {
        NuoManager manager = new NuoManager(true, interactive, piped, props);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PrintStream print = new PrintStream(out, true, StandardCharsets.UTF_8)) {
            manager.setInitialDomain(address(), user, password);
            int code = manager.prompt(new StringReader(input), print);
            return new Result(code, out.toString(StandardCharsets.UTF_8));
        } finally {
            manager.shutdown();
        }
    }

    /**
     * Runs the commands in batch mode and asserts that they succeed.
     */
    public Result ok(String commands) throws IOException {
        Result result = batch(commands);
        assertEquals(0, result.code, result.out);
        return result;
    }

    /**
     * Runs the commands in batch mode and asserts that they fail with exit code 1.
     */
    public Result fails(String commands) throws IOException {
        Result result = batch(commands);
        assertEquals(1, result.code, result.out);
        return result;
    }

    /**
     * The output of the commands once it passes the test, run again in a new shell until it does: for changes the
     * domain announces after the command has returned.
     */
    public String eventually(String commands, Predicate<String> test) throws Exception {
        return eventually(() -> ok(commands).out, test);
    }

    /**
     * The text once it passes the test, read again until it does (at most 20 s; the test fails when it never does):
     * for what the domain announces or streams after a command has returned.
     */
    public static String eventually(Callable<String> text, Predicate<String> test) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        String out = text.call();
        while (!test.test(out) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            out = text.call();
        }
        assertTrue(test.test(out), out);
        return out;
    }

    /** The address:port of the first agent, as {@code show domain hosts} lists it. */
    public String agentAddress() throws IOException {
        String hosts = ok("show domain hosts").out;
        Matcher matcher = Pattern.compile("\\[ agent\\] \\S*?(\\d+\\.\\d+\\.\\d+\\.\\d+:\\d+) ").matcher(hosts);
        assertTrue(matcher.find(), hosts);
        return matcher.group(1);
    }

    /** The pid of the first process of the type in a process list. */
    public static String pid(String processes, String type) {
        Matcher matcher = Pattern.compile("\\[" + type + "\\] .*\\[ pid = (\\d+) \\]").matcher(processes);
        assertTrue(matcher.find(), processes);
        return matcher.group(1);
    }

    /** How often the part stands in the text. */
    public static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Override
    public void close() {
        broker.close();
    }
}
