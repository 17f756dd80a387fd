package com.bridarix.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Managed databases, templates, archive locations and the enforcer, against a fresh two-host stand-in domain for
 * each test: the broker host and one agent. Description and template writes wait for the domain's event; after a
 * command that does not (start, stop, archive locations, enforcer, default templates, process shutdown) the
 * result is read by a new shell, which sees the domain's Status.
 */
@Timeout(60)
public class ManagedDatabaseTest {

    StandInDomain domain;

    /** The agent's address:port and stable id. */
    String agent;
    /**
     * Read from show domain hosts in startDomain; archive location, backoff and load-balancer
     * commands and keys name the host by this id.
     */
    String agentStableId;

    /**
     * A new directory for each test, holding saved templates, archives and journals.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void startDomain() throws Exception {
        domain = new StandInDomain("--hosts", "2");
        agent = domain.agentAddress();
        String hosts = domain.ok("set property showHostStableId value true; show domain hosts").out;
        // The agent's line is found by its quoted address, and the stable id is the bracketed
        // value that follows it.
        Matcher matcher = Pattern.compile(Pattern.quote(agent) + " .*\\[ stableId = (\\S+) \\]").matcher(hosts);
        assertTrue(matcher.find(), hosts);
        agentStableId = matcher.group(1);
    }

    @AfterEach
    void stopDomain() {
        domain.close();
    }

    /**
     * Builds, without running it, a create command for the Single Host template with HOST set to
     * the agent, so every database made this way has its SM and TE on the agent; dba and dbapw are
     * fixed credentials.
     */
    private String create(String database) {
        return "create database dbname " + database + " dbaUser dba dbaPassword dbapw template 'Single Host'"
                + " variables 'HOST " + agent + "'";
    }

    @Test
    public void templatesCanBeShownSavedCreatedUpdatedAndRemoved() throws Exception {
        // The three default names close the bracketed list of template names.
        assertTrue(domain.ok("show templateNames").out.contains("Minimally Redundant, Multi Host, Single Host]"));
        String single = domain.ok("show template templateName 'Single Host'").out;
        assertTrue(single.contains("\"name\" : \"Single Host\""), single);
        assertTrue(single.contains("${HOST}"), single);
        assertTrue(domain.ok("show templates").out.contains("\"name\" : \"Multi Host\""));

        Path saved = dir.resolve("single.json");
        // With file given, the template's JSON is written to that path instead of being shown, and
        // the output says so.
        assertTrue(domain.ok("show template templateName 'Single Host' file " + saved).out.contains("Template saved to "));
        Path twoTes = dir.resolve("two.json");
        // The saved JSON is edited as text: renamed, its SM entry cut out and the TE given a count
        // of 2. Each replace matches the exact printed layout, including indentation and newlines,
        // so a different layout would leave the text unchanged.
        Files.writeString(twoTes, Files.readString(saved).replace("\"Single Host\"", "\"Two TEs\"")
                .replace("{\n      \"type\" : \"SM\"\n    }, ", "")
                .replace("\"type\" : \"TE\"", "\"type\" : \"TE\", \"count\" : 2"));
        domain.ok("create template templateName 'Two TEs' file " + twoTes);
        String created = domain.ok("show templateNames; show template templateName 'Two TEs'").out;
        assertTrue(created.contains("Single Host, Two TEs]"), created);
        assertTrue(created.contains("\"count\" : 2"), created);

        // The file is updated with version 2, and the shown template then carries version 2.
        Files.writeString(twoTes, Files.readString(twoTes).replace("\"version\" : 1", "\"version\" : 2"));
        assertTrue(domain.ok("update template templateName 'Two TEs' file " + twoTes
                + "; show template templateName 'Two TEs'").out.contains("\"version\" : 2"));

        // the TEs a database of that template asks for are started
        String database = domain.ok("create database dbname tes dbaUser dba dbaPassword pw template 'Two TEs'"
                + " variables 'HOST " + agent + "'; show domain databases").out;
        // A count of 2 comes from the two TEs; no SM runs, since the template no longer has one.
        assertTrue(database.contains("tes [ count = 2 ], template [Two TEs] MET, processes [2 TE, 0 SM]"), database);

        // a template in use cannot go
        assertTrue(domain.ok("remove template templateName 'Two TEs'").out.contains("is used by the databases [tes]"));
        // Deleting the database first frees the template, so the same remove then succeeds.
        String removed = domain.ok("delete database tes; remove template templateName 'Two TEs'; show templateNames").out;
        assertFalse(removed.contains("Two TEs"), removed);
    }

    @Test
    public void updateDefaultTemplatesPutsBackTheDefaults() throws Exception {
        Path saved = dir.resolve("multi.json");
        domain.ok("show template templateName 'Multi Host' file " + saved);
        // Version 7 marks the changed Multi Host, so the later restore can be seen.
        Files.writeString(saved, Files.readString(saved).replace("\"version\" : 1", "\"version\" : 7"));
        String changed = domain.ok("update template templateName 'Multi Host' file " + saved + "; remove template"
                + " templateName 'Single Host'; show templateNames; show template templateName 'Multi Host'").out;
        assertFalse(changed.contains("Single Host"), changed);
        assertTrue(changed.contains("\"version\" : 7"), changed);

        // Brings back the removed Single Host and resets Multi Host to version 1; the result is
        // read in a new batch, as this command is not awaited.
        domain.ok("update defaultTemplates");
        String restored = domain.ok("show templateNames; show template templateName 'Multi Host'").out;
        assertTrue(restored.contains("Single Host]"), restored);
        assertTrue(restored.contains("\"version\" : 1"), restored);
    }

    @Test
    public void createDatabaseStartsTheTemplateProcessesOnTheHost() throws Exception {
        // One batch creates db2, then reads the domain, the agent's processes, the config and the
        // command that would recreate the description.
        String out = domain.ok(create("db2") + "; show domain databases; show host processes host " + agent
                + "; show database config database db2; show database updateCommand database db2").out;
        assertTrue(out.contains("db2 [ count = 2 ], template [Single Host] MET, processes [1 TE, 1 SM], ACTIVE"), out);
        // both run on the agent, which is the only host whose processes are listed
        assertTrue(Pattern.compile("\\[SM\\] .*\\[ db = db2 \\] .*RUNNING").matcher(out).find(), out);
        assertTrue(Pattern.compile("\\[TE\\] .*\\[ db = db2 \\] .*RUNNING").matcher(out).find(), out);
        assertTrue(out.contains("Database: db2, ACTIVE, Status=RUNNING, template [Single Host] (v1)"), out);
        assertTrue(out.contains("  DB UUID: "), out);
        assertTrue(out.contains("  Single Host MET"), out);
        // The stored HOST value is read from the config and must reappear in the variables of
        // updateCommand.
        Matcher host = Pattern.compile("Variables: \\{HOST=(\\S+)\\}").matcher(out);
        assertTrue(host.find(), out);
        assertTrue(out.contains("update database dbname db2 template 'Single Host' variables 'HOST " + host.group(1)
                + "' options ''"), out);

        // a second description of the same database is refused
        StandInDomain.Result again = domain.batch(create("db2"));
        assertEquals(1, again.code);
        assertTrue(again.out.contains("Database db2 already exists."), again.out);
    }

    @Test
    public void interactiveCreatePromptsForWhatIsMissing() throws Exception {
        // System.in is replaced by Answers and restored in finally, so later tests read the real
        // stream.
        InputStream stdin = System.in;
        // Answers go to the prompts in order: dba, dbapw and Single Host, then three blank lines,
        // then the agent address, and blank lines for any later prompt.
        System.setIn(new Answers("dba", "dbapw", "Single Host", "", "", "", agent));
        try {
            StandInDomain.Result result = domain.run(true, false, new Properties(), "create database dbname db3\n");
            assertEquals(0, result.code, result.out);
        } finally {
            System.setIn(stdin);
        }
        String out = domain.ok("show domain databases").out;
        assertTrue(out.contains("db3 [ count = 2 ], template [Single Host] MET, processes [1 TE, 1 SM]"), out);
    }

    @Test
    public void updateDatabaseReplacesTheDescription() throws Exception {
        // update replaces the whole description with new options, SM group options and an empty TE
        // tag constraint; updateCommand and config then show the new options, with --commit listed
        // as commit=remote:1.
        String out = domain.ok(create("db4") + "; update database dbname db4 template 'Single Host' variables 'HOST "
                + agent + "' options '--commit remote:1' groupOptions:SMs '--mem 1g' tagConstraints:TEs ''"
                + "; show database updateCommand database db4; show database config database db4").out;
        assertTrue(out.contains("options '--commit remote:1' groupOptions:SMs '--mem 1g'"), out);
        assertTrue(out.contains("  Options: {commit=remote:1}"), out);
        assertTrue(out.contains("  Single Host MET"), out);

        StandInDomain.Result unknown = domain.batch("update database dbname nodb template 'Single Host'"
                + " variables 'HOST " + agent + "'");
        // Updating a database with no description exits with code 1.
        assertEquals(1, unknown.code);
        assertTrue(unknown.out.contains("Database nodb does not exist."), unknown.out);
    }

    @Test
    public void deleteThenRestoreDatabase() throws Exception {
        // The DB UUID is kept so that restore can be shown to bring back the same database.
        String created = domain.ok(create("db5") + "; show database config database db5").out;
        Matcher uuid = Pattern.compile("DB UUID: (\\S+)").matcher(created);
        assertTrue(uuid.find(), created);

        // Deleting the description leaves the processes running: db5 stays ACTIVE but is listed as
        // unmanaged.
        String deleted = domain.ok("delete database db5; show domain databases").out;
        assertTrue(deleted.contains("db5 [ count = 2 ], (unmanaged), processes [1 TE, 1 SM], ACTIVE"), deleted);

        // restore is given only the variables; the template and the original UUID come back.
        String restored = domain.ok("restore database dbname db5 variables 'HOST " + agent + "'; show domain databases"
                + "; show database config database db5").out;
        assertTrue(restored.contains("db5 [ count = 2 ], template [Single Host] MET"), restored);
        assertTrue(restored.contains("DB UUID: " + uuid.group(1)), restored);

        // A name that never had a description has nothing to restore from, and the command exits
        // 1.
        StandInDomain.Result never = domain.batch("restore database dbname nodb variables 'HOST " + agent + "'");
        assertEquals(1, never.code);
        assertTrue(never.out.contains("Database nodb has nothing to restore from"), never.out);
    }

    @Test
    public void shutdownThenStartDatabase() throws Exception {
        // After shutdown db6 has no processes, is INACTIVE with its template UNMET STOPPED, and is
        // listed among the disabled databases.
        assertTrue(domain.ok(create("db6") + "; shutdown database db6").out.contains("Shutdown database db6"));
        String stopped = domain.ok("show domain databases; show domain disabledEnforcer").out;
        assertTrue(stopped.contains("db6 [ count = 0 ], template [Single Host] UNMET STOPPED, processes [0 TE, 0 SM],"
                + " INACTIVE"), stopped);
        assertTrue(stopped.contains("Disabled databases:\n    Database: db6 (Single Host)"), stopped);

        // The result of start is read in a separate batch because start is not awaited.
        domain.ok("start database db6");
        String started = domain.ok("show domain databases").out;
        assertTrue(started.contains("db6 [ count = 2 ], template [Single Host] MET, processes [1 TE, 1 SM], ACTIVE"),
                started);
    }

    @Test
    public void archiveLocationsAreAddedAndRemoved() throws Exception {
        Path archive = dir.resolve("archive");
        Path journal = dir.resolve("journal");
        // The same command text is used twice: once to add the location, and later to add it again
        // before removing by host.
        String add = "add database archiveLocation dbname db7 host " + agent + " path " + archive + " journalPath "
                + journal + " region east requirementsName SMs";
        domain.ok(create("db7") + "; " + add);
        String added = domain.ok("show database config database db7").out;
        // Config lists the location under the agent's stable id with its requirements and region,
        // then the archive and journal-dir lines.
        assertTrue(added.contains(agentStableId + ", requirements: SMs, region: east:\n      archive: " + archive
                + "\n      journal-dir: " + journal), added);

        domain.ok("remove database archiveLocation dbname db7 host " + agent + " path " + archive);
        String removed = domain.ok("show database config database db7").out;
        // With no locations left, the empty Archive Locations header is followed directly by the
        // template status line.
        assertTrue(removed.contains("  Archive Locations:\n  Single Host MET"), removed);

        // remove host archiveLocations drops the host's locations and reports each one as
        // database, requirements name and path.
        String hostRemoved = domain.ok(add + "; remove host archiveLocations stableId " + agentStableId).out;
        assertTrue(hostRemoved.contains("removed: db7 SMs " + archive), hostRemoved);
        assertTrue(domain.ok("show database config database db7").out.contains("  Archive Locations:\n  Single Host MET"));

        // soft failure: the output names the archive that is not there
        assertTrue(domain.ok("remove database archiveLocation dbname db7 host " + agent + " path /nowhere").out
                .contains("has no archive location /nowhere"));
    }

    @Test
    public void anSmThatCannotStartBacksOffUntilTheBackoffIsRemoved() throws Exception {
        // A regular file is given as the archive path, and the SM cannot start on it.
        Path notADirectory = Files.createFile(dir.resolve("file"));
        domain.ok(create("db8") + "; add database archiveLocation dbname db8 host " + agent + " path " + notADirectory
                + " journalPath " + dir + " region east requirementsName SMs");
        // After the restart db8 has its TE but no SM; the failure names the file, and one retry is
        // counted as backoff 1/5 for the SM.
        domain.ok("shutdown database db8; start database db8");
        String failed = domain.ok("show database config database db8; show domain databases").out;
        assertTrue(failed.contains("SMs: 0 of 1 SM running; failed to start on host " + agentStableId + ": archive "
                + notADirectory + " is not a directory"), failed);
        assertTrue(failed.contains("    Backoff: \n      [SM] 1/5 "), failed);
        assertTrue(failed.contains("UNMET, processes [1 TE, 0 SM], ACTIVE, Backoff [1 SM, 0 TE]"), failed);

        // Removing the backoff by host stable id clears the retry record, whose reported key names
        // the database, host, process type and requirements name.
        String removed = domain.ok("remove database backoff dbname db8 host " + agentStableId
                + "; show database config database db8").out;
        assertTrue(removed.contains("removed: backoffStats/db8/" + agentStableId + "/SM/SMs=retryCount=1;"), removed);
        assertFalse(removed.contains("Backoff:"), removed);
    }

    @Test
    public void theDomainEnforcerCanBeDisabledAndEnabled() throws Exception {
        // With the domain enforcer disabled before the create, db9's description exists but no
        // process starts (count 0), and config gives the disabled enforcer as the reason.
        String disabled = domain.ok("disable enforcer domain; show domain disabledEnforcer; " + create("db9")
                + "; show domain databases; show database config database db9").out;
        assertTrue(disabled.contains("Domain enforcer: false"), disabled);
        assertTrue(disabled.contains("db9 [ count = 0 ], template [Single Host] UNMET"), disabled);
        assertTrue(disabled.contains("0 of 1 SM running; the domain's enforcer is disabled"), disabled);

        // Enabling it again starts the missing processes; the result is read in a new batch, as
        // enable is not awaited.
        domain.ok("enable enforcer domain");
        String enabled = domain.ok("show domain disabledEnforcer; show domain databases").out;
        assertTrue(enabled.contains("Domain enforcer: true"), enabled);
        assertTrue(enabled.contains("db9 [ count = 2 ], template [Single Host] MET"), enabled);
    }

    @Test
    public void theEnforcerOfADatabaseReplacesExitedProcessesOnlyWhenEnabled() throws Exception {
        // The TE pid is taken from the process listing right after db10 is created.
        String pid = StandInDomain.pid(domain.ok(create("db10") + "; show domain processes").out, "TE");
        // The TE is shut down non-gracefully; with the database enforcer on, a new TE takes its
        // place, and the old pid no longer appears.
        domain.ok("shutdown process host " + agent + " pid " + pid + " graceful false");
        String replaced = domain.ok("show domain databases; show domain processes").out;
        assertTrue(replaced.contains("db10 [ count = 2 ], template [Single Host] MET"), replaced);
        assertFalse(replaced.contains("[ pid = " + pid + " ]"), replaced);

        domain.ok("disable enforcer database db10");
        assertTrue(domain.ok("show domain disabledEnforcer").out.contains("Disabled databases:\n    Database: db10"));
        // Read again because the replacement TE has a different pid.
        pid = StandInDomain.pid(domain.ok("show domain processes").out, "TE");
        domain.ok("shutdown process host " + agent + " pid " + pid + " graceful false");
        String down = domain.ok("show domain databases").out;
        // With its enforcer off db10 keeps only the SM, so it shows count 1 and UNMET STOPPED.
        assertTrue(down.contains("db10 [ count = 1 ], template [Single Host] UNMET STOPPED"), down);

        domain.ok("enable enforcer database db10");
        String enabled = domain.ok("show domain disabledEnforcer; show domain databases").out;
        // Enabling takes db10 off the disabled list and brings the database back to two processes.
        assertFalse(enabled.contains("Database: db10"), enabled);
        assertTrue(enabled.contains("db10 [ count = 2 ], template [Single Host] MET"), enabled);
    }

    @Test
    public void theEnforcerOfAHostCanBeDisabledUntilRestartAndEnabled() throws Exception {
        // The disabled host line shows untilRestart=true, and creating db11 while the host is
        // disabled starts nothing.
        domain.ok("disable enforcer host " + agent + " untilRestart true");
        String disabled = domain.ok("show domain disabledEnforcer; " + create("db11") + "; show domain databases").out;
        // \S* allows a name prefix in front of the quoted address.
        assertTrue(Pattern.compile("Disabled hosts:\n    Host: \\S*" + Pattern.quote(agent) + " untilRestart=true")
                .matcher(disabled).find(), disabled);
        assertTrue(disabled.contains("db11 [ count = 0 ], template [Single Host] UNMET"), disabled);

        domain.ok("enable enforcer host " + agent);
        String enabled = domain.ok("show domain disabledEnforcer; show domain databases").out;
        // Both section headers remain even when the lists are empty.
        assertTrue(enabled.contains("Disabled hosts:\nDisabled databases:\n"), enabled);
        assertTrue(enabled.contains("db11 [ count = 2 ], template [Single Host] MET"), enabled);

        // Without untilRestart the flag is shown as false.
        domain.ok("disable enforcer host " + agent);
        assertTrue(domain.ok("show domain disabledEnforcer").out.contains("untilRestart=false"));
    }

    @Test
    public void teHostsAreTakenOutOfAndBackIntoLoadBalancing() throws Exception {
        // Disabling a TE host writes true under this key named by its stable id, and enabling
        // removes that true.
        String key = "configuration/loadbalancer/blacklist/" + agentStableId;
        assertTrue(domain.ok("disable teHost " + agentStableId + "; show domain config key " + key).out.contains("true"));
        String enabled = domain.ok("enable teHost " + agentStableId + "; show domain config key " + key).out;
        assertFalse(enabled.contains("true"), enabled);

        // An unknown stable id exits 1 with a message naming the id.
        StandInDomain.Result unknown = domain.batch("disable teHost nosuchid");
        assertEquals(1, unknown.code);
        assertTrue(unknown.out.contains("No peer with stable ID nosuchid"), unknown.out);
    }

    /**
     * Standard input that answers one prompt per read: each given line, then empty lines.
     */
    private static final class Answers extends InputStream {
        /**
         * Lines handed out one per read call; next counts how many have been used.
         */
        private final String[] lines;
        private int next;

        Answers(String... lines) {
            this.lines = lines;
        }

        @Override
        public int read() {
            // Single-byte reads throw, so this stream works only with readers that call the array
            // read below.
            throw new UnsupportedOperationException("prompts read whole lines");
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            // Each call returns one whole line plus a newline, for example "dba\n" as 4 bytes,
            // whatever length is asked for. Once the array is used up, every call returns a lone
            // newline, so the stream never reports end of input. The buffer must hold the whole
            // line from offset, or arraycopy throws.
            byte[] line = ((next < lines.length ? lines[next++] : "") + "\n").getBytes(StandardCharsets.UTF_8);
            System.arraycopy(line, 0, buffer, offset, line.length);
            return line.length;
        }
    }
}
