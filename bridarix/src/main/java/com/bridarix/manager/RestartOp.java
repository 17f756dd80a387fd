/*
 * Implements the "restart" command for a single process or a whole database. A process restart
 * shuts the process down and starts it again with the same specification and replayable options.
 * It may move to a new host only if it is transactional, and the shutdown time is deducted from
 * the start budget. A database restart reads a capture file and waits for a broker majority. It
 * then drives RestartDatabaseHelper through a fixed sequence: find storage managers, find
 * transaction engines, assign leaders, start processes, verify. The helper's shared builder
 * collects a report that is either returned or carried as the message of the failure exception.
 */
package com.bridarix.manager;

import com.bridarix.impl.util.Addresses.AddressString;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.Process;
import com.bridarix.management.entity.StorageGroup;
import com.bridarix.management.impl.entity.ArchiveSpec;
import com.bridarix.management.impl.entity.ArchiveUtil;
import com.bridarix.management.impl.entity.ArchiveUtil.ArchiveEndpoint;
import com.bridarix.management.impl.entity.ArchiveUtil.UnreachableArchivesException;
import com.bridarix.management.impl.entity.ManagedDomain;
import com.bridarix.management.impl.entity.TransactionSpec;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class RestartOp extends AbstractOperation {

	/**
	 * Input specs for "restart process"; the third InputSpec argument is the default, and host and
	 * pid are read below as required parameters.
	 */
	private final List<InputSpec> processSpecList = new ArrayList<>();
	/**
	 * Input specs for "restart database"; dbFile is read as required, and incremental,
	 * requireRaftLeader, checkRequirements and brokerMajorityTimeout have string defaults.
	 */
	private final List<InputSpec> dbSpecList = new ArrayList<>();

	/**
	 * Builds both spec lists once; every later doAction call reuses them.
	 */
	public RestartOp(ManagementContext context) {
		super("restart", context);

		processSpecList.add(
				new AbstractOperation.InputSpec("Host", "host", null));
		processSpecList.add(
				new AbstractOperation.InputSpec("Process ID", "pid", null));
		processSpecList.add(
				new AbstractOperation.InputSpec("Wait for Running", "waitForRunning", ""));
		processSpecList.add(
				getTimeoutInputSpec());
		processSpecList.add(
				new AbstractOperation.InputSpec("New Host", "newHost", ""));

		dbSpecList.add(
				new AbstractOperation.InputSpec("Database Description File", "dbFile", null));
		dbSpecList.add(
				new AbstractOperation.InputSpec("Wait for Running", "waitForRunning", ""));
		dbSpecList.add(
				getTimeoutInputSpec());
		dbSpecList.add(
				new AbstractOperation.InputSpec("Perform an incremental restart (true, false, or any)", "incremental", "false"));
		dbSpecList.add(
				new AbstractOperation.InputSpec("Require that the connected broker is raft leader", "requireRaftLeader", "false"));
		dbSpecList.add(
				new AbstractOperation.InputSpec("Check that process requirements in capture file are satisfied", "checkRequirements", "false"));
		dbSpecList.add(
				new AbstractOperation.InputSpec("Number of seconds to wait for broker majority to be established", "brokerMajorityTimeout", "10"));
	}

	@Override
	public String getHelp() {
		return "restart process $host $pid [ $newHost ] [ $timeout ]\n"
			+ "restart database $dbFile [ $timeout ] [ $incremental ] [ $requireRaftLeader ] "
			+ "[ $checkRequirements ] [ $brokerMajorityTimeout ]";
	}

	@Override
	public String doAction(
		String modifier, Iterable<String> args) {

		// The modifier picks the target; XmlException from the database path is rethrown as
		// IllegalArgumentException so both paths surface bad input the same way.
		if (modifier.equals("process")) {
			return restartProcess(args);
		}
		else if (modifier.equals("database")) {
			try {
				return restartDatabase(args);
			}
			catch (XmlException xmle) {
				throw new IllegalArgumentException(
					"Invalid database file", xmle);
			}
		}
		else {
			throw new IllegalArgumentException(
				"Unknown target: " + modifier);
		}
	}

	//---------------------------------------------------------------------------
	// restart process
	//---------------------------------------------------------------------------
	private String restartProcess(
		Iterable<String> args) {

		OperationParams params = getInputs(args, processSpecList);
		long timeout = getTimeout(params, "restartTimeout");
		boolean waitForRunning = params.getBoolParam("waitForRunning");

		try {
			Agent host = lookupAgent(params.getRequiredParam("host"));
			Process p = findProcess(host, params.getRequiredIntParam("pid"));

			// Runs before any shutdown, so if this check throws, the process is left running.
			ManagedDatabaseActions.assertCaptureRestart(getContext().getCurrentDomain(), p.getDbName());

			String newHostName = params.getParam("newHost");
			// Without newHost the process restarts on the host it came from.
			Agent newHost = host;
			if (newHostName != null) {
				if (!p.isTransactional()) {
					throw new RuntimeException(
						"Storage Managers may not be re-started on a new host");
				}
				newHost = getHostAgent(newHostName);
			}

			// Options are read while the process is still up, before requestShutdown below.
			Map<String, String> options = Util.getReplayableOptions(p, true);
			try {

				long start = System.currentTimeMillis();
				if (!p.requestShutdown(timeout)) {
					throw new RuntimeException(String.format(
						"Timed out (%d) waiting for process to shut down",
						timeout));
				}
				// The shutdown time is taken out of the start budget, e.g. timeout 60000 with a
				// 15000 ms shutdown leaves 45000 for startProcess; the result is not floored at
				// zero.
				timeout -= System.currentTimeMillis() - start;
			}
			catch (InterruptedException ie) {
				throw new RuntimeException(
					"Interrupted while waiting on process shutdown");
			}

			return startProcess(
				newHost, p.getSpecification(), options, timeout, waitForRunning);
		}
		catch (IOException ioe) {
			// IOException from the agent lookup, process lookup, option read or shutdown request
			// ends up here.
			throw buildException("Failed to restart process", ioe);
		}
	}

	//---------------------------------------------------------------------------
	// restart database
	//---------------------------------------------------------------------------
	private void awaitBrokerMajority(long timeoutSec, long initialPollingDelayMs) {
		// Treats a successful write of a domain configuration value as proof of a broker majority,
		// retrying on IOException with doubling delays. Example with timeoutSec 10 and initial
		// 100: sleeps 100, 200, 400, 800, 1600, 3200 (about 6300 ms). Then remaining is about
		// 3700, below the next delay of 6400, so it sleeps 3700. A final failure then finds
		// remaining at or below zero and throws.
		long pollingDelay = initialPollingDelayMs;
		long startTime = System.currentTimeMillis();
		long endTime = startTime + TimeUnit.SECONDS.toMillis(timeoutSec);
		while (true) {
			try {
				getContext().getCurrentDomain().setDomainConfigurationValue(
						"restartDatabase/latestBrokerMajorityCheck", String.valueOf(
								System.currentTimeMillis()));
				return;
			} catch (IOException e) {
				// Broker Majority check did not succeed
				long remaining = endTime - System.currentTimeMillis();
				if (remaining <= 0) {
					String msg = String.format("Timed out waiting for broker majority after %s seconds",
											   timeoutSec);
					throw new RuntimeException(msg, e);
				}
				// Shrinks the last sleep to the time left, but not below the initial delay, so one
				// attempt lands near the deadline instead of overshooting it.
				if (remaining < pollingDelay) {
					// Maybe one more attempt?
					pollingDelay = Math.max(initialPollingDelayMs, remaining);
				}

				try {
					Thread.sleep(pollingDelay);
					pollingDelay *= 2;
				} catch (InterruptedException ie) {
					// Restores the interrupt flag before converting to an unchecked exception.
					Thread.currentThread().interrupt();
					throw new RuntimeException("Interrupted while waiting for broker majority");
				}
			}
		}
	}

	/**
	 * Parses arguments and the capture file, waits for a broker majority, then maps "incremental"
	 * to the expected running state of the database.
	 */
	private String restartDatabase(
		Iterable<String> args)
		throws XmlException {

		OperationParams params = getInputs(args, dbSpecList);

		String filename = params.getRequiredParam("dbFile");
		// Kept as a string because "any" is accepted besides true and false.
		String incremental = params.getRequiredParam("incremental");
		boolean requireRaftLeader = params.getRequiredBoolParam("requireRaftLeader");
		boolean checkRequirements = params.getRequiredBoolParam("checkRequirements");
		int brokerMajorityTimeout = params.getRequiredIntParam("brokerMajorityTimeout");
		Tag descriptionTag = null;
		try {
			//
			// open the dump file and parse its contents.
			//
			String fileText = Util.readFile(filename);
			// Read and parse failures become IllegalArgumentException, so nothing past this point
			// runs on a bad file.
			descriptionTag = TagFactory.parseTag(fileText);
		}
		catch (IOException ioe) {
			throw new IllegalArgumentException("Failed to read", ioe);
		}
		catch (XmlException xmlEx) {
			throw new IllegalArgumentException("invalid capture file", xmlEx);
		}

		long timeout = getTimeout(params, "startTimeout");
		boolean waitForRunning = params.getBoolParam("waitForRunning");

		// Happens before the helper exists, so a timeout here leaves the domain untouched.
		awaitBrokerMajority(brokerMajorityTimeout, 100L);

		// "any" passes Optional.empty, which makes the helper's running-state check pass either
		// way. "true" or "false" demands that state; e.g. "false" on a running database fails the
		// check.
		if ("any".equals(
				incremental.trim().toLowerCase())) {
			return restartDatabase(
				descriptionTag, timeout, waitForRunning, Optional.empty(), requireRaftLeader, checkRequirements);
		}
		else {
			boolean expectedRunning = OperationParams.asBoolParam(incremental);
			return restartDatabase(
				descriptionTag, timeout, waitForRunning, Optional.of(expectedRunning), requireRaftLeader, checkRequirements);
		}
	}

	/**
	 * The call order matters. findSmsToStart fills endpoints and offlineSms, which assignLeaders
	 * reads; assignLeaders may set firstSpec and remove entries, and startProcesses then consumes
	 * them. checkProcessesStarted compares the counters that startProcesses increments.
	 */
	private String restartDatabase(
		Tag descriptionTag,
		long timeout,
		boolean waitForRunning,
		Optional<Boolean> expectedRunning,
		boolean requireLeader,
		boolean checkRequirements)
			throws XmlException {

		RestartDatabaseHelper
			restartHelper = null;
		try {
			restartHelper = new RestartDatabaseHelper(
				this,
				descriptionTag,
				timeout, waitForRunning, expectedRunning, requireLeader, checkRequirements);
			restartHelper.findSmsToStart();
			restartHelper.findTesToStart();
			// The millisecond timeout is narrowed to int here.
			restartHelper.assignLeaders((int) timeout);
			restartHelper.startProcesses();
			restartHelper.checkProcessesStarted();
			return restartHelper.builder.append('\n').toString();
		}
		catch (XmlException e) {
			// A null helper means its constructor threw, so no process was started and the raw
			// exception is rethrown. Otherwise fail adds the accumulated report to the message.
			if (restartHelper == null) {
				// exception thrown before any changes were made
				throw e;
			}
			throw restartHelper.fail(e);

		}
	}

	/**
	 * Holds the state shared across the restart steps. builder is both the returned report and the
	 * prefix of every failure message.
	 */
	public static class RestartDatabaseHelper {

		public final RestartOp restartOp;
		public final Tag descriptionTag;
		public final long timeout;
		public final boolean waitForRunning;
		public final boolean checkRequirements;
		public final ManagedDomain domain;
		public final String dbName;
		public final Database db;
		/**
		 * Capture-file host id to address, with addresses refreshed from live peers by stable id.
		 */
		public final Map<Integer, AddressString> hostAddresses;
		public final StringBuilder builder = new StringBuilder();
		/**
		 * Storage managers still to start, keyed by archive spec; the chosen first archive is
		 * removed from here and kept in firstSpec.
		 */
		public final Map<ArchiveSpec, RestartInfo> offlineSms = new HashMap<>();
		public final Set<ArchiveEndpoint> endpoints = new HashSet<>();
		/**
		 * Filled only when the database is running; for a non-running database an unreachable
		 * archive host aborts instead.
		 */
		public final List<String> unreachableArchiveMsgs = new ArrayList<>();
		public final Map<TransactionSpec, RestartInfo> tes = new HashMap<>();
		/**
		 * Counts successful starts only; checkProcessesStarted compares them with the planned
		 * totals.
		 */
		public int smsStarted = 0;
		public int tesStarted = 0;
		/**
		 * Set only when no storage group is online, which is always the case for a non-running
		 * database.
		 */
		public ArchiveSpec firstSpec = null;
		public RestartInfo firstInfo = null;

		public RestartDatabaseHelper(
			RestartOp restartOp,
			Tag descriptionTag,
			long timeout,
			boolean waitForRunning,
			Optional<Boolean> expectedRunning,
			boolean requireRaftLeader,
			boolean checkRequirements)
				throws XmlException {

			this.restartOp = restartOp;
			this.descriptionTag = descriptionTag;
			this.timeout = timeout;
			this.waitForRunning = waitForRunning;
			this.checkRequirements = checkRequirements;
			// db stays null when the domain has no database with this name, and isRunning reads
			// that as "not running".
			this.domain = (ManagedDomain)restartOp.getContext().getCurrentDomain();
			this.dbName = descriptionTag.getAttribute("Name");
			this.db = domain.getDatabase(
				dbName);
			this.hostAddresses = getHostAddresses(domain, descriptionTag.getChild("Hosts"));

			ManagedDatabaseActions.assertCaptureRestart(domain, dbName);
			// With an empty Optional, orElse returns isRunning() and the check passes. With
			// Optional.of(false) on a running database, false != true fails with "Database X is
			// already running. Use 'restart database incremental true' instead".
			checkArgument(
				expectedRunning.orElse(isRunning()) == isRunning(),
				"Database %s is %s running. Use 'restart database incremental %s' instead",
				dbName, isRunning() ? "already" : "not", isRunning());

			// Reads the Config child of the connected broker's server stats and requires its state
			// attribute to be "LEADER".
			if (requireRaftLeader) {
				Tag config = domain.getDomainServerConfigStats().getInfo().findChild("Config");
				checkArgument(config != null, "Leader information is not available for connected broker");
				String connectedBrokerStableId = config.getAttribute("peerId", null);
				String raftRole = config.getAttribute("state", null);
				checkArgument("LEADER".equals(raftRole), "Connected broker is not leader but 'requireRaftLeader true' was " +
					"specified: connected broker: %s, raft role: %s", connectedBrokerStableId, raftRole);
			}

			if (isRunning()) {
				builder.append("\nRestarting missing engines for database: ");
			}
			else {
				builder.append("\nRestarting database: ");
			}
			builder.append(dbName).append('\n');
		}

		/**
		 * Reads each StorageManager entry in the capture. If the host cannot be resolved, a
		 * non-running database aborts and a running one records a message and skips it. Otherwise
		 * the entry is skipped if a process of this database with an equal spec runs on the host,
		 * and queued in offlineSms and endpoints if not.
		 */
		public void findSmsToStart() throws XmlException {
			for (Tag tag : descriptionTag.getChild("StorageManagers")) {
				if (!tag.isNamed("StorageManager")) {
					continue;
				}

				int hostId = tag.getIntAttribute("HostId");
				String archiveDir = tag.getAttribute("ArchivePath");
				Agent host = null;
				try {
					host = getAgent(domain, hostAddresses, hostId);
				}
				catch (IllegalArgumentException e) {
					checkArgument(
						isRunning(),
						"Cannot start non-running database because not all archive hosts are reachable: %s",
						e.getMessage());
					unreachableArchiveMsgs.add(String.format(
						"Unable to reach archive %s: %s",
						archiveDir, e.getMessage()));
					continue;
				}
				// The spec uses the resolved agent's address, so the equality test below compares
				// against the host's current address.
				ArchiveSpec spec = new ArchiveSpec(host.getAddress(), dbName, archiveDir, false, false);

				boolean isAlreadyRunning = false;
				Set<Process> processes = host.getProcesses();
				for (Process p : processes) {
					if (dbName.equals(p.getDbName()) && p.getSpecification().equals(spec)) {
						builder.append("A storage manager using " + archiveDir + " is already running on " +
												   host.getAddressString() + ".\n");
						isAlreadyRunning = true;
						break;
					}
				}

				if (!isAlreadyRunning) {
					offlineSms.put(spec, new RestartInfo(host, getOptions(tag)));
					endpoints.add(new ArchiveEndpoint(spec, host.getPort()));
				}
			}
		}

		/**
		 * Matches each captured TransactionEngine entry against running transaction engines of
		 * this database on the same host by comparing replayable options. A matched process is
		 * removed from the per-host copy so it cannot satisfy a second entry. Unmatched entries
		 * start only while the host's missing count is positive. Example: one captured engine with
		 * options A, one running with options B: the count is 1 - 1 = 0, nothing matches, and the
		 * mismatch is reported.
		 */
		public void findTesToStart() throws XmlException {
			Map<Integer, Set<Process>> processesOnHost = new HashMap<>();
			Map<Integer, Integer> tesToStart = getMissingTesPerHost(processesOnHost);
			for (Tag tag : descriptionTag.getChild("TransactionEngines")) {
				if (!tag.isNamed("TransactionEngine")) {
					continue;
				}

				int hostId = tag.getIntAttribute("HostId");
				Agent host = null;
				try {
					host = getAgent(domain, hostAddresses, hostId);
				}
				catch (IllegalArgumentException e) {
				}

				// A host that resolves but is absent from processesOnHost is also treated as
				// unreachable.
				if (host == null || !processesOnHost.containsKey(hostId)) {
					AddressString hostAndPort = hostAddresses.get(hostId);
					builder.append("Skipping restart of captured transaction engine on unreachable host ")
						.append(hostAndPort).append(".\n");
					continue;
				}

				boolean isAlreadyRunning = false;
				Iterator<Process> it = processesOnHost.get(hostId).iterator();
				Map<String, String> runningOptions = null;
				Map<String, String> expectedOptions = getOptions(tag);
				while (it.hasNext()) {
					Process p = it.next();
					if (dbName.equals(p.getDbName()) && p.isTransactional()) {
						try {
							runningOptions = Util.getReplayableOptions(p, false);
							if (runningOptions.equals(expectedOptions)) {
								builder.append("A transaction engine with the requested options is already running on ")
										.append(host.getAddressString()).append(".\n");
								isAlreadyRunning = true;
								it.remove();
								break;
							}
						}
						catch (IOException ioe) {
							builder.append("Failed to get process configuration for running process ")
								.append(p.getAddressString()).append(": ").append(ioe.getMessage()).append("\n");
						}
					}
				}
				if (!isAlreadyRunning && tesToStart.get(hostId) > 0) {
					tes.put(
						new TransactionSpec(host.getAddress(), dbName),
						new RestartInfo(host, getOptions(tag)));
					// A matched running engine does not decrement the count, because
					// getMissingTesPerHost already subtracted every running engine of this
					// database on the host.
					tesToStart.put(hostId, tesToStart.get(hostId) - 1);
				} else if (!isAlreadyRunning) {
					builder.append("Skipping restart of captured transaction engine on ")
						.append(host.getAddressString()).append("; required number of transaction engines already met.\n");
					// runningOptions holds the options of the last engine compared, so only that
					// one is diffed.
					if (runningOptions != null) {
						builder.append("  Expected and running process have non-matching options:\n");
						reportNonMatchingOptions(expectedOptions, runningOptions, builder);
					}
				}
			}
		}

		/**
		 * Fills processesOnHost with a copy of each resolvable host's processes, so removals in
		 * findTesToStart leave the agent's set alone. Returns, per host named by a captured
		 * engine, the captured count minus the running engines of this database. Example: 3
		 * captured and 1 running gives -1 + 3 = 2; more running than captured gives a negative
		 * value.
		 */
		private Map<Integer, Integer> getMissingTesPerHost(Map<Integer, Set<Process>> processesOnHost) throws XmlException {
			for (Map.Entry<Integer, AddressString> entry: hostAddresses.entrySet()) {
				Set<Process> procs;
				try {
					procs = getAgent(domain, hostAddresses, entry.getKey()).getProcesses();
				} catch (IllegalArgumentException e) {
					continue;
				}
				processesOnHost.put(entry.getKey(), new HashSet<Process>(procs));
			}

			Map<Integer, Integer> tesToStart = new HashMap<>();
			for (Tag tag : descriptionTag.getChild("TransactionEngines")) {
				if (!tag.isNamed("TransactionEngine")) {
					continue;
				}

				int hostId = tag.getIntAttribute("HostId");
				if (!tesToStart.containsKey(hostId)) {
					Set<Process> procs = processesOnHost.get(hostId);
					int runningTes = 0;
					if (procs != null) {
						for (Process proc : procs) {
							if (dbName.equals(proc.getDbName()) && proc.isTransactional()) {
								runningTes++;
							}
						}
					}
					tesToStart.put(hostId, -runningTes);
				}
				tesToStart.put(hostId, tesToStart.get(hostId) + 1);
			}
			return tesToStart;
		}

		/**
		 * Online storage groups are collected only for a running database; an IOException aborts
		 * with the report. findFirstToStart is told whether some archives were unreachable. If no
		 * group is online, it must name a first archive, which is removed from offlineSms so
		 * startProcesses starts it separately.
		 */
		public void assignLeaders(int timeoutMs) {
			Set<Long> onlineStorageGroups = new HashSet<>();
			try {
				if (isRunning()) {
					for (StorageGroup group : db.getStorageGroups()) {
						if (group.isAvailable()) {
							onlineStorageGroups.add(group.getId());
						}
					}
				}
			}
			catch (IOException ioe) {
				throw fail("Failed to determine storage groups: %s", ioe.getMessage());
			}

			try {
				Map.Entry<ArchiveSpec, List<String>> result = ArchiveUtil.findFirstToStart(
					endpoints,
					onlineStorageGroups,
					restartOp.getContext().getCurrentIdentity(),
					!unreachableArchiveMsgs.isEmpty(),
					timeoutMs);
				if (onlineStorageGroups.isEmpty()) {
					firstSpec = result.getKey();
					checkArgument(
						firstSpec != null,
						"Cannot determine which archive to restart first: %s",
						result.getValue());
					firstInfo = offlineSms.remove(firstSpec);
					checkArgument(
						firstInfo != null,
						"Restart info for first archive not found: %s",
						result.getKey());
				}
				for (String note: result.getValue()) {
					builder.append(note).append('\n');
				}
			}
			catch (UnreachableArchivesException e) {
				builder.append("Unable to collect all archive histories and determine leaders for offline storage groups.\n");
				for (ArchiveEndpoint endpoint: endpoints) {
					if (endpoint.requiresLeaderAssignment()) {
						offlineSms.remove(endpoint.spec);
						if (e.unreachableArchives.containsKey(endpoint)) {
							builder.append("  ").append(e.getMessage(endpoint)).append('\n');
						}
						else {
							builder.append("  Cannot start archive ").append(endpoint.spec.toShortString())
								.append(" because it has offline storage groups\n");
						}
					}
				}
				for (String msg: unreachableArchiveMsgs) {
					builder.append("  ").append(msg).append('\n');
				}
				checkArgument(isRunning(),
					"Cannot start non-running database because not all archive histories were collected");
			}
		}

		/**
		 * The first archive starts before all others; the remaining storage managers and then
		 * transaction engines start in hash-map order. A failed engine start is logged and not
		 * counted, so it surfaces later in checkProcessesStarted.
		 */
		public void startProcesses() {
			if (firstSpec != null) {
				startSm(firstSpec, firstInfo, true);
			}
			offlineSms.forEach((spec, restartInfo) ->
				startSm(spec, restartInfo, false));
			tes.forEach((spec, restartInfo) -> {
				try {
					builder.append(
						restartOp.startProcess(restartInfo.host, spec, restartInfo.options, timeout, waitForRunning))
						.append('\n');
					tesStarted++;
				}
				catch (RuntimeException re) {
					builder.append(re.getMessage()).append('\n');
				}
			});
		}

		/**
		 * The first storage manager always waits for running, with at least 30000 ms, e.g. timeout
		 * 10000 becomes 30000. Its failure aborts the restart, while failures of the others are
		 * only logged.
		 */
		public void startSm(ArchiveSpec spec, RestartInfo restartInfo, boolean isFirstSm) {
			if (spec.getOptions().containsKey("--storage-group-leader")) {
				builder.append(String.format(
						"SM: %s --storage-group-leader %s\n", spec,
						spec.getOptions().get("--storage-group-leader")));
			} else {
				builder.append(String.format("SM: %s\n", spec.toString()));
			}
			try {
				builder.append(restartOp.startProcess(
					restartInfo.host,
					spec,
					restartInfo.options,
					isFirstSm ? Math.max(timeout, 30000) : timeout,
					waitForRunning || isFirstSm))
					.append('\n');
				smsStarted++;
			} catch (RuntimeException re) {
				checkArgument(!isFirstSm, "Unable to start first SM: %s", re.getMessage());
				builder.append(re.getMessage()).append('\n');
			}
		}

		private boolean isRunning() {
			return db != null;
		}

		/**
		 * Expected storage managers are the remaining offlineSms plus the first one. Example: 2
		 * left plus a first gives 3; if one start failed, smsStarted is 2 and the check fails with
		 * "SMs started: 2/3". With checkRequirements, engine shortfalls are recomputed from fresh
		 * process lists after the starts.
		 */
		public void checkProcessesStarted() {
			int smsToStart = offlineSms.size();
			if (firstSpec != null) {
				smsToStart++;
			}
			checkArgument(
				tes.size() == tesStarted && smsToStart == smsStarted,
				"Not all processes started: SMs started: %s/%s, TEs started: %s/%s\n",
				smsStarted, smsToStart,
				tesStarted, tes.size());

			if (checkRequirements) {
				checkArgument(
						unreachableArchiveMsgs.isEmpty(),
						"Requirements in capture file unsatisfied: Unable to start all archives: %s unreachable archive(s)",
						unreachableArchiveMsgs.size());

				try {
					Map<Integer, Integer> tesToStart = getMissingTesPerHost(new HashMap<>());
					// A host that runs more TEs than captured makes up for no other host's missing ones.
					int missingTes = tesToStart.values().stream().filter(n -> n > 0).reduce(0, Integer::sum);
					checkArgument(
							missingTes == 0, "Requirements in capture file unsatisfied: Unable to start all TEs: %s missing TE(s)",
							missingTes);
				} catch (XmlException e) {
					fail("Error while check TE requirements: %s", e.getMessage());
				}
			}
		}

		/**
		 * Throws through fail, so the message carries the whole report built so far.
		 */
		public void checkArgument(boolean condition, String fmt, Object... args) {
			if (!condition) {
				throw fail(fmt, args);
			}
		}

		/**
		 * Appends the formatted message to the report and throws a RuntimeException holding the
		 * full text. The return type only lets callers write "throw fail(...)".
		 */
		public RuntimeException fail(String fmt, Object... args) {
			throw new RuntimeException(builder.append(String.format(fmt, args)).append('\n').toString());
		}

		public RuntimeException fail(Throwable t) {
			return fail("Unable to restart database %s: %s", dbName, t.getMessage());
		}
	}

	/**
	 * Compares over the union of keys, showing an absent or null value as "[no value]". So a key
	 * present with a null value on one side and missing on the other is not reported.
	 */
	private static void reportNonMatchingOptions(Map<String, String> expected, Map<String, String> running, StringBuilder builder) {
		Set<String> allKeys = new HashSet<>(expected.keySet());
		allKeys.addAll(running.keySet());
		for (String key: allKeys) {
			String expectedValue = Optional.ofNullable(
					expected.get(key)).orElse("[no value]");
			String runningValue = Optional.ofNullable(
					running.get(key)).orElse("[no value]");
			if (!expectedValue.equals(runningValue)) {
				builder.append("    For key ").append(key).append(", expected ").append(expectedValue).append(" but found ").append(
						runningValue).append("\n");
			}
		}
	}

	/**
	 * Every failure (unknown id, I/O error or no matching peer) is meant to surface as
	 * IllegalArgumentException, which callers catch to treat the host as unreachable.
	 */
	private static Agent getAgent(
		ManagedDomain domain,
		Map<Integer, AddressString> hostAddresses,
		int hostId) {

		AddressString hostAndPort = hostAddresses.get(hostId);
		Preconditions.checkArgument(hostAndPort != null,
			"Unknown host identifier: %s",
			hostId);
		try {
			Agent agent = domain.getPeerByAddr(hostAndPort.getAddress(), hostAndPort.getPort());
			Preconditions.checkArgument(agent != null,
				"Failed to resolve host %s",
				hostAndPort);
			return agent;
		}
		catch (IOException e) {
			throw new IllegalArgumentException(
				"Failed to resolve host " + hostAndPort, e);
		}
	}

	/**
	 * Port defaults to Agent.REGISTRATION_PORT. A live peer with the same stable id replaces the
	 * captured address and port, so the capture still works after a host changes address. A
	 * repeated Id keeps the later entry.
	 */
	private static Map<Integer, AddressString> getHostAddresses(
		ManagedDomain domain,
		Tag hostsTag) throws XmlException {

		Map<Integer, AddressString> hostAddresses = new HashMap<>();
		for (Tag tag : hostsTag) {
			if (!tag.isNamed("Host")) {
				continue;
			}

			int id = tag.getIntAttribute("Id");
			String address = tag.getAttribute("Address");
			int port = tag.getIntAttribute("Port", Agent.REGISTRATION_PORT);
			String stableId = tag.getAttribute("StableId", null);

			// prefer the current address of a peer with the captured stable id
			if (stableId != null) {
				for (Agent agent : domain.getPeers()) {
					if (stableId.equals(agent.getStableId())) {
						address = Util.getAddressString(agent);
						port = agent.getPort();
						break;
					}
				}
			}

			hostAddresses.put(id, new AddressString(address, port));
		}
		return hostAddresses;
	}

	/**
	 * Collects Option children by Name. Leader and epoch options are dropped whether or not they
	 * carry the "--" prefix, and the key is stored with its original prefix. Blank text becomes
	 * null, e.g. a value of "  " is stored as null.
	 */
	private static Map<String, String> getOptions(Tag root) throws XmlException {
		Map<String, String> map = new HashMap<>();

		for (Tag tag : root) {
			if (!tag.isNamed("Option")) {
				continue;
			}

			String key = tag.getAttribute("Name");
			String withoutPrefix = key.replaceAll("^--", "");
			if (
				!"storage-group-leader".equals(withoutPrefix) &&
					!"storage-group-epoch".equals(withoutPrefix)) {
				String value = tag.getText();
				if (value != null && value.trim().isEmpty()) {
					value = null;
				}

				map.put(key, value);
			}
		}

		return map;
	}

	/**
	 * Pairs the agent to start on with the options to pass to startProcess.
	 */
	private static class RestartInfo {

		final Agent host;
		final Map<String, String> options;

		RestartInfo(Agent host, Map<String, String> options) {
			this.host = host;
			this.options = options;
		}
	}
}
