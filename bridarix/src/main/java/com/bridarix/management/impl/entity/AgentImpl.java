/*
 * Represents one host agent in a domain. It holds the agent's identity and addresses, and
 * exchanges request and reply Tags with the agent over a new secure connection per request.
 * startSpec sends a process start and gets back a start id, but the outcome arrives separately
 * through notifyStartId. The static exchangeMap queue hands that outcome to the waiting
 * startProcess call, whichever of the two arrives first. Tag changes go to the domain's entry
 * broker, while reads use the local map that setLocalTags replaces. Diagnostic collection opens
 * ClientSession instances that read a reply header and then stream raw bytes into files under an
 * output directory.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.impl.util.Addresses;
import com.bridarix.impl.util.IOUtils;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.impl.xml.TagUtils;
import com.bridarix.management.entity.AddressableEntity;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.entity.Process;
import com.bridarix.management.entity.ProcessSpec;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

class AgentImpl extends AbstractAlarmingEntity implements Agent {

    protected static final Logger logger = Logger.getLogger(AgentImpl.class.getName());

    private final InetAddress address;
    private final int port;
    private final String id;
    private final String stableId;
    private final Domain domain;
    private final SecureSocketListener.SecureIdentity identity;
    private final String advertisedHostname;
    private final String altAddress;
    private final String advertisedAddress;
    protected final boolean isAdvertiseAlt;     // Is this connection made using alt address?
    /**
     * Aliases that resolveableFrom matches exactly. The constructor fills this set once from every
     * non-null name and address, and nothing else writes to it.
     */
    private final Set<String> hostnames = new HashSet<>();
    private final String version;
    /**
     * This map is static, so it is shared by all agents and keyed by start id. startProcess and
     * notifyStartId each find or register the queue under the id, so the outcome reaches the
     * waiting thread whichever of the two comes first.
     */
    private static Map<Long, BlockingQueue<Object>> exchangeMap = new ConcurrentHashMap<>();
    /**
     * Starts sent whose id is not registered yet. Only while there are some is an outcome for an
     * unregistered id kept, since the domain reports the starts of every client.
     */
    private static final AtomicInteger startsInFlight = new AtomicInteger();

    /**
     * Default options for the overloads without options. startSpec only reads them by copying them
     * with putAll into its own map.
     */
    private static final HashMap<String, String> EMPTY_STRING_MAP = new HashMap<>();

    /**
     * A skip-list set with no comparator orders its elements naturally, so every Process added
     * must be Comparable, or add throws ClassCastException.
     */
    private final Set<Process> activeProcesses = new ConcurrentSkipListSet<>();
    /**
     * Local copy of the host tags. Only setLocalTags writes to it. setTag and deleteTag send
     * requests to the domain and leave this map as it is.
     */
    private final Map<String, String> tags = new ConcurrentHashMap<>();
    private String brokerId = null;

    public AgentImpl(InetAddress address, int port, String advertisedHostname, String id, String stableId,
                     Domain domain, SecureSocketListener.SecureIdentity identity, String version, String altAddress,
                     String advertisedAddress, String brokerId) {
        this.address = address;
        this.port = port;
        this.advertisedHostname = advertisedHostname;
        this.id = id;
        this.stableId = stableId;
        this.domain = domain;
        this.identity = identity;
        this.version = version;
        this.advertisedAddress = advertisedAddress;
        this.brokerId = brokerId;

        // Alt mode needs both addresses. If only one is given, the altAddress field stays null and
        // getAddressString falls back to advertisedAddress or the resolved IP. The alias list
        // below uses the parameter, so resolveableFrom still matches a given altAddress.
        this.isAdvertiseAlt = (advertisedAddress != null) && (altAddress != null);
        this.altAddress = this.isAdvertiseAlt ? altAddress : null;

        // Create list of aliases for the given address.
        String[] hostnames = new String[] {
                altAddress,
                advertisedHostname,
                advertisedAddress,
                address != null ? address.getHostName() : null,
                address != null ? address.getHostAddress() : null
        };
        // Null entries are skipped and duplicates collapse in the set. getHostName may do a
        // reverse lookup while the constructor runs.
        for (String hostname : hostnames) {
            if (hostname != null) {
                this.hostnames.add(hostname);
            }
        }
    }

    @Override
    public InetAddress getAddress() {
        return address;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getDomainName() {
        return domain.getName();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getStableId() {
        return stableId;
    }

    @Override
    public String getHostAddress() {
        // The port is left out only when it equals the registration port. For example, host h
        // gives "h" at that port and "h:p" at any other port p.
        String host = advertisedHostname != null ? advertisedHostname : address.getHostName();
        return port == Agent.REGISTRATION_PORT ? host : String.format("%s:%d", host, port);
    }

    @Override
    public String getAdvertisedHostname() {
        return advertisedHostname;
    }

    @Override
    public boolean isAdvertiseAlt() {
        return isAdvertiseAlt;
    }

    @Override
    public boolean isBroker() {
        return false;
    }

    @Override
    public String getBrokerId() {
        return brokerId;
    }

    @Override
    public Set<Process> getProcesses() {
        // A read-only view of the live set, so later addProcess and removeProcess calls show
        // through it.
        return Collections.unmodifiableSet(activeProcesses);
    }

    @Override
    public Domain getDomain() {
        return domain;
    }

    @Override
    public Process startProcess(ProcessSpec spec, long timeoutMillis) throws IOException, InterruptedException,
            TimeoutException {
        return startProcess(spec, EMPTY_STRING_MAP, timeoutMillis);
    }

    @Override
    public Process startProcess(ProcessSpec spec, Map<String, String> options, long timeoutMillis) throws IOException,
            InterruptedException, TimeoutException {
        // The count is raised before the request goes out. A notification that arrives before the
        // registration below then still sees a start in flight and keeps the outcome.
        startsInFlight.incrementAndGet();
        long startId;
        BlockingQueue<Object> exchanger;
        try {
            startId = startSpec(spec, options, timeoutMillis);
            // computeIfAbsent picks up the queue that notifyStartId may already have created and
            // filled for this id, so an early outcome is not lost.
            exchanger = exchangeMap.computeIfAbsent(startId, id -> new ArrayBlockingQueue<>(1));
        } finally {
            // The count is lowered in finally, so a failed send does not leave it raised. A raised
            // count would stop endStartInFlight from ever discarding unclaimed outcomes.
            endStartInFlight();
        }

        Object o = null;

        try {
            // A timeout of zero or less waits without limit on take. A positive timeout that
            // passes with nothing received throws TimeoutException.
            if (timeoutMillis > 0) {
                o = exchanger.poll(timeoutMillis, TimeUnit.MILLISECONDS);
                if (o == null) {
                    throw new TimeoutException();
                }
            } else {
                o = exchanger.take();
            }
        } finally {
            // An outcome that came first is removed here. After a timed-out or interrupted wait
            // the entry stays, so that a late notification finds it and removes it.
            if (o != null) {
                exchangeMap.remove(startId, exchanger);
            }
        }

        // Any outcome that is not a Process is treated as a failure report, and its toString
        // becomes the IOException message.
        if (o instanceof Process) {
            return (Process) o;
        } else {
            throw new IOException(o.toString());
        }
    }

    @Override
    public void requestProcessStart(ProcessSpec spec) throws IOException {
        requestProcessStart(spec, EMPTY_STRING_MAP);
    }

    @Override
    public void requestProcessStart(ProcessSpec spec, Map<String, String> options) throws IOException {
        // A timeout of 0 is sent as StartBarrierTimeout and nobody waits. The entry registered
        // here, or an outcome that came first, makes the notification for this start id dropped.
        startsInFlight.incrementAndGet();
        try {
            // A null return from compute removes the entry. So an outcome that was already stored
            // is discarded instead of being left for a waiter who will never come.
            exchangeMap.compute(startSpec(spec, options, 0), (id, queue) -> queue == null ? new ArrayBlockingQueue<>(1) : null);
        } finally {
            endStartInFlight();
        }
    }

    private static void endStartInFlight() {
        // With no start in flight, an outcome kept for an id that nobody registered can no longer
        // be claimed.
        if (startsInFlight.decrementAndGet() == 0) {
            // Only queues still holding an outcome are dropped. Empty queues are registrations
            // still waiting for their notification and must stay.
            exchangeMap.values().removeIf(queue -> !queue.isEmpty());
        }
    }

    @Override
    public boolean requestShutdownHost(boolean removeFromMembership) throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Service", "Manager");
        request.addAttribute("Type", "ShutdownHost");
        request.addAttribute("RemoveFromMembership", removeFromMembership);

        Tag response = sendRequest(request);

        // Any reply other than Success throws IOException. A Success without a Removed attribute
        // counts as false.
        Preconditions.ioCheckArgument(response.isNamed("Success"), "Unexpected response: %s", response);
        return response.getBooleanAttribute("Removed", false);
    }

    @Override
    public int requestStopProcess(int pid) throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Service", "ProcessStop");
        request.addAttribute("PID", pid);

        Tag response = sendRequest(request);
        // Error replies were already turned into IOException by sendRequestInternal, so only other
        // non-Success names reach the throw below. A missing ExitCode gives 0.
        if (response.isNamed("Success")) {
            return response.getIntAttribute("ExitCode", 0);
        }

        throw new IOException("Unexpected response: " + response.getName());
    }

    @Override
    public String toString() {
        // The region comes from the local tags through getTag, so it prints as null until
        // setLocalTags supplies a "region" key.
        return String.format("%s:%d (%s)", getAddressString(), port, getRegion());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Agent)) {
            return false;
        }

        // Any Agent with an equal id is equal, whatever its class, which matches hashCode using
        // only the id. The other agent's id must not be null.
        return this == o || ((Agent) o).getId().equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    void notifyStartId(long id, Object o) {
        // A registered entry takes the outcome and is removed. Without one, while a start is in
        // flight, the outcome is kept under the id for the startProcess that has not registered it
        // yet. The queue holds the outcome, so a startProcess that has not reached its wait still
        // gets it.
        exchangeMap.compute(id, (startId, queue) -> {
            // ConcurrentHashMap runs compute atomically per key, so this cannot interleave with
            // the computeIfAbsent or compute for the same id in the start methods.
            if (queue == null) {
                // With no start in flight, nobody can still register this id. Returning null
                // stores nothing and the outcome is dropped.
                if (startsInFlight.get() == 0) {
                    return null;
                }
                queue = new ArrayBlockingQueue<>(1);
                queue.offer(o);
                return queue;
            }
            // offer on a one-slot queue that is already full returns false without blocking, so a
            // second outcome for the same id is ignored. Returning null removes the entry, but the
            // waiter still holds the queue reference and can take the outcome.
            queue.offer(o);
            return null;
        });
    }

    void addProcess(Process p) {
        activeProcesses.add(p);
    }

    void removeProcess(Process p) {
        activeProcesses.remove(p);
    }

    /**
     * Opens a fresh connection for each request and closes it through try-with-resources after
     * reading one reply.
     */
    private Tag sendRequestInternal(InetAddress serverAddress, int port, Tag request, Optional<Long> timeoutMs)
            throws IOException {
        String serviceName;
        try {
            // The Service attribute names the session that secureSession sets up, so a request
            // without it fails before any connection is made.
            serviceName = request.getAttribute("Service");
        } catch (XmlException xmle) {
            throw new IOException("Missing required attribute Service");
        }

        try (SecureSocketListener sl = new SecureSocketListener()) {
            // With a timeout, the same value bounds both the connect and each read. Values beyond
            // int range wrap when narrowed by intValue.
            if (timeoutMs.isPresent()) {
                sl.connect(serverAddress, port, timeoutMs.get().intValue());
                sl.setSoTimeout(timeoutMs.get().intValue());
            } else {
                sl.connect(serverAddress, port);
            }
            sl.secureSession(serviceName, identity);
            sl.send(request);
            Tag response = sl.getXmlMessage();
            // An Error reply becomes an IOException carrying its text attribute, or "Unknown", so
            // callers only ever receive non-Error replies.
            if (response.isNamed("Error")) {
                throw new IOException(response.getAttribute("text", "Unknown"));
            }
            return response;
        }
    }

    protected Tag sendDomainRequest(Tag request) throws IOException {
        // Goes to the domain's entry broker, not to this agent. setTag and deleteTag use this
        // path.
        return sendRequestInternal(getDomain().getEntryBroker().getAddress(),
                                   getDomain().getEntryBroker().getPort(),
                                   request,
                                   Optional.empty());
    }

    protected Tag sendRequest(Tag request) throws IOException {
        return sendRequest(request, Optional.empty());
    }

    protected Tag sendRequest(Tag request, Optional<Long> timeoutMs) throws IOException {
        return sendRequestInternal(getAddress(), getPort(), request, timeoutMs);
    }

    private long startSpec(ProcessSpec spec, Map<String, String> options, long timeoutMillis) throws IOException {
        // Call options override spec options with the same key because putAll runs after the copy.
        // For example, spec {a=1} and options {a=2} send a=2.
        Map<String, String> combinedOptions = new HashMap<>(spec.getOptions());
        combinedOptions.putAll(options);

        Tag request = getProcessStartRequest(spec.getDbName(), spec.getEntryBroker());
        spec.addProcessOptions(request);
        // requestProcessStart passes 0 here, so the same value reaches both this attribute and the
        // request timeout below.
        request.addAttribute("StartBarrierTimeout", timeoutMillis);

        for (Map.Entry<String, String> entry : combinedOptions.entrySet()) {
            addOption(request, entry.getKey(), entry.getValue());
        }

        Tag response = sendRequest(request, Optional.of(timeoutMillis));
        if (response.isNamed("Success")) {
            // A Success reply without a StartId yields -1, which callers then use as the exchange
            // key like any other id.
            return response.getLongAttribute("StartId", -1L);
        } else {
            throw new IOException("Unexpected response: " + response.getName());
        }
    }

    private static Tag getProcessStartRequest(String dbName, String entryBroker) {
        Tag tag = TagFactory.createTag("Request");
        tag.addAttribute("Service", "ProcessStart");
        tag.addAttribute("Process", "server");

        // For example, dbName "db" and entryBroker "b" give "db@b". Only a null or empty result is
        // rejected: a null dbName with no broker fails, while an empty dbName with broker "b"
        // gives "@b" and passes.
        String chorusStr = dbName;
        if (entryBroker != null) {
            chorusStr += "@" + entryBroker;
        }

        if (chorusStr == null || chorusStr.isEmpty()) {
            throw new IllegalArgumentException("A chorus name is required");
        }

        addOption(tag, "--database", chorusStr);
        return tag;
    }

    /**
     * Allows an empty or null value, which gives an Option with no value attribute.
     * collectLiveCore relies on this for the PID and for --full.
     */
    static void addOption(Tag root, String attribute, String value) {
        addOption(root, attribute, value, false);
    }

    /**
     * Add new Option
     * @param root root tag
     * @param attribute attribute name
     * @param value attribute value
     * @param valueRequired if value is required
     * @throws IllegalArgumentException if value is empty and required attribute is set to true
     */
    static void addOption(Tag root, String attribute, String value, boolean valueRequired) {
        Tag child = root.addChild("Option");
        child.addAttribute("option", attribute);
        // The value attribute is left out when the value is empty, and only then is valueRequired
        // checked. The Option child has already been added to root by the time the check can
        // throw.
        if (!StringUtils.isEmpty(value)) {
            child.addAttribute("value", value);
        } else {
            Preconditions.checkArgument(!valueRequired, "Empty value not allowed for option [%s]", attribute);
        }
    }

    @Override
    public void setTag(String key, String value) throws IOException {
        // A blank key throws IllegalArgumentException before anything is sent. The change is
        // addressed to the entry broker under this agent's id.
        Preconditions.checkArgument(!StringUtils.isBlank(key), "blank Tag key");

        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Service", "Tag");
        request.addAttribute("Action", "SetHostTags");
        request.addAttribute("AgentId", getId());

        Tag hostTag = TagFactory.createTag("Tag");
        hostTag.addAttribute("Key", key);
        hostTag.addAttribute("Value", StringUtils.tagValue(value));

        request.addChild(hostTag);
        Tag response = sendDomainRequest(request);

        if (!response.isNamed("Success")) {
            throw new IOException("Unexpected response: " + response.getName());
        }
    }

    @Override
    public void setLocalTags(Map<String, String> tags) {
        // Replaces the whole map instead of merging, so keys missing from the argument are
        // removed.
        this.tags.clear();
        this.tags.putAll(tags);
    }

    @Override
    public void deleteTag(String key) throws IOException {
        Preconditions.checkArgument(!StringUtils.isBlank(key), "blank Tag key");

        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Service", "Tag");
        request.addAttribute("Action", "DeleteHostTags");
        request.addAttribute("AgentId", getId());

        Tag hostTag = TagFactory.createTag("Tag");
        hostTag.addAttribute("Key", key);

        request.addChild(hostTag);
        Tag response = sendDomainRequest(request);

        if (!response.isNamed("Success")) {
            throw new IOException("Unexpected response: " + response.getName());
        }
    }

    @Override
    public String getTag(String key) {
        // A blank key throws IllegalArgumentException, and a key that is not present gives null.
        Preconditions.checkArgument(!StringUtils.isBlank(key), "blank Tag key");

        return getTags().get(key);
    }

    @Override
    public Map<String, String> getTags() {
        if (tags.isEmpty()) {
        }

        return Collections.unmodifiableMap(tags);
    }

    @Override
    public Map<String, String> searchTags(String regex) {
        Map<String, String> result = new HashMap<>();
        if (!tags.isEmpty()) {
            // Pattern can throw an Exception if it is invalid however this should be ok
            Pattern pattern = Pattern.compile(regex);
            // Iterates a snapshot, so a concurrent setLocalTags cannot change the map during the
            // scan. matches() needs the whole key to match: "reg.*" matches "region" but "reg"
            // does not. While there are no tags, the regex is never compiled, so an invalid
            // pattern goes unnoticed.
            Map<String, String> copy = new HashMap<>(tags);
            for (Map.Entry<String, String> elem : copy.entrySet()) {
                if (pattern.matcher(elem.getKey()).matches()) {
                    result.put(elem.getKey(), elem.getValue());
                }
            }
        }

        return Collections.unmodifiableMap(result);
    }

    @Override
    public String getAddressString() {
        // The hostname prefers advertisedHostname. The address prefers altAddress, which is set
        // only in alt mode, then advertisedAddress, then the resolved IP.
        String hostnameToDisplay = this.advertisedHostname != null ?
                this.advertisedHostname :
                address.getHostName();
        String addressToDisplay;

        if (this.altAddress != null) {
            addressToDisplay = this.altAddress;
        } else if (this.advertisedAddress != null) {
            addressToDisplay = this.advertisedAddress;
        } else {
            addressToDisplay = address.getHostAddress();
        }

        return Addresses.formatAddress(hostnameToDisplay, addressToDisplay);
    }

    public String getRegion() {
        return getTag("region");
    }

    @Override
    public boolean collectDiagnostics(String outDir, int timeout, Tag fileList) throws IOException{
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Collecting all diagnostics files from " + getAddress().toString());
        }
        Tag tag = TagFactory.createTag("Request");
        tag.addAttribute("Service", "ProcessStart");
        tag.addAttribute("Process", "diagnose");
        String zipPrefix = FileUtil.genPrefix(this);
        // Turns one trailing "-" into "/", for example "x-" into "x/". A prefix without one is
        // left as it is.
        zipPrefix = zipPrefix.replaceAll("[-]$", "/");
        tag.addAttribute("zipPrefix", zipPrefix);

        tag.addChild(fileList);
        try {
            Tag response = streamDiagZip(timeout, tag, outDir);
            // The archive counts as collected only if the reply has a DiagnoseStream child.
            // Otherwise control falls through to the per-item collection below.
            if (response.findChild("DiagnoseStream") != null) {
                dumpRaft(outDir);
                return true;
            }
        } catch (IOException ex) {
            // Only an agent that reports the diagnose process as unknown falls back to the
            // per-item collection. Any other failure, including a cut archive stream, aborts with
            // IOException.
            if (!ex.getMessage().equals("Unknown process type: diagnose")) {
                logger.log(Level.WARNING, "Failed to collect diagnostics in one zip");
                throw new IOException("Unexpected response: " + ex.getMessage());
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Collecting system information from " + getAddress().toString());
        }
        tag = TagFactory.createTag("Request");
        tag.addAttribute("Service", "ProcessStart");
        tag.addAttribute("Process", "sysinfo");
        streamProcessOutput(timeout, tag, outDir, 0, "sysinfo");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Collecting system dependencies from " + getAddress().toString());
        }
        tag = TagFactory.createTag("Request");
        tag.addAttribute("Service", "ProcessStart");
        tag.addAttribute("Process", "sysdeps");
        streamProcessOutput(timeout, tag, outDir, 0, "sysdeps.tar.gz");

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Collecting crash core files " + getAddress().toString());
        }
        tag = TagFactory.createTag("Request");
        tag.addAttribute("Service", "ProcessStart");
        tag.addAttribute("Process", "logs");
        // The logs request takes the prefix unchanged, unlike zipPrefix above, where a trailing
        // "-" was turned into "/".
        tag.addAttribute("Prefix", FileUtil.genPrefix(this));
        streamFiles(timeout, tag, outDir);

        dumpRaft(outDir);
        return false;
    }

    @Override
    public void collectExecutableBinary(String outDir, int timeout) throws IOException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Collecting executable binary information from " + getAddress().toString());
        }
        Tag tag = TagFactory.createTag("Request");
        tag.addAttribute("Service", "ProcessStart");
        tag.addAttribute("Process", "binary");
        streamProcessOutput(timeout, tag, outDir, 0, "binary.tar.gz");
    }

    @Override
    public void collectLiveCore(int pid, boolean fullCore, String outDir, int timeout) throws IOException {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Collecting live core from " + getAddress().toString() + " PID: " + pid + " full: " + fullCore);
        }
        Tag tag = TagFactory.createTag("Request");
        tag.addAttribute("Service", "ProcessStart");
        tag.addAttribute("Process", "coredump");
        // The PID is sent as the option name with no value, because a null value leaves out the
        // value attribute.
        addOption(tag, Integer.toString(pid), null);
        if (fullCore) {
            addOption(tag, "--full", null);
        }
        streamProcessOutput(timeout, tag, outDir, pid, "core");
    }

    @Override
    public void dumpRaft(String outDir) throws IOException {
        // isBroker returns false in this class, so the RaftDump request is sent only by a subclass
        // that overrides it.
        if (isBroker()) {
            Tag tag = TagFactory.createTag("Request");
            tag.addAttribute("Service", "DebugConsole");
            tag.addAttribute("RequestType", "RaftDump");
            saveResponse(tag, outDir, "RaftDump");
        }
    }

    @Override
    public void logString(String string) throws IOException {
        Tag tag = TagFactory.createTag("Request");
        tag.addAttribute("Service", "DebugConsole");
        tag.addAttribute("RequestType", "LogString");
        tag.setText(string);
        sendRequest(tag);
    }

    /**
     * Reads the XML reply first, then copies raw messages into one zip file named from pid and
     * postfix until receiveMessage returns a count of zero or less.
     */
    private Tag streamProcessOutput(int timeout, Tag request, final String outDir, final int pid, final String postfix) throws IOException {
        final AddressableEntity entity = this;
        return new ClientSession(this, timeout) {
            @Override
            protected Tag processResponse(final String service, Tag message) throws IOException {
                // Handle special stream messages
                OutputStream os = null;
                try {
                    Tag response = receiveXml(service, message);
                    // The file is opened only after the reply header is read, so a failing
                    // receiveXml creates no file.
                    os = new FileOutputStream(new File(outDir, FileUtil.genFileName(entity, pid, postfix, "zip")));
                    long count = socket.receiveMessage(os);
                    while (count > 0) {
                        count = socket.receiveMessage(os);
                    }
                    return response;
                } finally {
                    IOUtils.close(os);
                }
            }
        }.callService("ProcessStart", identity, request);
    }

    /*
    Special function to handle getting all the crash files from the Agent.
    It receives a file list entry and then the transfer of that file,
    one file at a time, until EndFileList.
    */
    private Tag streamFiles(int timeout, Tag request, final String outDir) throws IOException {
        final AddressableEntity entity = this;
        return new ClientSession(this, timeout) {
            @Override
            protected Tag processResponse(final String service, Tag message) throws IOException {
                // Handle special stream messages
                Tag response = receiveXml(service, message);
                // Each header that is not EndFileList announces one file, whose bytes follow until
                // a count of zero or less. Then the next header is read, and the first header is
                // what gets returned.
                Tag r = response;
                while(!r.isNamed("EndFileList")) {
                    String name = "unknown";
                    try {
                        // An XmlException while reading the name leaves "unknown" as the name.
                        name = r.getChild("File").getAttribute("Name");
                    } catch (XmlException ex) {
                        //ignore
                    }
                    // The name comes from the agent, so outputFile checks that the resulting path
                    // stays inside outDir before the file is created.
                    OutputStream os = new FileOutputStream(outputFile(outDir, FileUtil.genFileName(entity, 0, name, "zip")));
                    try {
                        long count = socket.receiveMessage(os);
                        while (count > 0) {
                            count = socket.receiveMessage(os);
                        }
                    } finally {
                        IOUtils.close(os);
                    }
                    r = receiveXml(service, message);
                }
                return response;
            }
        }.callService("ProcessStart", identity, request);
    }


    /*
    Speacial function to handle getting the diag zip from the agent
    */
    private Tag streamDiagZip(int timeout, Tag request, final String outDir) throws IOException {
        final AddressableEntity entity = this;
        return new ClientSession(this, timeout) {
            @Override
            protected Tag processResponse(final String service, Tag message) throws IOException {
                // Handle special stream messages
                Tag response = receiveXml(service, message);

                String zipName = "agent";
                // Always writes to the fixed name "agent" with pid 0, so a repeated collection
                // into the same outDir overwrites the previous archive.
                OutputStream os = new FileOutputStream(new File(outDir, FileUtil.genFileName(entity, 0, zipName, "zip")));
                try {
                    long count = socket.receiveMessage(os);
                    while (count > 0) {
                        count = socket.receiveMessage(os);
                    }
                } catch (Exception ex) {
                    // A cut stream leaves a truncated archive, which is not a collected one.
                    throw new IOException("Failed to receive the diagnostic archive", ex);
                } finally {
                    IOUtils.close(os);
                }
                return response;
            }
        }.callService("ProcessStart", identity, request);
    }

    private static File outputFile(String outDir, String fileName) throws IOException {
        File file = new File(outDir, fileName);
        // Canonical paths resolve ".." and symbolic links. For example, "../x.zip" resolves
        // outside base and is rejected, and a name that resolves to the directory itself is
        // rejected too.
        Path base = new File(outDir, ".").getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        if (target.equals(base) || !target.startsWith(base)) {
            throw new IOException("File name outside of output directory: " + fileName);
        }
        return file;
    }

    private void saveResponse(Tag request, String outDir, String postfix) throws IOException {
        Tag response = sendRequest(request);
        // Uses pid 0 and the "log" extension, and writes the whole reply's toString as the
        // content.
        OutputStream os = new FileOutputStream(new File(outDir, FileUtil.genFileName(this, 0, postfix, "log")));
        try {
            os.write(response.toString().getBytes());
        } finally {
            IOUtils.close(os);
        }
    }

    @Override
    public boolean resolveableFrom(String addressString) {
        Addresses.AddressString addr;
        try {
            addr = Addresses.splitAddressString(addressString, port);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("not a valid address host[:port]: " + addressString);
        }
        // The port must equal this agent's. Then the host part must be one of the known aliases,
        // or be "localhost" while this agent's address equals the local host address.
        if (addr.getPort() == port) {
            if (hostnames.contains(addr.getAddress())) {
                return true;
            } else {
                try {
                    if ("localhost".equals(addr.getAddress())) {
                        return address.equals(InetAddress.getLocalHost());
                    } else {
                        return false;   // We already know non domain alias are not matches because of the hostnames run
                    }
                } catch (UnknownHostException e) {
                    logger.log(Level.WARNING, "Unable to resolve localhost", e);
                    return false;       // Unable to resolve local host
                }
            }
        } else {
            return false;           // Port doesn't even match'
        }
    }

    @Override
    public Map<String, String> getProperties() throws IOException{
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Service", "Configuration");
        request.setAttribute("Action", "GetProperties");
        Tag response = sendRequest(request);
        return TagUtils.asMap(response, "Key");
    }
}
