/*
 * Applies changes to the current domain from command arguments: a license file, a configuration
 * key and value, or a host TLS certificate. doAction picks a handler from the modifier and the
 * first argument, and each handler reads its params through getInputs with its own spec list.
 * Every path that succeeds returns null, and IO or XML failures are rethrown through
 * buildException with a message naming the step.
 */
package com.bridarix.manager;

import com.bridarix.agent.TLSCertificate;
import com.bridarix.impl.util.Base64;
import com.bridarix.impl.util.TestUtils;
import com.bridarix.management.entity.Domain;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ApplyOp extends AbstractOperation {
  
  private final List<InputSpec> licenseSpecList = new ArrayList<>();
  private final List<InputSpec> configSpecList = new ArrayList<>();
  private final List<InputSpec> hostSpecList = new ArrayList<>();

  public ApplyOp(final ManagementContext context) {
    super("apply", context);
    
    // The license file and config key are required; the config value and both certificate inputs
    // are optional, and applyCertificate chooses between file and base64.
    this.licenseSpecList.add(new InputSpec("License file", "licenseFile", null));
    this.configSpecList.add(new InputSpec("Config key", "key", null));
    this.configSpecList.add(new InputSpec("Config value", "value", ""));
    this.hostSpecList.add(new InputSpec("Host certificate base64", "base64", ""));
    this.hostSpecList.add(new InputSpec("Host certificate file", "file", ""));
  }
  
  @Override
  public String getHelp() {
    return "apply domain license $licenseFile\n" +
      "apply domain config $key $value\n" +
      "apply host certificate $base64\n" +
      "apply host certificate $file\n";
  }
  
  @Override
  public String doAction(String modifier, final Iterable<String> args) {
    // Modifiers and types are compared case-sensitively. The first argument is only peeked to
    // choose a handler; the same args are then passed whole to the handler.
    if (modifier.equals("domain")) {

      if (!args.iterator().hasNext()) {
        throw new IllegalArgumentException("Missing domain type to apply: ( license | config )");
      }

      String type = args.iterator().next();
      if (type.equals("license")) {
        return applyLicense(args);
      } else if (type.equals("config")) {
        return applyConfig(args);
      } else {
        throw new IllegalArgumentException("Unknown apply type: " + type);
      }
    }
    else if (modifier.equals("host")) {
      if (!args.iterator().hasNext()) {
        throw new IllegalArgumentException("Missing host type to apply: ( certificate )");
      }
      String type = args.iterator().next();
      if (type.equals("certificate")) {
        return applyCertificate(args);
      }
      else {
        throw new IllegalArgumentException("Unknown apply host type: " + type);
      }
    } else {
      throw new IllegalArgumentException("Unknown target: " + modifier);
    }
  }
  
  private String applyCertificate(Iterable<String> args) {
    OperationParams params = getInputs(args, hostSpecList);
    String certificate;
    String certificateFile = params.getParam("file");
    // A certificate file, when given, takes precedence over inline base64; without one, base64
    // becomes required. Either way the text is decoded as base64 next.
    String base64 = certificateFile != null
    ? TestUtils.readFile(certificateFile) : params.getRequiredParam("base64");
    try {
      // The decoded bytes hold an XML tag whose stableId attribute names the host and whose text
      // is the certificate; they become a String in the platform default charset.
      byte[] decoded = Base64.getDecoder().decode(base64);
      Tag tag = TagFactory.parseTag(new String(decoded));
      String stableId = tag.getAttribute("stableId");
      certificate = tag.getText();
      return applyCertificate(stableId, certificate);
    }
    catch (XmlException e) {
      throw buildException("Failed reading base64/xml", e);
    }
  }

  /**
   * Stores the certificate under "security/certificates/" plus the stable id, with a version one
   * above the stored one or 1 if none exists; a stored version 3 is replaced by version 4.
   */
  public String applyCertificate(String stableId, String base64Certificate) {
    try {
      Domain domain = getContext().getCurrentDomain();
      String prefixStableId = "security/certificates/" + stableId;
      int version = 1;
      String encoded = domain.getDomainConfigurationValue(prefixStableId);
      if (null != encoded) {
        TLSCertificate oldRaftCertificate = new TLSCertificate(encoded);
        version = oldRaftCertificate.getVersion() + 1;
      }

      TLSCertificate aCertificate = new TLSCertificate(version, base64Certificate);
      
      domain.setDomainConfigurationValue(prefixStableId
        , aCertificate.toString());
      return null;
    }
    catch (IOException ioe) {
      throw buildException("Failed to apply config key", ioe);
    }
  }

  private String applyConfig(Iterable<String> args) {
    OperationParams params = getInputs(args, configSpecList);

    return applyConfig(params.getRequiredParam("key"), params.getParam("value"));
  }
  
  public String applyConfig(String key, String value) {
    try {
      // Writes through setConfigurationValue, a different store from the domain configuration
      // values that certificates use.
      getContext().getCurrentDomain().setConfigurationValue(key, value);
      return null;
    }
    catch (IOException ioe) {
      throw buildException("Failed to apply config key", ioe);
    }
  }

  private String applyLicense(final Iterable<String> args) {
    OperationParams params = getInputs(args, licenseSpecList);
    String fileName = params.getRequiredParam("licenseFile");

    String license = null;
    // Reading and applying sit in separate try blocks so the rethrown error says which step
    // failed.
    try {
      license = Util.readFile(fileName);
    }
    catch (IOException ioe) {
      throw buildException("Failed to read license", ioe);
    }
    try {
      getContext().getCurrentDomain().setLicense(license);
      return null;
    }
    catch (IOException ioe) {
      throw buildException("Failed to apply license", ioe);
    }
  }

}
