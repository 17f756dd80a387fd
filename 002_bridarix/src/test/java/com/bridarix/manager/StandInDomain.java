package com.bridarix.manager;

import com.bridarix.stubs.StandInBroker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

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
     * Joins and runs the input in the given mode; the shell is shut down afterwards.
     */
    public Result run(boolean interactive, boolean piped, Properties props, String input) throws IOException {
        NuoManager manager = new NuoManager(true, interactive, piped, props);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PrintStream print = new PrintStream(out, true, StandardCharsets.UTF_8)) {
            manager.setInitialDomain(address(), "domain", PASSWORD);
            int code = manager.prompt(new StringReader(input), print);
            return new Result(code, out.toString(StandardCharsets.UTF_8));
        } finally {
            manager.shutdown();
        }
    }

    @Override
    public void close() {
        broker.close();
    }
}
