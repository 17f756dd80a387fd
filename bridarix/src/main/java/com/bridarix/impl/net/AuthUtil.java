package com.bridarix.impl.net;

import com.bridarix.impl.security.SessionCiphersInfo;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Client side of the handshakes that open a service on a fresh connection: the request naming the
 * mechanism ({@code <Authenticate Mechanism=".." Service=".."/>}) and, for SRP, the SRP-6a exchange
 * (group RFC 5054 2048 bit, SHA-256) that yields the session key.
 */
public final class AuthUtil {

    private AuthUtil() {
    }

    /**
     * Asks the peer, over the still plain connection, to open {@code service} with {@code mechanism}
     * (e.g. "TLS") and waits for its {@code <Success/>}.
     *
     * @throws IOException
     *             with the peer's error text if it refuses
     */
    public static void initiateAuthorizedSession(SocketListener listener, String service, String mechanism)
            throws IOException {
        authenticate(listener, service, mechanism, null, "Success");
    }

    /**
     * Logs in to {@code service} as {@code user} with SRP and returns the session parameters; the
     * caller installs the ciphers. A wrong password is not detected here: it gives a session key that
     * does not match the peer's.
     *
     * @throws IOException
     *             with the peer's error text if it refuses (unknown user or service), or if its
     *             challenge is malformed
     */
    public static SessionCiphersInfo runSRPExchange(SocketListener listener, String service, String user,
            String password) throws IOException {
        Tag challenge = authenticate(listener, service, "SRP", user, "SRPChallenge");

        try {
            byte[] salt = Hex.decode(challenge.getAttribute("Salt"));
            BigInteger serverB = new BigInteger(1, Hex.decode(challenge.getAttribute("B")));
            String cipherName = challenge.getAttribute("Cipher");
            byte[] incomingIV = Hex.decode(challenge.getAttribute("IncomingIV"));
            byte[] outgoingIV = Hex.decode(challenge.getAttribute("OutgoingIV"));

            SRP6Client client = new SRP6Client();
            client.init(SRP6StandardGroups.rfc5054_2048, new SHA256Digest(), new SecureRandom());
            BigInteger clientA = client.generateClientCredentials(salt, user.getBytes(StandardCharsets.UTF_8),
                    password.getBytes(StandardCharsets.UTF_8));
            BigInteger secret = client.calculateSecret(serverB);

            Tag response = TagFactory.createTag("SRPResponse");
            response.addAttribute("A", Hex.toHexString(BigIntegers.asUnsignedByteArray(clientA)));
            listener.send(response);

            byte[] sessionKey = MessageDigest.getInstance("SHA-256").digest(BigIntegers.asUnsignedByteArray(secret));
            return new SessionCiphersInfo(cipherName, sessionKey, incomingIV, outgoingIV);
        } catch (XmlException | DecoderException | CryptoException e) {
            throw new IOException("Invalid SRP challenge: " + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Sends {@code <Authenticate Mechanism=".." Service=".." User=".."/>} (no User when it is null)
     * and returns the peer's reply, which must be named {@code expected}.
     *
     * @throws IOException
     *             with the peer's error text if it refuses, or if it replies with another element
     */
    private static Tag authenticate(SocketListener listener, String service, String mechanism, String user,
            String expected) throws IOException {
        Tag request = TagFactory.createTag("Authenticate");
        request.addAttribute("Mechanism", mechanism);
        request.addAttribute("Service", service);
        request.addAttribute("User", user);
        listener.send(request);

        Tag reply = listener.getXmlMessage();
        if (reply.isNamed("Error")) {
            throw new IOException(reply.getAttribute("text", "Unknown"));
        }
        if (!reply.isNamed(expected)) {
            throw new IOException("Unexpected reply to " + mechanism + " authentication: " + reply.getName());
        }
        return reply;
    }
}
