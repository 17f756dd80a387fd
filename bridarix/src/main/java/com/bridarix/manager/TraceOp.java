/*
 * Streams the current domain's activity to standard output as XML tags until shutdown() is called:
 * agents, databases and processes joining, leaving or changing status, a periodic "Trace" query of
 * every process, aggregated statistics and, when categories are given, server log messages.
 * doAction registers a DomainEventListener, replays what already exists through it, starts a
 * DomainDataAggregator that feeds DataArchiverImpl, schedules TraceCollector and then blocks. The
 * listener fills localIdMap, and every other tag builder looks agent ids up there. latestTraceMap
 * carries each process's last trace into its ProcessLeft tag, and logMonitors keeps the log
 * monitors that are closed when tracing stops.
 */
package com.bridarix.manager;

import com.bridarix.impl.util.NuoLogFormatter;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.DatabaseListener;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.entity.PeerListener;
import com.bridarix.management.entity.Process;
import com.bridarix.management.entity.ProcessListener;
import com.bridarix.management.impl.entity.MonitorAdapter;
import com.bridarix.management.impl.entity.ServerMonitor;
import com.bridarix.management.impl.stat.DomainDataAggregator;
import com.bridarix.management.stat.DataAggregator;
import com.bridarix.management.stat.DataArchiver;
import com.bridarix.management.stat.DataItem;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class TraceOp extends AbstractOperation {

	// most recent trace tags for each process
	private final Map<Process, Tag> latestTraceMap = 
			new ConcurrentHashMap<Process, Tag>();

	// local IDs are assigned to each agent as it joins the domain
	private final AtomicLong idGenerator = new AtomicLong(0L);
	/**
	 * Filled by peerAvailable and read by every tag builder, so an agent must be reported before
	 * its processes or statistics.
	 */
	private final Map<Agent, Long> localIdMap = new ConcurrentHashMap<Agent, Long>();

	// server process monitors for log interception
	private final Map<Process, ServerMonitor> logMonitors = new ConcurrentHashMap<Process, ServerMonitor>();
	private volatile String logCategories = "";
	/**
	 * Read and written only while holding this object's lock, in doAction's wait loop and in
	 * shutdown().
	 */
	private boolean stopped = false;

	public TraceOp(ManagementContext context) {
		super("trace", context);
	}

	@Override
	public String getHelp() {
		return "trace domain [ $reportInterval ] [ $syncTraceInterval ] [ $logCategories ] [ $statNames ]";
	}

	@Override
	public String doAction(String modifier, Iterable<String> args) {

		if (getContext().isInteractive()) {
			throw new IllegalStateException(
					"Interactive tracing is not supported in this version");
		}

		// A zero from getIntParam counts as not given, so each interval below falls back to a
		// default in milliseconds.
		OperationParams params = getInputs(args, null);
		int reportInterval = params.getIntParam("reportInterval");
		if (reportInterval == 0)
			reportInterval = 20000;

		// "traceInterval" wins over "syncTraceInterval"; if both are zero, 10000 ms is used.
		int traceInterval = params.getIntParam("traceInterval");
		if (traceInterval == 0)
			traceInterval = params.getIntParam("syncTraceInterval");
		if (traceInterval == 0)
			traceInterval = 10000;

		logCategories = params.getParam("logCategories");
		if (logCategories == null)
			logCategories = "";

		// comma-separated names of the statistics to collect
		String statNameString = params.getParam("statNames");
		// Stays null when no names are given, and null is passed on to the aggregator; trim only
		// strips the ends, so " a, b" splits into "a" and " b".
		String[] statNames = null;
		if (statNameString != null)
			statNames = statNameString.trim().split(",");

		// locate the current domain
		Domain domain = getContext().getCurrentDomain();

		// print trace results as agents, databases, and processes come/go
		// and report the ones already present
		DomainEventListener listener = new DomainEventListener();
		// The listener is registered before the replay below, so the output begins with the
		// current membership; peers are replayed first so their local ids exist when database and
		// process tags look them up.
		domain.addPeerListener(listener);
		domain.addDatabaseListener(listener);
		for (Agent peer : domain.getPeers())
			listener.peerAvailable(peer);
		for (Database db : domain.getDatabases()) {
			listener.databaseActive(db);
			for (Process p : db.getProcesses())
				listener.processAvailable(p);
		}

		// start the statistics aggregator
		DataAggregator aggregator = null;
		try {
			aggregator = new DomainDataAggregator(domain,
					getContext().getCurrentIdentity(), reportInterval, 0L,
					statNames);
		} catch (IOException ioe) {
			throw buildException("Failed to start tracing", ioe);
		}
		aggregator.registerArchiver(new DataArchiverImpl());

		// schedule query traces on a fixed interval
		ScheduledExecutorService executor = Executors
				.newSingleThreadScheduledExecutor();
		// One thread runs the collector, first after a full traceInterval and then every
		// traceInterval ms.
		executor.scheduleAtFixedRate(new TraceCollector(), traceInterval,
				traceInterval, TimeUnit.MILLISECONDS);

		// block until shutdown is requested, even when that came first; the query traces, the
		// aggregator and the log monitors stop however the wait ends
		try {
			synchronized (this) {
				// The loop re-checks the flag, so a spurious wakeup does not end tracing, and a
				// shutdown() that came before the wait makes the loop exit at once.
				while (!stopped) {
					wait();
				}
			}
		} catch (InterruptedException ie) {
			throw new RuntimeException("Interrupted while tracing");
		} finally {
			executor.shutdown();
			aggregator.shutdown();
			for (ServerMonitor monitor : logMonitors.values()) {
				monitor.close();
			}
		}

		return null;
	}

	@Override
	public synchronized void shutdown() {
		// The flag is set under the same lock that doAction waits on, so the notify cannot be
		// lost.
		stopped = true;
		notify();
	}

	/**
	 * Every tag goes through here from several threads: the listener callbacks, the configuration
	 * threads, the scheduled collector and the aggregator callback.
	 */
	private void collect(Tag tag) {
		System.out.println(tag.toString());
	}

	/**
	 * Sorts each batch from the aggregator. Items that carry XML replace the usage tag stored for
	 * their source process, items with a source process are grouped per process, and the rest are
	 * grouped per host. Each call then prints one tag per process and per host ever seen; a
	 * process whose only items were XML gets no tag.
	 */
	private class DataArchiverImpl implements DataArchiver {

		private final Map<Process, CollectedStats> processMap = new HashMap<Process, CollectedStats>();
		private final Map<Process, Tag> processUsageMap = new HashMap<Process, Tag>();
		private final Map<Agent, CollectedStats> hostMap = new HashMap<Agent, CollectedStats>();

		@Override
		public void notifyItems(Collection<DataItem> items) {

			for (DataItem item : items) {
				CollectedStats stats = null;
				if (item.getXml() != null) {
					processUsageMap.put(item.getSource(),
							item.getXml());
				} else if (item.getSource() != null) {
					stats = processMap.get(item.getSource());
					if (stats == null) {
						stats = new CollectedStats(item.getSource());
						processMap.put(item.getSource(), stats);
					}
					stats.report(item);
				} else {
					stats = hostMap.get(item.getHost());
					if (stats == null) {
						stats = new CollectedStats(item.getHost());
						hostMap.put(item.getHost(), stats);
					}
					stats.report(item);
				}
			}

			// tag and print process stats found
			for (Map.Entry<Process, CollectedStats> entry : processMap
					.entrySet()) {
				// generateTag empties the lists it prints, so a process with no new items still
				// gets a tag, only without Stat children.
				Tag tag = entry.getValue().generateTag();
				Tag usage = processUsageMap.get(entry.getKey());
				if (usage != null)
					tag.addChild(usage);
				collect(tag);
			}

			// tag and print host stats found
			for (Map.Entry<Agent, CollectedStats> entry : hostMap.entrySet())
				collect(entry.getValue().generateTag());
		}

	}

	/**
	 * Buffers one process's or host's statistic values between aggregator reports; a pid of -1
	 * marks a host record, and id is the local agent id from localIdMap.
	 */
	private class CollectedStats {

		private final long id;
		private final int pid;
		/**
		 * Keyed by schema name; the TreeMap makes Stat children come out in sorted name order.
		 */
		private final Map<String, ArrayList<DataItem>> statMap = new TreeMap<String, ArrayList<DataItem>>();

		CollectedStats(Process p) {
			this.id = localIdMap.get(p.getAgent());
			this.pid = p.getPid();
		}

		CollectedStats(Agent host) {
			this.id = localIdMap.get(host);
			this.pid = -1;
		}

		void report(DataItem item) {
			ArrayList<DataItem> list = statMap.get(item.getSchema().getName());
			if (list == null) {
				list = new ArrayList<DataItem>();
				statMap.put(item.getSchema().getName(), list);
			}
			list.add(item);
		}

		Tag generateTag() {
			Tag tag = TagFactory.createTag((this.pid > -1 ? "ProcessStats"
					: "HostStats"));
			tag.addAttribute("LocalAgentId", this.id);
			if (this.pid > -1)
				tag.addAttribute("ProcessId", this.pid);
			tag.addAttribute("Time", NuoLogFormatter.now());
			for (Map.Entry<String, ArrayList<DataItem>> entry : statMap
					.entrySet()) {
				if (!entry.getValue().isEmpty()) {
					Tag statTag = tag.addChild("Stat");
					// Keeps the part after the first colon, so "a:b" becomes "b"; a name without a
					// colon stays whole, because indexOf gives -1 and the substring starts at 0.
					String key = entry.getKey().substring(
							entry.getKey().indexOf(':') + 1);
					statTag.addAttribute("Name", key);
					// Values are joined with a trailing comma: items valued 3 and 5 give "3,5,".
					String value = "";
					for (DataItem item : entry.getValue())
						value += item.getValue() + ",";
					statTag.setText(value);
					// Clearing after printing makes each item appear in only one report.
					entry.getValue().clear();
				}
			}
			return tag;
		}

	}

	private class DomainEventListener implements PeerListener,
			DatabaseListener, ProcessListener {

		@Override
		public void peerAvailable(Agent peer) {
			// incrementAndGet starts at 1, so the first agent seen gets local id 1 and the next
			// one 2; an agent that rejoins gets a new id that overwrites its old entry.
			long localId = idGenerator.incrementAndGet();
			localIdMap.put(peer, localId);
			Tag tag = TagFactory.createTag("AgentJoined");
			tag.addAttribute("Id", peer.getId());
			tag.addAttribute("LocalAgentId", localId);
			tag.addAttribute("Broker", peer.isBroker());
			tag.addAttribute("Address", peer.getAddress().toString());
			tag.addAttribute("Port", peer.getPort());
			tag.addAttribute("Time", NuoLogFormatter.now());
			collect(tag);
		}

		@Override
		public void peerEnded(Agent peer) {
			// The mapping is left in place, so later process events for this agent still resolve.
			long localId = localIdMap.get(peer);
			Tag tag = TagFactory.createTag("AgentLeft");
			tag.addAttribute("Id", peer.getId());
			tag.addAttribute("LocalAgentId", localId);
			tag.addAttribute("Time", NuoLogFormatter.now());
			collect(tag);
		}

		@Override
		public void databaseActive(Database db) {
			// Subscribing here makes process events of this database reach this listener.
			db.addProcessListener(this);
			Tag tag = TagFactory.createTag("DatabaseJoined");
			tag.addAttribute("Name", db.getName());
			tag.addAttribute("Time", NuoLogFormatter.now());
			collect(tag);
		}

		@Override
		public void databaseInactive(Database db) {
			Tag tag = TagFactory.createTag("DatabaseLeft");
			tag.addAttribute("Name", db.getName());
			tag.addAttribute("Time", NuoLogFormatter.now());
			collect(tag);
		}

		@Override
		public void processAvailable(final Process p) {

			try {
				// An empty category string means no log interception; an IOException yields a
				// LoggingFailed tag that names neither the process nor the agent.
				if (!logCategories.isEmpty()) {
					ServerMonitor monitor = new ServerMonitor(p,
							new LogListener(p));
					// Kept before logging is enabled, so that it is closed even when that fails.
					logMonitors.put(p, monitor);
					monitor.enableLogging(logCategories);
				}
			} catch (IOException ioe) {
				Tag tag = TagFactory.createTag("LoggingFailed");
				tag.addAttribute("Reason", ioe.getMessage());
				collect(tag);
			}

			// The configuration query runs on its own thread so this callback does not block on
			// it; ProcessJoined is printed only once that query ends, so it may come after other
			// events.
			new Thread(new Runnable(){

				@Override
				public void run() {
					Tag config = null;
					try {
						Map<String, String> map = p.getConfiguration(true);
						config = TagFactory.createTag("Configuration");
						for (Map.Entry<String, String> entry : map.entrySet()) {
							// Options valued "false" are left out of the Configuration tag.
							if (entry.getValue().equals("false"))
								continue;
							Tag child = config.addChild("Option");
							child.addAttribute("Name", entry.getKey());
							child.setText(entry.getValue());
						}
					} catch (IOException ioe) {
						// A failed query still yields a ProcessJoined tag, with this reason tag in
						// place of the options.
						config = TagFactory.createTag("UnknownConfiguration");
						config.addAttribute("Reason", ioe.getMessage());
					}
					Tag tag = TagFactory.createTag("ProcessJoined");
					tag.addAttribute("LocalAgentId",
							localIdMap.get(p.getAgent()).longValue());
					tag.addAttribute("ProcessId", p.getPid());
					tag.addAttribute("Port", p.getPort());
					tag.addAttribute("Transactional", p.isTransactional());
					tag.addAttribute("Database", p.getDbName());
					tag.addAttribute("Status", p.getStatus());
					tag.addAttribute("Time", NuoLogFormatter.now());
					tag.addChild(config);
					collect(tag);
				}
				
			}).start();

		}

		@Override
		public void processEnded(Process p, String reason) {

			// Removing the monitor keeps doAction's final cleanup from closing it a second time.
			ServerMonitor monitor = logMonitors.remove(p);
			if (monitor != null)
				monitor.close();

			Tag tag = TagFactory.createTag("ProcessLeft");
			tag.addAttribute("LocalAgentId", localIdMap.get(p.getAgent()).longValue());
			tag.addAttribute("ProcessId", p.getPid());
			tag.addAttribute("Time", NuoLogFormatter.now());

			// The last periodic trace, if one was taken, goes into the departure tag and is
			// dropped from the map.
			Tag syncTraceTag = latestTraceMap.remove(p);
			if (syncTraceTag != null) {
				tag.addChild(syncTraceTag);
			}

			collect(tag);
		}

		@Override
		public void processFailed(Agent host, String reason) {
			Tag tag = TagFactory.createTag("ProcessFailed");
			tag.addAttribute("LocalAgentId", localIdMap.get(host).longValue());
			tag.addAttribute("Reason", reason);
			tag.addAttribute("Time", NuoLogFormatter.now());
			collect(tag);
		}

		@Override
		public void processStatusUpdated(Process p, String status) {
			Tag tag = TagFactory.createTag("ProcessStatusUpdated");
			tag.addAttribute("LocalAgentId", localIdMap.get(p.getAgent()).longValue());
			tag.addAttribute("ProcessId", p.getPid());
			tag.addAttribute("Status", status);
			tag.addAttribute("Time", NuoLogFormatter.now());
			collect(tag);
		}

	}

	/**
	 * Turns server log messages from one process into LogMessage tags; the agent's local id is
	 * read once, when the listener is built.
	 */
	private class LogListener extends MonitorAdapter {

		private final Process process;
		private final long localId;

		LogListener(Process process) {
			this.process = process;
			this.localId = localIdMap.get(process.getAgent());
		}

		@Override
		public void logMessageReceived(Tag tag) throws XmlException {
			Tag logTag = TagFactory.createTag("LogMessage");
			logTag.addAttribute("LocalAgentId", localId);
			logTag.addAttribute("ProcessId", process.getPid());
			logTag.addAttribute("Options", tag.getAttribute("Options"));
			logTag.setText(tag.getText().trim());
			collect(logTag);
		}

		@Override
		public void monitorFailed(Exception cause) {
			// Only failures whose message starts with "Unknown" are reported; any other failure
			// prints nothing.
			if (cause.getMessage() != null && cause.getMessage().startsWith("Unknown")) {
				Tag tag = TagFactory.createTag("UnknownLogOption");
				tag.addAttribute("Reason", cause.getMessage());
				collect(tag);
			}
		}

	}

	/**
	 * On each tick, queries every process of every database for a "Trace" tag; a failed query
	 * becomes an UnknownTrace tag with the reason. Each result is stamped with the time, stored as
	 * that process's latest trace for processEnded, and printed.
	 */
	private class TraceCollector implements Runnable {

		@Override
		public void run() {

			Tag tag;

			for (Database db : getContext().getCurrentDomain().getDatabases())
				for (Process p : db.getProcesses()) {
					try {
						tag = p.queryProcess("Trace");
					} catch (IOException ioe) {
						tag = TagFactory.createTag("UnknownTrace");
						tag.addAttribute("Reason", ioe.getMessage());
					}
					tag.addAttribute("Time", NuoLogFormatter.now());
					latestTraceMap.put(p, tag);
					collect(tag);
				}
		}

	}

}
