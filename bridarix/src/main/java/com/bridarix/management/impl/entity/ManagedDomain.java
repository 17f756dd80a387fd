/*
 * Client-side handle on one domain: it joins through an entry broker and keeps local maps of
 * peers, active databases, descriptions and templates, which the listener callbacks keep up to
 * date, while most public operations send a Request tag to a named broker service. The constructor
 * passes the inner DomainListenerImpl to ConnectedBroker.connectToBroker, and its callbacks record
 * the entry broker, add and drop peers and processes, and store description and template events.
 * Every request goes through the sendMessage overloads, which end in a one-off ClientSession to
 * the entry broker unless another address is given. Description and template reads first wait on a
 * latch that the first finished status update releases, then answer from the local maps once the
 * initial description sync has been signalled, and otherwise ask the broker. Description and
 * template writes can block until the matching event arrives, using per-name monitor objects kept
 * in the pending maps.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.agent.TLSHealthInfo;
import com.bridarix.descriptions.Description;
import com.bridarix.descriptions.DisabledEnforcerInfo;
import com.bridarix.descriptions.Template;
import com.bridarix.impl.descriptions.DescriptionImpl;
import com.bridarix.impl.descriptions.TemplateImpl;
import com.bridarix.impl.stats.AlarmDef;
import com.bridarix.impl.stats.metrics.MetricBreakdownSeriesImpl;
import com.bridarix.impl.stats.metrics.MetricRequestImpl;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.impl.xml.TagUtils;
import com.bridarix.management.entity.Administrator;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Broker;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.DatabaseListener;
import com.bridarix.management.entity.DbDescription;
import com.bridarix.management.entity.DbTemplate;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.entity.DomainListener;
import com.bridarix.management.entity.DomainServerConfigStats;
import com.bridarix.management.entity.DomainState;
import com.bridarix.management.entity.License;
import com.bridarix.management.entity.PeerListener;
import com.bridarix.management.entity.Process;
import com.bridarix.stats.metrics.Metric;
import com.bridarix.stats.metrics.MetricPoint;
import com.bridarix.stats.metrics.MetricRequest;
import com.bridarix.stats.metrics.Range;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManagedDomain extends AbstractAlarmingEntity implements Domain {

    protected final static Logger logger = Logger.getLogger(ManagedDomain.class.getName());

    /**
     * Timeout used by the archive-location calls and as the connect timeout in getPeerConnection;
     * the timeout messages built from it report milliseconds, for example "Timeout expired (3000
     * ms)".
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    /**
     * May be null, because the shorter constructors pass null; it is handed to every
     * ClientSession.callService and to every broker reconnect attempt.
     */
    private final SecureSocketListener.SecureIdentity identity;
    /**
     * Empty until the first statusUpdateStarting callback stores the broker that reports status. A
     * successful reconnect in peerEnded replaces it. getName, toString and every default-address
     * sendMessage read it.
     */
    private final AtomicReference<Broker> entryBrokerRef = new AtomicReference<Broker>();
    /**
     * Peers keyed by agent id. peerAvailable fills it, peerEnded removes entries, and it is
     * cleared when the entry broker is lost.
     */
    private final Map<String, Agent> peers = new ConcurrentHashMap<String, Agent>();
    /**
     * Second index over the same agents, keyed by address and port. It is filled both by
     * peerAvailable and lazily by getPeerByAddr, and peerEnded removes every key whose agent has
     * the ended id.
     */
    private final Map<InetSocketAddress, Agent> peersByAddr = new ConcurrentHashMap<InetSocketAddress, Agent>();
    /**
     * Wrapper listener that was given to the broker connection; disconnect also calls it directly
     * to produce end events for every process and peer it still knows.
     */
    private final DomainListener domainListener;
    /**
     * Kept so that reconnect attempts after losing the entry broker use the same connect timeout
     * as the first connection.
     */
    private final int connectTimeout;
    /**
     * A database stays here while it has processes: processAvailable creates it for the first
     * process, and processEnded removes it once the database reports itself inactive.
     */
    private final ConcurrentMap<String, ManagedDatabase> databases = new ConcurrentHashMap<String, ManagedDatabase>();
    /**
     * Local copy of descriptions fed by description events; it is consulted only after
     * descriptionNotificationsEnabled is true.
     */
    private final ConcurrentMap<String, Description> descriptions = new ConcurrentHashMap<String, Description>();
    /**
     * Local copy of templates fed by template events, read under the same condition as
     * descriptions.
     */
    private final ConcurrentMap<String, Template> templates = new ConcurrentHashMap<String, Template>();
    /**
     * Maps a database name to the monitor object that description writers wait on; an entry means
     * a write for that name is still waiting for its event.
     */
    private final ConcurrentMap<String, Object> pendingDescriptions = new ConcurrentHashMap<String, Object>();
    /**
     * Same as pendingDescriptions but for template names; sendRequest and notifyMonitor tell the
     * two apart by identity.
     */
    private final ConcurrentMap<String, Object> pendingTemplates = new ConcurrentHashMap<String, Object>();
    /**
     * Count of one, so the first statusUpdateFinished releases every waiter and later updates
     * change nothing.
     */
    private final CountDownLatch statusUpdated = new CountDownLatch(1);
    /**
     * Becomes true when descriptionCreated receives null, which marks the end of the initial sync.
     * No code shown here sets it back to false.
     */
    private volatile boolean descriptionNotificationsEnabled = false;
    /**
     * Concurrent queues let listeners be added while events are being dispatched over them; the
     * delegated listener passed to the constructor is put in both queues.
     */
    private final Collection<PeerListener> peerListeners = new ConcurrentLinkedQueue<PeerListener>();
    private final Collection<DatabaseListener> dbListeners = new ConcurrentLinkedQueue<DatabaseListener>();
    /**
     * Holds the most recent report from statusReported, null until one arrives.
     */
    private final AtomicReference<DomainServerConfigStats> serverConfigLastReport = new AtomicReference<DomainServerConfigStats>(
            null);
    /**
     * Holds the latest TLS health report, null until tlsHealthInfoReported runs.
     */
    private final AtomicReference<TLSHealthInfo> healthInfo = new AtomicReference<TLSHealthInfo>(null);
    /**
     * Set true only after connectToBroker returns and cleared by disconnect or by losing the entry
     * broker. A successful reconnect sets it true again.
     */
    private volatile boolean connected = false;

    /**
     * Uses Agent.REGISTRATION_PORT as the port; the connect timeout ends up 0 and the identity
     * null along this chain.
     */
    public ManagedDomain(String entryAddress) throws IOException {
        this(entryAddress, Agent.REGISTRATION_PORT);
    }

    public ManagedDomain(String entryAddress, int port) throws IOException {
        // InetAddress.getByName resolves the host name here, and a failed lookup surfaces as
        // UnknownHostException, which is an IOException.
        this(InetAddress.getByName(entryAddress), port);
    }

    public ManagedDomain(InetAddress entryAddress) throws IOException {
        this(entryAddress, Agent.REGISTRATION_PORT);
    }

    public ManagedDomain(InetAddress entryAddress, int port) throws IOException {
        this(entryAddress, port, null);
    }

    public ManagedDomain(InetAddress entryAddress, DomainListener delegatedListener) throws IOException {
        this(entryAddress, Agent.REGISTRATION_PORT, delegatedListener);
    }

    public ManagedDomain(InetAddress entryAddress, int port, DomainListener delegatedListener) throws IOException {
        this(entryAddress, port, null, delegatedListener);
    }

    public ManagedDomain(InetAddress entryAddress, int port, SecureSocketListener.SecureIdentity identity,
            DomainListener delegatedListener) throws IOException {
        this(entryAddress, port, identity, delegatedListener, 0);
    }

    /**
     * Full constructor that the others chain to: it registers the listeners, builds the wrapper,
     * connects, and only then marks the domain connected, so a failing connect leaves no usable
     * object.
     */
    public ManagedDomain(InetAddress entryAddress, int port, SecureSocketListener.SecureIdentity identity,
            DomainListener delegatedListener, int connectTimeout) throws IOException {
        this.identity = identity;
        this.connectTimeout = connectTimeout;
        // Listeners are registered before connecting so that peer and process events raised during
        // the initial connect already reach the delegated listener through the queues.
        if (delegatedListener != null) {
            peerListeners.add(delegatedListener);
            dbListeners.add(delegatedListener);
        }
        domainListener = new DomainListenerImpl(delegatedListener);
        // The returned connection object is not kept; entryBrokerRef is filled later by the
        // statusUpdateStarting callback.
        ConnectedBroker.connectToBroker(entryAddress, port, this, domainListener, identity, connectTimeout);
        connected = true;
    }

    /**
     * Reads the name from the current entry broker, so it depends on statusUpdateStarting having
     * stored one.
     */
    @Override
    public String getName() {
        return entryBrokerRef.get().getDomainName();
    }

    @Override
    public void addPeerListener(PeerListener listener) {
        peerListeners.add(listener);
    }

    @Override
    public Set<Agent> getPeers() {
        // Returns a copy, so callers can iterate while peers arrive or leave.
        return new HashSet<Agent>(peers.values());
    }

    @Override
    public Agent getPeer(String id) {
        return peers.get(id);
    }

    /**
     * Reports a peer to the Manager service. A null reply, a reply not named
     * UnreachableRequestAck, or a reply with an Error attribute each become an IOException, which
     * is only logged, so the caller never sees a failure.
     */
    @Override
    public void unreachable(Agent peer) {
        Tag message = TagFactory.createTag("Request");
        message.addAttribute("Type", "Unreachable");
        message.addAttribute("AgentId", peer.getId());
        try {
            Tag response = this.sendMessage("Manager", message);
            if (response == null) {
                throw new IOException("Empty Unreachable reply");
            } else if (!response.isNamed("UnreachableRequestAck")) {
                throw new IOException("invalid Unreachable reply" + response.getName());
            } else {
                String errString = response.getAttribute("Error", null);
                if (errString != null) {
                    throw new IOException(errString);
                }
            }
        } catch (IOException e) {
            logger.warning(String.format("Unreachable request failed, peer [%s]: %s", peer, e.getMessage()));
        }
    }

    /**
     * Same three reply checks as unreachable, but the failure is rethrown with the server id
     * added, for example "Deprovision request failed, ServerId [7]: <error text>".
     */
    @Override
    public void deprovision(long serverId) throws IOException {
        Tag message = TagFactory.createTag("Request");
        message.addAttribute("Type", "Deprovision");
        message.addAttribute("ServerId", serverId);

        try {
            Tag response = this.sendMessage("Manager", message);
            if (response == null) {
                throw new IOException("Empty Deprovision reply");
            } else if (!response.isNamed("DeprovisionResponse")) {
                throw new IOException("invalid Deprovision reply" + response.getName());
            } else {
                String errString = response.getAttribute("Error", null);
                if (errString != null) {
                    throw new IOException(errString);
                }
            }
        } catch (IOException e) {
            throw new IOException(String.format("Deprovision request failed, ServerId [%d]: %s", serverId,
                    e.getMessage()));
        }
    }

    @Override
    public void addDatabaseListener(DatabaseListener listener) {
        dbListeners.add(listener);
    }

    /**
     * Both branches return a fresh mutable set, so callers never hold a live view of the database
     * map.
     */
    @Override
    public Set<Database> getDatabases() {
        if (databases.isEmpty()) {
            return new HashSet<Database>();
        } else {
            return new HashSet<Database>(databases.values());
        }
    }

    @Override
    public Database getDatabase(String name) {
        return databases.get(name);
    }

    /**
     * When already disconnected it still tries to drop a known broker connection, ignoring runtime
     * errors, and then throws IllegalStateException. Otherwise it clears the flag before anything
     * else. Because peerEnded only tries to reconnect while connected is true, clearing it first
     * stops the end events below from reconnecting.
     */
    @Override
    public void disconnect() {
        if (!connected) {
            if (entryBrokerRef.get() != null) {
                try {
                    entryBrokerRef.get().disconnect();
                } catch (RuntimeException e) {
                    // Ignore
                }
            }
            throw new IllegalStateException("Domain is not connected");
        }
        connected = false;
        entryBrokerRef.get().disconnect();
        // Each processEnded goes through the wrapper, which may remove the database from the map
        // while this loop runs; iterators of ConcurrentHashMap views tolerate that.
        for (Database db : databases.values()) {
            for (Process p : db.getProcesses()) {
                domainListener.processEnded(p, null);
            }
        }
        // peerEnded removes each peer from the map being iterated, which the concurrent map
        // allows, and tells every peer listener.
        for (Agent peer : peers.values()) {
            domainListener.peerEnded(peer);
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public Agent getEntryBroker() {
        return entryBrokerRef.get();
    }

    /**
     * The value travels as the tag text and the reply is ignored; "Set" and "Get" differ from
     * "SetConfig" and "GetConfig" below only in the Action the service receives.
     */
    @Override
    public void setConfigurationValue(String name, String value) throws IOException {
        Tag message = TagFactory.createTag("Request");
        message.setAttribute("Action", "Set");
        message.setAttribute("Name", name);
        message.setText(value);

        this.sendMessage("Configuration", message);
    }

    @Override
    public String getConfigurationValue(String name) throws IOException {
        Tag message = TagFactory.createTag("Request");
        message.setAttribute("Action", "Get");
        message.setAttribute("Name", name);
        Tag response = this.sendMessage("Configuration", message);
        // The value comes back as the reply's text.
        return response.getText();
    }

    @Override
    public void setDomainConfigurationValue(String name, String value) throws IOException {
        Tag message = TagFactory.createTag("Request");
        message.setAttribute("Action", "SetConfig");
        message.setAttribute("Name", name);
        message.setText(value);

        this.sendMessage("Configuration", message);
    }

    @Override
    public String getDomainConfigurationValue(String name) throws IOException {
        Tag message = TagFactory.createTag("Request");
        message.setAttribute("Action", "GetConfig");
        message.setAttribute("Name", name);
        Tag response = this.sendMessage("Configuration", message);
        return response.getText();
    }

    /**
     * The reply is handed to TagUtils.asMap with "Key" as the key attribute name.
     */
    @Override
    public Map<String, String> getDomainConfigurationValues(String prefix) throws IOException {
        Tag message = TagFactory.createTag("Request");
        message.setAttribute("Action", "GetConfigs");
        message.setAttribute("Prefix", prefix);
        return TagUtils.asMap(sendMessage("Configuration", message), "Key");
    }

    @Override
    public int setDomainConfigurationValues(Map<String, String> entries, boolean putIfAbsent) throws IOException {
        Tag message = TagFactory.createTag("Request");
        message.setAttribute("Action", "SetConfigs");
        message.setAttribute("PutIfAbsent", putIfAbsent);
        // Entries are encoded through TagUtils.mapAsTag into a Configurations child with one
        // Configuration element per entry and a Key attribute.
        Tag config = TagUtils.mapAsTag(entries, "Configurations", "Configuration", "Key");
        message.addChild(config);
        Tag response = this.sendMessage("Configuration", message);
        try {
            // The number of updated entries is read from the reply's Updated attribute; when it is
            // missing or unreadable the XmlException becomes an IOException.
            return response.getIntAttribute("Updated");
        } catch (XmlException e) {
            throw new IOException("Cannot find \"Updated\" in respsonse");
        }
    }

    @Override
    public License getLicense() throws IOException {
        Tag message = TagFactory.createTag("Request");
        message.addAttribute("Action", "GetCurrentLicense");

        Tag response = this.sendMessage("License", message);
        try {
            // A reply LicenseImpl cannot parse becomes an IOException that keeps the XmlException
            // as its cause.
            return new LicenseImpl(response);
        } catch (XmlException xmle) {
            throw new IOException("Domain provided an invalid license", xmle);
        }
    }

    @Override
    public void setLicense(String license) throws IOException {
        Tag message = TagFactory.createTag("Request");
        // A null license sends ClearLicense; any other value sends ApplyLicense with the license
        // as the tag text.
        if (license != null) {
            message.addAttribute("Action", "ApplyLicense");
            message.setText(license);
        } else {
            message.addAttribute("Action", "ClearLicense");
        }
        this.sendMessage("License", message);
    }

    /**
     * Blocks until the first status update has finished, then reports whether the local
     * description and template maps can be trusted. An interrupt while waiting becomes an
     * IOException.
     */
    private boolean descriptionNotificationsEnabled() throws IOException {
        try {
            statusUpdated.await();
        } catch (InterruptedException e) {
            throw new IOException("Interrupted while waiting for status update", e);
        }
        return descriptionNotificationsEnabled;
    }

    @Override
    public Set<DbTemplate> getTemplates() throws IOException {
        // The local path can pass each template's version; the broker path below only knows names.
        if (descriptionNotificationsEnabled()) {
            Set<DbTemplate> templateSet = new HashSet<DbTemplate>();
            for (Template template : this.templates.values()) {
                templateSet.add(new DbTemplateImpl(template.getVersion(), template.getName(), this));
            }
            return templateSet;
        } else {
            return getTemplatesFromBroker();
        }
    }

    /**
     * Iterates the children of the ListTemplates reply; one child without a TemplateName attribute
     * fails the whole call with an IOException.
     */
    private Set<DbTemplate> getTemplatesFromBroker() throws IOException {
        Set<DbTemplate> templates = new HashSet<DbTemplate>();
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "ListTemplates");
        for (Tag templateTag : this.sendMessage("Description", request)) {
            try {
                templates.add(new DbTemplateImpl(templateTag.getAttribute("TemplateName"), this));
            } catch (XmlException e) {
                throw new IOException("Unable to get template name from " + templateTag, e);
            }
        }
        return templates;
    }

    @Override
    public DbTemplate getTemplate(String templateName) throws IOException {
        // Returns null when no template of that name is known, instead of wrapping a missing one.
        Template template = getTemplateMetadata(templateName);
        if (template == null) {
            return null;
        }

        return new DbTemplateImpl(template.getVersion(), templateName, this);
    }

    /**
     * On the local path a name missing from the map returns null, except "UnmanagedTemplate",
     * which falls back to TemplateImpl.getUnmanagedTemplate. On the broker path any IOException,
     * including a timeout, is read as "not found" and returns null, while an undecodable reply
     * throws IllegalStateException.
     */
    Template getTemplateMetadata(String templateName) throws IOException {
        if (descriptionNotificationsEnabled()) {
            Template template = templates.get(templateName);
            if (template == null && templateName.equals("UnmanagedTemplate")) {
                return TemplateImpl.getUnmanagedTemplate();
            }
            return template;
        }
        try {
            Tag templateTag = this.sendMessage("Description", DbTemplateImpl.buildGetRequest(templateName));
            return TemplateImpl.decode(templateTag);
        } catch (XmlException e) {
            throw new IllegalStateException("Unable to decode template: " + templateName, e);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Set<DbDescription> getDescriptions() throws IOException {
        // Besides stored descriptions, this also lists every active database whose description is
        // not managed, so running databases with no stored description still appear.
        if (descriptionNotificationsEnabled()) {
            Set<DbDescription> descSet = new HashSet<DbDescription>();
            for (Description description : this.descriptions.values()) {
                descSet.add(new DbDescriptionImpl(description.getName(), this));
            }
            for (Database db : this.databases.values()) {
                if (!db.getDescription().isManaged()) {
                    descSet.add(new DbDescriptionImpl(db.getName(), this));
                }
            }
            return descSet;
        } else {
            return getDescriptionsFromBroker();
        }
    }

    /**
     * Iterates the ListDescriptions reply, reading DatabaseName from each child; one child without
     * it fails the call.
     */
    public Set<DbDescription> getDescriptionsFromBroker() throws IOException {
        Set<DbDescription> descriptions = new HashSet<DbDescription>();
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "ListDescriptions");
        for (Tag descriptionTag : this.sendMessage("Description", request)) {
            try {
                descriptions.add(new DbDescriptionImpl(descriptionTag.getAttribute("DatabaseName"), this));
            } catch (XmlException e) {
                throw new IOException("Unable to get description name from " + descriptionTag, e);
            }
        }
        return descriptions;
    }

    @Override
    public DbDescription getDescription(String name) throws IOException {
        // Checks existence first, so a missing database gives null rather than a handle to
        // nothing.
        if (getDescriptionMetadata(name) == null) {
            return null;
        }
        return new DbDescriptionImpl(name, this);
    }

    /**
     * Locally, a name with no stored description but an active database gets
     * DescriptionImpl.getUnmanagedDescription for that name; otherwise the result is null.
     */
    Description getDescriptionMetadata(String dbName) throws IOException {
        if (descriptionNotificationsEnabled()) {
            Description description = descriptions.get(dbName);
            if (description == null && (getDatabase(dbName) != null)) {
                description = DescriptionImpl.getUnmanagedDescription(dbName);
            }
            return description;
        } else {
            return getDescriptionMetadataFromBroker(dbName);
        }
    }

    /**
     * "Not found" is recognised only by exact message text: for dbName "sales" the IOException
     * must read "Database sales does not exist." to return null, and every other IOException is
     * rethrown. An undecodable reply throws IllegalStateException.
     */
    Description getDescriptionMetadataFromBroker(String dbName) throws IOException {
        try {
            Tag descriptionTag = this.sendMessage("Description", DbDescriptionImpl.buildGetRequest(dbName));
            return DescriptionImpl.decodeMessage(descriptionTag);
        } catch (XmlException e) {
            throw new IllegalStateException("Unable to decode description for database: " + dbName, e);
        } catch (IOException e) {
            final String notFoundMessage = String.format("Database %s does not exist.", dbName);
            if (notFoundMessage.equals(e.getMessage())) {
                return null;
            } else {
                throw e;
            }
        }
    }

    @Override
    public void updateDescription(Description description) throws IOException {
        // Goes through sendDescriptionRequest, so once notifications are enabled the call returns
        // only after a description event for this name arrives.
        final Tag updateRequest = DbDescriptionImpl.buildUpdateRequest(description);
        sendDescriptionRequest(description.getName(), updateRequest);
    }

    @Override
    public void updateDescription(String name, String templateName, Map<String, String> variables) throws IOException {
        // Substitutes an empty options map, so the builder never receives null options from this
        // overload.
        updateDescription(name, templateName, new HashMap<String, String>(), variables);
    }

    @Override
    public void updateDescription(String name, String templateName, Map<String, String> options,
            Map<String, String> variables) throws IOException {
        // The description is built from the four parts and handed to the Description overload,
        // which does the sending and waiting.
        final Description description = new DescriptionImpl.DescriptionBuilder().withName(name)
                .withTemplateName(templateName).withOptions(options).withVariables(variables).build();
        updateDescription(description);
    }

    @Override
    public void createDescription(Description description, String dbaUser, String dbaPassword, int createTimeout)
            throws IOException {
        // The DBA credentials ride inside the create request built by DbDescriptionImpl.
        final Tag message = DbDescriptionImpl.buildCreateRequest(description, dbaUser, dbaPassword);
        try {
            sendDescriptionRequest(description.getName(), message, createTimeout);
        } catch (InterruptedIOException e) {
            // An InterruptedIOException, which includes socket timeouts, is reported with name and
            // timeout, for example "Unable to create database (sales): Timeout expired (5000 ms)"
            // when createTimeout is 5000.
            throw new IOException(String.format("Unable to create database (%s): Timeout expired (%s ms)",
                    description.getName(), createTimeout), e);
        }
    }

    @Override
    public void createDescription(String name, String templateName, Map<String, String> variables, String dbaUser,
            String dbaPassword) throws IOException {
        // Fills in empty options and a timeout of 0, then goes through the full overload.
        createDescription(name, templateName, new HashMap<String, String>(), variables, dbaUser, dbaPassword, 0);
    }

    @Override
    public void createDescription(String name, String templateName, Map<String, String> options,
            Map<String, String> variables, String dbaUser, String dbaPassword) throws IOException {
        createDescription(name, templateName, options, variables, dbaUser, dbaPassword, 0);
    }

    @Override
    public void createDescription(String name, String templateName, Map<String, String> options,
            Map<String, String> variables, String dbaUser, String dbaPassword, int createTimeout) throws IOException {
        final Description description = new DescriptionImpl.DescriptionBuilder().withName(name)
                .withTemplateName(templateName).withOptions(options).withVariables(variables).build();
        createDescription(description, dbaUser, dbaPassword, createTimeout);
    }

    /**
     * Works like createDescription: the timeout is both put on the request and used for the call,
     * and a timeout becomes an IOException naming the database and the milliseconds.
     */
    @Override
    public void restoreDescription(Description description, int timeout) throws IOException {
        final Tag message = DbDescriptionImpl.buildRestoreRequest(description);
        try {
            sendDescriptionRequest(description.getName(), message, timeout);
        } catch (InterruptedIOException e) {
            throw new IOException(String.format("Unable to restore database (%s): Timeout expired (%s ms)",
                    description.getName(), timeout), e);
        }
    }

    @Override
    public void restoreDescription(String name, String templ, Map<String, String> opts, Map<String, String> vars)
            throws IOException {
        // Uses a timeout of 0, the same value the other no-timeout description calls send.
        restoreDescription(name, templ, opts, vars, 0);
    }

    @Override
    public void restoreDescription(String name, String templateName, Map<String, String> options,
            Map<String, String> variables, int timeout) throws IOException {
        final Description description = new DescriptionImpl.DescriptionBuilder().withName(name)
                .withTemplateName(templateName).withOptions(options).withVariables(variables).build();
        restoreDescription(description, timeout);
    }

    @Override
    public void deleteDescription(String name) throws IOException {
        // The delete also waits for an event on this name, which descriptionDeleted supplies once
        // notifications are enabled.
        sendDescriptionRequest(name, DbDescriptionImpl.buildDeleteRequest(name));
    }

    private void sendDescriptionRequest(String dbName, Tag request) throws IOException {
        sendDescriptionRequest(dbName, request, 0);
    }

    /**
     * The timeout is added to the request as a Timeout attribute and also passed to sendRequest
     * for the client call, so both sides get the same value.
     */
    private void sendDescriptionRequest(String dbName, Tag request, int timeout) throws IOException,
            InterruptedIOException {
        request.addAttribute("Timeout", timeout);
        sendRequest(dbName, request, timeout, pendingDescriptions);
    }

    /**
     * Without the local maps it is a plain send. Otherwise a monitor for the name is registered
     * under the map's lock and the request is sent while that lock is held; notifyMonitor takes
     * the same lock, so the entry cannot vanish before it is read back. After the send the caller
     * waits until the event handler removes that monitor. Because the send runs inside the lock,
     * writes of one kind (descriptions or templates) go out one at a time.
     */
    private void sendRequest(String objectName, Tag request, int timeout, ConcurrentMap<String, Object> pendingRequests)
            throws IOException, InterruptedIOException {
        if (!descriptionNotificationsEnabled()) {
            sendMessage("Description", request, timeout);
        } else {
            final String objectType = pendingRequests == pendingDescriptions ? "description" : "template";
            final Object monitor;
            synchronized (pendingRequests) {
                // putIfAbsent lets a second writer for the same name share the first writer's
                // monitor, so both wake on the next event for that name.
                boolean addedMonitor = pendingRequests.putIfAbsent(objectName, new Object()) == null;
                if (addedMonitor) {
                    logger.log(Level.FINE, "Added monitor for {0} [{1}]", new Object[] { objectType, objectName });
                }
                try {
                    sendMessage("Description", request, timeout);
                } catch (IOException e) {
                    // Only the caller that added the monitor removes it after a failed send; a
                    // shared monitor stays for the writer that created it.
                    if (addedMonitor) {
                        logger.log(Level.WARNING, "Removing monitor for {0} [{1}] after failed request", new Object[] {
                                objectType, objectName });
                        pendingRequests.remove(objectName);
                    }
                    throw e;
                }
                monitor = pendingRequests.get(objectName);
            }
            try {
                synchronized (monitor) {
                    // The loop waits until the name no longer maps to this monitor. It copes with
                    // spurious wake-ups and with an event that arrived between leaving the map
                    // lock and taking the monitor lock: then get returns null and the wait is
                    // skipped.
                    while (pendingRequests.get(objectName) == monitor) {
                        logger.log(Level.INFO, "Waiting for event on {0} [{1}]", new Object[] { objectType, objectName });
                        monitor.wait();
                    }
                }
            } catch (InterruptedException e) {
                throw new IOException("Interrupted while waiting for notification", e);
            }
        }
    }

    /**
     * Removes the monitor under the map lock and wakes all its waiters. An event for a name with
     * no pending request finds null and does nothing. The lock order, map then monitor, never
     * conflicts with sendRequest, which releases the map lock before taking the monitor.
     */
    private void notifyMonitor(String objectName, ConcurrentMap<String, Object> pendingRequests) {
        final String objectType = pendingRequests == pendingDescriptions ? "description" : "template";
        synchronized (pendingRequests) {
            final Object monitor = pendingRequests.remove(objectName);
            if (monitor != null) {
                synchronized (monitor) {
                    logger.log(Level.INFO, "Notifying event for {0} [{1}]", new Object[] { objectType, objectName });
                    monitor.notifyAll();
                }
            }
        }
    }

    private void notifyDescriptionMonitor(String dbName) {
        notifyMonitor(dbName, pendingDescriptions);
    }

    @Override
    public void addArchiveLocation(String dbName, String stableId, String path, String journalPath, String region,
            String requirementsName) throws IOException {
        // Uses the 3000 ms default, so a stalled broker ends as "Unable to add archive location:
        // Timeout expired (3000 ms)".
        addArchiveLocation(dbName, stableId, path, journalPath, region, requirementsName, DEFAULT_TIMEOUT);
    }

    public void addArchiveLocation(String dbName, String stableId, String path, String journalPath, String region,
            String requirementsName, int timeout) throws IOException {
        // All six arguments must be non-blank; they are checked before any message is built or
        // sent.
        Preconditions.checkArgument(!StringUtils.isBlank(dbName), "Database name is blank");
        Preconditions.checkArgument(!StringUtils.isBlank(stableId), "AgentId is blank");
        Preconditions.checkArgument(!StringUtils.isBlank(path), "Archive location path is blank");
        Preconditions.checkArgument(!StringUtils.isBlank(journalPath), "Journal location path is blank");
        Preconditions.checkArgument(!StringUtils.isBlank(region), "Region is blank");
        Preconditions.checkArgument(!StringUtils.isBlank(requirementsName), "Requirements Name is blank");

        final Tag message = TagFactory.createTag("Request");
        message.addAttribute("Action", "AddArchiveLocation");
        message.addAttribute("DatabaseName", dbName);
        message.addAttribute("AgentId", stableId);
        message.addAttribute("ArchivePath", path);
        message.addAttribute("JournalPath", journalPath);
        message.addAttribute("Region", region);
        message.addAttribute("RequirementsName", requirementsName);

        final Tag response = sendMessage("Description", message, timeout, "Unable to add archive location");
        // A reply named Error fails the call with its text attribute, or "Unknown" when that is
        // absent.
        if (response.isNamed("Error")) {
            throw new IOException(response.getAttribute("text", "Unknown"));
        }
    }

    @Override
    public void removeArchiveLocation(String dbName, String stableId, String path, String processGroup)
            throws IOException {
        removeArchiveLocation(dbName, stableId, path, processGroup, DEFAULT_TIMEOUT);
    }

    public void removeArchiveLocation(String dbName, String stableId, String path, String processGroup, int timeout)
            throws IOException {
        // Only the database name, agent id and path are checked; processGroup is sent as given.
        Preconditions.checkArgument(!StringUtils.isBlank(dbName), "Database name is blank");
        Preconditions.checkArgument(!StringUtils.isBlank(stableId), "AgentId is blank");
        Preconditions.checkArgument(!StringUtils.isBlank(path), "Archive location path is blank");

        final Tag message = TagFactory.createTag("Request");
        message.addAttribute("Action", "RemoveArchiveLocation");
        message.addAttribute("DatabaseName", dbName);
        message.addAttribute("AgentId", stableId);
        message.addAttribute("ArchivePath", path);
        message.addAttribute("ProcessGroup", processGroup);

        final Tag response = sendMessage("Description", message, timeout, "Unable to remove archive location");
        if (response.isNamed("Error")) {
            throw new IOException(response.getAttribute("text", "Unknown"));
        }
    }

    /**
     * Returns the reply's InfoMsg attribute, or null when it has none; an Error reply becomes an
     * IOException.
     */
    @Override
    public String removeHostArchiveLocations(String stableId) throws IOException {
        Preconditions.checkArgument(!StringUtils.isBlank(stableId), "Host stableId is blank");

        final Tag message = TagFactory.createTag("Request");
        message.addAttribute("Action", "RemovePeerArchiveLocations");
        message.addAttribute("AgentId", stableId);

        final Tag response = sendMessage("Description", message, DEFAULT_TIMEOUT,
                "Unable to remove host archive locations");
        if (response.isNamed("Error")) {
            throw new IOException(response.getAttribute("text", "Unknown"));
        }
        return response.getAttribute("InfoMsg", null);
    }

    @Override
    public void createTemplate(String templateName, String summary, String requirements) throws IOException {
        // Short form that fixes the version at 1 and sends no options.
        createTemplate(templateName, 1, summary, null, requirements);
    }

    @Override
    public void createTemplate(String templateName, int version, String summary, String options, String requirements)
            throws IOException {
        final Tag createRequest = DbTemplateImpl.buildCreateRequest(templateName, version, summary, options,
                requirements);
        // Goes through sendTemplateRequest, so it can block until templateCreated or
        // templateUpdated arrives for this name.
        sendTemplateRequest(templateName, createRequest);
    }

    @Override
    public void updateTemplate(String templateName, String summary, String requirements) throws IOException {
        // Same defaults as the short createTemplate: version 1 and null options.
        updateTemplate(templateName, 1, summary, null, requirements);
    }

    @Override
    public void updateTemplate(String templateName, int version, String summary, String options, String requirements)
            throws IOException {
        final Tag updateRequest = DbTemplateImpl.buildUpdateRequest(templateName, version, summary, options,
                requirements);
        sendTemplateRequest(templateName, updateRequest);
    }

    @Override
    public void deleteTemplate(String templateName) throws IOException {
        // Waits, once notifications are enabled, for templateDeleted to release the monitor for
        // this name.
        sendTemplateRequest(templateName, DbTemplateImpl.buildDeleteRequest(templateName));
    }

    /**
     * Unlike description requests, no Timeout attribute is added and the call uses timeout 0.
     */
    private void sendTemplateRequest(String templateName, Tag request) throws IOException {
        sendRequest(templateName, request, 0, pendingTemplates);
    }

    private void notifyTemplateMonitor(String templateName) {
        notifyMonitor(templateName, pendingTemplates);
    }

    @Override
    public void updateDefaultTemplates(boolean forceOverwrite) throws IOException {
        // A plain send with no waiting on template events.
        this.sendMessage("Description", DbTemplateImpl.buildUpdateDefaultTemplatesRequest(forceOverwrite));
    }

    @Override
    public void createAdministrator(String user, String password) throws IOException {
        // A non-null password makes sendAccountMessage send a Create action; removeAdministrator
        // passes null to send Remove.
        sendAccountMessage(user, password);
    }

    @Override
    public Set<Administrator> getAdministrators() throws IOException {
        return getAdministratorsFromBroker();
    }

    /**
     * Reads AccountName from each child of the ListAdministrators reply; one child without it
     * fails the call.
     */
    private Set<Administrator> getAdministratorsFromBroker() throws IOException {
        Set<Administrator> admins = new HashSet<Administrator>();
        final Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "ListAdministrators");
        for (Tag adminTag : this.sendMessage("Account", request)) {
            try {
                admins.add(new AdministratorImpl(adminTag.getAttribute("AccountName")));
            } catch (XmlException e) {
                throw new IOException("Unable to get account name from " + adminTag, e);
            }
        }

        return admins;
    }

    @Override
    public void removeAdministrator(String user) throws IOException {
        sendAccountMessage(user, null);
    }

    /**
     * The name is resolved and the default registration port is assumed.
     */
    public Agent getPeerByAddr(String address) throws IOException {
        return getPeerByAddr(InetAddress.getByName(address), Agent.REGISTRATION_PORT);
    }

    public Agent getPeerByAddr(String address, int port) throws IOException {
        return getPeerByAddr(InetAddress.getByName(address), port);
    }

    public Agent getPeerByAddr(InetAddress address) throws IOException {
        return getPeerByAddr(address, Agent.REGISTRATION_PORT);
    }

    /**
     * A cache hit returns at once. Otherwise the Identity service is asked directly at that
     * address and port rather than through the entry broker. A reply from another domain, an
     * unknown AgentId or an unparsable reply all give null. Only a resolved peer is cached.
     */
    public Agent getPeerByAddr(InetAddress address, int port) throws IOException {
        if (!connected) {
            throw new IllegalStateException("Domain is not connected");
        }
        InetSocketAddress addr = new InetSocketAddress(address, port);
        Agent peer = peersByAddr.get(addr);
        if (peer != null) {
            return peer;
        }
        Tag response = sendMessage("Identity", TagFactory.createTag("Request"), address, port);
        try {
            if (!getName().equals(response.getAttribute("Domain"))) {
                // a host in an alien domain... ignore
                return null;
            }
            peer = getPeer(response.getAttribute("AgentId"));
            if (peer != null) {
                peersByAddr.put(addr, peer);
            }
            return peer;
        } catch (XmlException xmle) {
            return null;
        }
    }

    /**
     * Chain of overloads: no timeout becomes 0, no address becomes the entry broker's address and
     * port, and all end in the five-argument version.
     */
    Tag sendMessage(String service, Tag message) throws IOException {
        return sendMessage(service, message, 0);
    }

    /**
     * Converts a timeout into an IOException that carries the given text and the milliseconds.
     */
    Tag sendMessage(String service, Tag message, int timeout, String timeoutMessage) throws IOException {
        try {
           return sendMessage(service, message, timeout);
        } catch (InterruptedIOException e) {
            throw new IOException(String.format("%s: Timeout expired (%s ms)", timeoutMessage, timeout), e);
        }
    }

    Tag sendMessage(String service, Tag message, int timeout) throws IOException, InterruptedIOException {
        // The broker is read once, so address and port come from the same broker even if a
        // reconnect replaces it concurrently.
        Agent broker = entryBrokerRef.get();
        return sendMessage(service, message, broker.getAddress(), broker.getPort(), timeout);
    }

    /**
     * Cache hook: the base version returns null, so every request goes to the network unless a
     * subclass overrides it.
     */
    protected Tag getCachedTag(String service, Tag message) throws IOException {
        return null;
    }

    /**
     * Counterpart hook that stores a reply; it does nothing in this class.
     */
    protected void putCachedTag(String service, Tag message, Tag response) throws IOException {
    }

    Tag sendMessage(String service, Tag message, InetAddress address, int port) throws IOException {
        return sendMessage(service, message, address, port, 0);
    }

    /**
     * The cache is asked before the connected check, so an overriding cache can answer even while
     * disconnected. The Service attribute is written into the caller's own tag, and each call
     * opens a new ClientSession whose replies are read with receiveXml.
     */
    Tag sendMessage(String service, Tag message, InetAddress address, int port, int timeout) throws IOException,
            InterruptedIOException {
        Tag t = getCachedTag(service, message);
        if (t != null) {
            return t;
        }
        if (!connected) {
            throw new IllegalStateException("Domain is not connected");
        }
        message.addAttribute("Service", service);
        Tag response = new ClientSession(address, port, timeout) {

            @Override
            protected Tag processResponse(String service, Tag message) throws IOException {
                return receiveXml(service, message);
            }
        }.callService(service, identity, message);
        putCachedTag(service, message, response);
        return response;
    }

    /**
     * Builds SRP credentials with the user name; a password child is added and the action set to
     * Create only when a password is given.
     */
    private void sendAccountMessage(String user, String password) throws IOException {
        final Tag message = TagFactory.createTag("Request");
        message.addAttribute("Action", password != null ? "Create" : "Remove");
        Tag credTag = message.addChild("Credentials");
        credTag.addAttribute("Type", "SRP");
        credTag.addChild("Username").setText(user);
        if (password != null) {
            credTag.addChild("Password").setText(password);
        }

        this.sendMessage("Account", message);
    }

    /**
     * Receives events from the broker connection, updates the enclosing domain's maps, then passes
     * events on. Peer and database events reach the delegated listener through the listener
     * queues, and the rest are forwarded to it directly. The order differs by event:
     * processAvailable updates state before forwarding, while processEnded forwards first.
     */
    private class DomainListenerImpl implements DomainListener {
        private final DomainListener delegatedListener;

        DomainListenerImpl(DomainListener delegatedListener) {
            this.delegatedListener = delegatedListener;
        }

        /**
         * The peer is indexed by id and by address before listeners run, so a listener can already
         * find it through getPeer or getPeerByAddr.
         */
        @Override
        public void peerAvailable(Agent peer) {
            ManagedDomain.this.peers.put(peer.getId(), peer);
            ManagedDomain.this.peersByAddr.put(new InetSocketAddress(peer.getAddress(), peer.getPort()), peer);
            for (PeerListener listener : peerListeners) {
                listener.peerAvailable(peer);
            }
        }

        @Override
        public void peerEnded(Agent peer) {
            ManagedDomain.this.peers.remove(peer.getId());
            // Removes every address key pointing to this id, including ones added lazily by
            // getPeerByAddr; the concurrent map allows removal during iteration.
            for (Map.Entry<InetSocketAddress, Agent> entry : ManagedDomain.this.peersByAddr.entrySet()) {
                if (entry.getValue().getId().equals(peer.getId())) {
                    ManagedDomain.this.peersByAddr.remove(entry.getKey());
                }
            }
            for (PeerListener listener : peerListeners) {
                listener.peerEnded(peer);
            }
            // The reconnect path runs only when the ended peer is the current entry broker and the
            // domain still counts as connected, so a deliberate disconnect skips it.
            if (connected && (peer.getId().equals(entryBrokerRef.get().getId()))) {
                // we have lost a connection to the currently connected broker
                connected = false;
                if (delegatedListener != null) {
                    delegatedListener.domainEntryFailed();
                }

                // notify databases of processes ending
                for (Database db : databases.values()) {
                    // Calls this listener's processEnded, so each database drops its processes and
                    // is removed and reported inactive once empty.
                    for (Process p : db.getProcesses()) {
                        processEnded(p, null);
                    }
                }

                // notify peers of their ending
                Set<Agent> knownAgents = new HashSet<Agent>(peers.values());
                // The snapshot is taken after the ended broker was removed from peers, so it
                // cannot be chosen again below.
                for (Agent knownAgent : knownAgents) {
                    for (PeerListener listener : peerListeners) {
                        listener.peerEnded(knownAgent);
                    }
                }
                peers.clear();
                peersByAddr.clear();

                // Finally try to reconnect
                for (Agent agent : knownAgents) {
                    // Brokers are tried in the set's iteration order; the first that connects
                    // becomes the entry broker and ends the loop. When none connects the domain
                    // stays disconnected with empty peer maps.
                    if (agent.isBroker()) {
                        try {
                            entryBrokerRef.set(ConnectedBroker.connectToBroker(agent.getAddress(), agent.getPort(),
                                    ManagedDomain.this, domainListener, identity, connectTimeout));
                            connected = true;
                            break;
                        } catch (IOException ioe) {
                            // does not matter
                        }
                    }
                }
            }
        }

        /**
         * Creates the database on its first process. When two threads race, only the one whose
         * putIfAbsent wins fires databaseActive, and the loser carries on with the winner's
         * instance.
         */
        @Override
        public void processAvailable(Process p) {
            String dbName = p.getDbName();
            ManagedDatabase db = databases.get(dbName);
            if (db == null) {
                db = new ManagedDatabase(dbName, ManagedDomain.this);
                if (databases.putIfAbsent(dbName, db) == null) {
                    for (DatabaseListener listener : dbListeners) {
                        listener.databaseActive(db);
                    }
                } else {
                    db = databases.get(dbName);
                }
            }
            db.processNotification(p, false, null);

            if (delegatedListener != null) {
                delegatedListener.processAvailable(p);
            }
        }

        @Override
        public void processEnded(Process p, String reason) {
            // The delegated listener hears of the end before local state changes, unlike
            // processAvailable.
            if (delegatedListener != null) {
                delegatedListener.processEnded(p, reason);
            }

            String dbName = p.getDbName();
            ManagedDatabase db = databases.get(dbName);
            // An end for a database with no entry is only logged; nothing is created for it.
            if (db == null) {
                logger.log(Level.WARNING, "process [{0}] ended for database [{1}] that was inactive", new Object[] { p,
                        dbName });
                return;
            }
            db.processNotification(p, true, reason);
            // After the notification an inactive database is removed and every database listener
            // hears databaseInactive.
            if (!db.isActive()) {
                databases.remove(dbName);
                for (DatabaseListener listener : dbListeners) {
                    listener.databaseInactive(db);
                }
            }
        }

        @Override
        public void processFailed(Agent host, String reason) {
            // Host-level failures change no local state; they are only forwarded.
            if (delegatedListener != null) {
                delegatedListener.processFailed(host, reason);
            }
        }

        @Override
        public void processStatusUpdated(Process p, String status) {
            if (delegatedListener != null) {
                delegatedListener.processStatusUpdated(p, status);
            }

            // Status changes for a database with no entry are logged and dropped.
            ManagedDatabase db = databases.get(p.getDbName());
            if (db == null) {
                logger.log(Level.WARNING,
                        "process [{0}] status changed to {1} for database [{2}] that was inactive", new Object[] { p,
                                status, p.getDbName() });
                return;
            }
            db.processChangeNotification(p, status);
        }

        @Override
        public void databaseActive(Database db) {
            // Broker-reported database events only reach the delegate; the databaseActive and
            // databaseInactive sent to all database listeners come from the process handlers
            // above.
            if (delegatedListener != null) {
                delegatedListener.databaseActive(db);
            }
        }

        @Override
        public void databaseInactive(Database db) {
            if (delegatedListener != null) {
                delegatedListener.databaseInactive(db);
            }
        }

        @Override
        public void statusUpdateStarting(Agent broker) {
            // The assertion runs only when assertions are enabled; the cast still requires a
            // Broker either way.
            assert broker.isBroker() : "status update cannot come from agent";
            entryBrokerRef.set((Broker) broker);
            if (delegatedListener != null) {
                delegatedListener.statusUpdateStarting(broker);
            }
        }

        @Override
        public void statusUpdateFinished(Agent broker) {
            // The first call releases every thread blocked in descriptionNotificationsEnabled;
            // later calls leave the latch at zero.
            statusUpdated.countDown();
            if (delegatedListener != null) {
                delegatedListener.statusUpdateFinished(broker);
            }
        }

        @Override
        public void statusUpdateFailed(Agent broker, Throwable cause) {
            if (delegatedListener != null) {
                delegatedListener.statusUpdateFailed(broker, cause);
            }
        }

        @Override
        public void domainEntryFailed() {
            if (delegatedListener != null) {
                delegatedListener.domainEntryFailed();
            }
        }

        @Override
        public void tagsChanged(Agent peer, Map<String, String> peerTags) {
            // Tags are set on the stored agent instance, which may be a different object from the
            // one passed in; an unknown id is logged and the event is still forwarded.
            final Agent agent = peers.get(peer.getId());
            if (agent == null) {
                logger.warning(String.format("tagsChanged: failed to lookup agent [%s]", peer.getId()));
            } else {
                agent.setLocalTags(peerTags);
            }

            if (delegatedListener != null) {
                delegatedListener.tagsChanged(peer, peerTags);
            }
        }

        @Override
        public void statusReported(DomainServerConfigStats stats) {
            // Only the latest report is kept and is served by getDomainServerConfigStats.
            serverConfigLastReport.set(stats);
            if (delegatedListener != null) {
                delegatedListener.statusReported(stats);
            }
        }

        @Override
        public void tlsHealthInfoReported(TLSHealthInfo healthInfo) {
            // Replaces the stored report served by getTLSHealthInfo.
            ManagedDomain.this.healthInfo.set(healthInfo);
            if (delegatedListener != null) {
                delegatedListener.tlsHealthInfoReported(healthInfo);
            }
        }

        @Override
        public void templateCreated(Template template) {
            // Created and updated are handled the same way: store the template and wake writers
            // waiting on its name.
            templateUpdated(template);
        }

        @Override
        public void templateUpdated(Template template) {
            // The map is written before the monitor is released, so a woken writer already sees
            // the new template.
            templates.put(template.getName(), template);
            notifyTemplateMonitor(template.getName());
        }

        @Override
        public void templateDeleted(String templateName) {
            // The removal happens before waiters wake, so a deleteTemplate caller returns after
            // the entry is gone.
            templates.remove(templateName);
            notifyTemplateMonitor(templateName);
        }

        @Override
        public void descriptionCreated(Description description) {
            // A null description is used as the marker that the initial sync is done, and from
            // then on reads use the local maps.
            if (description == null) {
                // indicates that the initial synchronize has completed
                descriptionNotificationsEnabled = true;
            } else {
                descriptionUpdated(null, description);
            }
        }

        @Override
        public void descriptionUpdated(Description oldDescription, Description description) {
            // The previous description is not used; the new one replaces whatever is stored under
            // its name before waiters wake.
            descriptions.put(description.getName(), description);
            notifyDescriptionMonitor(description.getName());
        }

        @Override
        public void descriptionDeleted(String dbName) {
            // Removed before notifying, so a waiting deleteDescription sees the entry gone.
            descriptions.remove(dbName);
            notifyDescriptionMonitor(dbName);
        }
    }

    @Override
    public Map<String, List<MetricPoint>> getMetrics(Metric metric, Range range, String breakdownBy, String aggrFunc)
            throws IOException, XmlException {
        // Any exception in building, sending or decoding, runtime ones included, is rethrown
        // wrapped in an IOException.
        try {
            Tag request = TagFactory.createTag("Request");
            MetricRequest mr = new MetricRequestImpl(metric, range).setBreakdown(breakdownBy).setAggrFunc(aggrFunc);
            request.addChild(mr.toTag());
            Tag response = this.sendMessage("CombinedStatistics", request);
            return new MetricBreakdownSeriesImpl(response.getChild("MetricBreakdownSeries")).asMap();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void createAlarmDef(AlarmDef def) throws IOException {
        updateAlarmDef(def, true);
    }

    @Override
    public void updateAlarmDef(AlarmDef def) throws IOException {
        updateAlarmDef(def, false);
    }

    /**
     * putIfAbsent is true for create and false for update. An Error reply fails with its text, and
     * a reply without updated="true" fails as well, for example "Failed to create alarm definition
     * [x]".
     */
    void updateAlarmDef(AlarmDef def, boolean putIfAbsent) throws IOException {
        Tag request = TagFactory.createTag("Request");
        Tag createTag = request.addChild("WriteAlarmDef");
        createTag.addAttribute("putIfAbsent", putIfAbsent);
        createTag.addChild(def.toTag());
        Tag response = this.sendMessage("EventingService", request);
        if (response.isNamed("Error")) {
            throw new IOException(response.getAttribute("text", "Unknown"));
        }
        if (!response.getBooleanAttribute("updated", false)) {
            throw new IOException(String.format("Failed to %s alarm definition [%s]",
                    putIfAbsent ? "create" : "update", def.getName()));
        }
    }

    @Override
    public Collection<AlarmDef> getAlarmDefs(String filter, AlarmDef.EventType type, AlarmDef.Dimension dim)
            throws IOException, XmlException {
        Tag request = TagFactory.createTag("Request");
        Tag queryTag = request.addChild("GetAlarmDefs");
        // Null filters are left off the query, so only the given criteria are sent.
        if (filter != null) {
            queryTag.addAttribute("nameFilter", filter);
        }
        if (type != null) {
            queryTag.addAttribute("eventType", type.name());
        }
        if (dim != null) {
            queryTag.addAttribute("dimension", dim.name());
        }
        Tag response = this.sendMessage("EventingService", request);
        if (response.isNamed("Error")) {
            throw new IOException(response.getAttribute("text", "Unknown"));
        }
        return AlarmDef.decode(response.findChild("alarmDefs"));
    }

    @Override
    public boolean deleteAlarmDef(String name) throws IOException {
        // A blank name returns false without contacting the broker.
        if (StringUtils.isBlank(name)) {
            return false;
        }
        Tag request = TagFactory.createTag("Request");
        Tag delTag = request.addChild("DelAlarmDefs");
        delTag.addAttribute("name", name);
        Tag response = this.sendMessage("EventingService", request);
        if (response.isNamed("Error")) {
            throw new IOException(response.getAttribute("text", "Unknown"));
        }
        return response.getBooleanAttribute("deleted", false);
    }

    @Override
    public Map<String, Metric.Type> getMetricKeys(String keyRegex) throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "GetMetricKeys");
        // A blank pattern sends no KeyRegex attribute at all.
        if (!StringUtils.isBlank(keyRegex)) {
            request.addAttribute("KeyRegex", keyRegex);
        }
        Tag response = this.sendMessage("EventingService", request);
        if (response.isNamed("Error")) {
            throw new IOException(response.getAttribute("text", "Unknown"));
        }
        Tag metricsTag;
        try {
            metricsTag = response.getChild("Metrics");
        } catch (XmlException e) {
            throw new IOException("Element \"Metrics\" not found");
        }
        // Each value is converted with Metric.Type.valueOf, so a type name the enum does not know
        // throws IllegalArgumentException.
        return TagUtils.asMap(metricsTag, "Key", new TagUtils.ValueConverter<String, Metric.Type>() {
            @Override
            public Metric.Type convert(String value) {
                return Metric.Type.valueOf(value);
            }
        });
    }

    /**
     * Sends the dimension name plus the caller's extra attributes; a reply without a StatsSnapshot
     * child becomes an IOException, and each value is parsed with Double.valueOf.
     */
    private Map<String, Double> getStatsSnapshot(AlarmDef.Dimension dim, Map<String, String> requestAttributes)
            throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "GetStatsSnapshot");
        request.addAttribute("Dimension", dim.name());
        for (Map.Entry<String, String> attrib : requestAttributes.entrySet()) {
            request.addAttribute(attrib.getKey(), attrib.getValue());
        }
        Tag response = this.sendMessage("EventingService", request);
        Tag snapshotTag;
        try {
            snapshotTag = response.getChild("StatsSnapshot");
        } catch (XmlException e) {
            throw new IOException("Invalid response: " + response);
        }
        return TagUtils.asMap(snapshotTag, "Key", new TagUtils.ValueConverter<String, Double>() {
            @Override
            public Double convert(String value) {
                return Double.valueOf(value);
            }
        });
    }

    @Override
    public Map<String, Double> getDomainStatsSnapshot() throws IOException {
        // The domain dimension needs no extra attributes.
        return getStatsSnapshot(AlarmDef.Dimension.Domain, new HashMap<String, String>());
    }

    @Override
    public Map<String, Double> getDbStatsSnapshot(String dbName) throws IOException {
        Map<String, String> requestAttributes = new HashMap<String, String>();
        requestAttributes.put("DatabaseName", dbName);
        return getStatsSnapshot(AlarmDef.Dimension.Database, requestAttributes);
    }

    @Override
    public Map<String, Double> getHostStatsSnapshot(Agent host) throws IOException {
        Map<String, String> requestAttributes = new HashMap<String, String>();
        // The host is identified by its current agent id, sent as UnstableId.
        requestAttributes.put("UnstableId", host.getId());
        return getStatsSnapshot(AlarmDef.Dimension.Host, requestAttributes);
    }

    @Override
    public Map<String, Double> getNodeStatsSnapshot(Process process) throws IOException {
        Map<String, String> requestAttributes = new HashMap<String, String>();
        requestAttributes.put("DatabaseName", process.getDbName());
        // A node is identified by database name plus node id, the id sent as text, for example
        // NodeId="3".
        requestAttributes.put("NodeId", String.valueOf(process.getNodeId()));
        return getStatsSnapshot(AlarmDef.Dimension.Node, requestAttributes);
    }

    @Override
    public DomainServerConfigStats getDomainServerConfigStats() {
        // Returns the last value stored by statusReported, or null if none has arrived.
        return serverConfigLastReport.get();
    }

    @Override
    public TLSHealthInfo getTLSHealthInfo() {
        return healthInfo.get();
    }

    @Override
    public DomainState getDomainState() throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "List");
        Tag response = this.sendMessage("DomainState", request);

        // Any reply not named DSMDomain is treated as invalid and reported with its content.
        if (response.isNamed("DSMDomain")) {
            return new DomainStateImpl(response);
        }
        throw new IOException("Invalid response: " + response);
    }

    @Override
    public Tag getStateMachineStates(String stateMachineNames) throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "ShowStateMachineState");
        request.addAttribute("StateMachineNames", stateMachineNames);
        // The raw reply tag is returned without checks.
        return this.sendMessage("DomainState", request);
    }

    @Override
    public Tag removeDomainStateProcess(String hostId, int pid) throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "RemoveProcess");
        request.addAttribute("HostId", hostId);
        request.addAttribute("Pid", pid);
        return this.sendMessage("DomainState", request);
    }

    @Override
    public Tag removeDomainStateHost(String hostId) throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "RemoveHost");
        request.addAttribute("HostId", hostId);
        return this.sendMessage("DomainState", request);
    }

    @Override
    public Tag removeDomainStateHostProcesses(String hostId, String database) throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "RemoveHostProcesses");
        request.addAttribute("HostId", hostId);
        // Without a database name the request covers all of the host's processes the service knows
        // about.
        if (database != null) {
            request.addAttribute("DBName", database);
        }
        return this.sendMessage("DomainState", request);
    }

    @Override
    public void enableHost(Agent agent, boolean enable, boolean untilRestart) throws IOException {
        Tag request = TagFactory.createTag("Request");

        // Mode is sent only when disabling: "untilRestart" when untilRestart is set, otherwise
        // "true".
        request.addAttribute("Action", enable ? "EnableEnforcer" : "DisableEnforcer");
        request.addAttribute("Host", agent.getId());
        if (!enable) {
            request.addAttribute("Mode", untilRestart ? "untilRestart" : "true");
        }

        this.sendMessage("Description", request);
    }

    @Override
    public void enableDomain(boolean enable) throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", enable ? "EnableEnforcer" : "DisableEnforcer");
        // The Domain attribute carries the same boolean that picked the action.
        request.addAttribute("Domain", enable);

        this.sendMessage("Description", request);
    }

    @Override
    public DisabledEnforcerInfo getDisabledEnforcer() throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "GetDisabledEnforcer");

        return new DisabledEnforcerInfoImpl(sendMessage("Description", request));
    }

    @Override
    public Collection<Long> requestEviction(String dbName, Domain.EvictionTarget what, String... ids) throws IOException {
        Tag requestTag = TagFactory.createTag("Connect");
        requestTag.addAttribute("Action", "EvictNodes");
        requestTag.addAttribute("Database", dbName);
        // The targets element is named after the enum constant, and each id becomes an item child,
        // for example Hosts with ids a and b gives Hosts containing Host a and Host b.
        Tag targetsTag = requestTag.addChild(what.name());
        String itemName = null;
        switch (what) {
            case Regions:
                itemName = "Region";
                break;
            case Hosts:
                itemName = "Host";
                break;
            case Nodes:
                itemName = "Node";
                break;
            default:
                Preconditions.checkArgument(false, "Missing tag item name for " + what);
                break;
        }

        for (String id : ids) {
            targetsTag.addChild(itemName).setText(id);
        }

        ArrayList<Long> evictedNodes = new ArrayList<Long>();
        Tag t = sendMessage("ChorusManagement", requestTag);
        // Node ids are collected only under Success/EvictedNodes; a reply without them gives an
        // empty list, and children without a NodeId are skipped by the -1 default.
        Tag success = t.findChild("Success");
        if (success != null) {
            Tag nodes = success.findChild("EvictedNodes");
            if (nodes != null) {
                Iterator<Tag> nodeIter = nodes.children();
                while (nodeIter.hasNext()) {
                    Tag node = nodeIter.next();
                    long nodeId = node.getLongAttribute("NodeId", -1);
                    if (nodeId != -1) {
                        evictedNodes.add(nodeId);
                    }
                }
            }
        }
        return evictedNodes;
    }

    @Override
    public String toString() {
        // Calls getName, so it needs an entry broker to have been recorded.
        return String.format("ManagedDomain name=[%s] entryBroker=[%s]", getName(), getEntryBroker());
    }

    @Override
    public void diagnose(String outDir, boolean fullCore, int timeout) throws IOException {
        // Works in two passes over a snapshot of the peers: first each agent's processes are
        // collected and the agent's own diagnostics gathered, then every process gets diagnostics
        // and a live core taken through its owning agent.
        List<Agent> agents = new ArrayList<Agent>(getPeers());
        List<Process> processes = new ArrayList<Process>();
        // Collect info about all processes on the domain
        for (Agent a : agents) {
            processes.addAll(a.getProcesses());
            a.collectDiagnostics(outDir, timeout, null);
        }
        for (Process p : processes) {
            p.collectDiagnostics(outDir, timeout);
            p.getAgent().collectLiveCore(p.getPid(), fullCore, outDir, timeout);
        }
    }

    @Override
    public Domain getPeerConnection(InetAddress address, int port, DomainListener listener) throws IOException {
        // Opens a separate domain handle through the given address with the same identity and
        // DEFAULT_TIMEOUT as its connect timeout; it shares no state with this one.
        return new ManagedDomain(address, port, identity, listener, DEFAULT_TIMEOUT);
    }
}
