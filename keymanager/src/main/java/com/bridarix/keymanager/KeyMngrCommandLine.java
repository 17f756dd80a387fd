/*
 * Turns command-line arguments into the Properties that KeyGenerator's constructor reads, storing
 * each value under the property-name constants KeyGenerator defines. parseFlags first takes an
 * optional leading subcommand, then walks the remaining arguments as flags, each valued flag
 * consuming the argument after it. It returns null when help is asked for and throws
 * IllegalArgumentException on an unknown flag or a valued flag with nothing after it, so the
 * caller can pick between usage output and an error exit.
 */
package com.bridarix.keymanager;

import static com.bridarix.keymanager.KeyGenerator.CERT_ONLY_PROP;
import static com.bridarix.keymanager.KeyGenerator.COMMAND_PROP;
import static com.bridarix.keymanager.KeyGenerator.DN_PROP;
import static com.bridarix.keymanager.KeyGenerator.FORCE_PROP;
import static com.bridarix.keymanager.KeyGenerator.IDFILE_NAME_PROP;
import static com.bridarix.keymanager.KeyGenerator.KEYFILE_NAME_PROP;
import static com.bridarix.keymanager.KeyGenerator.KEY_ALIAS_PROP;

import com.bridarix.keymanager.KeyGenerator.CommandName;

import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Stream;

public final class KeyMngrCommandLine {
  private final String[] args;

  public KeyMngrCommandLine(String[] args) {
    this.args = args;
  }

  /**
   * Builds a {@link Properties} that contains the options specified on the
   * command-line. An optional leading subcommand is followed by flags of the
   * form <code>--flag</code> or <code>--flag value</code>.
   * 
   * @param backingProperties default properties backing the built ones
   * @return built properties, null if help is requested
   * @throws IllegalArgumentException command-line contains flags we don't know
   *         anything about
   */
  public Properties parseFlags(Properties backingProperties) {
    // Values set on p shadow backingProperties, and any key not set here falls back to it through
    // getProperty, so for example keyStoreType can still come from a system property when
    // --storetype is absent.
    Properties p = new Properties(backingProperties);
    int pos = 0;

    // Logging defaults to off, and only --verbose or -v replaces it with ALL.
    p.setProperty("log", Level.OFF.getName());
    String command = CommandName.genkeypair.name();
    if (args.length != 0) {
      // Only an exact, case-sensitive enum name counts as a subcommand: "export --cert-only" gives
      // command export with pos 1, while "--force" alone leaves genkeypair and pos 0 so that
      // argument is parsed as a flag.
      if (Stream.of(CommandName.values()).anyMatch(cmd -> cmd.name().equals(args[0]))) {
        command = args[0];
        pos++;
      }
    }

    p.setProperty(COMMAND_PROP, command);
    // A valued flag advances pos once with ++pos to reach its value, and the pos++ at the bottom
    // then steps past it; a repeated flag overwrites the earlier value.
    while (pos < args.length) {
      if (args[pos].equals("--key-dir")) {
        checkForArgument("--key-dir", pos);
        p.setProperty("keyDir", args[++pos]);
      } else if (args[pos].equals("--keystore")) {
        checkForArgument("--keystore", pos);
        p.setProperty(KEYFILE_NAME_PROP, args[++pos]);
      } else if (args[pos].equals("--storepass")) {
        checkForArgument("--storepass", pos);
        p.setProperty("keyStorePassword", args[++pos]);
      } else if (args[pos].equals("--keypass")) {
        checkForArgument("--keypass", pos);
        p.setProperty("keyPassword", args[++pos]);
      } else if (args[pos].equals("--storetype")) {
        checkForArgument("--storetype", pos);
        p.setProperty("keyStoreType", args[++pos]);
      } else if (args[pos].equals("--dn")) {
        checkForArgument("--dn", pos);
        p.setProperty(DN_PROP, args[++pos]);
      } else if (args[pos].equals("--alias")) {
        checkForArgument("--alias", pos);
        p.setProperty(KEY_ALIAS_PROP, args[++pos]);
      } else if (args[pos].equals("--cert-only")) {
        // Takes no value; its presence alone sets true.
        p.setProperty(CERT_ONLY_PROP, Boolean.TRUE.toString());
      } else if (args[pos].equals("--id-file")) {
        checkForArgument("--id-file", pos);
        p.setProperty(IDFILE_NAME_PROP, args[++pos]);
      } else if (args[pos].equals("--verbose") || args[pos].equals("-v")) {
        p.setProperty("log", Level.ALL.getName());
      } else if (args[pos].equals("--force")) {
        p.setProperty(FORCE_PROP, Boolean.TRUE.toString());
      } else if (args[pos].equals("--help") || args[pos].equals("-h")) {
        // Returns at once, so arguments after --help are not checked, even unknown ones.
        return null;
      } else {
        throw new IllegalArgumentException("Unknown flag: " + args[pos]);
      }

      pos++;
    }

    return p;
  }

  /**
   * Prints help and usage information to standard out.
   */
  public static void printHelp() {
    System.out.println("Usage: [ export | genkeypair ] [ options ]");
    System.out.println("Options:");
    System.out.println("  --help            display this message");
    System.out.println("  --force           overrides existing store");
    System.out.println("  --verbose -v      verbose output");
    System.out.println("  --key-dir         keystore directory");
    System.out.println("  --keystore        keystore name");
    System.out.println("  --storepass       keystore pass");
    System.out.println("  --keypass         key pass");
    System.out.println("  --storetype       keystore type");
    System.out.println("  --alias           key alias");
    System.out.println("  --cert-only       only export cert");
    System.out.println("  --dn              distinguished name");
    System.out.println("  --id-file         stableId file name");
  }

  /**
   * Only checks that another argument exists: for args ["--dn"], 0 + 1 >= 1 throws, while "--dn
   * --force" takes "--force" as the DN value.
   */
  private void checkForArgument(String flag, int pos) {
    if (pos + 1 >= args.length) {
      throw new IllegalArgumentException("flag " + flag + " requires an argument");
    }
  }
}
