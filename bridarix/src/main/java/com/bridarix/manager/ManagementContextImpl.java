/*
 * Tracks a management session: domains registered by name with their identities, the current
 * domain and database, and a settings table seeded with defaults. Adding the first domain makes it
 * current. Choosing another domain clears the current database, and removing the current domain
 * clears both. The names of the current domain and database are mirrored into the settings under
 * "domain" and "database", so the selection can be read from the settings table. getProperties
 * hands out the live table, so later changes by callers affect shouldPrompt and every later
 * lookup.
 */
package com.bridarix.manager;

import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.impl.entity.SecureSocketListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

public class ManagementContextImpl implements ManagementContext {
	
	public static final String SHOW_SERVER_CONFIG = "showServerConfig";
	public static final String SHOW_HIDDEN_CONFIG = "showHiddenConfig";

	// Options for monitoring
	public static final String MONITOR_DOMAIN_NEW = "monitorDomainNew";
	public static final String MONITOR_DOMAIN_AGGREGATES = "monitorDomainAggregates";
	public static final String MONITOR_DOMAIN_ALARMS = "monitorDomainAlarm";
	public static final String MONITOR_DB_PROCS_STATS = "monitorDatabaseProcessStats";
	public static final String MONITOR_HOST_STATS = "monitorHostStats";
	// Options for alarms
	public static final String ALARMS_PRETTY = "alarmPretty";

	
	public static final String CREATE_TIMEOUT_KEY = "createTimeout";
	public static final String START_TIMEOUT_KEY = "startTimeout";
	public static final String WAIT_FOR_ACTIVE_KEY = "waitForActive";
	public static final String WAIT_FOR_MET_KEY = "waitForMet";
	public static final String SHOW_UNREACHABLE = "showUnreachable";
	public static final String SHOW_HOST_STABLEID = "showHostStableId";
	public static final String HOT_COPY_TIMEOUT = "hotcopyTimeout";
	public static final String PRUNE_SNAPSHOTS_TIMEOUT = "pruneSnapshotsTimeout";
	public static final String ENABLE_PROMPT = "enablePrompt";
	public static final String SHUTDOWN_TIMEOUT = "shutdownTimeout";

	public static final String SOFT_SHUTDOWN_TIMEOUT = "softShutdownTimeout";
	public static final String MEMORY_RESOURCE_THRESHOLDS = "memoryResourceThresholds";
	public static final String CPU_RESOURCE_THRESHOLDS = "cpuResourceThresholds";
	public static String ALLOW_MANAGED_DB_PROC_START = "allowManagedDatabaseProcessStart";

	public static final String SHOW_CONNECTED_BROKER = "showConnectedBroker";

	
	/**
	 * Keyed by Domain.getName(); adding a domain under a name already present replaces the earlier
	 * entry.
	 */
	private final Map<String, DomainInfo> domains = new HashMap<String, DomainInfo>();
	/**
	 * Holds the DomainInfo rather than the Domain so the matching identity is selected along with
	 * it; null means no domain is current.
	 */
	private final AtomicReference<DomainInfo> currentDomainRef = new AtomicReference<DomainInfo>(
			null);
	private final AtomicReference<Database> currentDatabaseRef = new AtomicReference<Database>(
			null);
	private final Properties properties;
	private boolean interactive;

	public ManagementContextImpl(boolean interactive, Properties backingProperties) {
		this.interactive = interactive;
		// The backing set becomes this table's defaults, so getProperty looks here first and then
		// in the backing set. Each default below is written only when neither supplies the key.
		// For example, a backing startTimeout of 5000 is kept and no entry is written, while an
		// absent one reads back as "10000".
		properties = new Properties(backingProperties);
		if (properties.getProperty(START_TIMEOUT_KEY)==null) {
			properties.setProperty(START_TIMEOUT_KEY, "10000");
		}
		if (properties.getProperty(CREATE_TIMEOUT_KEY)==null) {
			properties.setProperty(CREATE_TIMEOUT_KEY, "10000");
		}
		if (properties.getProperty(SHUTDOWN_TIMEOUT)==null) {
			properties.setProperty(SHUTDOWN_TIMEOUT, "10000");
		}
		if (properties.getProperty(SOFT_SHUTDOWN_TIMEOUT)==null) {
			properties.setProperty(SOFT_SHUTDOWN_TIMEOUT, "0");
		}
		if (properties.getProperty("quiesceTimeout")==null) {
			properties.setProperty("quiesceTimeout", "0");
		}
		if (properties.getProperty("restartTimeout")==null) {
			properties.setProperty("restartTimeout", "10000");
		}
		if (properties.getProperty("diagnoseTimeout")==null) {
			properties.setProperty("diagnoseTimeout", "60000");
		}
		if (properties.getProperty("waitForRunning")==null) {
			properties.setProperty("waitForRunning", "false");
		}
		if (properties.getProperty(WAIT_FOR_ACTIVE_KEY)==null) {
			properties.setProperty(WAIT_FOR_ACTIVE_KEY, "false");
		}
		if (properties.getProperty(WAIT_FOR_MET_KEY)==null) {
			properties.setProperty(WAIT_FOR_MET_KEY, "false");
		}

		if (properties.getProperty(SHOW_HIDDEN_CONFIG) == null ) {
			properties.setProperty(SHOW_HIDDEN_CONFIG, "false" );
		}

		if (properties.getProperty(SHOW_SERVER_CONFIG) == null ) {
			properties.setProperty(SHOW_SERVER_CONFIG, "false" );
		}

		if (properties.getProperty(MONITOR_DOMAIN_NEW) == null ) {
			properties.setProperty(MONITOR_DOMAIN_NEW, "false" );
		}
		if (properties.getProperty(MONITOR_DOMAIN_AGGREGATES) == null ) {
			properties.setProperty(MONITOR_DOMAIN_AGGREGATES, "true" );
		}
		if (properties.getProperty(MONITOR_DOMAIN_ALARMS) == null ) {
			properties.setProperty(MONITOR_DOMAIN_ALARMS, "true" );
		}
		if (properties.getProperty(MONITOR_DB_PROCS_STATS) == null ) {
			properties.setProperty(MONITOR_DB_PROCS_STATS, "true" );
		}
		if (properties.getProperty(MONITOR_HOST_STATS) == null ) {
			properties.setProperty(MONITOR_HOST_STATS, "true" );
		}
		if (properties.getProperty(ALARMS_PRETTY) == null) {
			properties.setProperty(ALARMS_PRETTY, "true" );
		}

		if (properties.getProperty(SHOW_UNREACHABLE) == null) {
			properties.setProperty(SHOW_UNREACHABLE, "true" );
		}

		if (properties.getProperty( SHOW_HOST_STABLEID ) == null) {
			properties.setProperty(SHOW_HOST_STABLEID, "false" );
		}
		
		if (properties.getProperty( HOT_COPY_TIMEOUT ) == null) {
			properties.setProperty( HOT_COPY_TIMEOUT, "3600000" );
		}
		if (properties.getProperty( PRUNE_SNAPSHOTS_TIMEOUT ) == null) {
			properties.setProperty( PRUNE_SNAPSHOTS_TIMEOUT, "60000" );
		}

		if (properties.getProperty( ENABLE_PROMPT ) == null) {
			properties.setProperty(ENABLE_PROMPT, "true");
		}
		
		if (properties.getProperty( SHOW_CONNECTED_BROKER ) == null) {
			properties.setProperty(SHOW_CONNECTED_BROKER, "true");
		}
	}

	@Override
	public boolean isInteractive() {
		return interactive;
	}
	
	@Override
	public boolean shouldPrompt() {
		// Boolean.valueOf yields true only for "true" in any letter case, so any other value turns
		// prompting off. The "true" fallback applies only if the key has since been removed from
		// both tables.
		boolean enablePrompt = Boolean.valueOf(properties.getProperty(ENABLE_PROMPT, "true"));
		return (enablePrompt && interactive);
	}

	@Override
	public void setInteractive(boolean isInteractive) {
		interactive = isInteractive;
	}
	
	@Override
	public void addDomain(Domain domain, SecureSocketListener.SecureIdentity identity) {
		// size() is 1 after a put in two cases: the map was empty, or the sole entry was replaced
		// under the same name. In both cases the new entry becomes current.
		domains.put(domain.getName(), new DomainInfo(domain, identity));
		// Conveniently make the first domain added the default 
		if (domains.size() == 1) { 
			setCurrentDomain(domain.getName()); 
		}
	}

	@Override
	public void removeDomain(String domainName) {
		// An unknown name throws before anything is disconnected or cleared.
		DomainInfo info = domains.remove(domainName);
		if (info == null) {
			throw new IllegalArgumentException("Unknown domain: " + domainName);
		}
		info.domain.disconnect();
		// A removed current domain leaves no current domain or database behind.
		if (currentDomainRef.compareAndSet(info, null)) {
			currentDatabaseRef.set(null);
			properties.remove("domain");
			properties.remove("database");
		}
	}

	@Override
	public Domain getCurrentDomain() {
		DomainInfo info = currentDomainRef.get();
		return info != null ? info.domain : null;
	}
	
	@Override
	public SecureSocketListener.SecureIdentity getCurrentIdentity() {
		DomainInfo info = currentDomainRef.get();
		return info != null ? info.identity : null;
	}

	@Override
	public void setCurrentDomain(String domainName) {
		DomainInfo info = domains.get(domainName);
		if (info == null) {
			throw new IllegalArgumentException("Unknown domain: " + domainName);
		}
		// The property is written only after the name is validated, so "domain" always names a
		// registered domain. A database of the previous domain is no longer current.
		if (currentDomainRef.getAndSet(info) != info) {
			currentDatabaseRef.set(null);
			properties.remove("database");
		}
		properties.setProperty("domain", domainName);
	}
	
	@Override
	public Database getCurrentDatabase() {
		return currentDatabaseRef.get();
	}
	
	@Override
	public void setCurrentDatabase(String databaseName) {
		// Needs a current domain: with none, getCurrentDomain returns null and this line throws
		// NullPointerException before any state changes.
		Database d = getCurrentDomain().getDatabase(databaseName);
		if (d==null) {
			throw new IllegalArgumentException("Unknown database: " + databaseName);
		}
		currentDatabaseRef.set(d);
		properties.setProperty("database", databaseName);
	}

	@Override
	public void shutdown() {
		// Only disconnects; the map and the current domain and database stay as they were.
		for (DomainInfo info : domains.values()) {
			info.domain.disconnect();
		}
	}
	
	@Override
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Pairs a domain with the identity it was added with. It has no equals override, so the
	 * reference checks in removeDomain and setCurrentDomain compare instances.
	 */
	private class DomainInfo {
		final Domain domain;
		final SecureSocketListener.SecureIdentity identity;
		
		DomainInfo(Domain domain, SecureSocketListener.SecureIdentity identity) {
			super();
			this.domain = domain;
			this.identity = identity;
		}
	}
}
