/*
 * Stands for one running database process reached through its agent's domain entry broker, and
 * drives it with admin and query requests built as XML tags. Most remote calls build a Request or
 * Query tag, send it through the ConnectedBroker's sendManagementMessage and read a child of the
 * reply. Diagnostics and core dumps instead open a ClientSession and stream the reply into a file.
 * Liveness and status are pushed in from outside through notifyFailed and setStatus, which wake
 * threads blocked in requestSoftShutdown and awaitStatus on two separate monitors. Identity rests
 * on agent plus pid, which fixes equals, hashCode and ordering.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.impl.descriptions.ProcessType;
import com.bridarix.impl.util.Addresses;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.impl.xml.Tags;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.ProcessSpec;
import com.bridarix.management.entity.StorageGroup;
import com.bridarix.stats.metrics.Metric;
import com.bridarix.stats.metrics.MetricPoint;
import com.bridarix.stats.metrics.Range;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

class ConnectedProcess extends AbstractAlarmingEntity implements com.bridarix.management.entity.Process, Comparable<ConnectedProcess>  {

    /**
     * Sentinel for a process whose node id is not known; the constructor sets it first, then
     * replaces it with the nodeId argument.
     */
    public static final long UNSET_NODE_ID = -1;

    /**
     * Volatile so getters read it without locking; it is cleared only in notifyFailed, under this
     * object's monitor, which shutdown waiters also hold.
     */
    private volatile boolean alive;
    private final ProcessSpec spec;
    private final Agent agent;
    private volatile int port;
    private final int pid;
    private final String uid;
    private final String advertisedHostname;
    private final String version;
    private final Map<String, String> userData;
    /**
     * Guarded by statusNotifier rather than being volatile, so reads go through getStatus's lock
     * and writes through setStatus.
     */
    private String currentStatus;
    private volatile boolean isManaged;
    /**
     * The single status that a thread is currently waiting for in awaitStatus; a caller waiting
     * for a different status gets false at once instead of sharing the wait.
     */
    private volatile String waitingStatus;
    /**
     * Private lock kept apart from this object's monitor, so status waits and shutdown waits never
     * wake each other.
     */
    private final Object statusNotifier;
    private volatile long nodeId;
    private final int hash;
    /**
     * Turns millisecond timeouts into System.nanoTime units, e.g. 3000 ms becomes 3,000,000,000
     * ns.
     */
    private static final long NANOS_IN_MILLI = 1000000l;


    public ConnectedProcess(ProcessSpec spec, Agent agent, boolean alive, int port, int pid, String advertisedHostname, String version, long nodeId, Tag userData){
        this.alive = true;
        this.currentStatus = "UNKNOWN";
        this.waitingStatus = null;
        this.statusNotifier = new Object();
        this.nodeId = UNSET_NODE_ID;
        this.isManaged = false;
        this.spec = spec;
        this.agent = agent;
        this.alive = alive;
        this.port = port;
        this.pid = pid;
        // The agent id and pid are joined with no separator, e.g. agent id "a1" and pid 42 give
        // "a142".
        this.uid = getAgentId() + pid;
        this.advertisedHostname = advertisedHostname;
        this.version = version;
        this.nodeId = nodeId;
        this.userData = Tags.userDataAsKvMap(userData);
        // The hash is computed once from the agent id and the pid, which equals compares, so
        // setPort() leaves hashCode() and the compareTo order unchanged.
        this.hash = (agent.getId() + ":" + pid).hashCode();
    }

    @Override
    public boolean isAlive(){
        return this.alive;
    }

    @Override
    public boolean isTransactional(){
        return getProcessType().isTransaction();
    }

    public ProcessType getProcessType(){
        return this.spec.getProcessType();
    }

    public com.bridarix.management.entity.Agent getAgent(){
        return this.agent;
    }

    @Override
    public String getAgentId(){
        return this.agent.getId();
    }

    @Override
    public int getPid(){
        return this.pid;
    }

    public String getUid(){
        return uid;
    }

    public String getDbName(){
        return this.spec.getDbName();
    }

    public String getStatus() {
        synchronized(statusNotifier) {
            return this.currentStatus;
        }
    }

    public boolean isManaged(){
        return this.isManaged;
    }

    public Map<String, String> getUserData(){
        return this.userData;
    }

    @Override
    public long getNodeId() {
        return this.nodeId;
    }

    @Override
    public String getAdvertisedHostname() {
        return this.advertisedHostname;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public ProcessSpec getSpecification(){
        return this.spec;
    }

    @Override
    public void requestShutdown() throws IOException {
        requestSoftShutdown(0, false);
    }

    @Override
    public boolean requestShutdown(long timeout) throws IOException, InterruptedException {
        // Uses the timeout as the local wait and 0 as the remote one, so the local >= remote check
        // passes for any non-negative timeout; unlike requestShutdown(), this path sends even when
        // alive is already false.
        return requestSoftShutdown(timeout, 0, false);
    }

    @Override
    public void requestSoftShutdown(long remoteTimeout, boolean restoreOnTimeout) throws IOException {
        if (!this.alive){
            return;
        }

        issueSoftShutdown(remoteTimeout, restoreOnTimeout);
    }

    /**
     * Both timeouts are in milliseconds and the local one must be at least the remote one. For
     * example, local 3000 and remote 2000 sends WaitTime 2000 and then waits up to 3 s, while
     * local 1000 and remote 2000 throws before anything is sent. A negative remote timeout passes
     * these checks but is rejected in issueSoftShutdown. Returns true only if notifyFailed clears
     * alive before the deadline.
     */
    public boolean requestSoftShutdown(long localTimeout, long remoteTimeout, boolean restoreOnTimeout) throws IOException, InterruptedException {
        if (localTimeout < 0){
            throw new IllegalArgumentException("Timeout cannot be negative");
        } else if (localTimeout < remoteTimeout){
            throw new IllegalArgumentException(String.format("Local timeout %d must be longer than remote timeout %d", localTimeout, remoteTimeout));
        }

        issueSoftShutdown(remoteTimeout, restoreOnTimeout);

        // If we're not waiting for a response on the local timeout, no need to continue
        if (localTimeout == 0){
            return false;
        }

        // Wait on our timeout
        synchronized (this) {
            long now = System.nanoTime();
            long deadline = now + (localTimeout * NANOS_IN_MILLI);
            while (now < deadline){
                // Converts the remaining nanoseconds back to milliseconds for wait().
                // notifyFailed() wakes this wait under the same monitor, and the loop re-reads the
                // clock so an early wakeup does not end the wait before the deadline.
                // Less than a millisecond left still waits 1 ms, as wait(0) would never time out.
                wait(Math.max(1, (deadline - now)/NANOS_IN_MILLI));

                if (!this.alive){
                    return true;
                }

                // spurious wakeup or timeout should check if actual timed out yet
                now = System.nanoTime();
            }

            return false;
        }
    }

    /**
     * Rejects a negative timeout before any tag is built. WaitTime carries the remote timeout and
     * RestoreOnTimeout carries the flag, both as sent by the caller.
     */
    private void issueSoftShutdown(long timeout, boolean restoreOnTimeout) throws IOException {
        if (timeout < 0){
            throw new IllegalArgumentException("Timeout cannot be negative");
        }

        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Service", "Admin");
        request.addAttribute("Type", "Shutdown");
        request.addAttribute("WaitTime", timeout);
        request.addAttribute("RestoreOnTimeout", restoreOnTimeout);
        ((ConnectedBroker)this.getAgent().getDomain().getEntryBroker()).sendManagementMessage(request, this, false);
    }

    /**
     * Returns a TreeMap, so node ids come back in ascending order. checkArgument rejects a reply
     * that has no NodeResponsiveness child.
     */
    public Map<Integer, Integer> getNodeResponsiveness() throws IOException {
        final Tag request = TagFactory.createTag("Request");
        request.addAttribute("Service", "Admin");
        request.addAttribute("Type", "NodeResponsiveness");
        Tag response = ((ConnectedBroker) this.getAgent().getDomain().getEntryBroker()).sendManagementMessage(request, this, Optional.of((long)1));
        final Tag nodeResponsivenessTag = response.findChild("NodeResponsiveness");
        Preconditions.checkArgument(nodeResponsivenessTag != null, "NodeResponsiveness message missing");

        final Map<Integer, Integer> nodeResponsiveness = new TreeMap<>();

        for (Tag nodeTag : nodeResponsivenessTag) {
            final int nodeId = nodeTag.getIntAttribute("NodeId", -1);
            final int lastAckMillis = nodeTag.getIntAttribute("LastAckDeltaInMilliSeconds", -1);
            // Entries without a NodeId read as -1 and are dropped, but a missing
            // LastAckDeltaInMilliSeconds is kept as -1 next to a valid node id.
            if (nodeId != -1) {
                nodeResponsiveness.put(nodeId, lastAckMillis);
            }
        }

        return nodeResponsiveness;
    }

    public SortedMap<String, String> getConfiguration() throws IOException {
        return getConfiguration(false);
    }

    /**
     * Fails at once for a process marked dead. An Error reply becomes an IOException carrying its
     * text. Each Option's name goes through StringUtils.trimPrefix, with "Unnamed" used when the
     * name is missing, and a later duplicate name overwrites an earlier one in the sorted map.
     */
    public SortedMap<String, String> getConfiguration(boolean includeHidden) throws IOException {
        if (!this.alive){
            throw new IllegalStateException("This is not a live process");
        }
        Tag requestElement = TagFactory.createTag("Configuration");
        requestElement.addAttribute("ShowHidden", includeHidden);
        Tag configTag = queryProcess("Configuration", requestElement);
        if (configTag == null) {
            throw new IOException("Unknown");
        }

        if (configTag.isNamed("Error")){
            throw new IOException(configTag.getAttribute("text", "Unknown"));
        } else {
            SortedMap<String, String> map = new TreeMap<>();
            for(Tag child:configTag){
                if (child.isNamed("Option")){
                    String value = child.getText();
                    // Null text counts as empty, so options with no value or only whitespace are
                    // left out of the map.
                    value = value == null ? "" : value.trim();
                    if (!value.isEmpty()){
                        map.put(StringUtils.trimPrefix(child.getAttribute("Name", "Unnamed")), value);                        
                    }
                }
            }
            return map;
        }
    }

    @Override
    public Tag queryProcess(String type) throws IOException {
        return queryProcess(type, null);
    }

    @Override
    public Tag queryProcess(String type, Tag input) throws IOException {
        Tag request = TagFactory.createTag("Query");
        request.addAttribute("Service", "Query");
        request.addAttribute("Type", type);

        if (input != null) {
            request.addChild(input);
        }

        Tag tag = ((ConnectedBroker)this.getAgent().getDomain().getEntryBroker()).sendManagementMessage(request, this, true);
        if (tag == null) {
            throw new IOException("null management response for Query " + type);
        }

        if (tag.children() != null && tag.children().hasNext()) {
            return tag.children().next();
        }

        throw new IOException("empty management response for Query " + type);
    }

    /**
     * Returns true at once if the status already matches. Otherwise it registers as the waiter and
     * waits up to timeout ms, where 0 means no limit under Object.wait. The status is checked
     * again after waking, so a timeout or spurious wakeup gives false unless the status really
     * changed. For example, a waiter for "RUNNING" returns true after setStatus("RUNNING").
     */
    public boolean awaitStatus(String status, long timeout) throws InterruptedException {
        synchronized(statusNotifier) {
            if (status.equals(getStatus())){
                return true;
            } else if ((waitingStatus != null) && !waitingStatus.equals(status)){
                return false;
            }

            if (waitingStatus == null){
                waitingStatus = status;
            }

            statusNotifier.wait(timeout);
            // Clears the registration after any wakeup, so a later caller can wait for a different
            // status.
            waitingStatus = null;

            return status.equals(getStatus());
        }
    }

    public java.net.InetAddress getAddress(){
        return this.spec.getAddress();
    }

    public int getPort(){
        return this.port;
    }

    @Override
    public String getAddressString() {
        return this.agent.getAddressString();
    }

    public String getDomainName(){
        return getAgent().getDomain().getName();
    }

    /**
     * Only pid and agent count; port, spec, status and node id may differ between equal instances.
     */
    public boolean equals(Object o){
        if (!(o instanceof ConnectedProcess)){
            return false;
        } else if (o == this) {
            return true;
        }

        ConnectedProcess other = (ConnectedProcess)o;
        return (other.pid == this.pid) && other.agent.equals(this.agent);
    }

    public int hashCode(){
        return this.hash;
    }

    /**
     * Orders by the cached hash first and falls back to pid only when hashes tie, so the order
     * follows hash values rather than agents or pids.
     */
    public int compareTo(ConnectedProcess p){
        if (this.hash < p.hash){
            return -1;
        } else if (this.hash > p.hash){
            return 1;
        }

        if (equals(p)){
            return 0;
        }

        return (this.pid < p.pid) ? -1 : 1;
    }

    /**
     * Built from the spec's address and the current port, not from the advertised hostname.
     */
    public String toString(){
        return this.getAddress().getHostAddress() + ":" + getPort();
    }

    /**
     * Synchronized so that notifyAll is legal on this monitor and wakes requestSoftShutdown
     * waiters. It does not touch statusNotifier, so awaitStatus callers stay blocked until their
     * own timeout.
     */
    synchronized void notifyFailed(){
        this.alive = false;
        notifyAll();
    }

    /**
     * Notifies only when the new status equals the registered waitingStatus; any other change just
     * updates currentStatus.
     */
    void setStatus(String status){
        synchronized(statusNotifier) {
            this.currentStatus = status;

            if (waitingStatus != null && waitingStatus.equals(status)) {
                statusNotifier.notifyAll();
            }
        }
    }

    void setNodeId(long nodeId){
        this.nodeId = nodeId;
    }

    void setPort(int port){
        this.port = port;
    }

    void setManaged(boolean isManaged){
        this.isManaged = isManaged;
    }

    @Override
    public Map<Metric,List<MetricPoint>> getStats(Set<Metric> metrics, Range range) {
        return null;
    }

    @Override
    public List<MetricPoint> getStats(Metric stat, Range range) throws IOException, XmlException {
        return null;
    }
    
    @Override
    public void collectDiagnostics(String outDir, int timeout) throws IOException {
        Tag message = TagFactory.createTag("Request");
        message.addAttribute("Service", "Query");
        message.addAttribute("Type", "Instrumentation");
        new ClientSession(this, timeout) {
            @Override
            protected Tag processResponse(String service, Tag message) throws IOException {
                String fileName = FileUtil.genFileName(ConnectedProcess.this, ConnectedProcess.this.getPid(),
                        ConnectedProcess.this.getDbName() + "-" + ConnectedProcess.this.getProcessType().name(), "xml");
                try (OutputStream os = new FileOutputStream(new File(outDir, fileName))) {
                    socket.receiveMessage(os);
                }
                return null;
            }
        }.callService("Query", new SecureSocketListener.SRPSecureIdentity("Cloud",
                ((ConnectedBroker) this.getAgent().getDomain().getEntryBroker())
                        .getDatabasePassword(getDbName())),
                message);
    }
    
    @Override
    public void collectCore(String outDir, int timeout) throws IOException {
        final String service = "Admin";
        Tag message = TagFactory.createTag("Request");
        message.addAttribute("Service", service);
        message.addChild("Request").addAttribute("Type", "GetCoreDump");
        new ClientSession(this, timeout) {
            @Override
            protected Tag processResponse(String service, Tag message) throws IOException {
                Tag response = receiveXml(service, message);
                Tag error = response.findChild("Error");
                if (error != null) {
                    throw new RuntimeException(error.getAttribute("text", "Unknown error"));
                }
                String fileName = FileUtil.genFileName(ConnectedProcess.this, ConnectedProcess.this.getPid(),
                        ConnectedProcess.this.getDbName() + "-" + ConnectedProcess.this.getProcessType().name() + "-core.gz",
                        "");
                try (OutputStream os = new FileOutputStream(new File(outDir, fileName))) {
                    socket.streamData(os);
                }
                return response;
            }
        }.callService(service, new SecureSocketListener.SRPSecureIdentity("Cloud",
                ((ConnectedBroker) this.getAgent().getDomain().getEntryBroker())
                        .getDatabasePassword(getDbName())),
                message);
    }

    /**
     * Returns the list of all the storage groups for a database as understood by the broker
     * on the process.
     *
     * @return Ordered list of StorageGroups (ordered by id)
     */
    List<StorageGroup> getDatabaseStorageGroups() throws IOException{
        Tag response = queryStorageGroupsFromBroker();
        return buildStorageGroupsFromTag(response);
    }

    @Override
    public List<StorageGroup> getStorageGroups() throws IOException{
        Tag response = queryStorageGroupsFromBroker();
        return filterToServicedStorageGroups(buildStorageGroupsFromTag(response));
    }

    @Override
    public StorageGroup getStorageGroup(String sgName) throws IOException {
        Tag response = queryStorageGroupsFromBroker();
        List<StorageGroup> storageGroups = buildStorageGroupsFromTag(response);

        for (StorageGroup sg: storageGroups) {
            if (sgName.equalsIgnoreCase(sg.getName())) {
                return sg;
            }
        }
        return null;
    }

    private Tag queryStorageGroupsFromBroker() throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Service", "Query");
        request.addAttribute("Type", "StorageGroups");
        return ((ConnectedBroker) this.getAgent().getDomain().getEntryBroker())
                .sendManagementMessage(request, this, true);
    }

    /**
     * The reply must be a ManagementResponse, and each child of StorageGroups must be a
     * StorageGroup, or checkArgument fails. Long.compare sorts ascending by id without the
     * overflow that subtracting ids could cause. An XmlException raised while reading the list is
     * rethrown as an IllegalStateException that carries the whole response.
     */
    private List<StorageGroup> buildStorageGroupsFromTag(Tag response) {
        Preconditions.checkArgument(response.isNamed("ManagementResponse"), "Invalid response "
                + response.toString());
        final Database db = this.getAgent().getDomain().getDatabase(getDbName());
        List<StorageGroup> result = new LinkedList<StorageGroup>();
        try {
            Tag stglist = response.getChild("StorageGroups");
            for (Tag stg : stglist) {
                Preconditions.checkArgument(stg.isNamed("StorageGroup"), "Invalid storage group entry" + stg.toString());
                result.add(new StorageGroupImpl(db, stg));
            }

            Collections.sort(result, new Comparator<StorageGroup>() {
                @Override
                public int compare(StorageGroup mp1, StorageGroup mp2) {
                    return Long.compare(mp1.getId(), mp2.getId());
                }
            });
            return result;
        }
        catch (XmlException e) {
            throw new IllegalStateException("Invalid response " + response);
        }
    }

    private List<StorageGroup> filterToServicedStorageGroups(List<StorageGroup> storageGroups) {
        List<StorageGroup> filteredStorageGroups = new LinkedList<StorageGroup>();
        for(StorageGroup sg: storageGroups) {
            if (sg.getProcesses().contains(this)){
                filteredStorageGroups.add(sg);
            }
        }
        return filteredStorageGroups;
    }

    @Override
    public void addStorageGroup(String sgName, boolean isObserver)
            throws IOException {
        // The observer attribute is added only when true; otherwise the request carries no
        // observer attribute at all.
        Map<String,String> parameters = new HashMap<String,String>();

        if (isObserver) {
            parameters.put("StorageGroupObserver", "true");
        }

        runStorageGroupCommand("AddStorageGroup", sgName, parameters);
    }

    @Override
    public void removeStorageGroup(String sgName) throws IOException {
        runStorageGroupCommand("RemoveStorageGroup", sgName, new HashMap<String,String>());
    }

    /**
     * Each extra parameter becomes one more attribute on the request. An Error child in the reply
     * becomes an IOException with its text; a reply without one counts as success.
     */
    private void runStorageGroupCommand(String command, String sgName,
            Map<String, String> additionalParameters) throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Service", "Admin");
        request.addAttribute("Type", command);
        request.addAttribute("StorageGroupName", sgName);
        for (Map.Entry<String,String> entry: additionalParameters.entrySet()) {
            request.addAttribute(entry.getKey(), entry.getValue());
        }

        Tag response = ((ConnectedBroker) this.getAgent().getDomain().getEntryBroker())
                .sendManagementMessage(request, this, true);

        Tag error = response.findChild("Error");
        if (null != error) {
            throw new IOException(error.getAttribute("text", "Unknown"));
        }
    }

    @Override
    public Tag requestArchiveHistory() throws IOException {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Service", "Admin");
        request.addAttribute("Type", "ArchiveHistory");
        return ((ConnectedBroker) this.getAgent().getDomain().getEntryBroker())
                        .sendManagementMessage(request, this, true);
    }
    
    @Override
    public boolean resolveableFrom(String addressString) {
        Addresses.AddressString addr = Addresses.splitAddressString(addressString, this.port);
        if (addr.getPort() == this.port) {
            return this.agent.resolveableFrom(addr.getAddress());
        }
        return false;
    }

}
