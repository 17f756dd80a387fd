package com.bridarix.keymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridarix.manager.NuoManager;
import com.bridarix.stubs.StandInBroker;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Joining a domain over TLS with the keystore that genkeypair writes; the stand-in broker serves the same keystore,
 * so each side trusts the other's certificate.
 */
public class TlsJoinTest {

  @TempDir
  Path dir;

  /**
   * Each name gets its own config directory, so two calls make two independent key pairs.
   */
  private String keystore(String name, String... flags) throws Exception {
    Properties backing = new Properties();
    backing.setProperty("configDir", dir.resolve(name).toString());
    String[] args = new String[flags.length + 1];
    // The command has to come first, with the caller's flags after it.
    args[0] = "genkeypair";
    System.arraycopy(flags, 0, args, 1, flags.length);
    new NuoKeyManager(new KeyMngrCommandLine(args).parseFlags(backing)).execute();
    return dir.resolve(name).resolve("keys/hostkey.p12").toString();
  }

  @Test
  public void joinWithTheKeyManagersKeystore() throws Exception {
    String keystore = keystore("cfg");
    // Port 0 lets the system pick a free port, which is read back through getPort. keystore("cfg")
    // passes no --storepass, so changeit has to be the password genkeypair uses by default.
    try (StandInBroker broker = StandInBroker.start("--port", "0", "--password", "unused", "--keystore", keystore,
        "--storepass", "changeit", "--storetype", "PKCS12")) {
      String address = "127.0.0.1:" + broker.getPort();
      NuoManager manager = new NuoManager(true, false, false, new Properties());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        manager.setInitialDomain(address, keystore, "PKCS12", "changeit");
        // Runs the one command and returns its exit code. A line containing "[broker] * " shows
        // that the broker is listed among the domain hosts.
        int code = manager.prompt(new StringReader("show domain hosts"), new PrintStream(out, true, StandardCharsets.UTF_8));
        assertEquals(0, code, out.toString(StandardCharsets.UTF_8));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("[broker] * "), out.toString(StandardCharsets.UTF_8));
      } finally {
        manager.shutdown();
      }

      // a keystore the broker does not trust fails the handshake
      String stranger = keystore("other");
      // The keystore from "other" holds a different key pair, which the broker serving "cfg" does
      // not trust.
      NuoManager refused = new NuoManager(true, false, false, new Properties());
      try {
        assertThrows(RuntimeException.class, () -> refused.setInitialDomain(address, stranger, "PKCS12", "changeit"));
      } finally {
        refused.shutdown();
      }
    }
  }

  @Test
  public void managerStartReadsTheKeystorePasswordSetting() throws Exception {
    // A password other than the default, so the child JVM only succeeds if it reads the setting
    // given below.
    String keystore = keystore("own", "--storepass", "own-secret");
    try (StandInBroker broker = StandInBroker.start("--port", "0", "--password", "unused", "--keystore", keystore,
        "--storepass", "own-secret", "--storetype", "PKCS12")) {
      // The child uses the same java binary and classpath. The password reaches it only through
      // -DkeyStorePassword, never as a flag.
      Process shell = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
          "-DkeyStorePassword=own-secret", "-cp", System.getProperty("java.class.path"), NuoManager.class.getName(),
          "--broker", "127.0.0.1:" + broker.getPort(), "--tls", "--keystore", keystore, "--command", "show domain hosts")
          .redirectErrorStream(true).start();
      // Stderr is merged into stdout, and everything is read before waitFor so that a full pipe
      // cannot stall the child. The text then serves as the failure message.
      String out = new String(shell.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(0, shell.waitFor(), out);
      assertTrue(out.contains("[broker] * "), out);
    }
  }
}
