/*
 * Drives NuoKeyManager the way main does: each run builds properties rooted in a fresh temporary
 * directory, parses the arguments with KeyMngrCommandLine and executes. The output of genkeypair
 * is Base64 of a HostProvisioning XML tag, and that tag's text is a Base64 DER certificate, so the
 * helpers peel off the two layers in turn. Every job test runs genkeypair first, because export,
 * sign and verify read the keystore it writes. Sign and verify read stdin, so runWithInput
 * installs the input only for the length of one run.
 */
package com.bridarix.keymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The key manager's jobs, run the way main runs them: the command line parsed into properties,
 * then NuoKeyManager executes. main's own exits (help, bad flags) are checked at the point where
 * main decides them, since main calls System.exit.
 */
public class KeyManagerTest {

  /**
   * A new directory for each test, so no keystore or stable id exists before the first run.
   */
  @TempDir
  Path dir;

  private String run(String... args) throws Exception {
    Properties backing = new Properties();
    backing.setProperty("homeDir", dir.toString());
    // The default locations the tests check, cfg/stableId.cfg and cfg/keys/hostkey.p12, fall under
    // configDir, so they stay inside the temporary directory.
    backing.setProperty("configDir", dir.resolve("cfg").toString());
    return new NuoKeyManager(new KeyMngrCommandLine(args).parseFlags(backing)).execute();
  }

  private String runWithInput(String input, String... args) throws Exception {
    InputStream stdin = System.in;
    // System.in is global to the JVM; it is restored in finally so that a failing run does not
    // leave the byte stream in place for later tests.
    System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
    try {
      return run(args);
    } finally {
      System.setIn(stdin);
    }
  }

  private static Tag provisioning(String output) throws Exception {
    // The outer decode gives the UTF-8 text of the tag; certificate() then decodes the tag's own
    // text into DER.
    return TagFactory.parseTag(new String(Base64.getDecoder().decode(output), StandardCharsets.UTF_8));
  }

  private static X509Certificate certificate(Tag provisioning) throws Exception {
    byte[] der = Base64.getDecoder().decode(provisioning.getText());
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
  }

  @Test
  public void genkeypairCreatesKeystoreAndIdAndKeepsThemUntilForced() throws Exception {
    // With no command the tool does the same as genkeypair, as the identical output of the
    // explicit run below shows.
    String first = run();
    Tag tag = provisioning(first);
    assertEquals("HostProvisioning", tag.getName());
    assertEquals("1", tag.getAttribute("version"));
    assertEquals("X.509", tag.getAttribute("format"));
    String stableId = Files.readString(dir.resolve("cfg/stableId.cfg")).trim();
    assertEquals(stableId, tag.getAttribute("stableId"));
    assertTrue(certificate(tag).getSubjectX500Principal().getName().contains("O=BridaRix"));
    assertTrue(Files.isRegularFile(dir.resolve("cfg/keys/hostkey.p12")));

    // Equal output means the existing key pair and stable id were reused rather than made again.
    assertEquals(first, run("genkeypair"));

    // With --force both the certificate and the stable id are new.
    Tag forced = provisioning(run("--force"));
    assertNotEquals(tag.getText(), forced.getText());
    assertNotEquals(stableId, forced.getAttribute("stableId"));
  }

  @Test
  public void genkeypairHonoursStoreOptions() throws Exception {
    // With --id-file the stable id is written outside configDir, so it is read back from this
    // file.
    File idFile = dir.resolve("id.txt").toFile();
    Tag tag = provisioning(run("--key-dir", dir.resolve("kd").toString(), "--dn", "CN=host1, O=Test", "--alias",
        "mykey", "--storetype", "JKS", "--storepass", "secret", "--keystore", "my.jks", "--id-file",
        idFile.getPath()));
    assertEquals(Files.readString(idFile.toPath()).trim(), tag.getAttribute("stableId"));
    KeyStore store = KeyStore.getInstance("JKS");
    // The relative --keystore name is resolved inside --key-dir, giving kd/my.jks.
    try (FileInputStream in = new FileInputStream(dir.resolve("kd/my.jks").toFile())) {
      store.load(in, "secret".toCharArray());
    }
    assertTrue(store.isKeyEntry("mykey"));
    assertEquals(certificate(tag), store.getCertificate("mykey"));
    String subject = certificate(tag).getSubjectX500Principal().getName();
    // The subject is checked piece by piece with contains, so spacing and the order of the RDNs in
    // getName do not matter.
    assertTrue(subject.contains("CN=host1") && subject.contains("O=Test"), subject);
  }

  @Test
  public void exportPrintsPemKeyAndChainOrCertsOnly() throws Exception {
    run();
    String pem = run("export");
    assertTrue(pem.contains("PRIVATE KEY-----"));
    // The private key comes before the certificate chain.
    assertTrue(pem.indexOf("PRIVATE KEY") < pem.indexOf("-----BEGIN CERTIFICATE-----"));
    String certs = run("export", "--cert-only");
    assertFalse(certs.contains("PRIVATE KEY"));
    assertTrue(certs.startsWith("-----BEGIN CERTIFICATE-----"));
    // main lets this exception escape, so the tool exits with status 1.
    assertThrows(IOException.class, () -> run("export", "--storepass", "wrong"));
  }

  @Test
  public void signedLicenseVerifiesAndAlteredTextFails() throws Exception {
    run();
    String license = "Holder: ACME & Co\nHosts: 4\n";
    // The signed text starts with the license unchanged, followed by the signature.
    String signed = runWithInput(license, "sign");
    assertTrue(signed.startsWith(license));
    // An extra trailing newline still verifies, and verify prints the license text without the
    // signature.
    assertEquals(license, runWithInput(signed + "\n", "verify"));
    assertThrows(SignatureException.class, () -> runWithInput(signed.replace("Hosts: 4", "Hosts: 5"), "verify"));
    // Text with no signature fails the same way as altered text.
    assertThrows(SignatureException.class, () -> runWithInput(license, "verify"));
  }

  @Test
  public void helpAndUnknownFlags() {
    // main prints the usage and exits 0 when parseFlags returns null, and prints
    // "Invalid command-line: <message>" plus the usage and exits 1 when it throws.
    assertNull(new KeyMngrCommandLine(new String[] {"--help"}).parseFlags(new Properties()));
    // A help flag after a command still gives null, and the unknown flag after it raises nothing.
    assertNull(new KeyMngrCommandLine(new String[] {"export", "-h", "--bogus"}).parseFlags(new Properties()));
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> new KeyMngrCommandLine(new String[] {"--bogus"}).parseFlags(new Properties()));
    assertEquals("Unknown flag: --bogus", e.getMessage());

    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush on, so the usage text is in the buffer before System.out is restored.
    System.setOut(new PrintStream(out, true));
    try {
      KeyMngrCommandLine.printHelp();
    } finally {
      System.setOut(stdout);
    }
    assertTrue(out.toString().startsWith("Usage: [ export | genkeypair ] [ options ]"));
  }
}
