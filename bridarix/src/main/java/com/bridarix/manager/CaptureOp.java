/*
 * Exports current domain state to files: the live processes of a database and their hosts as a
 * DatabaseDescription XML document, the domain configuration values under a prefix, or the stored
 * host certificates as a PeerConfig document. doAction matches "database" case-sensitively and the
 * other modifiers case-insensitively, and each handler reads its params through getInputs with its
 * own spec list. Failures are rethrown through buildException. getRestoreHelp only supplies help
 * text.
 */
package com.bridarix.manager;

import com.bridarix.agent.TLSCertificate;
import com.bridarix.impl.util.Addresses;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.impl.xml.TagUtils;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.entity.Process;
import com.bridarix.management.impl.entity.ArchiveSpec;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CaptureOp extends AbstractOperation {
  
  private final List<InputSpec> captureSpecList = new ArrayList<>();
  private final List<InputSpec> captureDomainSpecList = new ArrayList<>();
  private final List<InputSpec> capturePeerConfigSpecList = new ArrayList<>();

  public CaptureOp(final ManagementContext context) {
    super("capture", context);
    
    this.captureSpecList.add(new InputSpec("Database Description File", "dbFile", null));
    // This input has no prompt label and an empty default; it is read as a boolean deciding
    // whether hidden options are captured.
    this.captureSpecList.add(new InputSpec(null, "showHiddenConfig", ""));
    this.captureDomainSpecList.add(new InputSpec("Domain Configuration File", "file", null));
    this.captureDomainSpecList.add(new InputSpec("Overwrite if exists", "overwrite", "false"));
    this.captureDomainSpecList.add(new InputSpec("Configuration name prefix", "prefix", ""));
    this.capturePeerConfigSpecList.add(new InputSpec("Peer Config File", "file", null));
    this.capturePeerConfigSpecList.add(new InputSpec("Overwrite if exists", "overwrite", "false"));
  }
  
  @Override
  public String getHelp() {
    return "capture database {dbname} $dbFile\n" +
      "capture domainConfiguration $file [ $overwrite ] [ $prefix ]";
  }
  
  public static String getRestoreHelp() {
    return "restore domainConfiguration $file [ $putIfAbsent ]";
  }
  
  @Override
  public String doAction(String modifier, final Iterable<String> args) {
    if (modifier.equals("database")) {
      return captureDatabase(args);
    }
    else if (modifier.equalsIgnoreCase("domainConfiguration")) {
      return captureDomainConfiguration(args);
    }
    else if (modifier.equalsIgnoreCase("peerConfig")) {
      return capturePeerConfig(args);
    }
    else {
      throw new IllegalArgumentException("Unknown target: " + modifier);
    }
  }
  
  private String captureDatabase(final Iterable<String> args) {
    // The extra "database" name is read below as the required database name, which the help shows
    // as the leading argument.
    OperationParams params = getInputs("database", args, captureSpecList);
    
    String dbName = params.getRequiredParam("database");
    Database db = getContext().getCurrentDomain().getDatabase(dbName);
    if (db == null) {
      throw new IllegalArgumentException("Must specify a valid database");
    }
    
    String filename = params.getRequiredParam("dbFile");
    boolean showHidden = params.getBoolParam("showHiddenConfig");
    
    Tag descriptionTag = TagFactory.createTag("DatabaseDescription");
    descriptionTag.addAttribute("Name", db.getName());
    Tag hostsTag = descriptionTag.addChild("Hosts");
    
    // Gives each agent a small id in the order its first live process is met, so agents A, B, A
    // get 0, 1, 0; the id links engine tags to Host tags.
    Map<Agent, Integer> hosts = new HashMap<>();
    int hostCount = 0;
    
    Tag smTag = descriptionTag.addChild("StorageManagers");
    Tag teTag = descriptionTag.addChild("TransactionEngines");
    
    for (Process p : db.getProcesses()) {
      // Processes that are not alive are skipped, so an agent appears only if it runs at least one
      // live process.
      if (!p.isAlive()) {
        continue;
      }
      
      Map<String, String> options = null;
      try {
        // A failure for any process aborts the whole capture before the file is written.
        options = Util.getReplayableOptions(p, showHidden);
      } catch (IOException ioe) {
        throw buildException(String.format(
          "Failed to get process configuration for host %s pid %s",
          Addresses.asHostname(p.getAddress()),
          p.getPid()), ioe);
      }
      
      int id;
      if (!hosts.containsKey(p.getAgent())) {
        id = hostCount;
        hosts.put(p.getAgent(), hostCount++);
      }
      else {
        id = hosts.get(p.getAgent());
      }
      
      Tag tag = null;
      // Transactional processes become TransactionEngine tags; the others become StorageManager
      // tags carrying the archive directory from their ArchiveSpec.
      if (p.isTransactional()) {
        tag = teTag.addChild("TransactionEngine");
      }
      else {
        tag = smTag.addChild("StorageManager");
        String archiveDir = ((ArchiveSpec) p.getSpecification()).getArchiveDir();
        tag.addAttribute("ArchivePath", archiveDir);
      }
      
      tag.addAttribute("HostId", id);
      
      for (Map.Entry<String, String> entry : options.entrySet()) {
        Tag optionTag = tag.addChild("Option");
        optionTag.addAttribute("Name", entry.getKey());
        // A null option value yields an Option tag with only its Name attribute.
        if (entry.getValue() != null) {
          optionTag.setText(entry.getValue());
        }
      }
    }
    
    // Host tags follow HashMap order, not id order. StableId is written only when present, and
    // Port only when it differs from Agent.REGISTRATION_PORT.
    for (Map.Entry<Agent, Integer> entry : hosts.entrySet()) {
      Tag tag = hostsTag.addChild("Host");
      tag.addAttribute("Id", entry.getValue().intValue());
      tag.addAttribute("Address", Util.getAddressString(entry.getKey()));
      
      String stableId = entry.getKey().getStableId();
      if (stableId != null) {
        tag.addAttribute("StableId", stableId);
      }
      
      int port = entry.getKey().getPort();
      if (port != Agent.REGISTRATION_PORT) {
        tag.addAttribute("Port", port);
      }
    }
    
    try {
      // The whole document is written in one call, and the writer is closed in finally even if the
      // write fails; success returns null.
      FileWriter writer = new FileWriter(filename);
      try {
        writer.write(descriptionTag.toString());
      } finally {
        writer.close();
      }
    } catch (IOException ioe) {
      throw buildException("Failed to write", ioe);
    }
    
    return null;
  }
  
  private String captureDomainConfiguration(final Iterable<String> args) {
    OperationParams params = getInputs(args, captureDomainSpecList);
    String filename = params.getRequiredParam("file");
    boolean overwrite = params.getBoolParam("overwrite");
    String prefix = params.getParam("prefix");
    // A blank prefix is replaced by the fixed "___all___" value before the query.
    if (StringUtils.isBlank(prefix)) { prefix = "___all___"; }
    
    Map<String, String> config;
    try {
      config = getContext().getCurrentDomain().getDomainConfigurationValues(prefix);
    }
    catch (IOException e) {
      throw buildException("Failed to get DomainConfiguration", e);
    }
    
    // A TreeMap sorts the keys so the file lists them in ascending key order.
    Map<String, String> sorted = new TreeMap<>(config);
    
    TagUtils.writeFile(TagUtils.mapAsTag(sorted, "DomainConfig", "Configuration", "Key"), filename, overwrite);
    
    return "Keys (" + sorted.size() + ") written to " + filename;
  }

  private String capturePeerConfig(final Iterable<String> args) {
    int counter = 0;
    OperationParams params = getInputs(args, capturePeerConfigSpecList);
    String filename = params.getRequiredParam("file");
    boolean overwrite = params.getBoolParam("overwrite");

    try {
      Domain domain = getContext().getCurrentDomain();
      // Reads the same certificate keys that ApplyOp.applyCertificate stores.
      Map<String, String> certMap = domain.getDomainConfigurationValues("security/certificates/");
      Tag peerConfigTag = TagFactory.createTag("PeerConfig");
      for (Map.Entry<String, String> entry : certMap.entrySet()) {
        // Removing the prefix recovers the stable id, so "security/certificates/host1" gives
        // "host1"; counter counts the peers added to the document.
        String stableId = entry.getKey().substring("security/certificates/".length());
        TLSCertificate aCertificate = new TLSCertificate(entry.getValue());
        Tag peerTag = aCertificate.toPeerTag();
        peerTag.addAttribute("StableId", stableId);
        peerConfigTag.addChild(peerTag);
        counter++;
      }
      TagUtils.writeFile(peerConfigTag, filename, overwrite);
    }
    catch (IOException e) {
      throw buildException("Failed to get DomainConfiguration", e);
    }

    return "Keys (" + counter + ") written to " + filename;
  }
}
