/*
 * Keeps a management connection to one broker and builds from it a live model of the domain's
 * agents and processes, passing every change to registered listeners. connectToBroker opens a
 * ServerMonitor and blocks until the broker's first status message arrives or the monitor fails.
 * It then attaches the monitor and returns the broker. The first status is applied through
 * statusReceived, and later unrequested messages go through eventReceived. Both resolve peers and
 * processes against agentMap, which is keyed by agent id and starts with this broker itself.
 * Outgoing requests go through one static ManagementMessageHandler that every instance shares.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.agent.TLSHealthInfo;
import com.bridarix.descriptions.Description;
import com.bridarix.descriptions.DescriptionListener;
import com.bridarix.descriptions.TemplateListener;
import com.bridarix.impl.descriptions.DescriptionImpl;
import com.bridarix.impl.descriptions.ProcessType;
import com.bridarix.impl.descriptions.TemplateImpl;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Broker;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.entity.DomainListener;
import com.bridarix.management.entity.DomainServerConfigStatsListener;
import com.bridarix.management.entity.MonitorListener;
import com.bridarix.management.entity.PeerListener;
import com.bridarix.management.entity.ProcessListener;
import com.bridarix.management.entity.ProcessSpec;
import com.bridarix.management.entity.TLSHealthInfoListener;
import com.bridarix.management.entity.TagsListener;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectedBroker extends AgentImpl implements Broker {

	protected static final Logger logger = Logger.getLogger(ConnectedBroker.class
			.getName());

	/**
	 * Stays null until connectToBroker attaches it, which happens after the first status has been
	 * taken. Reads and writes through getMonitor and setMonitor are synchronized.
	 */
	private ServerMonitor monitor;

	private final String domainName;
	private final SecureSocketListener.SecureIdentity identity;
	/**
	 * Holds this broker, entered by the constructor, and every peer that resolvePeer has created.
	 * A BrokerExit event removes its entry, and resolveProcess only accepts processes whose
	 * AgentId is already here.
	 */
	private final Map<String, AgentImpl> agentMap = new ConcurrentHashMap<String, AgentImpl>();
	/**
	 * Static, so every connection shares it; its exchangeTimeout is the default wait used when a
	 * response is requested.
	 */
	private static ManagementMessageHandler mgmtHandler = new ManagementMessageHandler();

	/**
	 * These queues allow a listener to be added while an event loop is iterating them. Adding the
	 * same listener twice makes it fire twice, and no method here removes one.
	 */
	private final Collection<ProcessListener> processListeners = new ConcurrentLinkedQueue<>();
	private final Collection<PeerListener> peerListeners = new ConcurrentLinkedQueue<>();
	private final Collection<TagsListener> tagsListeners = new ConcurrentLinkedQueue<>();
	private final Collection<DescriptionListener> descriptionListeners = new ConcurrentLinkedQueue<>();
	private final Collection<TemplateListener> templateListeners = new ConcurrentLinkedQueue<>();
	private final Collection<DomainServerConfigStatsListener> serverConfigStatsListeners = new ConcurrentLinkedQueue<>();
	private final Collection<TLSHealthInfoListener> healthInfoListeners = new ConcurrentLinkedQueue<>();

	/**
	 * Only connectToBroker calls this, building the broker from its first status message. The
	 * constructor enters the broker into its own agentMap, so status and events carrying its
	 * AgentId resolve to this object.
	 */
	private ConnectedBroker(InetAddress address, int port,
			String hostname, String id, String stableId, Domain domain, String domainName,
			SecureSocketListener.SecureIdentity identity, String version, String altAddress, String advertisedAddress) {
		super(address, port, hostname, id, stableId, domain, identity, version,
				altAddress, advertisedAddress, null);
		this.domainName = domainName;
		this.identity = identity;
		agentMap.put(id, this);
	}
	
	@Override
	public boolean isBroker() {
		return true;
	}

	@Override
	public boolean isAdvertiseAlt() {
		// isAdvertiseAlt is inherited from AgentImpl; when it is false, resolvePeer drops each
		// peer's AltAddress.
		return this.isAdvertiseAlt;
	}

	@Override
	public String getDomainName() {
		return domainName;
	}

	@Override
	public void addProcessListener(ProcessListener listener) {
		processListeners.add(listener);
	}

	@Override
	public void addPeerListener(PeerListener listener) {
		peerListeners.add(listener);
	}

	@Override
	public void addTagsListener(TagsListener listener) {
		tagsListeners.add(listener);
	}

	@Override
	public void addDescriptionListener(DescriptionListener listener) {
		descriptionListeners.add(listener);
	}

	@Override
	public void addTemplateListener(TemplateListener listener) {
		templateListeners.add(listener);
	}

	@Override
	public void addDomainServerConfigStatsListener(DomainServerConfigStatsListener listener) {
		serverConfigStatsListeners.add(listener);
	}
	
	@Override
	public void addTLSHealthInfoListener(TLSHealthInfoListener listener) {
		healthInfoListeners.add(listener);
	}
		
	@Override
	public void disconnect() {
		// The monitor is attached only after the first status arrived, so a failure while that
		// status is applied may find none yet.
		ServerMonitor m = getMonitor();
		if (m != null)
			m.close();
	}

	// A peer broker learned about through this connection. It shares this
	// connection's identity; registering listeners and disconnecting are no-ops.
	private final class BrokerImpl extends AgentImpl implements Broker {
		/**
		 * The peer gets the outer connection's identity, and brokerId is the peer's
		 * ConnectedBroker attribute as resolvePeer read it.
		 */
		BrokerImpl(InetAddress addr, int port, String advertisedHostname, String id,
				String stableId, Domain domain, String version, String altAddress, String advertisedAddress,
				String brokerId) {
			super(addr, port, advertisedHostname, id, stableId, domain, ConnectedBroker.this.identity,
					version, altAddress, advertisedAddress, brokerId);
		}
		@Override
		public boolean isBroker() {
			return true;
		}

		@Override
		public void addProcessListener(ProcessListener listener) {
		}

		@Override
		public void addPeerListener(PeerListener listener) {
		}

		@Override
		public void addTagsListener(TagsListener listener) {
		}

		@Override
		public void addDescriptionListener(DescriptionListener listener) {
		}

		@Override
		public void addTemplateListener(TemplateListener listener) {
		}

		@Override
		public void addDomainServerConfigStatsListener(DomainServerConfigStatsListener listener) {
		}

		@Override
		public void addTLSHealthInfoListener(TLSHealthInfoListener listener) {
		}

		@Override
		public void disconnect() {
		}

	}

	/**
	 * Blocks the caller until the monitor either delivers the first status or fails. The connect
	 * timeout only reaches the ServerMonitor; the wait on the latch has no timeout of its own. An
	 * interrupt, or a failure before any status, closes the monitor and throws IOException.
	 */
	static Broker connectToBroker(InetAddress brokerAddr, int port, Domain domain,
			final DomainListener listener, 
			SecureSocketListener.SecureIdentity identity, int connectTimeout) throws IOException {
		final AtomicReference<ConnectedBroker> brokerRef = new AtomicReference<ConnectedBroker>(
				null);
		final CountDownLatch latch = new CountDownLatch(1);
		// These callbacks run on the monitor's side, while connectToBroker waits on the latch.
		MonitorListener ml = new MonitorAdapter() {
			@Override
			public void statusReceived(Tag tag) throws XmlException {
				String id = tag.getAttribute("AgentId");
				String stableId = tag.getAttribute("StableId", null);
				String domainName = tag.getAttribute("Domain");
				String hostname = tag.getAttribute("Hostname", null);
				String altAddress = tag.getAttribute("AltAddress", null);
				String advertisedAddress = tag.getAttribute("Address", null);
				String version = tag.getAttribute("Version", null);
				// The broker keeps the address and port used to connect. The status's own Address
				// attribute is only passed along as the advertised address.
				ConnectedBroker broker = new ConnectedBroker(brokerAddr, port, hostname,
						id, stableId, domain, domainName, identity, version, altAddress, advertisedAddress);
				listener.statusUpdateStarting(broker);
				// Publishing the broker and releasing the latch here lets connectToBroker resume
				// and attach the monitor while the rest of this callback still runs.
				brokerRef.set(broker);
				latch.countDown();
				// The DomainListener is registered for every kind before the status is replayed,
				// so the loops in statusReceived reach it.
				broker.addProcessListener(listener);
				broker.addPeerListener(listener);
				broker.addTagsListener(listener);
				broker.addDescriptionListener(listener);
				broker.addTemplateListener(listener);
				broker.addDomainServerConfigStatsListener(listener);
				broker.addTLSHealthInfoListener(listener);
				// Any exception from the replay below is reported as statusUpdateFailed and closes
				// the connection. connectToBroker still returns this broker, because brokerRef is
				// already set.
				try {
					listener.peerAvailable(broker);

					broker.statusReceived(tag);

					listener.statusUpdateFinished(broker);

					// A RaftStats child of the status is also given straight to the
					// DomainListener, after statusUpdateFinished.
					Tag raftStatus = tag.findChild("RaftStats");
					if (raftStatus != null)
						listener.statusReported(new DomainServerConfigStatsImpl(raftStatus));
				} catch (Exception e) {
					listener.statusUpdateFailed(broker, e);
					broker.disconnect();
				}
			}

			@Override
			public void eventReceived(Tag tag) throws XmlException {
				// Relies on the first status having set brokerRef before any event is delivered.
				brokerRef.get().eventReceived(tag);
			}

			@Override
			public void monitorFailed(Exception e) {
				// Releases a caller still waiting on the latch; with brokerRef still null,
				// connectToBroker then throws. If the broker already exists, listeners are told it
				// ended.
				if (latch.getCount() == 1)
					latch.countDown();
				ConnectedBroker broker = brokerRef.get();
				if (broker != null)
					listener.peerEnded(broker);
			}
		};
		ServerMonitor monitor;

		monitor = new ServerMonitor(brokerAddr, port, ml,
				mgmtHandler, identity, connectTimeout);

		try {
			latch.await();
		} catch (InterruptedException ie) {
			if (monitor != null)
				monitor.close();
			throw new IOException("Interrupted");
		}
		
		ConnectedBroker broker = brokerRef.get();
		// A null reference here means monitorFailed released the latch before any status was
		// received.
		if (broker == null) {
			if (monitor != null)
				monitor.close();
			throw new IOException("Failed to get status from broker");
		}

		// The monitor is attached only now, after the latch, so anything that runs earlier finds
		// getMonitor returning null.
		broker.setMonitor(monitor);
		return broker;
	}

	/**
	 * Optional.of(timeout).filter(to -> responseRequested) turns the flag into a timeout. With
	 * false it becomes empty and the message is sent without waiting. With true it carries the
	 * handler's exchangeTimeout.
	 */
	Tag sendManagementMessage(Tag tag, com.bridarix.management.entity.Process process, boolean responseRequested)
			throws IOException {
		return sendManagementMessage(tag, process, 
				Optional.of(mgmtHandler.exchangeTimeout).filter(to -> responseRequested));
	}
	
	/**
	 * A present timeout makes the handler wait for and return the reply; an absent one sends the
	 * message and returns null.
	 */
	Tag sendManagementMessage(Tag tag, com.bridarix.management.entity.Process process, Optional<Long> responseTimeoutSec)
			throws IOException {
		if (responseTimeoutSec.isPresent()) {
			return mgmtHandler.makeRequest(tag, process, monitor, responseTimeoutSec);
		} else {
			mgmtHandler.sendRequest(tag, process, monitor);
			return null;
		}
	}

	/**
	 * Asks the Manager service for one database's credentials and returns the trimmed text of the
	 * response's Password child. An IOException becomes an IllegalArgumentException that carries
	 * only its message.
	 */
	String getDatabasePassword(String dbName) {
		Tag request = TagFactory.createTag("Request");
		request.addAttribute("Service", "Manager");
		request.addAttribute("Type", "GetDatabaseCredentials");
		request.addAttribute("Database", dbName);

		Tag response;
		try {
			response = sendRequest(request);
		} catch (IOException ioe) {
			throw new IllegalArgumentException(ioe.getMessage());
		}

		return response.findChild("Password").getText().trim();
	}
	
	public synchronized void setMonitor(ServerMonitor m) {
		this.monitor = m;
	}
	public synchronized ServerMonitor getMonitor() {
		return this.monitor;
	}

	/**
	 * Finds or creates the Process that a Process tag describes. With newEvent true, the PID must
	 * be unknown on its agent and a new ConnectedProcess is built and added. With newEvent false,
	 * the PID must already exist, and the known process is updated in place. An unknown AgentId or
	 * a duplicate new PID throws IllegalStateException. An unknown PID on update, an unresolvable
	 * agent or an unknown NodeType throws XmlException.
	 */
	private com.bridarix.management.entity.Process resolveProcess(Tag tag,
			boolean newEvent) throws XmlException {
		String agentId = tag.getAttribute("AgentId");
		AgentImpl agent = agentMap.get(agentId);
		String addr = tag.getAttribute("Address", "unknown address");
		if (agent == null)
			throw new IllegalStateException("Message describes an "
					+ "unknown agent [" + agentId + "], address [" + addr + "]");

		int pid = tag.getIntAttribute("ProcessId");
		String status = tag.getAttribute("State", null);
		boolean isManaged = tag.getBooleanAttribute("Managed", false);
		int port = tag.getIntAttribute("Port");
		long nodeId = tag.getLongAttribute("NodeId", ConnectedProcess.UNSET_NODE_ID);

		// Processes are matched by PID alone, by scanning the owning agent's current processes.
		for (com.bridarix.management.entity.Process p : agent.getProcesses()) {
			if (p.getPid() == pid) {
				if (newEvent)
					throw new IllegalStateException("Message describes an "
							+ "already known process PID=" + pid
							+ " on agent [" + agentId + "], address [" + addr
							+ "]");
				ConnectedProcess cp = (ConnectedProcess) p;
				if (status != null)
					cp.setStatus(status);
				// A node id is filled in only while the process's own is still unset, so a later
				// message never replaces one that has been assigned.
				if (cp.getNodeId() == ConnectedProcess.UNSET_NODE_ID && nodeId != ConnectedProcess.UNSET_NODE_ID)
					cp.setNodeId(nodeId);
				// A port of 0 counts as unknown and may be filled in once. Managed, by contrast,
				// is overwritten on every message, and a missing attribute gives false.
				if (cp.getPort() == 0 && port != 0)
					cp.setPort(port);
				cp.setManaged(isManaged);
				return p;
			}
		}
		if (!newEvent) {
			throw new XmlException("Message describes an unknown process PID="
					+ pid + " on agent [" + agentId + "], address [" + addr
					+ "]");
		}

		String address = tag.getAttribute("Address");
		InetAddress processAddress = null;
		// If the Address does not resolve, the process takes its host agent's address instead.
		try {
			processAddress = InetAddress.getByName(address);
		} catch (UnknownHostException uhe) {
			Agent host = agentMap.get(agentId);
			if (host == null)
				throw new XmlException("Unknown agent [" + agentId + "] "
						+ "for process PID=" + pid + " on host address ["
						+ address + "]");
			processAddress = host.getAddress();
		}

		String dbName = tag.getAttribute("Database");
		String entryBroker = tag.getAttribute("EntryBroker", null);
		ProcessSpec spec = null;
		// NodeType picks the spec: TE gives a TransactionSpec, SM an ArchiveSpec with ArchiveDir,
		// and SSM a SnapshotArchiveSpec that also has the snapshot directory.
		ProcessType type = ProcessType.fromTypeNum(tag
				.getIntAttribute("NodeType"));

		if (type == ProcessType.TE)
			spec = new TransactionSpec(processAddress, dbName, entryBroker);
		else if (type == ProcessType.SM) {
			String archiveDir = tag.getAttribute("ArchiveDir");
			spec = new ArchiveSpec(processAddress, dbName, entryBroker,
					archiveDir, false, false);
		} else if (type == ProcessType.SSM) {
			String archiveDir = tag.getAttribute("ArchiveDir");
			String snapshotArchiveDir = tag.getAttribute(SnapshotArchiveSpec.SNAPSHOT_ARCHIVE_DIR_ATTR_NAME);
			spec = new SnapshotArchiveSpec(processAddress, dbName, entryBroker,
					archiveDir, snapshotArchiveDir, false, false);
		} else
			throw new XmlException("Unknown process type");

		String advHost = tag.getAttribute("Hostname", null);
		String version = tag.getAttribute("Version", null);

		Tag userDataTag = tag.findChild("UserData");

		ConnectedProcess p = new ConnectedProcess(spec, agent, true,
				port, pid, advHost, version, nodeId, userDataTag);
		if (status != null)
			p.setStatus(status);
		p.setManaged(isManaged);
		agent.addProcess(p);
		return p;
	}

	/**
	 * Turns the two expected failures into a log entry and null, so callers skip just that
	 * message. IllegalStateException is logged as WARNING and XmlException as SEVERE, while other
	 * exceptions still propagate.
	 */
	private com.bridarix.management.entity.Process resolveProcessNoThrow(Tag tag, boolean newEvent) {
		try {
			return resolveProcess(tag, newEvent);
		} catch (IllegalStateException e) {
			logger.log(Level.WARNING, e.getMessage());
			
		} catch (XmlException e) {
			logger.log(Level.SEVERE, e.getMessage());			
		}
		
		return null;
	}
	
	/**
	 * Returns the existing entry for a known AgentId unchanged, ignoring the tag's other
	 * attributes. Otherwise it builds a BrokerImpl when Role is "Broker" and a plain AgentImpl for
	 * any other role, then stores it.
	 */
	private Agent resolvePeer(Tag tag) throws XmlException {
		String id = tag.getAttribute("AgentId");
		String stableId = tag.getAttribute("StableId", null);
		AgentImpl agent = agentMap.get(id);
		if (agent != null)
			return agent;

		String address = tag.getAttribute("Address", null);
		String altAddress = tag.getAttribute("AltAddress", null);
		InetAddress peerAddress = null;
		try {
			if (address == null || address.equals("localhost") || address.equals("127.0.0.1"))
				peerAddress = InetAddress.getLocalHost();
			else
				peerAddress = InetAddress.getByName(address);
		} catch (UnknownHostException uhe) {
			throw new XmlException("Failed to resolve host: " + address);
		}
		// Without a Port attribute, the peer is given Agent.REGISTRATION_PORT.
		int port = tag.getIntAttribute("Port", Agent.REGISTRATION_PORT);
		String role = tag.getAttribute("Role");
		boolean isBroker = role.equals("Broker");

		String host = tag.getAttribute("Hostname", null);
		String version = tag.getAttribute("Version", null);
		String brokerId = tag.getAttribute("ConnectedBroker", null);

		if (!isAdvertiseAlt())
			altAddress = null;
		
		if (isBroker)
			agent = new BrokerImpl(peerAddress, port, host, id, stableId, getDomain(),
					version, altAddress, address, brokerId);
		else
			agent = new AgentImpl(peerAddress, port, host, id, stableId, getDomain(),
					identity, version, altAddress, address, brokerId);
		agentMap.put(id, agent);
		return agent;
	}

	/** Process an unrequested message. */
	private void eventReceived(Tag tag) throws XmlException {
		// Dispatches on the Type attribute; a missing type reads as "unknown" and ends in the
		// warning at the bottom.
		String eventType = tag.getAttribute("Type", "unknown");
		logger.fine("eventReceived: " + eventType);
		if (eventType.equals("NewBroker")) {
			Agent peer = resolvePeer(tag.getChild("Broker"));

			for (PeerListener listener : this.peerListeners)
				listener.peerAvailable(peer);
		} else if (eventType.equals("BrokerExit")) {
			// The peer is resolved before it is removed, so even a broker never seen before is
			// handed to listeners as an Agent, and it does not stay in the map.
			Agent peer = resolvePeer(tag.getChild("Broker"));
			agentMap.remove(peer.getId());

			for (PeerListener listener : this.peerListeners)
				listener.peerEnded(peer);
		} else if (eventType.equals("NewProcess")) {
			
			Tag processTag = tag.getChild("Process");
			// newEvent is true here, so a NewProcess for a PID that is already known is logged and
			// dropped.
			com.bridarix.management.entity.Process process = resolveProcessNoThrow(processTag, true);
			if (process == null) {
				return;
			}
			
			for (ProcessListener listener : this.processListeners) {
				listener.processAvailable(process);
			}
			
			// -1 stands for an absent StartId; any value from 0 up is passed to the owning agent
			// together with the new process.
			long startId = processTag.getLongAttribute("StartId", -1);
			if (startId > -1) {
				String agentId = process.getAgentId();
				if (agentId != null && agentMap.get(agentId) != null) {
					agentMap.get(agentId).notifyStartId(startId, process);
				}else {
					logger.log(Level.SEVERE, "\"NewProcess\" failed to lookup AgentId={0}",agentId);
				}
			}

			
		} else if (eventType.equals("ProcessExit")) {
			// The process is marked failed and detached from its agent before listeners hear
			// processEnded, so they see it already removed.
			com.bridarix.management.entity.Process process = resolveProcessNoThrow(tag.getChild("Process"), false);
			if (process == null) {
				return;
			}
			
			((ConnectedProcess) process).notifyFailed();

			((AgentImpl) process.getAgent()).removeProcess(process);

			String reason = tag.getAttribute("Reason", null);

			for (ProcessListener listener : this.processListeners)
				listener.processEnded(process, reason);
		} else if (eventType.equals("ProcessFailed")) {
			// A failed start has no process, so the failure is tied to the agent in the Broker
			// child, and the reason goes to that agent's StartId notification.
			Agent host = resolvePeer(tag.getChild("Broker"));
			String reason = tag.getAttribute("Reason", null);
			long startId = tag.getLongAttribute("StartId", -1);
			if (startId > -1) {
				((AgentImpl)host).notifyStartId(startId, reason);
			}
			for (ProcessListener listener : this.processListeners)
				listener.processFailed(host, reason);
		} else if (eventType.equals("StatusChanged")) {
			com.bridarix.management.entity.Process process = resolveProcessNoThrow(tag.getChild("Process"), false);

			if (process == null) {
				return;
			}
			
			// If the event carries no Status, listeners get the process's current status, which
			// resolveProcess may just have set from the Process tag's State.
			String status = tag.getAttribute("Status", null);
			if (status == null)
				status = process.getStatus();

			for (ProcessListener listener : this.processListeners)
				listener.processStatusUpdated(process, status);
		} else if (eventType.equals("TagsChange")) {
			// Tags for a peer not in agentMap are dropped. Each child's Key maps to its value, and
			// a repeated Key keeps the last value.
			Agent peer = agentMap.get(tag.getAttribute("Peer"));
			if (peer != null) {
				Map<String,String> tags = new HashMap<>();
				
				Iterator<Tag> children = tag.getChild("Tags").children();
				while (children.hasNext()) {
				    Tag child = children.next();
				    tags.put(child.getAttribute("Key"), StringUtils.tagValue(child));
				}
				
				for (TagsListener listener : this.tagsListeners)
					listener.tagsChanged(peer, tags);
			}
		} else if (eventType.equals("DescriptionChanged")) {
			// With no Database child, the description counts as deleted. With Updated true it
			// counts as updated, and the old description is decoded only if Previous holds a
			// Database. Otherwise it counts as created. Decoding is repeated once for each
			// listener.
			String dbName = tag.getAttribute("DatabaseName");
			Tag descriptionTag = tag.findChild("Database");
			for (DescriptionListener listener : this.descriptionListeners) {
				if (descriptionTag == null)
					listener.descriptionDeleted(dbName);
				else if (tag.getBooleanAttribute("Updated", false)) {
					// Generate the correct event based on whether this is an "updated" description
					Tag prev = tag.findChild("Previous");
					Description oldDesc = null;
					if (prev != null) {
						Tag prevDescriptionTag = prev.findChild("Database");
						if (prevDescriptionTag != null)
							oldDesc = DescriptionImpl.decodeMessage(prevDescriptionTag);
					}
					listener.descriptionUpdated(oldDesc, 
							DescriptionImpl.decodeMessage(descriptionTag));
				} else
					listener.descriptionCreated(DescriptionImpl.decodeMessage(descriptionTag));
			}
		} else if (eventType.equals("TemplateChanged")) {
			// Templates follow the same three cases as descriptions, except that an update carries
			// no previous template.
			String templateName = tag.getAttribute("TemplateName");
			Tag templateTag = tag.findChild("Template");
			for (TemplateListener listener : this.templateListeners) {
				if (templateTag == null)
					listener.templateDeleted(templateName);
				else if (tag.getBooleanAttribute("Updated", false))
					listener.templateUpdated(TemplateImpl.decode(templateTag));
				else
					listener.templateCreated(TemplateImpl.decode(templateTag));
			}
		} else if (eventType.equals("RaftStats")) {
			// Each listener gets its own stats object, built from the whole event tag.
			for (DomainServerConfigStatsListener l : serverConfigStatsListeners) {
				l.statusReported(new DomainServerConfigStatsImpl(tag));
			}
		} else
			logger.warning("ignored unrecognized event: " + eventType);
	}

	/**
	 * Replays a full status message to the listeners, one top-level child at a time in document
	 * order. Broker children resolve peers, Database children announce their processes, and
	 * Descriptions first announces descriptionCreated(null) and then each Database and Template.
	 * Tags are sent last, only for agents already in agentMap. That includes brokers resolved
	 * earlier in this same call but not agents that only host processes.
	 */
	private void statusReceived(Tag tag) throws XmlException {
		for (Tag statusTag : tag) {
			if (statusTag.isNamed("Broker")) {
				Agent peer = resolvePeer(statusTag);

				for (PeerListener listener : this.peerListeners)
					listener.peerAvailable(peer);
			} else if (statusTag.isNamed("Database")) {
				for (Tag processTag : statusTag) {
					if (processTag.isNamed("Process")) {
						// newEvent is true, so a process already known from an earlier status is
						// logged and skipped rather than announced again.
						com.bridarix.management.entity.Process process = resolveProcessNoThrow(processTag, true);

						if (process == null) {
							continue;
						}
						
						for (ProcessListener listener : this.processListeners)
							listener.processAvailable(process);
					}
				}
			} else if (statusTag.isNamed("Descriptions")) {
				// Note, empty "Descriptions" should be created first
				for (DescriptionListener listener : this.descriptionListeners)
					listener.descriptionCreated(null);
				for (Tag descChild : statusTag) {
					if (descChild.isNamed("Database")) {
						for (DescriptionListener listener : this.descriptionListeners)
							listener.descriptionCreated(DescriptionImpl.decodeMessage(descChild));
					} else if (descChild.isNamed("Template")) {
						for (TemplateListener listener : this.templateListeners)
							listener.templateCreated(TemplateImpl.decode(descChild));
					}
				}
			} else if (statusTag.isNamed("TLSHealthCheck")) {
				for (TLSHealthInfoListener l : healthInfoListeners)
					l.tlsHealthInfoReported(new TLSHealthInfo(statusTag));
			} else if (statusTag.isNamed("RaftStats")) {
				for (DomainServerConfigStatsListener l : serverConfigStatsListeners)
					l.statusReported(new DomainServerConfigStatsImpl(statusTag));
			}
		}
		// For example, if Tags holds entries for a peer added above and for an id that was never
		// resolved, only the first reaches the tagsListeners.
		for (Map.Entry<String, Map<String,String>> peerEntry : toAllTags(tag).entrySet())
			if (agentMap.containsKey(peerEntry.getKey()))
				for (TagsListener listener : this.tagsListeners)
					listener.tagsChanged(agentMap.get(peerEntry.getKey()), peerEntry.getValue());
	}
	
	/**
	 * Extracts the Tags as a map of one map per peer agent
	 */
	static Map<String, Map<String, String>> toAllTags(Tag tag) throws XmlException {
		// A missing Tags child gives an empty map. Host entries without an AgentId are skipped,
		// and a repeated AgentId replaces the earlier map with a new one.
		Tag tagsTag = tag.findChild("Tags");
		Map<String, Map<String, String>> allTags = new HashMap<>();
		if (tagsTag == null)
			return allTags;
		
		Iterator<Tag> children = tagsTag.children();
		while (children.hasNext()) {
			Tag hostTag = children.next();
			String agentId = hostTag.getAttribute("AgentId", null);
			if (agentId != null) {
				Map<String, String> peerTags = new HashMap<>();
				allTags.put(agentId, peerTags);
				Iterator<Tag> tags = hostTag.children();
				while (tags.hasNext()) {
					Tag tagTag = tags.next();
					peerTags.put(tagTag.getAttribute("Key"), StringUtils.tagValue(tagTag));
				}
			}
		}
		
		return allTags;
	}
}
