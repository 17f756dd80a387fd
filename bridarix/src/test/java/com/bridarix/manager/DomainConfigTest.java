/*
 * Drives domain administration commands through the shell against shared StandInDomain brokers and
 * checks the printed results. Certificate tests pull broker stable ids from the health report,
 * then build a self-signed certificate and its Base64 HostProvisioning wrapping locally. Config
 * and certificate tests read values back with "show domain config key". Eviction tests start
 * domains of their own, so ending processes can't disturb the shared one.
 */
package com.bridarix.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The domain's licence, administrators, configuration, host certificates, alarm definitions, metric keys and the
 * eviction of nodes, against the stand-in broker.
 */
public class DomainConfigTest {

    /**
     * Shared by the tests: three hosts, two brokers and database db1, started once.
     */
    static StandInDomain domain;

    @TempDir
    Path dir;

    @BeforeAll
    static void startDomain() throws Exception {
        domain = new StandInDomain("--hosts", "3", "--brokers", "2", "--database", "db1");
    }

    @AfterAll
    static void stopDomain() {
        domain.close();
    }

    @Test
    public void licenseIsTheFreeEditionAndApplyingOneIsRefused() throws Exception {
        // ok is used for commands that must succeed; batch returns the exit code so refusals can
        // be checked.
        String free = domain.ok("show domain license").out;
        assertTrue(free.contains("Edition: Community\n"), free);
        assertTrue(free.contains("Free: true\n"), free);

        Path license = Files.writeString(dir.resolve("license.txt"), "a licence\n");
        StandInDomain.Result apply = domain.batch("apply domain license licenseFile " + license);
        assertEquals(1, apply.code, apply.out);
        // The refusal names the position of the failing command and ends the batch with code 1.
        assertTrue(apply.out.startsWith("At line 1: apply: Failed to apply license: License refused"), apply.out);

        // Removing when only the free edition is in place succeeds and changes nothing.
        StandInDomain.Result removed = domain.ok("remove domain license; show domain license");
        assertTrue(removed.out.contains("Edition: Community\n"), removed.out);
    }

    @Test
    public void aNewAdministratorCanJoinUntilRemoved() throws Exception {
        String created = domain.ok("create domain administrator user alice password apw;"
                + " show domain administrators").out;
        // The built-in "domain" administrator is listed alongside the new one.
        assertTrue(created.contains("Administrators:\nalice\ndomain\n"), created);

        assertEquals("\nAdministrators:\nalice\ndomain\n\n", batchAs("alice", "apw", "show domain administrators"));
        // A wrong password makes the join fail, and batchAs throws.
        assertThrows(RuntimeException.class, () -> batchAs("alice", "wrong", "show domain administrators"));

        // Creating an existing user a second time fails the batch.
        StandInDomain.Result again = domain.batch("create domain administrator user alice password other");
        assertEquals(1, again.code, again.out);

        String removed = domain.ok("remove domain administrator alice; show domain administrators").out;
        assertTrue(removed.contains("Administrators:\ndomain\n"), removed);
        // Once removed, alice can no longer join, even with her old password.
        assertThrows(RuntimeException.class, () -> batchAs("alice", "apw", "show domain administrators"));
    }

    /**
     * Joins as the given administrator and runs the commands in batch mode; a refused join throws.
     */
    private static String batchAs(String user, String password, String commands) throws Exception {
        StandInDomain.Result result = domain.run(user, password, false, false, new Properties(), commands);
        assertEquals(0, result.code, result.out);
        return result.out;
    }

    @Test
    public void configValuesAreSetShownCapturedAndRestored() throws Exception {
        String shown = domain.ok("apply domain config key retries value 5;"
                + " show domain config key configuration/retries; show domain config key retries").out;
        // apply stores a bare key under "configuration/", so the full key shows 5 and the bare key
        // is not found.
        assertEquals("\n5\n\n(not found)\n", shown);

        Path file = dir.resolve("config.xml");
        // The prefix limits the capture to keys under configuration/, here just the one.
        String captured = domain.ok("capture domainConfiguration file " + file + " prefix configuration/").out;
        assertTrue(captured.contains("Keys (1) written to " + file), captured);
        assertTrue(Files.readString(file).contains("<Configuration Key=\"configuration/retries\">5</Configuration>"));

        // Applying a key without a value clears it.
        String cleared = domain.ok("apply domain config key retries;"
                + " show domain config key configuration/retries").out;
        assertTrue(cleared.endsWith("(not found)\n"), cleared);

        String restored = domain.ok("restore domainConfiguration file " + file
                + "; show domain config key configuration/retries"
                + "; restore domainConfiguration file " + file).out;
        // Only changed keys are counted: the first restore updates the cleared key, and the second
        // finds nothing to change and reports 0.
        assertEquals("Updated: 1\n\n5\nUpdated: 0\n", restored);
    }

    @Test
    public void hostCertificatesAreAppliedExportedRevokedAndChecked() throws Exception {
        String before = health();
        // The report has one section per broker, headed by its stable id. The first match is the
        // broker to certify, and the second is the other one.
        Matcher broker = Pattern.compile("Domain Health on Broker (\\S+):").matcher(before);
        assertTrue(broker.find(), before);
        String stableId = broker.group(1);
        assertTrue(broker.find(), before);
        String other = broker.group(1);
        // Both brokers report the same problem, hence counts of 2.
        assertEquals(2, StandInDomain.count(before,
                "TLS ready: False\n    TLS is not enabled: the broker has no key store\n"), before);
        assertEquals(2, StandInDomain.count(before, "TLS certificates consistency: False\n    stableId=" + stableId
                + ", peer certificate on broker is missing\n    stableId=" + other
                + ", peer certificate on broker is missing\n"), before);
        // Neither of the two broker certificates is valid yet.
        assertEquals(2, StandInDomain.count(before, ", INVALID CERTS: 2/2\n"), before);

        String certificate = selfSignedCertificate(stableId);
        String key = "security/certificates/" + stableId;
        // The stored value is prefixed with a version number, here 1 after the first apply.
        String applied = domain.ok("apply host certificate base64 " + provisioning(stableId, certificate)
                + "; show domain config key " + key).out;
        assertTrue(applied.endsWith("\n1:" + certificate + "\n"), applied);
        // the other broker's certificate is still missing, on both brokers
        String one = health();
        assertEquals(2, StandInDomain.count(one, "TLS certificates consistency: False\n    stableId=" + other
                + ", peer certificate on broker is missing\n\n"), one);
        // One of the two certificates is still missing.
        assertEquals(2, StandInDomain.count(one, ", INVALID CERTS: 1/2\n"), one);

        Path file = dir.resolve("peers.xml");
        String exported = domain.ok("capture peerConfig file " + file).out;
        assertTrue(exported.contains("Keys (1) written to " + file), exported);
        // The exported file holds one Peer element with the stable id, version and certificate
        // text.
        Tag peer = TagFactory.parseTag(Files.readString(file)).getChild("Peer");
        assertEquals(stableId, peer.getAttribute("StableId"));
        assertEquals("1", peer.getAttribute("Version"));
        assertEquals(certificate, peer.getText().trim());

        String revoked = domain.ok("revoke host certificate stableid " + stableId
                + "; show domain config key " + key).out;
        // Revoking bumps the version to 2 and stores REVOKED in place of the certificate.
        assertTrue(revoked.endsWith("\n2:REVOKED\n"), revoked);
        String none = health();
        assertEquals(2, StandInDomain.count(none, ", INVALID CERTS: 2/2\n"), none);

        // a file saved from the key manager's output ends in a newline
        Path saved = Files.writeString(dir.resolve("host.b64"), provisioning(stableId, certificate) + "\n");
        String reapplied = domain.ok("apply host certificate file " + saved + "; show domain config key " + key).out;
        // The trailing newline is accepted, and the version rises to 3.
        assertTrue(reapplied.endsWith("\n3:" + certificate + "\n"), reapplied);
    }

    private static String health() throws Exception {
        return domain.ok("show domain health verbose Detailed tls true").out;
    }

    /**
     * A self-signed X.509 certificate, Base64 DER, made as the key manager makes one.
     */
    private static String selfSignedCertificate(String stableId) throws Exception {
        // A fresh 2048-bit RSA key pair for each call.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + stableId + ", O=BridaRix, L=Cambridge, C=US");
        Date from = new Date();
        // Subject and issuer are the same name, so the certificate is self-signed. The serial is
        // the current time in milliseconds, validity runs 365 days, and the signature is
        // SHA256withRSA. The certificate is then encoded as DER.
        byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(from.getTime()), from,
                new Date(from.getTime() + TimeUnit.DAYS.toMillis(365)), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()))
                .getEncoded();
        return Base64.getEncoder().encodeToString(der);
    }

    /**
     * What the key manager's genkeypair prints: the Base64 of a HostProvisioning element carrying the certificate.
     */
    private static String provisioning(String stableId, String certificate) {
        Tag message = TagFactory.createTag("HostProvisioning");
        message.addAttribute("version", 1);
        message.addAttribute("stableId", stableId);
        message.addAttribute("format", "X.509");
        message.setText(certificate);
        // The element's XML text, encoded as UTF-8 and then as Base64.
        return Base64.getEncoder().encodeToString(message.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void alarmDefinitionsAreCreatedListedAndRemoved() throws Exception {
        String created = domain.ok("create alarmDefinition event name procDown description 'a process failed'"
                + " eventType ProcessFailed dimension Database severity Critical;"
                + " create alarmDefinition metric name cpuHigh metricName P-cpuUsage dimension Host aggrFunc avg"
                + " operator gt threshold 90 breachDuration 5").out;
        // The event definition keeps its given severity and gets defaults: entity * and action
        // NotifyEvent.
        assertTrue(created.contains("Created procDown (ProcessFailed, Critical): dimension=Database entity=*"
                + " action=NotifyEvent description=\"a process failed\""), created);
        // No severity was given for the metric definition, and it shows as Warning.
        assertTrue(created.contains("Created cpuHigh (StatAlert, Warning)"), created);

        String all = domain.ok("show alarmDefinitions").out;
        // breachDuration 5 shows as 300000ms, which is 5 × 60,000. Threshold 90 shows as 90.0 and
        // operator gt as GT, and unset fields show their defaults.
        assertTrue(all.contains("Alarm Definitions (2):\n  cpuHigh (StatAlert, Warning): dimension=Host entity=*"
                + " metric=P-cpuUsage aggrFunc=avg statFunc=last window=0ms operator=GT threshold=90.0"
                + " breachDuration=300000ms repeat=Reset action=NotifyEvent\n  procDown "), all);
        String metricOnes = domain.ok("show alarmDefinitions eventType StatAlert").out;
        assertTrue(metricOnes.contains("Alarm Definitions (1):\n  cpuHigh "), metricOnes);
        // The name filter is a pattern, and "proc.*" matches procDown only.
        String byName = domain.ok("show alarmDefinitions name proc.*").out;
        assertTrue(byName.contains("Alarm Definitions (1):\n  procDown "), byName);

        String duplicate = domain.ok("create alarmDefinition event name procDown eventType ProcessExit"
                + " dimension Host").out;
        // A duplicate name is reported in the output without failing the batch.
        assertTrue(duplicate.contains("exists: [procDown]"), duplicate);

        String removed = domain.ok("remove alarmDefinition name procDown; show alarmDefinitions;"
                + " remove alarmDefinition name procDown; remove alarmDefinition name cpuHigh").out;
        assertTrue(removed.contains("Removed procDown (ProcessFailed, Critical)"), removed);
        assertTrue(removed.contains("Alarm Definitions (1):\n  cpuHigh "), removed);
        // Removing a definition that is already gone reports it as not found without failing the
        // batch.
        assertTrue(removed.contains("procDown not found"), removed);
    }

    @Test
    public void metricKeysOfTheRunningDomain() throws Exception {
        String keys = domain.ok("show metricKeys").out;
        assertTrue(keys.contains("P-cpuUsage:GAUGE\n"), keys);
        assertTrue(keys.contains("ArchiveWriteBytes:ABSOLUTE\n"), keys);
        assertTrue(keys.contains("Commits:COUNTER\n"), keys);
        String selected = domain.ok("show metricKeys keyRegex 'OS-.*' schema false csv true").out;
        // schema false drops the ":TYPE" suffix, and csv joins the names with commas.
        assertEquals("OS-cpuTotalTimePercent,OS-memUsedPercent", selected.trim());
    }

    @Test
    public void evictionByNodeHostAndRegionEndsTheProcesses() throws Exception {
        // A separate domain, because eviction ends processes that the shared domain's tests need.
        try (StandInDomain evicting = new StandInDomain("--hosts", "2", "--database", "db1")) {
            String none = evicting.ok("remove region regions 'east west' database db1;"
                    + " remove host address 127.0.0.1:1 database nodb").out;
            assertTrue(none.contains("No nodes were evicted for database db1\n"), none);
            // A database that does not exist is reported in the output, yet the batch still
            // succeeds.
            assertTrue(none.contains("Unable to evict nodes for database nodb: Database nodb does not exist"), none);

            String node = evicting.ok("remove process node-id 2 database db1").out;
            assertTrue(node.contains("Evicted nodes for database db1:\n  "), node);
            assertTrue(node.contains("nodeId = 2 ]"), node);
            // Eviction is not immediate, so this waits until node 1 remains and node 2 is gone.
            awaitProcesses(evicting, "nodeId = 1 ]", "nodeId = 2 ]");

            // the entry broker's host runs the SM
            String host = evicting.ok("remove host address " + evicting.address() + " database db1").out;
            assertTrue(host.contains("Evicted nodes for database db1:\n  "), host);
            assertTrue(host.contains("nodeId = 1 ]"), host);
            // A null first text means only the absence of node 1 is checked.
            awaitProcesses(evicting, null, "nodeId = 1 ]");
        }
        try (StandInDomain evicting = new StandInDomain("--hosts", "1", "--database", "db2")) {
            // no database: every database; a host without a region tag is in the default region
            String region = evicting.ok("remove region regions DEFAULT_REGION").out;
            assertTrue(region.contains("Evicted nodes for database db2:\n  "), region);
            // Both nodes of db2 run on the single host, and both are evicted.
            assertTrue(region.contains("nodeId = 1 ]") && region.contains("nodeId = 2 ]"), region);
            awaitProcesses(evicting, null, "nodeId = 2 ]");
        }
    }

    /**
     * Waits until the process list shows the first text, if any, and not the second.
     */
    private static void awaitProcesses(StandInDomain on, String present, String gone) throws Exception {
        // Re-runs the listing until the predicate holds.
        on.eventually("show domain processes",
                processes -> (present == null || processes.contains(present)) && !processes.contains(gone));
    }
}
