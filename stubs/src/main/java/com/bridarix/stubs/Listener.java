package com.bridarix.stubs;

import javax.net.ssl.SSLContext;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One endpoint of the stand-in's simulated domain (the entry broker, an agent or a database process): a server socket
 * that accepts connections, runs the handshake with its users and passwords on each, then hands the connection and the
 * service the client named to its handler, each connection on its own thread.
 */
final class Listener {

    private static final Logger logger = Logger.getLogger(Listener.class.getName());

    /** How long a client may take over the handshake. */
    private static final int HANDSHAKE_TIMEOUT = 30000;

    /**
     * What an endpoint does with a connection once the handshake is done. The connection is closed when this
     * returns.
     */
    interface Handler {
        void serve(Connection connection, String service) throws IOException;
    }

    private final String name;

    /** The password of each user this endpoint accepts, null for any other user. */
    private final Function<String, String> passwords;

    private final SSLContext tls;

    private final Handler handler;

    private final List<ServerSocket> serverSockets = new CopyOnWriteArrayList<>();

    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();

    private volatile boolean closed;

    /**
     * Binds the address and port (0 = any free port) and starts accepting.
     */
    Listener(String name, InetAddress address, int port, String user, String password, SSLContext tls,
            Handler handler) throws IOException {
        this(name, address, port, requestUser -> requestUser.equals(user) ? password : null, tls, handler);
    }

    /**
     * Binds the address and port (0 = any free port) and starts accepting the users the function knows, each
     * with the password it gives (looked up at each handshake, so accounts may come and go).
     */
    Listener(String name, InetAddress address, int port, Function<String, String> passwords, SSLContext tls,
            Handler handler) throws IOException {
        this.name = name;
        this.passwords = passwords;
        this.tls = tls;
        this.handler = handler;
        bind(address, port);
    }

    int getPort() {
        return serverSockets.get(0).getLocalPort();
    }

    /**
     * Accepts on one more address, on the same port.
     */
    void bind(InetAddress address, int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port));
        serverSockets.add(serverSocket);
        Thread thread = new Thread(() -> acceptLoop(serverSocket), name + " " + address.getHostAddress() + ":"
                + serverSocket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop(ServerSocket serverSocket) {
        while (!closed) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (!closed) {
                    logger.log(Level.WARNING, name + ": accept failed", e);
                }
                return;
            }
            Thread thread = new Thread(() -> serve(socket), name + " connection " + socket.getRemoteSocketAddress());
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void serve(Socket socket) {
        try (Connection connection = new Connection(socket)) {
            connections.add(connection);
            try {
                connection.setSoTimeout(HANDSHAKE_TIMEOUT);
                String service;
                try {
                    service = Handshake.accept(connection, passwords, tls);
                } catch (IOException e) {
                    logger.info(name + ": refused " + connection.getRemote() + ": " + e);
                    return;
                }
                connection.setSoTimeout(0);
                handler.serve(connection, service);
            } finally {
                connections.remove(connection);
            }
        } catch (EOFException | SocketException e) {
            logger.fine(name + ": connection ended: " + e);
        } catch (IOException | RuntimeException e) {
            logger.log(Level.FINE, name + ": connection failed", e);
        }
    }

    /**
     * Stops accepting and closes every open connection.
     */
    void close() {
        closed = true;
        for (ServerSocket serverSocket : serverSockets) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                logger.log(Level.FINE, name + ": close failed", e);
            }
        }
        for (Connection connection : connections) {
            connection.close();
        }
    }
}
