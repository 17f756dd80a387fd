package com.bridarix.manager;

import com.bridarix.impl.util.NuoLogFormatter;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.impl.entity.DomainAdapter;
import com.bridarix.management.impl.entity.MonitorAdapter;
import com.bridarix.management.impl.entity.ServerMonitor;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>LogOp</code> represents the <code>log</code> operation.
 * See {@link Shell} for details on the semantics of this
 * operation.
 */
public class LogOp extends AbstractOperation {
	
	private final List<InputSpec> domainSpecList = new ArrayList<InputSpec>();
	private final List<InputSpec> databaseSpecList = new ArrayList<InputSpec>();
	private final List<InputSpec> processSpecList = new ArrayList<InputSpec>();
	
	private Exception logFailure = null;
	private boolean isLogProcess = false;
	private boolean stopped = false;

	/**
	 * LogOp constructor
	 * @param context The context of the operation
	 */
	public LogOp(ManagementContext context) {
		super("log", context);
		
		// One categories spec is shared by all three targets. Process logging also needs a host
		// and a pid, added ahead of categories.
		InputSpec categorySpec = new InputSpec("Logging categories", "categories", "");
		domainSpecList.add(categorySpec);
		databaseSpecList.add(categorySpec);
		processSpecList.add(new InputSpec("Host", "host", null));
		processSpecList.add(new InputSpec("Process ID", "pid", null));
		processSpecList.add(categorySpec);
	}
	

	/* (non-Javadoc)
	 * @see com.bridarix.manager.Operation#getHelp()
	 */
	@Override
	public String getHelp() {
		return "log domain $categories\n" +
		"log database {dbname} $categories\n" +
		"log process $host $pid $categories";
	}

	/* (non-Javadoc)
	 * @see com.bridarix.manager.Operation#doAction(java.lang.String, java.lang.Iterable)
	 */
	@Override
	public String doAction(String modifier, Iterable<String> args) {
		
		// interactive mode is disabled
		if (getContext().isInteractive()) {
			// doAction only ever runs non-interactively, since it blocks until logging ends.
			throw new IllegalStateException("Interactive logging is not supported in this version");
		}
		// A failure of an earlier log command must not end this one.
		synchronized (this) {
			logFailure = null;
		}
		
		if (modifier.equals("domain")) {
			logDomain(args);
		} else if (modifier.equals("database")) {
			logDatabase(args);
		} else if (modifier.equals("process")) {
			// Set before logging starts so that a monitor failure on this single process ends the
			// wait. Domain and database logging only print such failures and keep running.
			isLogProcess = true;
			logProcess(args);
		} else {
			throw new IllegalArgumentException("Unknown target: " + modifier);
		}
		
		// Blocks the caller on this object until shutdown() or notifyLogFailure() has run, even
		// when that was before this point. A recorded failure is rethrown, and otherwise null is
		// returned.
		synchronized(this) {
			try {
				while (!stopped && logFailure == null) {
					wait();
				}
			} catch(InterruptedException ie) {
				throw new RuntimeException("Interrupted while logging");
			}
			if (logFailure != null) {
				throw buildException("Logging failed", logFailure);
			}
		}
				
		return null;
	}


	/* (non-Javadoc)
	 * @see com.bridarix.manager.AbstractOperation#shutdown()
	 */
	@Override
	public synchronized void shutdown() {
		// Wakes the thread waiting in doAction. logFailure is left untouched, so unless a failure
		// was recorded doAction returns null.
		stopped = true;
		notify();
	}

	/**
	 * Notify the log operation of a log failure. This operation
	 * will wake up the thread waiting in doAction.
	 * @param e The exception describing the log failure
	 */
	public synchronized void notifyLogFailure(Exception e) {
		// Written under the same lock as the wait, so the woken doAction sees the failure.
		logFailure = e;
		notify();
	}
	
	/**
	 * Start logging for all running processes, and for new processes as they are discovered
	 * @param args the user-supplied arguments
	 */
	private void logDomain(Iterable<String> args) {
		OperationParams params = getInputs(args, domainSpecList);
		String categories = params.getRequiredParam("categories");
		// A single listener is registered with the domain and with every current database.
		// Databases that become active and processes that appear later are then logged with the
		// same categories.
		EntityListener listener = new EntityListener(categories, true);
		getContext().getCurrentDomain().addDatabaseListener(listener);
		for (Database db : getContext().getCurrentDomain().getDatabases()) {
			db.addProcessListener(listener);
			for (com.bridarix.management.entity.Process p : db.getProcesses()) {
				try {
					// In domain mode an I/O failure on any existing process aborts the whole
					// operation. Database mode prints it and carries on.
					logProcess(p, categories, true);
				} catch (IOException ioe) {
					throw buildException("Failed to monitor process", ioe);
				}
			}
		}
	}
	
	/**
	 * Start logging for all running processes in the specified database, and for new processes as
	 * they are discovered
	 * @param args The user-supplied arguments
	 */
	private void logDatabase(Iterable<String> args) {
		OperationParams params = getInputs("database", args, domainSpecList);
		String categories = params.getRequiredParam("categories");
		Database db = getContext().getCurrentDomain().getDatabase(params.getRequiredParam("database"));
			
		// An unknown database name yields null and is rejected before any listener is added.
		if (db == null) {
			throw new IllegalArgumentException("A running database must be specified");
		}
		db.addProcessListener(new EntityListener(categories, false));
		for (com.bridarix.management.entity.Process p : db.getProcesses()) {
			try {
				logProcess(p, categories, false);
			} catch (IOException ioe) {
				printFailedMonitorMessage(p, ioe);
			}
		}
	}
	
	/**
	 * Start logging for the specified process
	 * @param args The user-supplied arguments
	 */
	private void logProcess(Iterable<String> args) {
		OperationParams params = getInputs(args, processSpecList);
		
		try {
			Agent agent = lookupAgent(params.getRequiredParam("host"));
			// The pid must parse as an int, and the process is looked up on the agent for the
			// given host.
			logProcess(findProcess(agent, params.getRequiredIntParam("pid")), params.getRequiredParam("categories"), false);
		} catch (IOException ioe) {
			throw buildException("Failed to monitor process", ioe);
		}
	}
	
	/**
	 * Start logging for the specified process, using the specified logging options
	 * @param p The process information
	 * @param logCategories The logging options
	 * @param includeDbName If true, include the database name in the log entries.
	 * @throws IOException if a serious I/O error occurs
	 */
	private void logProcess(com.bridarix.management.entity.Process p, String logCategories, boolean includeDbName) throws IOException {
		// Each call creates its own monitor. Its failures arrive through
		// LogListener.monitorFailed.
		ServerMonitor monitor = new ServerMonitor(p, new LogListener(p, includeDbName));
		monitor.enableLogging(logCategories);
	}
	
	/**
	 * LogListener is a MonitorAdapter that prints all of the log
	 * messages to standard output.
	 */
	private class LogListener extends MonitorAdapter {
		
		private final String label;

		/**
		 * LogListener constructor
		 * @param p The process that is being monitored
		 * @param includeDbName If true, include the database name in the
		 * log messages
		 */
		LogListener(com.bridarix.management.entity.Process p, boolean includeDbName) {
			// Prefix placed between the timestamp and the bracketed options, of the form ":
			// <encoded process>=>".
			label = ": " + AbstractOperation.encodeProcess(p, includeDbName) + "=>";
		}

		/* (non-Javadoc)
		 * @see com.bridarix.management.impl.entity.MonitorAdapter#logMessageReceived(com.bridarix.xml.Tag)
		 */
		@Override
		public void logMessageReceived(Tag tag) throws XmlException {
			String logOptions = tag.getAttribute("Options");
			// A missing Options attribute or missing text becomes empty, so every line still reads
			// timestamp, label, "[options] ", then the trimmed text.
			StringBuilder builder = new StringBuilder(NuoLogFormatter.now());
			builder.append(label).append("[").append((logOptions == null) ? "" : logOptions).
			append("] ").append((tag.getText() == null) ? "" : tag.getText().trim());
			System.out.println(builder.toString());
		}
		
		/* (non-Javadoc)
		 * @see com.bridarix.management.impl.entity.MonitorAdapter#monitorFailed(java.lang.Exception)
		 */
		@Override
		public void monitorFailed(Exception cause) {
			printErrorMessage("Failed to create log listener", cause);
			// Only process mode ends on a monitor failure. Other modes just print it.
			if (isLogProcess) {
				LogOp.this.notifyLogFailure(cause);
			}
		}
	}
	
	/**
	 * This listener is registered as a common listener to newly discovered
	 * processes, and to databases when they become active.  For processes
	 * it simply starts logging on the specified process.  For databases it
	 * registers self as a process listener.
	 *
	 */
	private class EntityListener extends DomainAdapter {
		
		private final String categories;
		private final boolean includeDbName;
		
		/**
		 * EntityListener constructor
		 * @param categories The logging options
		 * @param includeDbName If true, include the database name in
		 * log messages
		 */
		EntityListener(String categories, boolean includeDbName) {
			this.categories = categories;
			this.includeDbName = includeDbName;
		}
		
		/* (non-Javadoc)
		 * @see com.bridarix.management.impl.entity.DomainAdapter#processAvailable(com.bridarix.management.entity.Process)
		 */
		@Override
		public void processAvailable(com.bridarix.management.entity.Process p) {
			try {
				logProcess(p, categories, includeDbName);
			} catch (IOException ioe) {
				printFailedMonitorMessage(p, ioe);
			}
		}
		
		/* (non-Javadoc)
		 * @see com.bridarix.management.impl.entity.DomainAdapter#databaseActive(com.bridarix.management.entity.Database)
		 */
		@Override
		public void databaseActive(Database db) {
			// Reuses this listener so that processes of a newly active database get the same
			// categories and includeDbName setting.
			db.addProcessListener(this);
		}
	}
	
	
	/**
	 * Print an error message that indicates that the specified process
	 * cannot be monitored
	 * @param p The process
	 * @param e The reason why the process cannot be monitored
	 */
	private static void printFailedMonitorMessage(com.bridarix.management.entity.Process p, Throwable e) {
		printErrorMessage("Failed to monitor process " + p.toString(), e);
	}
	
	
	/**
	 * Print an error message
	 * @param msg The brief error message
	 * @param e The reason for the error
	 */
	private static void printErrorMessage(String msg, Throwable e) {
		// The exception is built only to format the message and is never thrown.
		System.err.println(buildException(msg, e).getMessage());
	}
}
