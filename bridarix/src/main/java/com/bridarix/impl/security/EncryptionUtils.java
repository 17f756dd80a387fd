package com.bridarix.impl.security;

import com.bridarix.impl.util.Preconditions;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * PEM export of keys and certificates, and signing of license text with a host key.
 * <p>
 * A signed license is the license text, a line break, then a PEM block of type
 * {@value #SIGNATURE_TYPE} holding the signature of the text's UTF-8 bytes:
 *
 * <pre>
 * ...license text...
 * -----BEGIN LICENSE SIGNATURE-----
 * Base64 signature, 64 characters a line
 * -----END LICENSE SIGNATURE-----
 * </pre>
 *
 * The signature is SHA256withRSA for RSA keys (SHA256withECDSA for EC keys), so any change to the
 * text fails verification.
 */
public final class EncryptionUtils {

    /**
     * PEM type of the signature block of a signed license.
     */
    public static final String SIGNATURE_TYPE = "LICENSE SIGNATURE";

    private static final String SIGNATURE_BEGIN = "\n-----BEGIN " + SIGNATURE_TYPE + "-----";

    private static final String SIGNATURE_END = "-----END " + SIGNATURE_TYPE + "-----";

    private EncryptionUtils() {
    }

    /**
     * Returns the PEM text of the private key, when one is given, followed by each certificate of
     * the chain in order.
     *
     * @param privateKey key to export, or null for certificates only
     * @param certChain certificates to export
     */
    public static String getPemEncodedKeyAndCerts(Key privateKey, Certificate[] certChain) throws IOException {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter pem = new JcaPEMWriter(text)) {
            if (privateKey != null) {
                pem.writeObject(privateKey);
            }
            for (Certificate cert : certChain) {
                pem.writeObject(cert);
            }
        }
        return text.toString();
    }

    /**
     * Signs the license text with the private key.
     *
     * @return the text followed by its signature block
     * @throws IllegalArgumentException when there is no private key
     */
    public static String getSignedLicense(String license, Key privateKey) throws GeneralSecurityException, IOException {
        Preconditions.checkArgument(privateKey instanceof PrivateKey, "No private key to sign the license with");
        Signature signer = Signature.getInstance(signatureAlgorithm(privateKey));
        signer.initSign((PrivateKey) privateKey);
        signer.update(license.getBytes(StandardCharsets.UTF_8));

        StringWriter block = new StringWriter();
        try (PemWriter pem = new PemWriter(block)) {
            pem.writeObject(new PemObject(SIGNATURE_TYPE, signer.sign()));
        }
        return license + "\n" + block.toString().trim();
    }

    /**
     * Checks a signed license against the certificate's public key.
     *
     * @param signedLicense text as {@link #getSignedLicense} writes it; white space after the
     *            signature block is ignored
     * @return the license text without its signature block
     * @throws SignatureException when the signature block is missing or malformed, or the text
     *             does not match the signature
     * @throws IllegalArgumentException when there is no certificate
     */
    public static String verifySignedLicense(String signedLicense, Certificate cert)
            throws GeneralSecurityException, IOException {
        Preconditions.checkArgument(cert != null, "No certificate to verify the license with");
        int begin = signedLicense.lastIndexOf(SIGNATURE_BEGIN);
        if (begin < 0 || !signedLicense.trim().endsWith(SIGNATURE_END)) {
            throw new SignatureException("License has no signature block");
        }
        String license = signedLicense.substring(0, begin);
        PemObject block;
        try (PemReader pem = new PemReader(new StringReader(signedLicense.substring(begin + 1)))) {
            block = pem.readPemObject();
        } catch (IOException | RuntimeException e) {
            throw new SignatureException("Malformed license signature block", e);
        }
        if (block == null || !SIGNATURE_TYPE.equals(block.getType())) {
            throw new SignatureException("Malformed license signature block");
        }

        PublicKey publicKey = cert.getPublicKey();
        Signature verifier = Signature.getInstance(signatureAlgorithm(publicKey));
        verifier.initVerify(publicKey);
        verifier.update(license.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(block.getContent())) {
            throw new SignatureException("License signature does not match the license text");
        }
        return license;
    }

    private static String signatureAlgorithm(Key key) {
        String algorithm = key.getAlgorithm();
        return "SHA256with" + ("EC".equals(algorithm) ? "ECDSA" : algorithm);
    }
}
