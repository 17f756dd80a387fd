/*
 * Runs each diagnose mode (domain, database, host, process, adminOnly, raftlog, raftStateMachines)
 * through the shell against one StandInDomain shared by all tests. Each test writes into its own
 * temporary directory and then inspects the files there. run() captures the progress diagnose
 * prints and puts it ahead of the shell's output. files() and file() find outputs by name suffix,
 * and unzip() reads an agent archive into a sorted map of entry text. Every test is bounded by the
 * class-level 60-second timeout.
 */
package com.bridarix.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Diagnostics: what {@code diagnose} collects from the agents, the processes and the brokers into its output
 * directory. The entry broker's host runs the SM (pid 1001), the second host the TE (pid 1002).
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
public class DiagnoseTest {

    /**
     * Started once before all tests and closed after them, so every test sees the same two hosts
     * and the same pids.
     */
    static StandInDomain domain;

    /** The entry broker's port, part of the name of every file it sends. */
    static String broker;

    /**
     * A fresh directory per test, so the suffix counts below see only that test's outputs.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startDomain() throws Exception {
        domain = new StandInDomain("--hosts", "2", "--database", "db1");
        broker = String.valueOf(domain.broker.getPort());
    }

    @AfterAll
    static void stopDomain() {
        domain.close();
    }

    @Test
    public void domainCollectsEveryAgentTheRaftDumpAndTheSummary() throws Exception {
        String out = run("diagnose domain outdir " + dir.resolve("d"));
        // One agent per host, and the domain has two hosts.
        assertEquals(2, StandInDomain.count(out, "Collecting diagnostics from agent "), out);
        assertTrue(out.contains("Collecting domain summary from broker "), out);
        assertTrue(out.endsWith("Done\n"), out);

        List<Path> archives = files("d", "-agent.zip");
        assertEquals(2, archives.size());
        // The entry broker's archive is found by its port in the file name.
        Map<String, String> brokerHost = unzip(file("d", "-" + broker + "-agent.zip"));
        // unzip() returns a TreeMap, so the keys print in sorted order and this string comparison
        // is stable.
        assertEquals("[binary.txt, logs/SM-1001.log, logs/agent.log, sysdeps.txt, sysinfo.txt]",
                brokerHost.keySet().toString());
        assertTrue(brokerHost.get("logs/agent.log").contains(" started on "), brokerHost.toString());
        assertTrue(brokerHost.get("logs/SM-1001.log").contains("state RUNNING"), brokerHost.toString());
        // Removing the broker's archive leaves only the other host's archive in the list.
        archives.remove(file("d", "-" + broker + "-agent.zip"));
        Map<String, String> agentHost = unzip(archives.get(0));
        assertTrue(agentHost.containsKey("logs/TE-1002.log"), agentHost.toString());

        String raft = read(file("d", "-" + broker + "-RaftDump.log"));
        assertEquals(1, files("d", "-RaftDump.log").size());
        assertTrue(raft.startsWith("<RaftDump "), raft);
        assertTrue(raft.contains("state=\"LEADER\""), raft);
        assertTrue(raft.contains("Pid=\"1002\""), raft);
        assertTrue(read(file("d", "-" + broker + "-domain-summary.log")).contains("> show domain summary"));
        // The domain mode collects no cores.
        assertEquals(0, files("d", "-core.gz").size());
    }

    @Test
    public void databaseCollectsTheHostsOfItsProcessesAndTheirCores() throws Exception {
        // Even with fullcore false, a core is written for each process of db1. Its name carries
        // the pid, the database and the process type.
        String out = run("diagnose database db1 outdir " + dir.resolve("d") + " fullcore false");
        assertTrue(out.contains("Collecting core from SM at "), out);
        assertTrue(out.contains("Collecting core from TE at "), out);
        assertTrue(out.endsWith("Done\n"), out);

        assertEquals(2, files("d", "-agent.zip").size());
        String smCore = read(file("d", "-1001-db1-SM-core.gz"));
        assertTrue(smCore.startsWith("core of SM process 1001 (node 1 of database db1)\n"), smCore);
        String teCore = read(file("d", "-1002-db1-TE-core.gz"));
        assertTrue(teCore.startsWith("core of TE process 1002 (node 2 of database db1)\n"), teCore);
    }

    @Test
    public void hostCollectsThatHostOnly() throws Exception {
        String out = run("diagnose host 127.0.0.1:" + broker + " outdir " + dir.resolve("d"));
        assertEquals(1, StandInDomain.count(out, "Collecting diagnostics from agent "), out);
        assertTrue(out.endsWith("Done\n"), out);

        assertEquals(1, files("d", "-agent.zip").size());
        String sysinfo = unzip(file("d", "-" + broker + "-agent.zip")).get("sysinfo.txt");
        assertTrue(sysinfo.contains("pid 1001 SM"), sysinfo);
        // The other host's TE, pid 1002, must not show up in this host's system info.
        assertFalse(sysinfo.contains("1002"), sysinfo);
    }

    @Test
    public void processCollectsItsHostAndACoreOnlyWhenAsked() throws Exception {
        String host = " host 127.0.0.1:" + broker;
        // With fullcore none, only the host archive is collected and no core.
        String none = run("diagnose process 1001" + host + " outdir " + dir.resolve("none") + " fullcore none");
        assertFalse(none.contains("Collecting core"), none);
        assertEquals(1, files("none", "-agent.zip").size());
        assertEquals(0, files("none", "-core.gz").size());

        String core = run("diagnose process 1001" + host + " outdir " + dir.resolve("core") + " fullcore true");
        assertTrue(core.contains("Collecting core from SM at "), core);
        assertEquals(1, files("core", "-core.gz").size());
        assertTrue(read(file("core", "-1001-db1-SM-core.gz")).startsWith("core of SM process 1001 "));

        // batch is used instead of run, because run asserts exit code 0. Pid 1002 lives on the
        // second host, so naming the broker's host fails.
        StandInDomain.Result wrongHost = domain.batch("diagnose process 1002" + host + " outdir "
                + dir.resolve("wrong"));
        assertEquals(1, wrongHost.code);
        assertTrue(wrongHost.out.contains("No process with given pid"), wrongHost.out);
    }

    @Test
    public void adminOnlyLeavesOutDependenciesBinaryAndCores() throws Exception {
        String out = run("diagnose adminOnly outdir " + dir.resolve("d"));
        assertFalse(out.contains("Collecting executable binary"), out);
        assertTrue(out.endsWith("Done\n"), out);

        assertEquals(2, files("d", "-agent.zip").size());
        // Compared with the full domain run, binary.txt and sysdeps.txt are missing here.
        assertEquals("[logs/SM-1001.log, logs/agent.log, sysinfo.txt]",
                unzip(file("d", "-" + broker + "-agent.zip")).keySet().toString());
        assertEquals(1, files("d", "-RaftDump.log").size());
        assertEquals(1, files("d", "-domain-summary.log").size());
        assertEquals(0, files("d", "-core.gz").size());
    }

    @Test
    public void raftlogDumpsTheBrokersOnlyIntoANewSubdirectoryWhenTheOutdirExists() throws Exception {
        String out = run("diagnose raftlog outdir " + dir.resolve("d"));
        assertEquals(2, StandInDomain.count(out, "Collecting Raft Logs from agent "), out);
        assertTrue(out.endsWith("Done\n"), out);
        // Only the broker's Raft dump lands in the directory, and nothing from the agents.
        assertEquals(1, dir.resolve("d").toFile().list().length);
        assertTrue(read(file("d", "-" + broker + "-RaftDump.log")).contains("Type=\"ProcessState\""));

        // The directory now exists, so the second run creates a nuodiag- subdirectory inside it
        // and writes its single file there.
        String again = run("diagnose raftlog outdir " + dir.resolve("d"));
        assertTrue(again.contains("creating outdir " + dir.resolve("d").resolve("nuodiag-")), again);
        File[] nested = dir.resolve("d").toFile().listFiles(File::isDirectory);
        assertEquals(1, nested.length);
        assertEquals(1, nested[0].list().length);
    }

    @Test
    public void raftStateMachinesPrintsAndSavesTheNamedMachines() throws Exception {
        String all = run("diagnose raftStateMachines outdir " + dir.resolve("all"));
        String saved = read(file("all", "-" + broker + "-raft.xml"));
        // The printed output must contain the saved XML in full.
        assertTrue(all.contains(saved), all);
        for (String name : new String[] {"Membership", "DomainState", "HostTags", "DomainConfiguration"}) {
            assertTrue(saved.contains("<StateMachine Name=\"" + name + "\""), saved);
        }
        assertTrue(saved.contains("<DSMProcess "), saved);

        run("diagnose raftStateMachines outdir " + dir.resolve("tags") + " stateMachineNames HostTags");
        String tags = read(file("tags", "-raft.xml"));
        // Naming HostTags restricts the output to that one state machine.
        assertEquals(1, StandInDomain.count(tags, "<StateMachine "), tags);
        assertTrue(tags.contains("Name=\"HostTags\" Size=\"2\""), tags);
    }

    /**
     * Runs the commands in batch mode; diagnose prints its progress on System.out, caught here ahead of what the
     * shell printed.
     */
    private static String run(String commands) throws IOException {
        // System.out is swapped only for the batch and restored in finally, so a failing batch
        // still leaves the console in place.
        PrintStream console = System.out;
        ByteArrayOutputStream progress = new ByteArrayOutputStream();
        StandInDomain.Result result;
        System.setOut(new PrintStream(progress, true, StandardCharsets.UTF_8));
        try {
            result = domain.batch(commands);
        } finally {
            System.setOut(console);
        }
        // The captured progress goes first and the shell's output after it, so endsWith checks
        // look at the last thing the shell printed.
        String out = progress.toString(StandardCharsets.UTF_8) + result.out;
        // The combined output is the failure message, which shows what diagnose printed.
        assertEquals(0, result.code, out);
        return out;
    }

    /** The files of an output directory whose names end so, sorted. */
    private List<Path> files(String outdir, String suffix) throws IOException {
        List<Path> found = new ArrayList<>();
        // try-with-resources closes the directory stream that Files.list opens.
        try (var list = Files.list(dir.resolve(outdir))) {
            list.filter(path -> path.getFileName().toString().endsWith(suffix)).forEach(found::add);
        }
        // Sorting gives a stable order when several files match.
        Collections.sort(found);
        return found;
    }

    private Path file(String outdir, String suffix) throws IOException {
        List<Path> found = files(outdir, suffix);
        // Exactly one match is required, so an ambiguous suffix fails the test instead of picking
        // a file.
        assertEquals(1, found.size(), suffix + " in " + found);
        return found.get(0);
    }

    private static String read(Path file) throws IOException {
        return Files.readString(file);
    }

    /** The entries of an agent's archive by name below its host directory, with their text. */
    private static Map<String, String> unzip(Path archive) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                // Drops everything up to the first slash: "hostdir/logs/agent.log" becomes
                // "logs/agent.log". A name without a slash gives indexOf -1, so it is kept whole.
                entries.put(name.substring(name.indexOf('/') + 1),
                        new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
