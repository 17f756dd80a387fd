package com.bridarix.impl.security;

import java.security.GeneralSecurityException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One direction of a session's stream cipher: bytes go through {@link #update} one after the other
 * and come out with the same length, so it can sit under a byte stream. Instances come from
 * {@link CipherFactory} and must be initialised with the session key before use.
 */
public class Cipher {

    /**
     * Whether the cipher encrypts (outgoing bytes) or decrypts (incoming bytes).
     */
    public enum CipherMode {
        ENCRYPT, DECRYPT
    }

    private final String name;

    private final javax.crypto.Cipher cipher;

    private boolean initialized;

    Cipher(String name, javax.crypto.Cipher cipher) {
        this.name = name;
        this.cipher = cipher;
    }

    /**
     * Keys the cipher. The key algorithm is the first part of the transformation name, e.g. "AES"
     * for "AES/CTR/NoPadding"; the key length picks the variant (32 bytes: AES-256).
     */
    public void initialize(byte[] key, CipherMode mode, byte[] iv) throws GeneralSecurityException {
        int slash = name.indexOf('/');
        String algorithm = slash < 0 ? name : name.substring(0, slash);
        int opMode = mode == CipherMode.ENCRYPT ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE;
        cipher.init(opMode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        initialized = true;
    }

    /**
     * Passes the next {@code length} bytes of the stream through the cipher and returns as many bytes.
     */
    public byte[] update(byte[] data, int offset, int length) {
        if (!initialized) {
            throw new IllegalStateException("Cipher " + name + " is not initialized");
        }
        if (length == 0) {
            return new byte[0];
        }
        // Only stream modes are handed out by CipherFactory, so nothing is ever held back.
        return cipher.update(data, offset, length);
    }
}
