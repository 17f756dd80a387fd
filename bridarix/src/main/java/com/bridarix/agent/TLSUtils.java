package com.bridarix.agent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Key store files of a host (its key pair and self-signed certificate) and the TLS sockets built
 * from them.
 */
public final class TLSUtils {

    private TLSUtils() {
    }

    /**
     * Writes a new key store file holding one key entry: the private key with the certificate as
     * its chain, under {@code alias}. The store and the entry are both protected with
     * {@code keyPass}. An existing file is replaced.
     */
    public static void writeCertToDisk(File keyFile, String storeType, String keyPass, String alias,
            Certificate cert, KeyPair keyPair) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(storeType);
        keyStore.load(null, null);
        keyStore.setKeyEntry(alias, keyPair.getPrivate(), keyPass.toCharArray(), new Certificate[] {cert});
        try (OutputStream out = new FileOutputStream(keyFile)) {
            keyStore.store(out, keyPass.toCharArray());
        }
    }

    /**
     * Returns the host certificate of a key store: the certificate of its first key entry.
     *
     * @param keyPass password of the key store
     * @throws KeyStoreException when the store has no key entry
     */
    public static Certificate readCert(File keyFile, String storeType, String keyPass)
            throws GeneralSecurityException, IOException {
        KeyStore keyStore = load(keyFile, storeType, keyPass.toCharArray());
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) != null) {
                return keyStore.getCertificate(alias);
            }
        }
        throw new KeyStoreException("No key entry in key store " + keyFile.getAbsolutePath());
    }

    /**
     * Layers a client-mode TLS socket over an already connected socket. The socket presents the key
     * entry {@code alias} of the key store (or, without that alias, the store's only key entry) and
     * trusts every certificate in the key store (key entries' chains and trusted-certificate
     * entries) plus the given certificates that are not revoked. The caller starts the handshake;
     * closing the TLS socket closes the underlying one.
     *
     * @param alias preferred key entry
     * @param certificates further certificates to trust, by stable id
     * @param socket connected socket
     * @param storeType key store type, such as PKCS12
     * @param password password of the key store and of its key entry
     * @param keyStoreFile key store file
     */
    public static SSLSocket generateSSLSocket(String alias, Map<String, TLSCertificate> certificates, Socket socket,
            String storeType, String password, File keyStoreFile) throws GeneralSecurityException, IOException {
        char[] pass = password.toCharArray();
        KeyStore keyStore = load(keyStoreFile, storeType, pass);

        String keyAlias = keyAlias(keyStore, alias, keyStoreFile);
        Key key = keyStore.getKey(keyAlias, pass);
        KeyStore identity = KeyStore.getInstance(KeyStore.getDefaultType());
        identity.load(null, null);
        identity.setKeyEntry(keyAlias, key, pass, keyStore.getCertificateChain(keyAlias));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(identity, pass);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        int count = 0;
        for (Certificate cert : storeCertificates(keyStore)) {
            trusted.setCertificateEntry("trusted-" + count++, cert);
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (TLSCertificate cert : certificates.values()) {
            if (!cert.isRevoked()) {
                byte[] der = Base64.getMimeDecoder().decode(cert.getCertificate());
                trusted.setCertificateEntry("trusted-" + count++, factory.generateCertificate(new ByteArrayInputStream(der)));
            }
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket,
                socket.getInetAddress().getHostAddress(), socket.getPort(), true);
        sslSocket.setUseClientMode(true);
        return sslSocket;
    }

    private static KeyStore load(File keyFile, String storeType, char[] password)
            throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(storeType);
        try (InputStream in = new FileInputStream(keyFile)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    /**
     * @return {@code alias} when it is a key entry, else the store's only key entry
     */
    private static String keyAlias(KeyStore keyStore, String alias, File keyFile) throws KeyStoreException {
        if (alias != null && keyStore.isKeyEntry(alias)) {
            return alias;
        }
        List<String> keyAliases = new ArrayList<>();
        for (String name : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(name)) {
                keyAliases.add(name);
            }
        }
        if (keyAliases.size() != 1) {
            throw new KeyStoreException("Key store " + keyFile.getAbsolutePath() + " has no key entry " + alias
                    + " and " + keyAliases.size() + " other key entries, expected one");
        }
        return keyAliases.get(0);
    }

    private static List<Certificate> storeCertificates(KeyStore keyStore) throws KeyStoreException {
        List<Certificate> certs = new ArrayList<>();
        for (String name : Collections.list(keyStore.aliases())) {
            Certificate[] chain = keyStore.getCertificateChain(name);
            if (chain != null) {
                Collections.addAll(certs, chain);
            } else if (keyStore.getCertificate(name) != null) {
                certs.add(keyStore.getCertificate(name));
            }
        }
        return certs;
    }
}
