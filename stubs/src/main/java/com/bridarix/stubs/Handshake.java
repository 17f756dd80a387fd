package com.bridarix.stubs;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.SRP6GroupParameters;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.function.Function;

/**
 * The stand-in's server side of the handshake every connection starts with: SRP-6a with a user and password the
 * listener accepts, then the AES/CTR session cipher and the PasswordVerify exchange; or, on request, TLS with client
 * authentication.
 */
final class Handshake {

    static final String CIPHER = "AES/CTR/NoPadding";

    private static final SRP6GroupParameters GROUP = SRP6StandardGroups.rfc5054_2048;

    private static final SecureRandom RANDOM = new SecureRandom();

    private Handshake() {
    }

    /**
     * Runs the handshake and returns the service the client named. A refused or failed handshake throws
     * IOException; the caller then closes the connection.
     *
     * @param passwords the password of each user the endpoint accepts; null for any other user
     * @param tls the server's TLS context, or null when no keystore was given
     */
    static String accept(Connection connection, Function<String, String> passwords, SSLContext tls)
            throws IOException {
        Element request = connection.receive();
        if (!request.isNamed("Authenticate")) {
            connection.send(error("Authentication required"));
            throw new IOException("no Authenticate message from " + connection.getRemote());
        }
        String service = request.get("Service", "");
        String mechanism = request.get("Mechanism", "");
        if (mechanism.equals("TLS")) {
            if (tls == null) {
                connection.send(error("TLS not configured"));
                throw new IOException("TLS requested, not configured");
            }
            connection.send(new Element("Success"));
            connection.startTls(tls);
        } else if (mechanism.equals("SRP")) {
            String requestUser = request.get("User", "");
            String password = passwords.apply(requestUser);
            if (password == null) {
                connection.send(error("Unknown user " + requestUser));
                throw new IOException("unknown user " + requestUser);
            }
            srp(connection, requestUser, password);
        } else {
            connection.send(error("Unsupported mechanism " + mechanism));
            throw new IOException("unsupported mechanism " + mechanism);
        }
        return service;
    }

    private static void srp(Connection connection, String user, String password) throws IOException {
        byte[] salt = random(16);
        SRP6VerifierGenerator generator = new SRP6VerifierGenerator();
        generator.init(GROUP, new SHA256Digest());
        BigInteger verifier = generator.generateVerifier(salt, user.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8));
        SRP6Server server = new SRP6Server();
        server.init(GROUP, verifier, new SHA256Digest(), RANDOM);
        BigInteger b = server.generateServerCredentials();
        byte[] incomingIv = random(16);
        byte[] outgoingIv = random(16);
        connection.send(new Element("SRPChallenge")
                .set("Salt", Hex.toHexString(salt))
                .set("B", Hex.toHexString(BigIntegers.asUnsignedByteArray(b)))
                .set("Cipher", CIPHER)
                .set("IncomingIV", Hex.toHexString(incomingIv))
                .set("OutgoingIV", Hex.toHexString(outgoingIv)));

        Element response = connection.receive();
        byte[] key;
        try {
            BigInteger a = new BigInteger(1, Hex.decode(response.get("A", "")));
            BigInteger secret = server.calculateSecret(a);
            key = MessageDigest.getInstance("SHA-256").digest(BigIntegers.asUnsignedByteArray(secret));
        } catch (CryptoException | DecoderException | GeneralSecurityException e) {
            throw new IOException("bad SRPResponse: " + e.getMessage());
        }

        // IncomingIV encrypts what the client sends, OutgoingIV what the server sends.
        connection.setCiphers(cipher(Cipher.DECRYPT_MODE, key, incomingIv), cipher(Cipher.ENCRYPT_MODE, key, outgoingIv));
        String nonce = Hex.toHexString(random(16));
        connection.send(new Element("PasswordVerify").set("Nonce", nonce));
        // A client with another password has another key: its echo does not decode, or it just hangs up.
        Element echo;
        try {
            echo = connection.receive();
        } catch (IOException e) {
            throw new IOException("password verification failed: " + e, e);
        }
        if (!echo.isNamed("PasswordVerify") || !nonce.equals(echo.get("Nonce"))) {
            throw new IOException("password verification failed");
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up the session cipher: " + e.getMessage(), e);
        }
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static Element error(String text) {
        return new Element("Error").set("text", text);
    }
}
