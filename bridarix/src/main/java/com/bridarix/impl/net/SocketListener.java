package com.bridarix.impl.net;

import com.bridarix.impl.util.DataStream;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

/**
 * Client end of a framed message connection. Every message is one frame: a 4-byte big-endian length
 * and that many bytes, either the UTF-8 text of one XML element or raw file data (a 0-length frame
 * ends a file). Requests are made with {@link #send} and {@link #getXmlMessage}; after
 * {@link #start} a background reader hands every incoming message to {@link #messageReceived}
 * instead.
 */
public class SocketListener implements Closeable {

    /**
     * Largest frame accepted (64 MiB). Other lengths mean a corrupt or wrongly decrypted stream.
     */
    static final int MAX_FRAME_LENGTH = 64 * 1024 * 1024;

    /**
     * Raw data is copied to its destination in pieces of at most this size.
     */
    private static final int COPY_CHUNK = 64 * 1024;

    private static final Logger logger = Logger.getLogger(SocketListener.class.getName());

    protected Socket socket;

    protected CryptoSocket.CryptoInputStream inputStream;

    protected CryptoSocket.CryptoOutputStream outputStream;

    /**
     * Buffer for incoming frames; whoever holds its lock owns the read side of the connection.
     */
    protected DataStream dataInput;

    /**
     * Buffer in which outgoing frames are assembled; whoever holds its lock owns the write side.
     */
    protected DataStream dataOutput;

    /**
     * The TCP socket under a TLS socket installed by {@link #setSocket}, closed together with it.
     */
    private Socket plainSocket;

    private volatile boolean closed;

    public SocketListener() {
    }

    public void connect(String host, int port) throws IOException {
        connect(InetAddress.getByName(host), port, 0);
    }

    public void connect(InetAddress address, int port) throws IOException {
        connect(address, port, 0);
    }

    /**
     * Opens the TCP connection with fresh message buffers; a timeout of 0 waits for ever.
     */
    public void connect(InetAddress address, int port, int timeout) throws IOException {
        CryptoSocket s = new CryptoSocket();
        try {
            s.connect(new InetSocketAddress(address, port), timeout);
            inputStream = s.getInputStream();
            outputStream = s.getOutputStream();
        } catch (IOException e) {
            closeQuietly(s);
            throw e;
        }
        socket = s;
        dataInput = new DataStream();
        dataOutput = new DataStream();
    }

    /**
     * Read timeout in milliseconds, 0 for none. A read that times out throws
     * {@link java.net.SocketTimeoutException}.
     */
    public void setSoTimeout(int timeout) throws IOException {
        connectedSocket().setSoTimeout(timeout);
    }

    /**
     * Carries on over the TLS socket layered on the current one: from here on all traffic goes
     * through it.
     */
    public void setSocket(SSLSocket sslSocket) throws IOException {
        if (plainSocket == null) {
            plainSocket = socket;
        }
        socket = sslSocket;
        inputStream = new CryptoSocket.CryptoInputStream(sslSocket.getInputStream());
        outputStream = new CryptoSocket.CryptoOutputStream(sslSocket.getOutputStream());
    }

    /**
     * Sends one XML message as a single frame.
     */
    public void send(Tag message) throws IOException {
        connectedSocket();
        byte[] payload = message.toString().getBytes(StandardCharsets.UTF_8);
        if (payload.length > MAX_FRAME_LENGTH) {
            throw new IOException("Message too large: " + payload.length + " bytes");
        }
        synchronized (dataOutput) {
            dataOutput.reset();
            dataOutput.writeInt(payload.length);
            dataOutput.write(payload, 0, payload.length);
            dataOutput.writeTo(outputStream);
            dataOutput.reset();
            outputStream.flush();
        }
    }

    /**
     * Waits for the next message and parses it as XML. Data that is no well-formed frame or no XML
     * (e.g. read with the wrong session key) gives an IOException.
     */
    public Tag getXmlMessage() throws IOException {
        connectedSocket();
        synchronized (dataInput) {
            int length = readFrameLength();
            if (length < 0) {
                throw new EOFException("Connection closed by peer");
            }
            if (length == 0) {
                throw new IOException("Expected an XML message but got an end-of-data frame");
            }
            dataInput.reset();
            if (!dataInput.readFrom(inputStream, length)) {
                throw new EOFException("Connection closed before the message body");
            }
            String xml = dataInput.toString(StandardCharsets.UTF_8);
            dataInput.reset();
            try {
                return TagFactory.parseTag(xml);
            } catch (XmlException e) {
                throw new IOException("Malformed message: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Copies the payload of the next frame into {@code os}.
     *
     * @return the number of bytes copied, 0 for the frame that ends a file transfer, -1 at end of
     *         stream
     */
    public long receiveMessage(OutputStream os) throws IOException {
        connectedSocket();
        synchronized (dataInput) {
            int length = readFrameLength();
            if (length <= 0) {
                return length;
            }
            int remaining = length;
            while (remaining > 0) {
                int chunk = Math.min(remaining, COPY_CHUNK);
                dataInput.reset();
                if (!dataInput.readFrom(inputStream, chunk)) {
                    throw new EOFException("Connection closed after " + (length - remaining) + " of " + length
                            + " bytes");
                }
                dataInput.writeTo(os);
                remaining -= chunk;
            }
            dataInput.reset();
            return length;
        }
    }

    /**
     * Copies the payload of every frame into {@code os} until the end-of-data frame or the end of
     * the stream.
     */
    public void streamData(OutputStream os) throws IOException {
        while (receiveMessage(os) > 0) {
            // keep copying
        }
    }

    /**
     * Starts a daemon thread that reads messages and hands each to {@link #messageReceived}. When
     * the connection breaks the connection is closed and {@link #connectionFailed} is called once;
     * not when it ends through {@link #close}.
     */
    public void start() throws IOException {
        Thread reader = new Thread(this::readMessages, "SocketListener " + connectedSocket().getRemoteSocketAddress());
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Called from the reader thread for every incoming XML message. Does nothing by default.
     */
    public void messageReceived(Tag message) {
    }

    /**
     * Called from the reader thread once, when the connection broke. Does nothing by default.
     */
    public void connectionFailed(IOException ioe) {
    }

    /**
     * Closes the connection; later calls do nothing. A reader thread stops without reporting a
     * failure.
     */
    @Override
    public void close() {
        closeConnection();
    }

    private void readMessages() {
        try {
            while (!closed) {
                Tag message = getXmlMessage();
                try {
                    messageReceived(message);
                } catch (RuntimeException e) {
                    logger.log(Level.WARNING, "Handling of message " + message.getName() + " failed", e);
                }
            }
        } catch (IOException e) {
            if (closeConnection()) {
                logger.log(Level.FINE, "Connection failed", e);
                connectionFailed(e);
            }
        }
    }

    /**
     * @return true if this call closed the connection, false if it was closed already
     */
    private boolean closeConnection() {
        synchronized (this) {
            if (closed) {
                return false;
            }
            closed = true;
        }
        closeQuietly(socket);
        closeQuietly(plainSocket);
        return true;
    }

    /**
     * Reads a frame's length prefix.
     *
     * @return the payload length, or -1 if the stream ended before the frame
     */
    private int readFrameLength() throws IOException {
        dataInput.reset();
        if (!dataInput.readFrom(inputStream, Integer.BYTES)) {
            return -1;
        }
        int length = dataInput.getInt(0);
        dataInput.reset();
        if (length < 0 || length > MAX_FRAME_LENGTH) {
            throw new IOException("Invalid frame length: " + length);
        }
        return length;
    }

    private Socket connectedSocket() throws IOException {
        if (socket == null) {
            throw new IOException("Not connected");
        }
        return socket;
    }

    private static void closeQuietly(Socket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException e) {
            logger.log(Level.FINE, "Error closing socket", e);
        }
    }
}
