package com.bridarix.impl.security;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

/**
 * Creates the session ciphers named in an SRP challenge.
 */
public final class CipherFactory {

    /**
     * Transformations that work as stream ciphers (output length equals input length at every
     * step), the only kind the cipher streams can carry.
     */
    private static final Set<String> STREAM_CIPHERS = Set.of("AES/CTR/NoPadding");

    private CipherFactory() {
    }

    /**
     * Returns a new, uninitialised cipher for one direction of a session.
     *
     * @throws NoSuchAlgorithmException
     *             if the name is not a supported stream cipher
     */
    public static Cipher getCipher(String name) throws GeneralSecurityException {
        if (name == null || !STREAM_CIPHERS.contains(name)) {
            throw new NoSuchAlgorithmException("Unsupported session cipher: " + name);
        }
        return new Cipher(name, javax.crypto.Cipher.getInstance(name));
    }
}
