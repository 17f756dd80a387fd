/*
 * Adds optional encryption to a SocketListener connection after it is opened and before any
 * service traffic is sent. A caller picks a SecureIdentity subclass and passes it to
 * secureSession, which calls back into either the TLS path or the SRP path. The TLS path asks the
 * peer for a TLS session, wraps the current socket in an SSLSocket built from a keystore, runs the
 * handshake and swaps the socket in. The SRP path runs a key exchange and installs ciphers on both
 * streams. It then needs one PasswordVerify message from the peer and sends it back.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.agent.TLSCertificate;
import com.bridarix.agent.TLSUtils;
import com.bridarix.impl.net.AuthUtil;
import com.bridarix.impl.net.CryptoSocket;
import com.bridarix.impl.net.SocketListener;
import com.bridarix.impl.security.Cipher;
import com.bridarix.impl.security.CipherFactory;
import com.bridarix.impl.security.SessionCiphersInfo;
import com.bridarix.impl.util.DataStream;
import com.bridarix.xml.Tag;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocket;

public class SecureSocketListener extends SocketListener {
    /**
     * handleServiceRequest is package-private and abstract, so each subclass here routes
     * secureSession to exactly one private secure*Session method of the listener it is given.
     */
    public static abstract class SecureIdentity {
        abstract void handleServiceRequest(SecureSocketListener ssl, String service)
                throws IOException;
    }

    public static class TLSSecureIdentity extends SecureIdentity {
        /**
         * These public fields are read only when handleServiceRequest runs, so changing them
         * before secureSession changes which keystore and password are used.
         */
        public String keyStoreFileName;
        public String keyType;
        public String keyPass;

        public TLSSecureIdentity(String file, String type, String pass) {
            keyStoreFileName = file;
            keyType = type;
            keyPass = pass;
        }

        void handleServiceRequest(SecureSocketListener ssl, String service)
                throws IOException {
            ssl.secureTLSSession(service, keyStoreFileName, keyType, keyPass);
        }
    }

    public static class SRPSecureIdentity extends SecureIdentity {
        public String user;
        public String password;

        public SRPSecureIdentity(String usr, String pass) {
            user = usr;
            password = pass;
        }

        void handleServiceRequest(SecureSocketListener ssl, String service)
                throws IOException {
            ssl.secureSRPSession(service, user, password);
        }
    }

    /**
     * Passed as the alias argument to TLSUtils.generateSSLSocket for every TLS session this class
     * opens.
     */
    private static final String KEY_ALIAS = "nuomanager_key";

    public SecureSocketListener() {

    }

    /**
     * Wraps a CryptoSocket that is already connected: the streams come from that socket and fresh
     * DataStreams are created. The no-argument constructor leaves these fields unset, so a
     * subclass must call connect itself.
     */
    public SecureSocketListener(CryptoSocket socket) throws IOException {
        this.socket = socket;
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();

        dataInput = new DataStream();
        dataOutput = new DataStream();
    }

    public void secureSession(String service, SecureIdentity identity) throws IOException {
        identity.handleServiceRequest(this, service);
    }

    private void secureTLSSession(String service, String keyStoreFileName, String type, String password) throws IOException {
        // Runs over the still-plain connection, so it must finish before the SSL handshake starts
        // on the same socket.
        AuthUtil.initiateAuthorizedSession(this, service, "TLS");

        try {
            // A new empty map is passed for each session and is not read after the call.
            Map<String, TLSCertificate> certificates = new HashMap<>();
            SSLSocket sslSocket = TLSUtils.generateSSLSocket(KEY_ALIAS, certificates,
                    socket, type, password, new File(keyStoreFileName));
            // Limits the handshake to 10 * 1000 = 10,000 ms. ServerMonitor calls setSoTimeout
            // after securing, which replaces this value for later reads.
            sslSocket.setSoTimeout(10 * 1000);
            sslSocket.startHandshake();

            // From here on all sends and reads go through the TLS socket instead of the plain one.
            setSocket(sslSocket);

        } catch (Exception e) {
            throw new IOException(e);
        }

    }

    private void secureSRPSession(String service, String user, String password) throws IOException {
        // With a null password, no exchange takes place and the session stays unencrypted, with no
        // error.
        if (password == null)
            return;

        SessionCiphersInfo ciphers = AuthUtil.runSRPExchange(this, service, user, password);
        Tag msg = null;
        try {
            // Each direction gets its own cipher instance with the same cipher name and session
            // key, differing only in IV, so encryption and decryption keep separate state.
            Cipher encrypt = CipherFactory.getCipher(ciphers.getCipherName());
            byte[] clientIV = ciphers.getOutgoingIV();
            byte[] serverIV = ciphers.getIncomingIV();
            encrypt.initialize(ciphers.getSessionKey(), Cipher.CipherMode.ENCRYPT, serverIV);
            outputStream.setCipher(encrypt);

            Cipher decrypt = CipherFactory.getCipher(ciphers.getCipherName());
            decrypt.initialize(ciphers.getSessionKey(), Cipher.CipherMode.DECRYPT, clientIV);
            inputStream.setCipher(decrypt);

        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }

        try {
            // The first message is read through the new decrypting stream. Any read or parse
            // failure is reported as "Invalid credentials", except InterruptedIOException, such as
            // a socket timeout, which is rethrown unchanged. Its catch must come before the
            // IOException one because it is a subclass of IOException.
            msg = getXmlMessage();
        } catch (InterruptedIOException ioe) {
            throw ioe;
        } catch (RuntimeException re) {
            throw new IllegalArgumentException("Invalid credentials");
        } catch (IOException e1) {
            throw new IllegalArgumentException("Invalid credentials");
        }

        if (!"PasswordVerify".equals(msg.getName()))
            throw new IOException("Password Verification failed");

        // Sends the same PasswordVerify tag back over the encrypting stream to complete the check.
        send(msg);
    }
}
