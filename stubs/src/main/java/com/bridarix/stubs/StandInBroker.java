package com.bridarix.stubs;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

/**
 * A stand-in for the real broker that runs the domain, doing no database work. One JVM simulates a whole domain:
 * the entry broker on its port, one agent per further host on ports of their own, and one listener per simulated
 * database process, all on one address. Each speaks the wire format of the manager (framed XML messages, SRP-6a
 * or TLS handshake), and every answer is computed from the domain state it keeps in memory.
 *
 * <pre>
 * java -jar stubs-4.0-1-all.jar --password PW [--port N] [--domain NAME] [--user U] [--hosts N] [--address A]
 *      [--keystore FILE --storepass P [--storetype T]] [--database DB [--dbpassword PW]]
 * </pre>
 *
 * Tests start it with {@link #start(String...)} on port 0 and read the port with {@link #getPort()}.
 */
public final class StandInBroker implements AutoCloseable {

    private static final Logger logger = Logger.getLogger(StandInBroker.class.getName());

    /** The user database processes accept, with the database password. */
    static final String PROCESS_USER = "Cloud";

    private static final String USAGE = "usage: StandInBroker --password PW [--port N] [--domain NAME] [--user U]"
            + " [--hosts N] [--address A] [--keystore FILE --storepass P [--storetype T]]"
            + " [--database DB [--dbpassword PW]]";

    private int port = 48004;
    private String domainName = "domain";
    private String user = "domain";
    private String password;
    private int hosts = 2;
    private String address = "127.0.0.1";
    private String keystore;
    private String storepass;
    private String storetype = KeyStore.getDefaultType();
    private String database;
    private String databasePassword = "dbpass";

    private SimulatedDomain domain;
    private InetAddress bindAddress;
    private SSLContext tls;
    private final List<Listener> listeners = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, Listener> processListeners = new ConcurrentHashMap<>();

    private StandInBroker() {
    }

    public static void main(String[] args) throws Exception {
        StandInBroker broker;
        try {
            broker = start(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            System.exit(2);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(broker::close));
        // Every listener thread is a daemon: the JVM runs until it is stopped.
        new CountDownLatch(1).await();
    }

    /**
     * Starts a simulated domain from command-line options and prints the line
     * {@code StandInBroker listening on ADDRESS:PORT domain NAME}.
     *
     * @throws IllegalArgumentException for bad options
     */
    public static StandInBroker start(String... args) throws IOException {
        StandInBroker broker = new StandInBroker();
        broker.parse(args);
        try {
            broker.run();
        } catch (IOException | RuntimeException e) {
            broker.close();
            throw e;
        }
        System.out.println("StandInBroker listening on " + broker.address + ":" + broker.getPort()
                + " domain " + broker.domainName);
        System.out.flush();
        return broker;
    }

    /**
     * The port of the entry broker.
     */
    public int getPort() {
        return domain.getEntryBroker().port;
    }

    /**
     * Stops every listener and closes every connection.
     */
    @Override
    public void close() {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.close();
            }
            listeners.clear();
        }
    }

    private void parse(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("Missing value for " + option);
            }
            String value = args[++i];
            switch (option) {
                case "--port":
                    port = number(option, value, 0);
                    break;
                case "--domain":
                    domainName = value;
                    break;
                case "--user":
                    user = value;
                    break;
                case "--password":
                    password = value;
                    break;
                case "--hosts":
                    hosts = number(option, value, 1);
                    break;
                case "--address":
                    address = value;
                    break;
                case "--keystore":
                    keystore = value;
                    break;
                case "--storepass":
                    storepass = value;
                    break;
                case "--storetype":
                    storetype = value;
                    break;
                case "--database":
                    database = value;
                    break;
                case "--dbpassword":
                    databasePassword = value;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + option);
            }
        }
        if (password == null) {
            throw new IllegalArgumentException("--password is required");
        }
        if (keystore != null && storepass == null) {
            throw new IllegalArgumentException("--keystore needs --storepass");
        }
    }

    private static int number(String option, String value, int min) {
        try {
            int number = Integer.parseInt(value);
            if (number >= min) {
                return number;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("Bad value for " + option + ": " + value);
    }

    private void run() throws IOException {
        bindAddress = InetAddress.getByName(address);
        if (keystore != null) {
            tls = tlsContext();
        }
        domain = new SimulatedDomain(domainName);
        registerServices();
        String hostname = bindAddress.getHostName();
        String brokerId = null;
        for (int host = 1; host <= hosts; host++) {
            int peerPort = port == 0 || host == 1 ? port : port + host - 1;
            PeerService service = new PeerService();
            Listener listener = listen((host == 1 ? "broker" : "agent") + host, peerPort, user, password, service);
            alsoOnLocalHost(listener);
            String agentId = UUID.randomUUID().toString();
            String stableId = UUID.nameUUIDFromBytes((domainName + "/host" + host).getBytes(StandardCharsets.UTF_8))
                    .toString();
            brokerId = host == 1 ? agentId : brokerId;
            service.peer = new SimulatedDomain.Peer(agentId, stableId, address, listener.getPort(), hostname,
                    host == 1, brokerId);
            domain.addPeer(service.peer);
        }
        if (database != null) {
            domain.addDatabase(database, databasePassword);
            List<SimulatedDomain.Peer> peers = domain.getPeers();
            startProcess(SimulatedDomain.ProcessType.SM, database, peers.get(0));
            startProcess(SimulatedDomain.ProcessType.TE, database, peers.get(peers.size() > 1 ? 1 : 0));
        }
    }

    private Listener listen(String name, int listenPort, String listenUser, String listenPassword,
            Listener.Handler handler) throws IOException {
        Listener listener = new Listener(name, bindAddress, listenPort, listenUser, listenPassword, tls, handler);
        listeners.add(listener);
        return listener;
    }

    /**
     * The client replaces a peer's address 127.0.0.1 or localhost by the address of its own host name, which
     * need not be the loopback address; peers then listen there too.
     */
    private void alsoOnLocalHost(Listener listener) {
        if (!address.equals("127.0.0.1") && !address.equals("localhost")) {
            return;
        }
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            if (!localHost.equals(bindAddress)) {
                listener.bind(localHost, listener.getPort());
            }
        } catch (IOException e) {
            logger.warning("Cannot listen on the address of the local host name: " + e.getMessage());
        }
    }

    /**
     * The server's TLS context: its own key is the key entry of the keystore, and it trusts every certificate in
     * the keystore, those of key entries included.
     */
    private SSLContext tlsContext() throws IOException {
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore keys = KeyStore.getInstance(storetype);
            keys.load(in, storepass.toCharArray());
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            for (String alias : Collections.list(keys.aliases())) {
                if (keys.isCertificateEntry(alias)) {
                    trusted.setCertificateEntry(alias, keys.getCertificate(alias));
                } else if (keys.getCertificateChain(alias) != null) {
                    Certificate[] chain = keys.getCertificateChain(alias);
                    for (int i = 0; i < chain.length; i++) {
                        trusted.setCertificateEntry(alias + "#" + i, chain[i]);
                    }
                }
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, storepass.toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use keystore " + keystore + ": " + e.getMessage(), e);
        }
    }

    /**
     * Starts a simulated process of a database on a host: it gets a pid, a node id, a port of its own and the
     * state RUNNING, and the domain monitors hear of it.
     */
    SimulatedDomain.Process startProcess(SimulatedDomain.ProcessType type, String databaseName,
            SimulatedDomain.Peer host) throws IOException {
        int pid = domain.nextPid();
        long nodeId = domain.nextNodeId(databaseName);
        ProcessService service = new ProcessService();
        Listener listener = listen(type + " " + pid, 0, PROCESS_USER, domain.getDatabasePassword(databaseName),
                service);
        String archiveDir = type.isArchive()
                ? Paths.get(System.getProperty("java.io.tmpdir"), "standin", domainName, databaseName,
                        "archive-" + nodeId).toString()
                : null;
        service.process = new SimulatedDomain.Process(pid, nodeId, type, databaseName, host, listener.getPort(),
                domain.nextStartId(), archiveDir, "RUNNING");
        processListeners.put(pid, listener);
        domain.processStarted(service.process);
        return service.process;
    }

    /**
     * Ends a simulated process: its port closes and the domain monitors hear a ProcessExit.
     */
    void stopProcess(SimulatedDomain.Process process, int exitCode) {
        Listener listener = processListeners.remove(process.pid);
        if (listener != null) {
            listeners.remove(listener);
            listener.close();
        }
        domain.processExited(process, exitCode);
    }

    /**
     * One service of a peer's port (the entry broker's or an agent's): it reads nothing more than the request it is
     * given, and answers on the connection, usually with one reply.
     */
    interface PeerRequest {
        void serve(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException;
    }

    /**
     * One request addressed to a process through the domain monitor (the child of a ManagementRequest), keyed by
     * its Type; the answer is the child of the ManagementResponse.
     */
    interface ManagementRequest {
        Element answer(SimulatedDomain.Process process, Element request) throws IOException;
    }

    /**
     * One service of a process's own port.
     */
    interface ProcessRequest {
        void serve(SimulatedDomain.Process process, Element request, Connection connection) throws IOException;
    }

    /**
     * The handler registered for a request: under "SERVICE/KIND", where KIND is the request's Action, Type,
     * Process or RequestType attribute or the name of its first child (the first of these that has a handler),
     * else under the service name alone.
     */
    private static <T> T lookup(Map<String, T> handlers, String service, Element request) {
        List<String> kinds = new ArrayList<>();
        for (String attribute : new String[] {"Action", "Type", "Process", "RequestType"}) {
            kinds.add(request.get(attribute));
        }
        kinds.add(request.getChildren().isEmpty() ? null : request.getChildren().get(0).getName());
        for (String kind : kinds) {
            T handler = kind == null ? null : handlers.get(service + "/" + kind);
            if (handler != null) {
                return handler;
            }
        }
        return handlers.get(service);
    }

    /** Peer services by service name. */
    private final Map<String, PeerRequest> peerServices = new ConcurrentHashMap<>();

    /** Management requests by Type. */
    private final Map<String, ManagementRequest> managementRequests = new ConcurrentHashMap<>();

    /** Process services by service name. */
    private final Map<String, ProcessRequest> processServices = new ConcurrentHashMap<>();

    /**
     * Registers what each port answers, under the keys {@link #lookup} reads. Each group of services lives in a
     * class of its own.
     */
    private void registerServices() {
        peerServices.put("Identity", (peer, request, connection) -> connection.send(domain.identity(peer)));
        peerServices.put("Health", (peer, request, connection) -> connection.send(domain.health(peer)));
        peerServices.put("License", new LicenseService(domain)::serve);
        processServices.put("Monitor", (process, request, connection) -> {
            while (true) {
                Element message = connection.receive();
                logger.fine(process.type + " " + process.pid + " monitor: ignored " + message.getName());
            }
        });
        // Inspecting the domain
        // Database processes
        // Managed databases, templates, archive locations and the enforcer
        // Domain configuration, licence, administrators, certificates, alarms, metrics, eviction
        // Hot copy, prune snapshots, capture and restart
        // Streaming
        // Diagnose
    }

    SimulatedDomain getDomain() {
        return domain;
    }

    /**
     * The services of a peer's port. The entry broker serves the domain monitor; every service registered in
     * {@link #registerServices()} is answered on every peer's port.
     */
    private final class PeerService implements Listener.Handler {
        private SimulatedDomain.Peer peer;

        @Override
        public void serve(Connection connection, String handshakeService) throws IOException {
            Element request = connection.receive();
            String service = request.get("Service", handshakeService);
            PeerRequest handler = lookup(peerServices, service, request);
            if (service.equals("Monitor") && request.isNamed("Connect") && peer == domain.getEntryBroker()) {
                serveDomainMonitor(connection);
            } else if (handler != null) {
                handler.serve(peer, request, connection);
            } else {
                connection.send(Handshake.error("Unsupported service " + service));
            }
        }
    }

    /**
     * The domain monitor: the Status first, then events as the domain changes, and an answer to each management
     * request that asks for one (it carries a RequestId).
     */
    private void serveDomainMonitor(Connection connection) throws IOException {
        domain.addMonitor(connection);
        try {
            while (true) {
                Element message = connection.receive();
                if (!message.isNamed("ManagementRequest")) {
                    logger.fine("domain monitor: ignored " + message.getName());
                    continue;
                }
                Element response = manage(message);
                String requestId = message.get("RequestId");
                if (requestId != null) {
                    response.set("ResponseId", requestId);
                    connection.send(response);
                }
            }
        } finally {
            domain.removeMonitor(connection);
        }
    }

    /**
     * Answers a request addressed to a process through the domain monitor.
     */
    private Element manage(Element message) {
        Element response = new Element("ManagementResponse");
        List<Element> children = message.getChildren();
        String pid = message.get("ProcessId", "");
        SimulatedDomain.Process process = pid.matches("\\d{1,9}") ? domain.getProcess(Integer.parseInt(pid)) : null;
        if (children.isEmpty()) {
            response.add(Handshake.error("Empty management request"));
        } else if (process == null) {
            response.add(Handshake.error("Unknown process " + pid));
        } else {
            Element request = children.get(0);
            String type = request.get("Type", request.getName());
            ManagementRequest handler = managementRequests.get(type);
            try {
                response.add(handler == null ? Handshake.error("Unsupported request " + type)
                        : handler.answer(process, request));
            } catch (IOException | RuntimeException e) {
                response.add(Handshake.error(String.valueOf(e.getMessage())));
            }
        }
        return response;
    }

    /**
     * The services of a process's port, as registered in {@link #registerServices()}.
     */
    private final class ProcessService implements Listener.Handler {
        private SimulatedDomain.Process process;

        @Override
        public void serve(Connection connection, String handshakeService) throws IOException {
            Element request = connection.receive();
            String service = request.get("Service", handshakeService);
            ProcessRequest handler = lookup(processServices, service, request);
            if (handler == null) {
                connection.send(Handshake.error("Unsupported service " + service));
                return;
            }
            handler.serve(process, request, connection);
        }
    }
}
