/*
 * Runs one command-line action against a database domain: startup from an XML file, shutdown,
 * validation of one database, validation of a whole domain, or a peer identity query. main reads
 * the fixed flag order, builds an SRP identity for the fixed domain user and hands it to a Baton.
 * Most actions first enter the domain by building a ManagedDomain that reports to a shared
 * DomainObserver. They then wait up to ten seconds on entryLatch, which the observer counts down
 * when a status update finishes. Startup then starts archive processes before transaction
 * processes for each database, waiting on per-database latches that the observer counts down as
 * processes appear.
 */
package com.bridarix.manager.validate;

import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Broker;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.entity.ProcessSpec;
import com.bridarix.management.impl.entity.AbstractProcessSpec;
import com.bridarix.management.impl.entity.ArchiveSpec;
import com.bridarix.management.impl.entity.ArchiveUtil;
import com.bridarix.management.impl.entity.InternalDatabase;
import com.bridarix.management.impl.entity.ManagedDomain;
import com.bridarix.management.impl.entity.SecureSocketListener;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A command-line utility for starting up databases described in a file,
 * shutting them down, and validating a database or a domain.
 */
public final class Baton {

	/**
	 * Set by enterDomain and replaced on each call; it stays null until then, so
	 * shutdownKnownProcesses and the database part of startupState need a prior successful
	 * enterDomain.
	 */
	private ManagedDomain domain = null;
	private final DomainObserver observer;
	/**
	 * Has a count of one, so only the first finished status update matters. Callers ignore the
	 * await result and carry on after ten seconds even if no status arrived.
	 */
	private final CountDownLatch entryLatch = new CountDownLatch(1);
	/**
	 * Null means every database; otherwise startup, shutdown, validation and the observer's
	 * process set are restricted to this name.
	 */
	private final String dbName;
	private final SecureSocketListener.SecureIdentity identity;

	/**
	 * Milliseconds, as passed to every await with TimeUnit.MILLISECONDS.
	 */
	static final long OPERATION_WAIT_TIME = 10000; // ten seconds
	private static final String DOMAIN_USER = "domain";

	public Baton(String dbName, SecureSocketListener.SecureIdentity identity) {
		this.dbName = dbName;
		this.identity = identity;
		// The observer shares entryLatch and dbName, so its status and process events drive the
		// waits and filtering in this class.
		observer = new DomainObserver(entryLatch, dbName);
	}

	/**
	 * Splits "host:port", e.g. "db1:48005" gives host "db1" and port 48005. Without a colon, or
	 * with a colon at index 0, the whole string is the host and the registration port is used. A
	 * non-numeric port throws NumberFormatException.
	 */
	public void enterDomain(String entryBrokerAddress)
			throws UnknownHostException, IOException {
		String host = entryBrokerAddress;
		int port = Agent.REGISTRATION_PORT;
		int colonPos = entryBrokerAddress.indexOf(':');
		if (colonPos > 0) {
			host = entryBrokerAddress.substring(0, colonPos);
			port = Integer.valueOf(entryBrokerAddress.substring(colonPos + 1));
		}
		enterDomain(host, port);
	}

	/**
	 * Name resolution failure throws UnknownHostException. IOException from building the
	 * ManagedDomain is what the retry loops in startupState catch.
	 */
	public void enterDomain(String entryBrokerAddress, int port)
			throws UnknownHostException, IOException {
		InetAddress inetAddr = InetAddress.getByName(entryBrokerAddress);
		domain = new ManagedDomain(inetAddr, port, identity, observer);
	}

	/**
	 * "-" reads standard input. Lines are appended with no separator, so "<A>\n<B/>" is parsed as
	 * "<A><B/>".
	 */
	public Tag decode(String filename) throws IOException, XmlException {
		BufferedReader reader;
		if (filename.equals("-")) {
			reader = new BufferedReader(new InputStreamReader(System.in));
		} else {
			File file = new File(filename);
			reader = new BufferedReader(new FileReader(file));
		}
		String line;
		StringBuilder builder = new StringBuilder();
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}
		reader.close();
		return TagFactory.parseTag(builder.toString());
	}

	/**
	 * Connects through brokerAddr if given, otherwise through the first Broker tag that connects.
	 * It then starts the processes listed under each Databases tag, optionally only the one named
	 * dbName.
	 */
	public void startupState(String filename, String brokerAddr, boolean useLive) throws Exception {
		if (useLive)
			throw new UnsupportedOperationException("Cannot currently start based on live data.");

		Tag root = decode(filename);
		boolean enteredDomain = false;
		// An explicitly given broker is tried first, with up to three attempts
		if (brokerAddr != null) {
			// The counter drops only on IOException. Three failures print 2, then 1 remaining, and
			// the third rethrows, with three seconds between tries. A timed-out latch wait still
			// counts as entered.
			for (int attempts = 3;;) {
				try {
					enterDomain(brokerAddr);
					entryLatch.await(OPERATION_WAIT_TIME, TimeUnit.MILLISECONDS);
					enteredDomain = true;
					break;
				} catch (IOException ioe) {
					attempts--;
					System.err.println("BATON CONNECTION ERROR: " + ioe.getMessage() + ". " +
							attempts + " attempts remains.");
					if (attempts == 0) {
						throw ioe;
					}
					Thread.sleep(3000);
				}
			}
		}
		if (!enteredDomain) {
			// The label lets a successful connection leave both loops. A Broker tag whose attempts
			// run out rethrows, so later Broker tags are not tried.
			CONNECT: for (Tag child : root) {
				if (child.isNamed("Broker")) {
					// ConnectAttempts defaults to 1, so one failure rethrows. ConnectTimeout is in
					// seconds, e.g. the default "3" becomes a 3000 ms sleep between attempts.
					int attempts = Integer.parseInt(child.getAttribute("ConnectAttempts", "1"));
					final long timeout = Long.parseLong(child.getAttribute("ConnectTimeout", "3")) * 1000;
					for (;;) {
						try {
							enterDomain(child.getAttribute("Address"),
									child.getIntAttribute("Port", Agent.REGISTRATION_PORT));
							entryLatch.await(OPERATION_WAIT_TIME, TimeUnit.MILLISECONDS);
							enteredDomain = true;
						} catch (IOException x) {
							attempts--;
							System.err.println("BATON CONNECTION ERROR: " + x.getMessage() + ". " +
									attempts + " attempts remains.");
							if (attempts == 0) {
								throw x;
							}
							Thread.sleep(timeout);
							continue;
						}
						// Reached only when the try finished without an IOException.
						if (enteredDomain) {
							break CONNECT;
						}
					}
				}
			}
		}
		// Also reached when the file has no Broker tag.
		if (!enteredDomain) {
			throw new IllegalStateException("No broker given and no Broker tag in " + filename);
		}

		// Each child of a Databases tag is a database, and each child of a database tag is a
		// process spec.
		for (Tag child : root) {
			if (child.isNamed("Databases")) {
				for (Tag databaseTag : child) {
					final String currentDbName = databaseTag.getAttribute("Name");
					// When present, the password is sent to every start request for this database
					// as the "--password" option.
					final String chorusPassword = databaseTag.getAttribute("ChorusPassword", null);
					final Map<String, String> passwordOption = new HashMap<String, String>();
					if (chorusPassword != null) {
						passwordOption.put("--password", chorusPassword);
					}
					final Database db = domain.getDatabase(currentDbName);
					// True when the domain does not know the database or it has no processes. Only
					// then does the restart path below pick a single first archive.
					final boolean cleanStart = db == null || db.getProcesses().isEmpty();
					if (dbName != null && !dbName.equals(currentDbName))
						continue;

					// Accumulate all archive and transaction processes that need to come online
					final Set<ArchiveUtil.ArchiveEndpoint> archiveEndpoints = new HashSet<ArchiveUtil.ArchiveEndpoint>();
					final Map<ProcessSpec, Integer> transactionSpecs =
							new HashMap<ProcessSpec, Integer>();
					// Passed empty to findFirstToStart; it is not read again in this method.
					final Set<Long> onlineStorageGroups = new HashSet<Long>();
					boolean archiveRestarting = false;
					for (Tag serverTag : databaseTag) {
						final ProcessSpec spec = AbstractProcessSpec.createSpec(serverTag);
						// The default agent port is the entry broker's port, so the observer must
						// already have recorded an entry broker from a status update.
						final int agentPort = serverTag.getIntAttribute(
								"AgentPort", observer.getEntryBroker().getPort());
						if (spec.getProcessType().isTransaction()) {
							transactionSpecs.put(spec, agentPort);
						} else {
							// Any spec that is not a transaction type is treated as an archive.
							final ArchiveSpec aSpec = (ArchiveSpec) spec;
							archiveEndpoints.add(new ArchiveUtil.ArchiveEndpoint(aSpec, agentPort));
							// Each archive tag overwrites the flag, so the last archive in
							// document order decides whether this counts as a restart.
							archiveRestarting = !aSpec.initializeRequested() && !aSpec.overwriteRequested();
						}
					}

					// if the archives are being restarted, start the one picked as first
					// on its own before the others
					if (archiveRestarting && cleanStart) {
						// A null key means no archive could be chosen to start first.
						final Map.Entry<ArchiveSpec, List<String>> result = ArchiveUtil.findFirstToStart(
								archiveEndpoints, onlineStorageGroups, identity);
						if (result.getKey() == null)
							throw new IllegalStateException("Failed to identify initial archive");
						final ArchiveSpec spec = result.getKey();
						int firstAgentPort = 0;
						// Removes the chosen archive so the bulk start below does not start it
						// twice. The match uses reference equality on the spec, and firstAgentPort
						// stays 0 if none matches.
						for (Iterator<ArchiveUtil.ArchiveEndpoint> it = archiveEndpoints.iterator();
								it.hasNext();) {
							final ArchiveUtil.ArchiveEndpoint endpoint = it.next();
							if (endpoint.spec == spec) {
								firstAgentPort = endpoint.agentPort;
								it.remove();
								break;
							}
						}
						// The latch is registered before the start request so the observer's
						// processAvailable for this database can count it down.
						final CountDownLatch latch = new CountDownLatch(1);
						observer.setDbLatch(currentDbName, latch);
						final Agent agent = domain.getPeerByAddr(spec.getAddress(), firstAgentPort);
						if (agent == null) {
							throw new IllegalStateException("Failed to resolve agent: " +
									spec.getAddress().toString() + ":" + firstAgentPort);
						}
						agent.requestProcessStart(spec, passwordOption);
						latch.await(OPERATION_WAIT_TIME, TimeUnit.MILLISECONDS);
					}

					// Now greedily activate the remaining archives and transactions
					// without waiting on one to finish before starting another. Status
					// updates are going to come through shortly and inform us when all
					// processes have come online.
					if (!archiveEndpoints.isEmpty()) {
						// One count per remaining archive. Any process becoming available for this
						// database counts it down, and this latch replaces the one set above.
						final CountDownLatch latch = new CountDownLatch(archiveEndpoints.size());
						observer.setDbLatch(currentDbName, latch);
						for (ArchiveUtil.ArchiveEndpoint endpoint : archiveEndpoints) {
							final ArchiveSpec spec = endpoint.spec;
							final Agent agent = domain.getPeerByAddr(
									spec.getAddress(), endpoint.agentPort);
							agent.requestProcessStart(spec, passwordOption);
						}
						latch.await(OPERATION_WAIT_TIME, TimeUnit.MILLISECONDS);
					}
					// Transactions are requested only after the archive wait has ended or timed
					// out.
					if (!transactionSpecs.isEmpty()) {
						final CountDownLatch latch = new CountDownLatch(transactionSpecs.size());
						observer.setDbLatch(currentDbName, latch);
						for (Map.Entry<ProcessSpec, Integer> entry : transactionSpecs.entrySet()) {
							final ProcessSpec spec = entry.getKey();
							final Agent agent = domain.getPeerByAddr(
									spec.getAddress(), entry.getValue());
							if (agent == null) {
								throw new IllegalStateException("Failed to resolve agent: " +
										spec.getAddress().toString() + ":" + entry.getValue());
							}
							agent.requestProcessStart(spec, passwordOption);
						}
						latch.await(OPERATION_WAIT_TIME, TimeUnit.MILLISECONDS);
					}
				}
			}
		}
	}

	/**
	 * Calls shutdown on every database the domain knows, or only on dbName, and needs a prior
	 * enterDomain.
	 */
	public void shutdownKnownProcesses() throws IOException {
		for (Database db : domain.getDatabases()) {
			if (dbName != null && !dbName.equals(db.getName()))
				continue;
			db.shutdown();
		}
	}

	/**
	 * Validates dbName through the given broker. A failed validation exits the JVM with status 1
	 * instead of returning.
	 */
	public void validate(String broker) throws Exception {
		enterDomain(broker);
		entryLatch.await(OPERATION_WAIT_TIME, TimeUnit.MILLISECONDS);
		final Database db = domain.getDatabase(dbName);
		if (db != null) {
			// The waiter is given the observer's process set before the validate request is sent.
			final ValidationWaiter waiter = new ValidationWaiter(
					observer.getProcesses(), OPERATION_WAIT_TIME);
			final Tag validationResponse = ((InternalDatabase) db).validate();
			final Tag validationResult = validationResponse
					.findChild("ChorusActionStarted").findChild("Validation");
			if (validationResult != null) {
				validationResult.print();
				// A missing status attribute defaults to "failed", so only an explicit "succeeded"
				// avoids exit status 1.
				if (!validationResult.getAttribute("status", "failed")
						.equals("succeeded")) {
					System.exit(1);
				}
			} else {
				// Waits up to 10000 * 8 = 80000 ms for an asynchronous result.
				waiter.await(OPERATION_WAIT_TIME * 8);
				System.out.println(waiter.toXML());
				if (waiter.hasErrors())
					System.exit(1);
			}
		} else {
			// Not an error here; main still exits with status 0.
			System.out.println("No such database: " + dbName);
		}
	}

	/**
	 * Entry-broker style domain validation
	 *
	 * Collects all brokers known to the given entry broker, then enters the
	 * domain through each of them and checks that they agree on the domain
	 * name, membership, databases and the processes of each database.
	 *
	 * @param entryBrokerAddr The address of the broker.
	 * @return true if valid.
	 */
	public boolean validateDomain(String entryBrokerAddr) throws Exception {
		// Entry is used only to learn the broker list from the observer. The domain is then
		// disconnected and each broker is contacted afresh.
		enterDomain(entryBrokerAddr);
		entryLatch.await(OPERATION_WAIT_TIME, TimeUnit.MILLISECONDS);
		final Set<InetSocketAddress> addrs = new HashSet<InetSocketAddress>();
		for (Broker b : observer.getBrokers()) {
			addrs.add(new InetSocketAddress(b.getAddress(), b.getPort()));
		}

		domain.disconnect();
		return validateDomainSet(addrs);
	}

	/**
	 * Validate a domain set against the given list of broker addresses.
	 *
	 * @param brokerAddrs The broker addresses.
	 * @return True if valid.
	 */
	public boolean validateDomain(Set<String> brokerAddrs) throws Exception {
		// Parsed like enterDomain(String). Being a set, "h" and "h:<registration port>" collapse
		// to one address, which can leave a single entry and an automatic pass.
		final Set<InetSocketAddress> addrs = new HashSet<InetSocketAddress>();
		for (String addr : brokerAddrs) {
			final int colonPos = addr.indexOf(':');
			if (colonPos > 0) {
				int port = Integer.valueOf(addr.substring(colonPos + 1));
				addrs.add(new InetSocketAddress(addr.substring(0, colonPos), port));
			} else {
				addrs.add(new InetSocketAddress(addr, Agent.REGISTRATION_PORT));
			}
		}
		return validateDomainSet(addrs);
	}

	/**
	 * Validate the domain as specified given the list of address and port pairs.
	 *
	 * The domain seen through each address must match the domain seen through
	 * the first one, otherwise the test fails.
	 *
	 * @param addrs The addresses of the entry brokers.
	 * @return True if valid.
	 */
	public boolean validateDomainSet(Set<InetSocketAddress> addrs) throws Exception {
		// a single broker has nothing to be compared against
		if (addrs.size() == 1)
			return true;

		/*
		 * Enter the domain through each given broker; the first one is the
		 * reference that all the others are compared against.
		 */
		final CountDownLatch latch = new CountDownLatch(addrs.size());
		// The reference is whichever address the HashSet yields first, not the first one given.
		Domain firstDomain = null;
		final Set<Domain> domainSet = new HashSet<Domain>();
		for (InetSocketAddress addr : addrs) {
			// All observers share one latch with a count equal to the number of addresses, so the
			// wait ends after that many finished status updates.
			Domain d = new ManagedDomain(addr.getAddress(), addr.getPort(), identity, new DomainObserver(latch));
			if (firstDomain == null) {
				firstDomain = d;
			} else {
				domainSet.add(d);
			}
		}

		/*
		 * Wait until a status update has finished for each entry broker
		 * before comparing.
		 */
		if (!latch.await(OPERATION_WAIT_TIME, TimeUnit.MILLISECONDS)) {
			// Fails the whole check if the updates have not all finished within ten seconds.
			throw new RuntimeException(String.format("Timed out (%d) waiting for status", OPERATION_WAIT_TIME));
		}

		final Set<Agent> firstPeers = firstDomain.getPeers();
		// Maps each database to itself so an equal database from another domain looks up the
		// reference instance.
		final Map<Database, Database> firstDatabases = new HashMap<Database, Database>();
		for (Database db : firstDomain.getDatabases()) {
			firstDatabases.put(db, db);
		}

		for (Domain d : domainSet) {
			// compare domain names
			if (!d.getName().equals(firstDomain.getName())) {
				printShouldEqual(d, "domain Name", firstDomain.getName(), d.getName());
				return false;
			}

			// compare domain membership
			if (!firstPeers.equals(d.getPeers())) {
				printShouldEqual(d, "membership", firstPeers, d.getPeers());
				return false;
			}

			// compare number of databases
			final Set<Database> databases = d.getDatabases();
			// Since sets hold no duplicates, equal sizes plus every database being found below
			// means the database sets match.
			if (databases.size() != firstDatabases.size()) {
				printShouldEqual(d, "number of databases", firstDatabases.size(), databases.size());
				return false;
			}

			for (Database db2 : databases) {
				Database db1 = firstDatabases.get(db2);
				if (db1 == null) {
					System.out.println(String.format("Domain [%s] had unexpected database %s", d, db2));
					return false;
				}

				// compare the processes within each database
				if (!db1.getProcesses().equals(db2.getProcesses())) {
					// Compares the full process sets, not just their sizes.
					printShouldEqual(d, "number of processes for " + db2 + " and " + db1,
						db1.getProcesses(), db2.getProcesses());
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * The actual value is printed before the expected one.
	 */
	private static void printShouldEqual(Domain testDomain, String prefix, Object expected, Object actual) {
		System.out.println(String.format("Domain [%s] %s [%s] does not equal expected [%s]", testDomain, prefix, actual, expected));
	}

	/**
	 * Opens a secure session named "Identity" to host[:port] and sends a Request with Service
	 * "Identity". It prints the single reply message, and try-with-resources closes the listener.
	 */
	public void identifyPeer(final String address) throws IOException {
		String hostAddr = address;
		int port = Agent.REGISTRATION_PORT;
		int colonPos = address.indexOf(':');
		if (colonPos > 0) {
			hostAddr = address.substring(0, colonPos);
			port = Integer.valueOf(address.substring(colonPos + 1));
		}
		final Tag request = TagFactory.createTag("Request");
		request.addAttribute("Service", "Identity");
		try (SecureSocketListener sl = new SecureSocketListener()) {
			sl.connect(hostAddr, port);
			sl.secureSession("Identity", identity);
			sl.send(request);
			System.out.println(sl.getXmlMessage());
		}
	}

	/**
	 * Flags must come in this order: -password value, optional -database name, optional -live,
	 * then the command. Any exception prints its trace and exits 1; normal completion exits 0.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 3 || args[0].equals("-help")) {
			System.out.println("Baton is a simple command-line utility for managing clouds. In all");
			System.out.println("cases the provided file is compatible with BridaRix Manager's file format.");
			System.out.println("Usage: -password password [ ... ]");
			System.out.println("  -help");
			System.out.println("  [-database ddname] [-live] -startup filename");
			System.out.println("  [-database dbname] [-live] -shutdown [broker | -file filename]");
			System.out.println("  -database dbname -validate broker");
			System.out.println("  -validateDomain [broker | broker list]");
			System.out.println("  -identify [broker]");
			System.out.println("");
			System.out.println("Note that the -live flag on shutdown requires a paired file ");
			System.out.println("containing live data. When the -live flag is not provided then");
			System.out.println("all processes known to the given brokers are shut down.");
			System.exit(1);
		}
		int pos = 0;
		String dbName = null;
		try {
			if (!args[pos++].equals("-password")) {
				System.err.println("the first argument must be a password");
				System.exit(1);
			}
			final String password = args[pos++];
			// Safe index because at least three arguments were checked, so pos is 2 here.
			if (args[pos].equals("-database")) {
				++pos;
				if (pos == args.length) {
					System.err.println("-database flag requires a database name");
					System.exit(1);
				}
				dbName = args[pos++];
			}
			boolean live = false;
			if (pos != args.length && args[pos].equals("-live")) {
				live = true;
				++pos;
			}
			if (pos == args.length) {
				System.err.println("No command found");
				System.exit(1);
			}
			final SecureSocketListener.SecureIdentity identity =
					new SecureSocketListener.SRPSecureIdentity(DOMAIN_USER, password);
			final Baton baton = new Baton(dbName, identity);
			if (args[pos].equals("-startup")) {
				++pos;
				if (pos == args.length) {
					System.err.println("Missing file name for startup command");
					System.exit(1);
				}
				// An optional argument after the file name is taken as the broker address.
				if (pos + 1 < args.length) {
					baton.startupState(args[pos], args[pos + 1], live);
				} else {
					baton.startupState(args[pos], null, live);
				}
			} else if (args[pos].equals("-shutdown")) {
				++pos;
				if (pos < args.length && args[pos].equals("-file")) {
					System.err.println("File-based shutdown has been deprecated");
					System.exit(1);
				} else {
					// With no broker given, the localhost registration port is used.
					if (pos == args.length)
						baton.enterDomain("localhost", Agent.REGISTRATION_PORT);
					else
						baton.enterDomain(args[pos]);
					// Waits for a status update so the domain's database list is filled before
					// shutdown.
					baton.entryLatch.await(OPERATION_WAIT_TIME, TimeUnit.MILLISECONDS);
					baton.shutdownKnownProcesses();
				}
			} else if (args[pos].equals("-quiesce") || args[pos].equals("-unquiesce")) {
				System.err.println("Please use BridaRixManager for " + args[pos]);
				System.exit(1);
			} else if (args[pos].equals("-validate")) {
				if (dbName == null) {
					System.err.println("Database flag required for validation");
					System.exit(1);
				}
				if (live) {
					System.err.println("Live flag not used in validation");
					System.exit(1);
				}
				++pos;
				if (pos == args.length) {
					System.err.println("Missing broker for validation");
					System.exit(1);
				}
				baton.validate(args[pos]);
			} else if (args[pos].equals("-validateDomain")) {
				++pos;
				boolean valid = false;
				// No address means localhost, one means discover brokers through it, and several
				// are compared directly.
				if (pos == args.length) {
					valid = baton.validateDomain("localhost");
				} else if (pos + 1 == args.length) {
					valid = baton.validateDomain(args[pos]);
				} else {
					final Set<String> addrSet = new HashSet<String>();
					while (pos != args.length) {
						addrSet.add(args[pos++]);
					}
					valid = baton.validateDomain(addrSet);
				}
				if (!valid) {
					System.err.println("Domain validation failed");
					System.exit(1);
				}
			} else if (args[pos].equals("-identify")) {
				String address = "localhost";
				++pos;
				if (pos < args.length)
					address = args[pos];
				baton.identifyPeer(address);
			} else {
				System.err.println("Unknown command: " + args[pos]);
				System.exit(1);
			}
		} catch (Exception x) {
			x.printStackTrace();
			System.err.println("Error: " + x.getMessage());
			System.exit(1);
		}
		System.exit(0);
	}
}
