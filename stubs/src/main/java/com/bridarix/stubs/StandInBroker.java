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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A stand-in for the real broker that runs the domain, doing no database work. One JVM simulates a whole domain:
 * the entry broker on its port, further brokers and agents on ports of their own, and one listener per simulated
 * database process, all on one address. Each speaks the wire format of the manager (framed XML messages, SRP-6a
 * or TLS handshake), and every answer is computed from the domain state it keeps in memory.
 *
 * <pre>
 * java -jar stubs-4.0-1-all.jar --password PW [--port N] [--domain NAME] [--user U] [--hosts N] [--brokers N]
 *      [--address A]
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
            + " [--hosts N] [--brokers N] [--address A] [--keystore FILE --storepass P [--storetype T]]"
            + " [--database DB [--dbpassword PW]]";

    private int port = 48004;
    private String domainName = "domain";
    private String user = "domain";
    private String password;
    private int hosts = 2;
    /** How many of the hosts are brokers, the entry broker first; the others are agents of the entry broker. */
    private int brokers = 1;
    private String address = "127.0.0.1";
    private String keystore;
    private String storepass;
    private String storetype = KeyStore.getDefaultType();
    private String database;
    private String databasePassword = "dbpass";

    private SimulatedDomain domain;
    /** The streams of the stand-in, stopped with it. */
    private StreamingService streaming;
    /** The Monitor service of the processes' own ports. */
    private ProcessMonitorService processMonitor;
    private InetAddress bindAddress;
    private SSLContext tls;
    private final List<Listener> listeners = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, Listener> processListeners = new ConcurrentHashMap<>();

    /** Runs the simulation's later steps, one at a time. */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in simulation");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Listener> peerListeners = new ConcurrentHashMap<>();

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
        timer.shutdownNow();
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.close();
            }
            listeners.clear();
        }
        if (streaming != null) {
            streaming.close();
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
                case "--brokers":
                    brokers = number(option, value, 1);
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
        if (brokers > hosts) {
            throw new IllegalArgumentException("--brokers " + brokers + " is more than --hosts " + hosts);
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
        domain.putAccount(user, password);
        domain.setTlsEnabled(tls != null);
        registerServices();
        String hostname = bindAddress.getHostName();
        String entryBrokerId = null;
        for (int host = 1; host <= hosts; host++) {
            boolean broker = host <= brokers;
            int peerPort = port == 0 || host == 1 ? port : port + host - 1;
            PeerService service = new PeerService();
            // Every peer accepts each domain administrator.
            Listener listener = new Listener((broker ? "broker" : "agent") + host, bindAddress, peerPort,
                    domain::getAccountPassword, tls, service);
            listeners.add(listener);
            alsoOnLocalHost(listener);
            String agentId = UUID.randomUUID().toString();
            String stableId = "uuid:" + UUID.nameUUIDFromBytes((domainName + "/host" + host).getBytes(StandardCharsets.UTF_8));
            entryBrokerId = host == 1 ? agentId : entryBrokerId;
            service.peer = new SimulatedDomain.Peer(agentId, stableId, address, listener.getPort(), hostname,
                    broker, broker ? agentId : entryBrokerId);
            peerListeners.put(agentId, listener);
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
     * Starts a simulated process of a database on a host in the state RUNNING, an SM or SSM with an archive
     * directory of its own under the temporary directory.
     */
    SimulatedDomain.Process startProcess(SimulatedDomain.ProcessType type, String databaseName,
            SimulatedDomain.Peer host) throws IOException {
        return startProcess(type, databaseName, host, domain.nextStartId(), null, "RUNNING",
                Collections.emptyMap());
    }

    /**
     * Starts a simulated process of a database on a host: it gets a pid, a node id and a port of its own, and the
     * domain monitors hear of it with a NewProcess event that carries the start id.
     *
     * @param archiveDir the archive of an SM or SSM; null for a directory of its own under the temporary directory
     * @param state the state it starts in
     * @param options the options it was started with, by name without the leading "--"
     */
    SimulatedDomain.Process startProcess(SimulatedDomain.ProcessType type, String databaseName,
            SimulatedDomain.Peer host, long startId, String archiveDir, String state, Map<String, String> options)
            throws IOException {
        int pid = domain.nextPid();
        long nodeId = domain.nextNodeId(databaseName);
        ProcessService service = new ProcessService();
        Listener listener = listen(type + " " + pid, 0, PROCESS_USER, domain.getDatabasePassword(databaseName),
                service);
        if (type.isArchive() && archiveDir == null) {
            archiveDir = Paths.get(System.getProperty("java.io.tmpdir"), "standin", domainName, databaseName,
                    "archive-" + nodeId).toString();
        }
        service.process = new SimulatedDomain.Process(pid, nodeId, type, databaseName, host, listener.getPort(),
                startId, type.isArchive() ? archiveDir : null, state);
        service.process.options.putAll(options);
        processListeners.put(pid, listener);
        domain.processStarted(service.process);
        return service.process;
    }

    /**
     * Runs a step of the simulation that many milliseconds from now, e.g. after the reply that announces it has
     * gone out. Steps run one at a time, in the order they fall due.
     */
    void later(long millis, Runnable step) {
        timer.schedule(() -> {
            try {
                step.run();
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "simulation step failed", e);
            }
        }, millis, TimeUnit.MILLISECONDS);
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
     * Shuts a peer down: the domain monitors hear a BrokerExit, then its port closes with every connection to it.
     */
    void stopPeer(SimulatedDomain.Peer peer) {
        domain.peerExited(peer);
        Listener listener = peerListeners.remove(peer.agentId);
        if (listener != null) {
            listeners.remove(listener);
            listener.close();
        }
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
        // Inspecting the domain
        peerServices.put("Configuration/GetProperties", new HostPropertiesService(domain)::getProperties);
        TagService tags = new TagService(domain);
        peerServices.put("Tag/SetHostTags", tags::setHostTags);
        peerServices.put("Tag/DeleteHostTags", tags::deleteHostTags);
        DomainStateService domainState = new DomainStateService(domain);
        peerServices.put("DomainState/List", domainState::list);
        peerServices.put("DomainState/RemoveProcess", domainState::removeProcess);
        peerServices.put("DomainState/RemoveHost", domainState::removeHost);
        peerServices.put("DomainState/RemoveHostProcesses", domainState::removeHostProcesses);
        MembershipService membership = new MembershipService(this, domainState);
        peerServices.put("Manager/Unreachable", membership::unreachable);
        peerServices.put("Manager/Deprovision", membership::deprovision);
        peerServices.put("EventingService/GetStatsSnapshot", new StatsSnapshotService(this)::getStatsSnapshot);
        // Database processes
        DatabaseProcesses processes = new DatabaseProcesses(this);
        managementRequests.put("NodeResponsiveness", processes::nodeResponsiveness);
        managementRequests.put("Configuration", processes::configuration);
        managementRequests.put("Summary", processes::summary);
        peerServices.put("ProcessStart/server", processes::processStart);
        peerServices.put("ProcessStop", processes::processStop);
        peerServices.put("Manager/ShutdownHost", processes::shutdownHost);
        peerServices.put("ChorusManagement/Quiesce", processes::quiesce);
        peerServices.put("ChorusManagement/Unquiesce", processes::unquiesce);
        peerServices.put("ChorusManagement/UpdateConfiguration", processes::updateConfiguration);
        peerServices.put("ChorusManagement/RequestGarbageCollection", processes::requestGarbageCollection);
        peerServices.put("ChorusManagement/DeleteStorageGroup", processes::deleteStorageGroup);
        managementRequests.put("Shutdown", processes::shutdown);
        managementRequests.put("Memory", processes::memory);
        managementRequests.put("DbVersion", processes::dbVersion);
        managementRequests.put("Upgrade", processes::upgrade);
        managementRequests.put("StorageGroups", processes::storageGroups);
        managementRequests.put("AddStorageGroup", processes::addStorageGroup);
        managementRequests.put("RemoveStorageGroup", processes::removeStorageGroup);
        // Managed databases, templates, archive locations and the enforcer
        DescriptionService descriptions = new DescriptionService(this);
        peerServices.put("Description/ListDescriptions", descriptions.answer(descriptions::listDescriptions));
        peerServices.put("Description/GetDescription", descriptions.answer(descriptions::getDescription));
        peerServices.put("Description/CreateDescription", descriptions.answer(descriptions::createDescription));
        peerServices.put("Description/UpdateDescription", descriptions.answer(descriptions::updateDescription));
        peerServices.put("Description/RestoreDescription", descriptions.answer(descriptions::restoreDescription));
        peerServices.put("Description/DeleteDescription", descriptions.answer(descriptions::deleteDescription));
        peerServices.put("Description/StartDescription", descriptions.answer(descriptions::startDescription));
        peerServices.put("Description/StopDescription", descriptions.answer(descriptions::stopDescription));
        peerServices.put("Description/ListTemplates", descriptions.answer(descriptions::listTemplates));
        peerServices.put("Description/GetTemplate", descriptions.answer(descriptions::getTemplate));
        peerServices.put("Description/CreateTemplate", descriptions.answer(descriptions::createTemplate));
        peerServices.put("Description/UpdateTemplate", descriptions.answer(descriptions::updateTemplate));
        peerServices.put("Description/DeleteTemplate", descriptions.answer(descriptions::deleteTemplate));
        peerServices.put("Description/UpdateDefaultTemplates",
                descriptions.answer(descriptions::updateDefaultTemplates));
        peerServices.put("Description/AddArchiveLocation", descriptions.answer(descriptions::addArchiveLocation));
        peerServices.put("Description/RemoveArchiveLocation",
                descriptions.answer(descriptions::removeArchiveLocation));
        peerServices.put("Description/RemovePeerArchiveLocations",
                descriptions.answer(descriptions::removePeerArchiveLocations));
        peerServices.put("Description/EnableEnforcer", descriptions.answer(descriptions::enableEnforcer));
        peerServices.put("Description/DisableEnforcer", descriptions.answer(descriptions::disableEnforcer));
        peerServices.put("Description/GetDisabledEnforcer", descriptions.answer(descriptions::getDisabledEnforcer));
        // Domain configuration, licence, administrators, certificates, alarms, metrics, eviction
        ConfigurationService configuration = new ConfigurationService(domain);
        peerServices.put("Configuration/Set", configuration::set);
        peerServices.put("Configuration/Get", configuration::get);
        peerServices.put("Configuration/SetConfig", configuration::setConfig);
        peerServices.put("Configuration/GetConfig", configuration::getConfig);
        peerServices.put("Configuration/GetConfigs", configuration::getConfigs);
        peerServices.put("Configuration/SetConfigs", configuration::setConfigs);
        peerServices.put("Account", new AccountService(domain)::serve);
        EventingRequests eventing = new EventingRequests(this);
        peerServices.put("EventingService/WriteAlarmDef", eventing::writeAlarmDef);
        peerServices.put("EventingService/GetAlarmDefs", eventing::getAlarmDefs);
        peerServices.put("EventingService/DelAlarmDefs", eventing::delAlarmDefs);
        peerServices.put("EventingService/GetMetricKeys", eventing::getMetricKeys);
        peerServices.put("ChorusManagement/EvictNodes", new EvictionService(this)::serve);
        // Hot copy, prune snapshots, capture and restart
        HotCopyService hotCopy = new HotCopyService(this, processes);
        processes.addSummaryPart(hotCopy::summary);
        managementRequests.put("InitiateHotCopy", hotCopy::initiateHotCopy);
        managementRequests.put("InitiateHotCopyV2", hotCopy::initiateHotCopyV2);
        managementRequests.put("InitiatePruneSnapshots", hotCopy::initiatePruneSnapshots);
        peerServices.put("ProcessStart/archiveHistory", hotCopy::archiveHistory);
        peerServices.put("ChorusManagement/Validate", new ValidationService(this)::validate);
        // Streaming
        peerServices.put("Manager/GetDatabaseCredentials", new CredentialsService(domain)::serve);
        streaming = new StreamingService(domain);
        peerServices.put("HostStats", streaming::serveHostStats);
        peerServices.put("EventingService", streaming::serveEventing);
        processMonitor = new ProcessMonitorService(streaming);
        processServices.put("Monitor", processMonitor::serve);
        managementRequests.put("Trace", processMonitor::trace);
        // Diagnose
        DiagnoseService diagnose = new DiagnoseService(domain, domainState);
        peerServices.put("ProcessStart/diagnose", diagnose::diagnose);
        peerServices.put("ProcessStart/sysinfo", diagnose::sysinfo);
        peerServices.put("ProcessStart/sysdeps", diagnose::sysdeps);
        peerServices.put("ProcessStart/logs", diagnose::logs);
        peerServices.put("ProcessStart/binary", diagnose::binary);
        peerServices.put("ProcessStart/coredump", diagnose::coredump);
        peerServices.put("DebugConsole/RaftDump", diagnose::raftDump);
        peerServices.put("DebugConsole/LogString", diagnose::logString);
        peerServices.put("DomainState/ShowStateMachineState", diagnose::showStateMachines);
        processServices.put("Admin", diagnose::processAdmin);
        processServices.put("Query/Instrumentation", diagnose::instrumentation);
    }

    SimulatedDomain getDomain() {
        return domain;
    }

    ProcessMonitorService getProcessMonitor() {
        return processMonitor;
    }

    StreamingService getStreaming() {
        return streaming;
    }

    /**
     * The services of a peer's port. Each broker serves the domain monitor; every service registered in
     * {@link #registerServices()} is answered on every peer's port.
     */
    private final class PeerService implements Listener.Handler {
        private SimulatedDomain.Peer peer;

        @Override
        public void serve(Connection connection, String handshakeService) throws IOException {
            Element request = connection.receive();
            String service = request.get("Service", handshakeService);
            PeerRequest handler = lookup(peerServices, service, request);
            if (service.equals("Monitor") && request.isNamed("Connect") && peer.broker) {
                serveDomainMonitor(connection, peer);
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
    private void serveDomainMonitor(Connection connection, SimulatedDomain.Peer broker) throws IOException {
        domain.addMonitor(connection, broker);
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
