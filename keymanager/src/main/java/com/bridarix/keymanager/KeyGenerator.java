package com.bridarix.keymanager;

import com.bridarix.agent.IdentityUtils;
import com.bridarix.agent.TLSUtils;
import com.bridarix.impl.security.EncryptionUtils;
import com.bridarix.impl.util.Base64;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StreamUtils;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;

/**
 * The main application that can export keys or create a new key pair, depending
 * on the command-lines {@link KeyGenerator.CommandName subcommand}.
 */
public class KeyGenerator {

  /**
   * Supported commands. These are passed in via the command-line.
   * 
   * @see com.bridarix.keymanager.KeyMngrCommandLine
   */
  public enum CommandName {
    export, genkeypair, sign, verify;
  }

  /**
   * Name of the property that defines the command for the application.
   * Associated value must be a member of the {@link CommandName} enumeration.
   */
  public static final String COMMAND_PROP = "command";

  /**
   * Name of the property that defines if only certificate(s) are to be
   * exported. Associated value can indicate either true or false.
   */
  public static final String CERT_ONLY_PROP = "certOnly";

  /**
   * Name of the property that defines the alias of the private key and
   * certificate entry within the key store.
   */
  public static final String KEY_ALIAS_PROP = "keyAlias";

  /**
   * Name of the property that defines name of the key file. This can be the
   * simple, in which case it is assumed to be located in the "key" directory.
   */
  public static final String KEYFILE_NAME_PROP = "keyFileName";

  /**
   * Name of the property that defines the name of the StableID file.
   */
  public static final String IDFILE_NAME_PROP = "idFileName";

  /**
   * Name of the property that defines if the key and StableID file can be
   * overwritten, if they already exist.
   */
  public static final String FORCE_PROP = "force";

  /**
   * Name of the property that defines the distinguished name for a provisioned
   * host. If this property is not specified, then a unique common name is
   * calculated.
   */
  public static final String DN_PROP = "dnName";

  private static final Logger logger = Logger.getLogger(KeyGenerator.class.getName());

  private final CommandName command;
  private final String keyStoreType;
  private final String keyPass;
  private final String keyStorePass;
  private final String storeAlias;
  private final File keyFile;
  private final File idFile;
  private final boolean override;
  private final String providedDN;
  private final boolean certOnly;

  public KeyGenerator(Properties properties) {
    // A missing command defaults to genkeypair. A name outside CommandName makes valueOf throw
    // IllegalArgumentException before any of the checks below run.
    this.command = CommandName.valueOf(properties.getProperty(COMMAND_PROP, CommandName.genkeypair.name()));
    this.keyStoreType = properties.getProperty("keyStoreType");
    this.keyStorePass = properties.getProperty("keyStorePassword");
    // keyPassword falls back to keyStorePassword, so the key entry shares the store password
    // unless a separate one is given.
    this.keyPass = properties.getProperty("keyPassword", keyStorePass);
    this.storeAlias = properties.getProperty(KEY_ALIAS_PROP);
    // Boolean.valueOf yields true only for "true" in any letter case; every other value reads as
    // false.
    this.certOnly = Boolean.valueOf(properties.getProperty(CERT_ONLY_PROP, Boolean.FALSE.toString()));
    // A missing force property is null here, which Boolean.valueOf treats as false, so existing
    // files are kept by default.
    this.override = Boolean.valueOf(properties.getProperty(FORCE_PROP));
    String keyFileName = properties.getProperty(KEYFILE_NAME_PROP);
    String idFileName = properties.getProperty(IDFILE_NAME_PROP);

    /*
     * Validate the input.
     */
    Preconditions.checkArgument(keyStoreType != null, "%s has to be specified", "keyStoreType");
    // The store password is checked before keyPass. When both are missing, the error names
    // keyStorePassword, because keyPass only inherited its null.
    Preconditions.checkArgument(keyStorePass != null, "%s has to be specified", "keyStorePassword");
    Preconditions.checkArgument(keyPass != null, "%s has to be specified", "keyPassword");
    Preconditions.checkArgument(storeAlias != null, "%s has to be specified", KEY_ALIAS_PROP);
    Preconditions.checkArgument(keyFileName != null, "%s has to be specified", KEYFILE_NAME_PROP);
    Preconditions.checkArgument(idFileName != null, "%s has to be specified", IDFILE_NAME_PROP);

    // Paths are used exactly as given. Any resolution against the key directory must already have
    // happened, as NuoKeyManager does.
    this.keyFile = new File(keyFileName);
    this.idFile = new File(idFileName);
    this.providedDN = properties.getProperty(DN_PROP);
  }

  /**
   * Writes the specified key pair and certificate to disk. The key and
   * certificate are written into a {@link KeyStore} of type
   * <code>keyStoreType</code>, protected with the password
   * <code>keyPassword</code>.
   * 
   * @param keyPair key pair to persist
   * @param cert certificate to persist
   * @throws Exception if an error occurs creating the key store
   */
  void writeToDisk(KeyPair keyPair, Certificate cert) throws Exception {
    TLSUtils.writeCertToDisk(keyFile, keyStoreType, keyPass, storeAlias, cert, keyPair);
    logger.config("created keystore file " + keyFile.getAbsolutePath());
  }

  /**
   * Constructs a {@link Tag} that contains the provided data.
   * 
   * @param stableId Stable ID for the host
   * @param type type of the certificate
   * @param text body of the message
   * @return created tag
   */
  Tag createHostProvisioningTag(String stableId, String type, String text) {
    Tag message = TagFactory.createTag("HostProvisioning");
    message.addAttribute("version", 1);
    message.addAttribute("stableId", stableId);
    message.addAttribute("format", type);
    message.setText(text);

    return message;
  }

  /**
   * Generates the base64 encoded HostProvisioning message that carries the
   * base64 encoded certificate.
   * 
   * @return Base 64 encoded provisioning message
   * @throws Exception if an error occurs encoding the certificate
   */
  String generateBase64XMLCertString(Certificate cert, String stableID) throws Exception {
    // Encoding happens twice. The certificate's encoded bytes become the tag's Base64 text, and
    // the return below then encodes the whole tag again, so the result is a single Base64 string.
    byte[] rawBytes = cert.getEncoded();
    String base64str = Base64.getEncoder().encodeToString(rawBytes);
    Tag message = createHostProvisioningTag(stableID, cert.getType(), base64str);
    logger.config(message.toString());

    // getBytes() with no argument uses the platform default charset.
    return Base64.getEncoder().encodeToString(message.toString().getBytes());
  }

  /**
   * Generate a X509 certificate, the given a KeyPair, signed by the given algorithm.
   * 
   * @param dn the X.509 Distinguished Name, eg "CN=Test, L=London, C=GB"
   * @param days the number of days validity for the Certificate
   * @param algorithm the signing algorithm, eg "SHA1withRSA"
   * @param keyPair the KeyPair
   * @return a Certificate
   * @throws Exception if an error occurs
   */
  public static X509Certificate generateCertificate(String dn, int days, String algorithm, KeyPair keyPair)
      throws Exception {

    // addProvider does nothing if a provider with the same name is already installed, so repeated
    // calls do not stack. The converter below relies on "BC" being registered.
    Security.addProvider(new BouncyCastleProvider());
    // find throws on an unrecognised name. The signer built below is RSA-only, so algorithm must
    // name an RSA signature and keyPair must hold RSA keys.
    AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
    AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
    AsymmetricKeyParameter privateKeyAsymKeyParam = PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded());
    SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
    ContentSigner sigGen = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(privateKeyAsymKeyParam);

    // The same name becomes both issuer and subject of the builder below, so the certificate is
    // self-signed.
    X500Name name = new X500Name(dn);

    Date from = new Date();
    // The offset is computed in long milliseconds. For example, days=365 adds 31,536,000,000 ms
    // with no int overflow.
    Date to = new Date(from.getTime() + TimeUnit.DAYS.toMillis(days));

    // The serial is 64 random bits, in the range 0 to 2^64-1 and never negative.
    BigInteger sn = new BigInteger(64, new SecureRandom());
    X509v3CertificateBuilder v3CertGen = new X509v3CertificateBuilder(name, sn, from, to, name, subPubKeyInfo);

    X509CertificateHolder certificateHolder = v3CertGen.build(sigGen);
    return new JcaX509CertificateConverter().setProvider("BC").getCertificate(certificateHolder);
  }

  Certificate generateCert() throws Exception {
    // This is an RSA key, matching the RSA-only content signer in generateCertificate.
    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
    keyPairGenerator.initialize(2048);
    KeyPair keyPair = keyPairGenerator.generateKeyPair();

    String certName;
    if (providedDN != null) {
      certName = providedDN;
    } else {
      UUID randomCN = UUID.randomUUID();
      certName = String.format("CN=%s, O=%s, L=%s, C=%s", randomCN, "BridaRix", "Cambridge", "US");
    }

    // The certificate is valid for 365 days starting now.
    X509Certificate cert = generateCertificate(certName, 365, "SHA256withRSA", keyPair);
    // The certificate is persisted under storeAlias before returning, so a later export finds this
    // same entry.
    writeToDisk(keyPair, cert);
    return cert;
  }

  private String getBase64KeyAndCert() throws GeneralSecurityException, IOException {
    KeyStore keystore = KeyStore.getInstance(keyStoreType);

    // Each loader reopens the file. Loading with a wrong store password throws, so nothing below
    // runs.
    try (FileInputStream stream = new FileInputStream(keyFile)) {
      keystore.load(stream, keyStorePass.toCharArray());
    }

    Key privateKey = null;
    // In cert-only mode privateKey stays null, and only certificates are encoded.
    if (!certOnly) {
      privateKey = keystore.getKey(storeAlias, keyPass.toCharArray());
      Preconditions.checkArgument(privateKey != null, "No key-entry for %s in keystore %s", storeAlias,
          keyFile.getAbsolutePath());
    }

    // This returns null when the alias has no key entry. The fallback below still exports a
    // certificate-only entry as a one-element chain.
    Certificate[] certChain = keystore.getCertificateChain(storeAlias);
    if (certChain == null) {
      Certificate cert = keystore.getCertificate(storeAlias);
      Preconditions.checkArgument(cert != null, "No entry for %s in keystore %s", storeAlias,
          keyFile.getAbsolutePath());
      certChain = new Certificate[] {cert};
    }

    return EncryptionUtils.getPemEncodedKeyAndCerts(privateKey, certChain);
  }

  private Key getPrivateKey() throws GeneralSecurityException, IOException {
    KeyStore keystore = KeyStore.getInstance(keyStoreType);

    try (FileInputStream stream = new FileInputStream(keyFile)) {
      keystore.load(stream, keyStorePass.toCharArray());
    }

    // Returns null if the alias is absent or not a key entry. Signing receives that value as is.
    return keystore.getKey(storeAlias, keyPass.toCharArray());
  }

  private Certificate getCertificate() throws GeneralSecurityException, IOException {
    KeyStore keystore = KeyStore.getInstance(keyStoreType);

    try (FileInputStream stream = new FileInputStream(keyFile)) {
      keystore.load(stream, keyStorePass.toCharArray());
    }

    return keystore.getCertificate(storeAlias);
  }

  public String execute() throws Exception {
    if (command == CommandName.export) {
      // EXPORT
      return getBase64KeyAndCert();
    } else if (command == CommandName.sign) {
      // SIGN
      String data = StreamUtils.drain(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      return EncryptionUtils.getSignedLicense(data, getPrivateKey());
    } else if (command == CommandName.verify) {
      // VERIFY SIGNATURE
      String encodedLicense = StreamUtils.drain(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      return EncryptionUtils.verifySignedLicense(encodedLicense, getCertificate());
    } else {
      // GENKEYPAIR
      // Generate a cert
      String stableId = IdentityUtils.generateStableID(idFile, override);
      logger.config("stableID: " + stableId);
      Certificate cert;
      // An existing keystore is reused unless forced, so repeated runs report the same
      // certificate.
      if (keyFile.exists() && !override) {
        cert = TLSUtils.readCert(keyFile, keyStoreType, keyPass);
      } else {
        cert = generateCert();
      }

      return generateBase64XMLCertString(cert, stableId);
    }
  }
}
