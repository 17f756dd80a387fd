package com.bridarix.impl.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bridarix.impl.security.Cipher;
import com.bridarix.impl.security.CipherFactory;
import com.bridarix.management.impl.entity.SecureSocketListener;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.agreement.srp.SRP6VerifierGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The client's SRP login against a minimal server side written here from the wire format.
 */
@Timeout(30)
class SrpHandshakeTest {

    private static final String PASSWORD = "secret";
    private static final String CIPHER = "AES/CTR/NoPadding";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ServerSocket server;

    @BeforeEach
    void listen() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @AfterEach
    void stop() throws IOException {
        server.close();
        executor.shutdownNow();
    }

    @Test
    void rightPasswordOpensAnEncryptedSession() throws Exception {
        Future<Tag> served = executor.submit(this::serveOneSession);
        Tag connect = TagFactory.createTag("Connect");
        connect.addAttribute("Service", "Monitor");
        try (SecureSocketListener client = connectedClient()) {
            client.secureSession("Monitor", new SecureSocketListener.SRPSecureIdentity("Cloud", PASSWORD));
            client.send(connect);
            assertEquals(connect.toString(), served.get(10, TimeUnit.SECONDS).toString());
        }
    }

    @Test
    void wrongPasswordGivesInvalidCredentials() throws Exception {
        Future<Tag> served = executor.submit(this::serveOneSession);
        try (SecureSocketListener client = connectedClient()) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> client.secureSession("Monitor", new SecureSocketListener.SRPSecureIdentity("Cloud", "wrong")));
            assertEquals("Invalid credentials", e.getMessage());
        }
        // The server gets no valid echo of its PasswordVerify either.
        assertThrows(ExecutionException.class, () -> served.get(10, TimeUnit.SECONDS));
    }

    private SecureSocketListener connectedClient() throws IOException {
        SecureSocketListener client = new SecureSocketListener();
        client.connect(InetAddress.getLoopbackAddress(), server.getLocalPort(), 5000);
        client.setSoTimeout(10000);
        return client;
    }

    /**
     * Server side of one SRP login (verifier kept for user "Cloud" and PASSWORD); returns the
     * client's first message after the PasswordVerify echo.
     */
    private Tag serveOneSession() throws Exception {
        try (Socket socket = server.accept()) {
            // A client with the wrong key may wait for a frame that never comes; give up and close.
            socket.setSoTimeout(2000);
            CryptoSocket.CryptoInputStream in = new CryptoSocket.CryptoInputStream(socket.getInputStream());
            CryptoSocket.CryptoOutputStream out = new CryptoSocket.CryptoOutputStream(socket.getOutputStream());

            Tag authenticate = read(in);
            byte[] salt = random(16);
            SRP6VerifierGenerator generator = new SRP6VerifierGenerator();
            generator.init(SRP6StandardGroups.rfc5054_2048, new SHA256Digest());
            BigInteger verifier = generator.generateVerifier(salt,
                    authenticate.getAttribute("User").getBytes(StandardCharsets.UTF_8),
                    PASSWORD.getBytes(StandardCharsets.UTF_8));
            SRP6Server srp = new SRP6Server();
            srp.init(SRP6StandardGroups.rfc5054_2048, verifier, new SHA256Digest(), RANDOM);
            byte[] incomingIV = random(16);
            byte[] outgoingIV = random(16);

            Tag challenge = TagFactory.createTag("SRPChallenge");
            challenge.addAttribute("Salt", Hex.toHexString(salt));
            challenge.addAttribute("B", Hex.toHexString(BigIntegers.asUnsignedByteArray(srp.generateServerCredentials())));
            challenge.addAttribute("Cipher", CIPHER);
            challenge.addAttribute("IncomingIV", Hex.toHexString(incomingIV));
            challenge.addAttribute("OutgoingIV", Hex.toHexString(outgoingIV));
            write(out, challenge);

            BigInteger clientA = new BigInteger(1, Hex.decode(read(in).getAttribute("A")));
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(BigIntegers.asUnsignedByteArray(srp.calculateSecret(clientA)));
            out.setCipher(cipher(key, Cipher.CipherMode.ENCRYPT, outgoingIV));
            in.setCipher(cipher(key, Cipher.CipherMode.DECRYPT, incomingIV));

            Tag verify = TagFactory.createTag("PasswordVerify");
            verify.addAttribute("Nonce", Hex.toHexString(random(16)));
            write(out, verify);
            if (!read(in).toString().equals(verify.toString())) {
                throw new IOException("PasswordVerify not echoed");
            }
            return read(in);
        }
    }

    private static Cipher cipher(byte[] key, Cipher.CipherMode mode, byte[] iv) throws Exception {
        Cipher cipher = CipherFactory.getCipher(CIPHER);
        cipher.initialize(key, mode, iv);
        return cipher;
    }

    private static Tag read(InputStream in) throws Exception {
        DataInputStream data = new DataInputStream(in);
        int length = data.readInt();
        if (length < 0 || length > SocketListener.MAX_FRAME_LENGTH) {
            throw new IOException("Invalid frame length: " + length);
        }
        byte[] payload = new byte[length];
        data.readFully(payload);
        return TagFactory.parseTag(new String(payload, StandardCharsets.UTF_8));
    }

    private static void write(OutputStream out, Tag message) throws IOException {
        byte[] payload = message.toString().getBytes(StandardCharsets.UTF_8);
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(payload.length);
        data.write(payload);
        data.flush();
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
