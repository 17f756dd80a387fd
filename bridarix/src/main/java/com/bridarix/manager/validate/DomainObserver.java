/*
 * Collects domain events for Baton into sets of brokers, non-default-port peers and processes,
 * with processes filtered by an optional database name. It counts down a status latch when each
 * status update finishes. It also counts down any per-database latch registered through setDbLatch
 * whenever a process of that database appears. The getters return the live sets, not copies.
 */
package com.bridarix.manager.validate;

import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Broker;
import com.bridarix.management.entity.Process;
import com.bridarix.management.impl.entity.DomainAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

final class DomainObserver extends DomainAdapter {

	/**
	 * Counted down on every finished status update, whichever entry broker it came from.
	 */
	private final CountDownLatch statusLatch;
	private final String dbName;
	/**
	 * Holds the entry broker from the most recent status update start, or null before any.
	 */
	private final AtomicReference<Broker> entryBrokerRef = new AtomicReference<Broker>();
	private final Set<Process> processSet = new HashSet<Process>();
	private final Set<Broker> brokerSet = new HashSet<Broker>();
	private final Set<Agent> altPortAgents = new HashSet<Agent>();
	private final Map<String, CountDownLatch> dbLatchMap = new HashMap<String, CountDownLatch>();

	DomainObserver(final CountDownLatch statusLatch) {
		this(statusLatch, null);
	}

	DomainObserver(final CountDownLatch statusLatch, final String dbName) {
		this.statusLatch = statusLatch;
		this.dbName = dbName;
	}

	@Override
	public void peerAvailable(Agent peer) {
		if (peer.isBroker()) {
			brokerSet.add((Broker) peer);
		}
		if (peer.getPort() != Agent.REGISTRATION_PORT) {
			altPortAgents.add(peer);
		}
	}

	@Override
	public void peerEnded(Agent peer) {
		if (peer.isBroker()) {
			brokerSet.remove(peer);
		}
		if (peer.getPort() != Agent.REGISTRATION_PORT) {
			altPortAgents.remove(peer);
		}
	}

	@Override
	public void processAvailable(Process p) {
		// The dbName filter affects only the process set; the database latch below is counted
		// regardless.
		if (dbName == null || dbName.equals(p.getDbName())) {
			processSet.add(p);
		}
		// Counting down a latch already at zero has no effect, so extra processes are harmless.
		final CountDownLatch latch = dbLatchMap.get(p.getDbName());
		if (latch != null)
			latch.countDown();
	}

	@Override
	public void processEnded(Process p, String reason) {
		// Removal is not filtered by dbName.
		processSet.remove(p);
	}

	@Override
	public void statusUpdateStarting(Agent entryBroker) {
		entryBrokerRef.set((Broker) entryBroker);
	}

	@Override
	public void statusUpdateFinished(Agent entryBroker) {
		statusLatch.countDown();
	}

	public Set<Process> getProcesses() {
		return processSet;
	}

	public Broker getEntryBroker() {
		return entryBrokerRef.get();
	}

	public Set<Broker> getBrokers() {
		return brokerSet;
	}

	public Set<Agent> getAlternatePortPeers() {
		return altPortAgents;
	}

	public void setDbLatch(final String dbName, final CountDownLatch latch) {
		dbLatchMap.put(dbName, latch);
	}
}
