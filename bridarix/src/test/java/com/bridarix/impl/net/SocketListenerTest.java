package com.bridarix.impl.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Framing of SocketListener against a peer that speaks the wire format with plain data streams.
 */
@Timeout(20)
class SocketListenerTest {

    private ServerSocket server;
    private SocketListener client;
    private Socket peer;
    private DataInputStream peerIn;
    private DataOutputStream peerOut;

    @BeforeEach
    void connect() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client = new SocketListener();
        client.connect(InetAddress.getLoopbackAddress(), server.getLocalPort(), 5000);
        client.setSoTimeout(5000);
        peer = server.accept();
        peerIn = new DataInputStream(peer.getInputStream());
        peerOut = new DataOutputStream(peer.getOutputStream());
    }

    @AfterEach
    void close() throws IOException {
        client.close();
        peer.close();
        server.close();
    }

    @Test
    void xmlMessagesTravelAsOneFrameEach() throws Exception {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Service", "Query");
        request.addChild("Item").setText("größe < 5 & \"x\"");
        client.send(request);
        byte[] payload = new byte[peerIn.readInt()];
        peerIn.readFully(payload);
        assertEquals(request.toString(), new String(payload, StandardCharsets.UTF_8));

        writeFrame("<Response Status=\"ok\"><Item>größe</Item></Response>".getBytes(StandardCharsets.UTF_8));
        Tag response = client.getXmlMessage();
        assertEquals("ok", response.getAttribute("Status"));
        assertEquals("größe", response.getChild("Item").getText());
    }

    @Test
    void rawFramesAreCopiedUntilTheZeroLengthFrame() throws Exception {
        writeFrame("abc".getBytes(StandardCharsets.US_ASCII));
        writeFrame("de".getBytes(StandardCharsets.US_ASCII));
        writeFrame(new byte[0]);
        writeFrame("xyz".getBytes(StandardCharsets.US_ASCII));
        writeFrame(new byte[0]);
        peer.shutdownOutput();

        ByteArrayOutputStream first = new ByteArrayOutputStream();
        assertEquals(3, client.receiveMessage(first));
        assertEquals(2, client.receiveMessage(first));
        assertEquals(0, client.receiveMessage(first));
        assertEquals("abcde", first.toString(StandardCharsets.US_ASCII));

        ByteArrayOutputStream second = new ByteArrayOutputStream();
        client.streamData(second);
        assertEquals("xyz", second.toString(StandardCharsets.US_ASCII));
        assertEquals(-1, client.receiveMessage(second));
    }

    private void writeFrame(byte[] payload) throws IOException {
        peerOut.writeInt(payload.length);
        peerOut.write(payload);
        peerOut.flush();
    }
}
