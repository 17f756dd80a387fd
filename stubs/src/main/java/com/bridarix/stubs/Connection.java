package com.bridarix.stubs;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One accepted connection of the stand-in broker, speaking frames: a 4-byte big-endian length, then that many bytes,
 * here the UTF-8 text of one XML element. The session cipher of an SRP handshake, or a TLS session, can be put under
 * the frames.
 */
final class Connection implements Closeable {

    /** Longest frame a reader accepts. */
    static final int MAX_FRAME = 64 * 1024 * 1024;

    private Socket socket;

    private DataInputStream in;

    private DataOutputStream out;

    Connection(Socket socket) throws IOException {
        this.socket = socket;
        useStreams(socket.getInputStream(), socket.getOutputStream());
    }

    private void useStreams(InputStream input, OutputStream output) {
        // The input is not buffered: bytes read ahead of a handshake step would miss the cipher or the TLS layer.
        in = new DataInputStream(input);
        out = new DataOutputStream(new BufferedOutputStream(output));
    }

    /**
     * Sends one element as one frame. Safe to call from several threads.
     */
    synchronized void send(Element element) throws IOException {
        byte[] payload = element.toString().getBytes(StandardCharsets.UTF_8);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    /**
     * Sends raw bytes as one frame of a file stream; an empty array is the frame that ends a file.
     */
    synchronized void sendRaw(byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /**
     * Reads the next frame as one XML element. End of stream gives an EOFException.
     */
    Element receive() throws IOException {
        int length = in.readInt();
        if (length <= 0 || length > MAX_FRAME) {
            throw new IOException("Invalid frame length");
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return Element.parse(new String(payload, StandardCharsets.UTF_8));
    }

    /**
     * From now on every byte read passes through the decrypting cipher and every byte written through the
     * encrypting one.
     */
    void setCiphers(Cipher decrypt, Cipher encrypt) throws IOException {
        out.flush();
        useStreams(new CipherInputStream(socket.getInputStream(), decrypt),
                new CipherOutputStream(socket.getOutputStream(), encrypt));
    }

    /**
     * Runs the server side of a TLS handshake on this socket, with client authentication required; later frames
     * go over the TLS session.
     */
    void startTls(SSLContext context) throws IOException {
        out.flush();
        SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket,
                socket.getInetAddress().getHostAddress(), socket.getPort(), true);
        tls.setUseClientMode(false);
        tls.setNeedClientAuth(true);
        tls.setSoTimeout(socket.getSoTimeout());
        tls.startHandshake();
        socket = tls;
        useStreams(tls.getInputStream(), tls.getOutputStream());
    }

    void setSoTimeout(int millis) throws IOException {
        socket.setSoTimeout(millis);
    }

    String getRemote() {
        return socket.getRemoteSocketAddress().toString();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing left to do with a socket that does not close
        }
    }
}
