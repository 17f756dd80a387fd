/*
 * Resolves directories and file locations into a layered Properties, then builds the KeyGenerator
 * that execute delegates to. The order is fixed because each step reads the previous one's result:
 * home directory, config directory from home, key directory from config, key file within the key
 * directory, and id file within config. main parses flags, exits with 1 on a bad command line or 0
 * after help, sets up logging, and prints whatever execute returns.
 */
package com.bridarix.keymanager;

import static com.bridarix.keymanager.KeyGenerator.IDFILE_NAME_PROP;
import static com.bridarix.keymanager.KeyGenerator.KEYFILE_NAME_PROP;

import com.bridarix.agent.IdentityUtils;
import com.bridarix.impl.logging.Logging;
import com.bridarix.impl.util.Env;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

public class NuoKeyManager {

  private static final Logger logger = Logger.getLogger(NuoKeyManager.class.getName());
  private final KeyGenerator keyGenerator;

  public NuoKeyManager(Properties backingProps) {
    // Writes below land in this new layer, so the caller's properties are left unchanged.
    Properties props = new Properties(backingProps);
    String homeDir = Env.homeDir(NuoKeyManager.class, props.getProperty("homeDir"));
    props.setProperty("homeDir", homeDir);
    String cfgDir = Env.configDir(props.getProperty("configDir"), homeDir);
    props.setProperty("configDir", cfgDir);
    File keyDir = keyDir(props.getProperty("keyDir"), cfgDir);
    props.setProperty("keyDir", keyDir.getAbsolutePath());
    putIfAbsent(props, "keyStoreType", "PKCS12");
    putIfAbsent(props, "keyStorePassword", "changeit");
    putIfAbsent(props, "keyAlias", "hostkey.p12");
    // With neither --keystore nor --alias given, the key file name falls back to the default
    // alias, hostkey.p12.
    String keyFileProp = props.getProperty(KEYFILE_NAME_PROP, props.getProperty("keyAlias"));
    File keyFile = new File(keyFileProp);
    // If a full path to key store file is not specified, assume it resides in
    // keyDir.
    if (!keyFile.isFile()) {
      // key file does not exist yet - we'll create it, but first decide location
      keyFile = new File(keyDir, keyFileProp);
    }
    // For example, "my.p12" that is not an existing file relative to the working directory becomes
    // <keyDir>/my.p12; the absolute path is stored so KeyGenerator gets a full path.
    props.setProperty(KEYFILE_NAME_PROP, keyFile.getAbsolutePath());
    File idFile = getStableIdFile(props);
    props.setProperty(IDFILE_NAME_PROP, idFile.getAbsolutePath());
    logEnv(props);

    this.keyGenerator = new KeyGenerator(props);
  }

  private void putIfAbsent(Properties props, String key, String valueIfAbsent) {
    // getProperty also searches the backing chain, so a value from the command line or system
    // properties wins and is copied into this layer; only a missing key gets the default.
    props.setProperty(key, props.getProperty(key, valueIfAbsent));
  }

  public String execute() throws Exception {
    return keyGenerator.execute();
  }

  static void logEnv(Properties p) {
    logger.config("BridaRix HOME directory: " + p.getProperty("homeDir"));
    logger.config("BridaRix CFG directory: " + p.getProperty("configDir"));
    logger.config("BridaRix KEY directory: " + p.getProperty("keyDir"));
    logger.config("BridaRix KEY file: " + p.getProperty(KEYFILE_NAME_PROP));
    logger.config("BridaRix ID file: " + p.getProperty(IDFILE_NAME_PROP));

    logger.config("Java: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
    logger.config(
        "Java Runtime: " + System.getProperty("java.runtime.name") + " " + System.getProperty("java.runtime.version"));
    logger.config("Java VM: " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
  }

  private File getStableIdFile(Properties props) {
    String idOverrideName = props.getProperty(IDFILE_NAME_PROP);
    if (idOverrideName != null) {
      return new File(idOverrideName);
    }
    // Without --id-file the id file is stableId.cfg in the config directory.
    return new File(props.getProperty("configDir"), "stableId.cfg");
  }

  static File keyDir(String keyDir, String cfgDir) {
    // If keyDir configured in properties, use it
    File keyDirFile;
    if (keyDir == null) {
      // If unspecified, keys are stored in <config>/keys
      keyDirFile = new File(cfgDir, "keys");
    } else {
      keyDirFile = new File(keyDir);
    }

    // make sure the directory is there
    IdentityUtils.createDir(keyDirFile, logger);
    // The outcome of createDir is judged only by this existence check, which turns a missing
    // directory into an IllegalStateException.
    if (!keyDirFile.exists()) {
      throw new IllegalStateException("BridaRix key directory " + keyDirFile.getAbsolutePath() + " cannot be created.");
    }

    return keyDirFile;
  }

  public static void main(String[] args) throws Exception {
    // Read command line flags
    KeyMngrCommandLine cl = new KeyMngrCommandLine(args);
    Properties p = null;
    try {
      p = cl.parseFlags(System.getProperties());
    } catch (IllegalArgumentException iae) {
      System.err.println("Invalid command-line: " + iae.getMessage());
      KeyMngrCommandLine.printHelp();
      System.exit(1);
    }
    // Reached only when parseFlags did not throw, since System.exit above ends the process; null
    // here means help was requested.
    if (p == null) {
      // help requested
      KeyMngrCommandLine.printHelp();
      System.exit(0);
    }

    // Logging is configured before NuoKeyManager is built so that the config-level messages from
    // logEnv follow the --verbose choice.
    Logging.setupLogging(p.getProperty("log"), NuoKeyManager.class);
    NuoKeyManager keyManager = new NuoKeyManager(p);
    System.out.println(keyManager.execute());
  }
}
