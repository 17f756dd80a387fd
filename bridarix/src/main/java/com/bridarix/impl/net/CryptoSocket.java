package com.bridarix.impl.net;

import com.bridarix.impl.security.Cipher;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP socket whose streams start in clear text and can be switched to a session stream cipher
 * once a key has been agreed (see {@link CryptoInputStream#setCipher} and
 * {@link CryptoOutputStream#setCipher}). Each socket hands out one input and one output stream, so
 * the cipher state carries over between callers.
 */
public class CryptoSocket extends Socket {

    private CryptoInputStream cryptoInput;

    private CryptoOutputStream cryptoOutput;

    public CryptoSocket() {
    }

    @Override
    public synchronized CryptoInputStream getInputStream() throws IOException {
        if (cryptoInput == null) {
            cryptoInput = new CryptoInputStream(super.getInputStream());
        }
        return cryptoInput;
    }

    @Override
    public synchronized CryptoOutputStream getOutputStream() throws IOException {
        if (cryptoOutput == null) {
            cryptoOutput = new CryptoOutputStream(super.getOutputStream());
        }
        return cryptoOutput;
    }

    /**
     * Input stream that decrypts every byte read after {@link #setCipher} with that cipher. It
     * never reads ahead, so the switch happens exactly between two bytes of the stream.
     */
    public static class CryptoInputStream extends FilterInputStream {
        private volatile Cipher cipher;

        CryptoInputStream(InputStream in) {
            super(in);
        }

        /**
         * Decrypts everything read from now on with {@code decrypt}, an initialised cipher in
         * DECRYPT mode.
         */
        public void setCipher(Cipher decrypt) {
            cipher = decrypt;
        }

        @Override
        public int read() throws IOException {
            int b = in.read();
            Cipher c = cipher;
            if (b < 0 || c == null) {
                return b;
            }
            return c.update(new byte[] { (byte) b }, 0, 1)[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            Cipher c = cipher;
            if (n > 0 && c != null) {
                System.arraycopy(c.update(b, off, n), 0, b, off, n);
            }
            return n;
        }
    }

    /**
     * Output stream that encrypts every byte written after {@link #setCipher} with that cipher.
     */
    public static class CryptoOutputStream extends FilterOutputStream {
        private Cipher cipher;

        CryptoOutputStream(OutputStream out) {
            super(out);
        }

        /**
         * Encrypts everything written from now on with {@code encrypt}, an initialised cipher in
         * ENCRYPT mode.
         */
        public synchronized void setCipher(Cipher encrypt) {
            cipher = encrypt;
        }

        @Override
        public synchronized void write(int b) throws IOException {
            if (cipher == null) {
                out.write(b);
            } else {
                out.write(cipher.update(new byte[] { (byte) b }, 0, 1));
            }
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            if (cipher == null) {
                out.write(b, off, len);
            } else {
                out.write(cipher.update(b, off, len));
            }
        }
    }
}
