/*
 * Checks that the project's AES/CTR cipher gives the original bytes back when the two ends of a
 * session pair one session key with crossed IVs. A SessionCiphersInfo filled with random key
 * material supplies the key and both IVs. cipher() builds and initializes one Cipher per
 * direction, and pass() pushes bytes through it in fixed-size pieces, joining the outputs. The
 * uneven piece sizes on each side show that the split of the input does not change the result.
 */
package com.bridarix.impl.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CipherTest {

    private static final String NAME = "AES/CTR/NoPadding";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A new instance per test, holding a 32-byte value and two 16-byte values, the sizes of an
     * AES-256 key and an AES block.
     */
    private final SessionCiphersInfo session = new SessionCiphersInfo(NAME, random(32), random(16), random(16));

    @Test
    void crossedIVsGiveTheBytesBackInBothDirections() throws Exception {
        byte[] request = "<Connect Service=\"Monitor\"/>".getBytes(StandardCharsets.UTF_8);
        byte[] reply = random(1000);
        // The client encrypts with the incoming IV and decrypts with the outgoing one; the server
        // the other way round.
        Cipher clientOut = cipher(session.getSessionKey(), Cipher.CipherMode.ENCRYPT, session.getIncomingIV());
        Cipher serverIn = cipher(session.getSessionKey(), Cipher.CipherMode.DECRYPT, session.getIncomingIV());
        Cipher serverOut = cipher(session.getSessionKey(), Cipher.CipherMode.ENCRYPT, session.getOutgoingIV());
        Cipher clientIn = cipher(session.getSessionKey(), Cipher.CipherMode.DECRYPT, session.getOutgoingIV());

        // The piece sizes differ on each side: 5 to encrypt and 7 to decrypt here, 64 and 13 for
        // the reply. Decryption must still line up, so the cipher has to keep its position across
        // update calls.
        byte[] onWire = pass(clientOut, request, 5);
        // With a random key, ciphertext equal to the plaintext would mean no encryption took
        // place.
        assertFalse(Arrays.equals(request, onWire));
        assertArrayEquals(request, pass(serverIn, onWire, 7));
        assertArrayEquals(reply, pass(clientIn, pass(serverOut, reply, 64), 13));
    }

    private static Cipher cipher(byte[] key, Cipher.CipherMode mode, byte[] iv) throws Exception {
        Cipher cipher = CipherFactory.getCipher(NAME);
        cipher.initialize(key, mode, iv);
        return cipher;
    }

    /**
     * Passes data through the cipher in pieces of the given size, as a stream would.
     */
    private static byte[] pass(Cipher cipher, byte[] data, int piece) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += piece) {
            // The last piece is cut short. The 28-byte request in pieces of 5 gives 5,5,5,5,5 and
            // then Math.min(5, 28-25) = 3.
            out.writeBytes(cipher.update(data, off, Math.min(piece, data.length - off)));
        }
        return out.toByteArray();
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
