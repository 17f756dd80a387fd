/*
 * Stops databases, single processes or every process on a host in the current domain, with
 * doAction routing each target to its own handler. Each handler first reads its inputs against one
 * of four spec lists built in the constructor, then converts the timeout inputs through
 * getTimeout. Domain shutdown gathers database names and reuses the single-database path for each,
 * collecting per-database failures into one report. Host shutdown walks every database's
 * processes, optionally disabling the enforcer before and stopping the host agent after. Graceful
 * paths use soft shutdown with a timeout pair; force paths ask the agent to stop a pid.
 */
package com.bridarix.manager;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.DbDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the shutdown command.
 */
public class ShutdownOp extends AbstractOperation {

    /**
     * Input name for the per-database timeout used only by domain shutdown; database, process and
     * host shutdowns take the shared timeout spec instead.
     */
    private static final String DB_TIMEOUT_PARAM = "dbTimeout";
    /**
     * Input name for the soft-shutdown timeout, accepted by every target and read through
     * getTimeout under the name softShutdownTimeout.
     */
    private static final String SOFT_TIMEOUT_PARAM = "softTimeout";

    //---------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------

    private final List<InputSpec> domainSpecList;
    private final List<InputSpec> databaseSpecList;
    private final List<InputSpec> processSpecList;
    private final List<InputSpec> hostSpecList;

    //---------------------------------------------------------------------
    // Construction
    //---------------------------------------------------------------------

    /**
     * Construct the operation
     *
     * @param context The context for which this operation is intended
     */
    public ShutdownOp(ManagementContext context) {
        super("shutdown", context);

        // Setup the input specs
        domainSpecList = new ArrayList<>();
        databaseSpecList = new ArrayList<>();
        processSpecList = new ArrayList<>();
        hostSpecList = new ArrayList<>();

        // The same timeout and soft-timeout spec objects are shared by several lists, so a change
        // to either alters the inputs of every target that uses it.
        InputSpec timeoutSpec = getTimeoutInputSpec();
        InputSpec softTimeoutSpec = new InputSpec("Remote process shutdown timeout (ms/s/m/h/d/w)",
                                                  SOFT_TIMEOUT_PARAM, "");

        domainSpecList.add(new InputSpec("Timeout per database (ms/s/m/h/d/w)",
                                         DB_TIMEOUT_PARAM, ""));
        domainSpecList.add(softTimeoutSpec);

        databaseSpecList.add(timeoutSpec);
        databaseSpecList.add(softTimeoutSpec);

        processSpecList.add(new InputSpec("Host", "host", null));
        processSpecList.add(new InputSpec("Process ID", "pid", null));
        // Graceful has an empty default here; shutdownProcess treats an unset value as true.
        processSpecList.add(new InputSpec("Shutdown gracefully", "graceful", ""));
        processSpecList.add(new InputSpec("Shutdown even if database would become non-durable",
                                          "allowNonDurable", ""));
        processSpecList.add(timeoutSpec);
        processSpecList.add(softTimeoutSpec);

        // Host shutdown defaults: graceful on, enforcer left enabled, agent kept running and kept
        // in membership.
        hostSpecList.add(new InputSpec("Disable Enforcer until host restarts", "disableEnforcer", "false"));
        hostSpecList.add(new InputSpec("Shutdown gracefully", "graceful", "true"));
        hostSpecList.add(timeoutSpec);
        hostSpecList.add(softTimeoutSpec);
        hostSpecList.add(new InputSpec("Shutdown host", "shutdownHost", "false"));
        hostSpecList.add(new InputSpec("Remove host from membership", "removeFromMembership", "false"));
    }

    //---------------------------------------------------------------------
    // Overridden Methods
    //---------------------------------------------------------------------

    @Override
    public String getHelp() {
        return
                "shutdown domain [ $" + DB_TIMEOUT_PARAM + " ] [ $" + SOFT_TIMEOUT_PARAM + " ]\n" +
                "shutdown database {database} [ $timeout ] [ $" + SOFT_TIMEOUT_PARAM + " ]\n" +
                "shutdown process $host $pid [ $graceful | $allowNonDurable ] [ $timeout ] [ $" + SOFT_TIMEOUT_PARAM + " ]\n" +
                "shutdown host {hostname} [ $disableEnforcer ] [ $graceful ] [ $timeout ] [ $" + SOFT_TIMEOUT_PARAM + " ] [ $shutdownHost ] [ $removeFromMembership ]";
    }

    @Override
    public String doAction(String modifier, Iterable<String> args) {
        // Modifier names are matched exactly; an unrecognised target raises
        // IllegalArgumentException.
        if (modifier.equals("domain")) {
            return shutdownDomain(args);
        } else if (modifier.equals("database")) {
            return shutdownDatabase(args);
        } else if (modifier.equals("process")) {
            return shutdownProcess(args);
        } else if (modifier.equals("host")) {
            return shutdownHost(args);
        } else {
            throw new IllegalArgumentException("Unknown target: " + modifier);
        }
    }

    /**
     * Shuts-down all databases in the current domain
     *
     * @param args Arguments
     * @return Output message
     */
    private String shutdownDomain(Iterable<String> args) {
        StringBuilder builder = new StringBuilder(10);

        OperationParams params = getInputs(args, domainSpecList);
        // The per-database timeout comes from the dbTimeout input, not from the shared timeout
        // spec, and is applied to each database in turn.
        long shutdownTimeout = getTimeout(params, DB_TIMEOUT_PARAM,
                                          "shutdownTimeout");
        long softTimeout = getTimeout(params, SOFT_TIMEOUT_PARAM,
                                      "softShutdownTimeout");

        // Obtain the complete list of databases in the domain
        Set<String> dbs = new HashSet<>();
        // Names come from both running databases and stored descriptions, and the set merges a
        // name found in both so it is shut down once. For example, running {a,b} and descriptions
        // {b,c} give {a,b,c}, visited in HashSet order.
        for (Database db : getContext().getCurrentDomain().getDatabases()) {
            dbs.add(db.getName());
        }
        try {
            for (DbDescription db : getContext().getCurrentDomain().getDescriptions()) {
                dbs.add(db.getName());
            }
        } catch (IOException e) {
            // If descriptions cannot be listed, the failure is noted in the report and shutdown
            // still proceeds with the running databases already collected.
            builder.append("Failed to determine managed databases: ").append(e.getMessage());
        }

        // Shut down all databases sequentially.  For those that, in some way, fail
        // to shut down, we record the status and proceed.
        builder.append("Shutdown databases ").append(dbs.toString()).append(":\n");
        for (String name : dbs) {
            try {
                // Each call may throw RuntimeException (a timeout or a wrapped failure); its
                // message is added to the report and the loop moves on.
                builder.append(shutdownDatabase(name, shutdownTimeout, softTimeout)).append(
                        "\n");
            } catch (RuntimeException e) {
                builder.append(e.getMessage()).append("\n");
                // When the cause is an InterruptedException the loop stops, returning the report
                // for the databases handled so far.
                if ((e.getCause() != null) && (e.getCause() instanceof InterruptedException)) {
                    return builder.toString();
                }
            }
        }
        // Returns the full report, one line per database after the header, whether or not
        // individual shutdowns failed.
        return builder.toString();
    }

    /**
     * Stop a database
     *
     * @param args The arguments that go into defining/stopping the database
     * @return The response message
     */
    String shutdownDatabase(Iterable<String> args) {
        // The database name is read as the required database input, and the shared timeout and
        // soft timeout govern this single database.
        OperationParams params = getInputs("database", args, databaseSpecList);

        long timeout = getTimeout(params, "shutdownTimeout");
        long softTimeout = getTimeout(params, SOFT_TIMEOUT_PARAM,
                                      "softShutdownTimeout");

        return shutdownDatabase(params.getRequiredParam("database"), timeout, softTimeout);
    }

    /**
     * Shuts down a database.
     */
    String shutdownDatabase(String dbName, long shutdownTimeout, long softTimeout) {
        try {
            // Stop the database description first, unless it is unmanaged
            DbDescription desc = getContext().getCurrentDomain().getDescription(dbName);
            // A description whose template is UnmanagedTemplate is left alone; any other
            // description is stopped before the running database is shut down.
            if (desc != null && !"UnmanagedTemplate".equals(desc.getTemplate().getName())) {
                try {
                    desc.stop();
                } catch (IOException ioe) {
                    // "was already stopped" is ok and means we have the same result as if desc.stop() were successful
                    if (!ioe.getMessage().contains("was already stopped")) {
                        throw ioe;
                    }
                }
            }
            
            // If no running database exists under the name, the method still returns the success
            // message.
            Database db = getContext().getCurrentDomain().getDatabase(dbName);
            // softShutdown returning false means the timeouts expired; the resulting
            // RuntimeException is not caught here and carries both timeout values in milliseconds.
            if (db != null && !db.softShutdown(shutdownTimeout, softTimeout)) {
                throw new RuntimeException(String.format(
                        "Timed out (shutdownTimeout=%dms, softShutdownTimeout=%dms) waiting to shutdown %s",
                        shutdownTimeout, softTimeout, db.getName()));
            }
        } catch (IOException ioe) {
            // IOExceptions, including a rethrown description-stop failure, and interrupts are
            // wrapped by buildException with the database name.
            throw buildException("Failed to shutdown " + dbName, ioe);
        } catch (InterruptedException ie) {
            throw buildException("Interrupted while trying to shutdown " + dbName, ie);
        }
        return "Shutdown database " + dbName;
    }

    /**
     * Shut down a process
     *
     * @param args THe necessary specifiers for shutting down the process
     * @return The response message
     */
    private String shutdownProcess(Iterable<String> args) {
        // Get parameters
        OperationParams params = getInputs(args, processSpecList);
        // The graceful input defaults to "", so an absent value is taken as true rather than
        // parsed; only an explicit value parsed as false forces a kill.
        boolean graceful = params.isSet("graceful") ? params.getBoolParam("graceful") : true;
        boolean allowNonDurable = params.getBoolParam("allowNonDurable");

        // Get the agent
        Agent agent = null;
        boolean found;
        String hostname = params.getRequiredParam("host");
        try {
            agent = lookupAgent(hostname);
            // A lookup that returns null and one that fails with IOException both end as an
            // unknown-host IllegalArgumentException.
            found = agent != null;
        } catch (IOException ioe) {
            throw new IllegalArgumentException("Unknown host: " + hostname, ioe);
        }
        Preconditions.checkArgument(found, "Unknown host: ", hostname);

        int pid = params.getRequiredIntParam("pid");

        long shutdownTimeout = getTimeout(params,
                                          "shutdownTimeout");
        long softTimeout = getTimeout(params, SOFT_TIMEOUT_PARAM,
                                      "softShutdownTimeout");

        // Do the actual shutdown
        if (graceful) {
            try {
                com.bridarix.management.entity.Process process = findProcess(agent, pid);
                // Unless allowNonDurable is set, a non-transactional process is shut down only if
                // another non-transactional process serves the same database. Example: a database
                // with one transactional and one non-transactional process refuses to stop the
                // latter; with two non-transactional processes, either may be stopped.
                if (!process.isTransactional() && !allowNonDurable) {
                    Database db = getContext().getCurrentDomain().getDatabase(process.getDbName());

                    boolean hasAdditionalSM = false;
                    for (com.bridarix.management.entity.Process p : db.getProcesses()) {
                        if (!p.isTransactional() && !p.equals(process)) {
                            hasAdditionalSM = true;
                            break;
                        }
                    }

                    if (!hasAdditionalSM) {
                        throw new RuntimeException("The property allowNonDurable must be true to shutdown the only SM");
                    }
                }
                // A false return means the timeouts ran out before the process stopped.
                if (!process.requestSoftShutdown(shutdownTimeout, softTimeout, false)) {
                    throw new RuntimeException(String.format(
                            "Timed out (shutdownTimeout=%dms, softShutdownTimeout=%dms) waiting to shutdown process",
                            shutdownTimeout, softTimeout));
                }
                return "Process shutdown cleanly";
            } catch (IOException ioe) {
                throw buildException("Failed to shutdown process", ioe);
            } catch (InterruptedException e) {
                throw new RuntimeException("Interrupted while trying to shutdown process");
            }
        } else {
            try {
                // On the force path the agent stops the pid directly and its exit code is
                // reported; the durability guard above is not applied here.
                int exitCode = agent.requestStopProcess(pid);
                return "Force shutdown succeeded with exit code: " + exitCode;
            } catch (IOException ioe) {
                throw buildException("Failed to forceably shutdown process", ioe);
            }
        }
    }

    /**
     * Shutdown a host
     *
     * @param args The arguments
     * @return The response message
     */
    private String shutdownHost(Iterable<String> args) {
        OperationParams params = getInputs("host", args, hostSpecList);

        // Get the agent
        Agent host = null;
        String hostname = params.getRequiredParam("host");
        boolean found;
        try {
            host = lookupAgent(hostname);
            found = host != null;
        } catch (IOException ioe) {
            throw new IllegalArgumentException("Unknown host: " + hostname, ioe);
        }
        Preconditions.checkArgument(found, "Unknown host: ", hostname);

        StringBuilder builder = new StringBuilder();

        // Disable the enforcer, if necessary
        boolean disableEnforcer = params.getBoolParam("disableEnforcer");
        // The enforcer is disabled before any process is stopped; if that fails, the method
        // returns at once with only that failure, leaving every process running.
        if (disableEnforcer) {
            try {
                getContext().getCurrentDomain().enableHost(host, false, true);
            }
            catch (Exception e) {
                builder.append("Failed to disable enforcer on host ")
                        .append(genString(host))
                        .append(": ")
                        .append(e.getMessage())
                        .append("\n");
                return builder.toString();
            }
        }

        // Shutdown all processes on the host
        int count = 0;
        long timeout = getTimeout(params, "shutdownTimeout");
        long softTimeout = getTimeout(params, SOFT_TIMEOUT_PARAM,
                                      "softShutdownTimeout");
        // Graceful is read as given; the host spec's default of "true" makes soft shutdown the
        // norm, unlike shutdownProcess, which handles an unset value itself.
        boolean graceful = params.getBoolParam("graceful");
        boolean shutdownHost = params.getBoolParam("shutdownHost");
        boolean removeFromMembership = params.getBoolParam("removeFromMembership");
        // Processes are matched to the host by agent id across every database. Each failure or
        // timeout is recorded and the loop continues; an interrupt ends it.
        for (Database db : getContext().getCurrentDomain().getDatabases()) {
            for (com.bridarix.management.entity.Process p : db.getProcesses()) {
                // A process belongs to the host when its agent id equals the host agent's id;
                // count tallies only processes confirmed stopped.
                if (p.getAgentId().equals(host.getId())) {
                    if (graceful) {
                        try {
                            if (p.requestSoftShutdown(timeout, softTimeout, false)) {
                                ++count;
                            } else {
                                builder.append(String.format(
                                        "Timed out (shutdownTimeout=%dms, softShutdownTimeout=%dms) waiting to shutdown ",
                                        timeout, softTimeout))
                                        .append(genString(p))
                                        .append("\n");
                            }
                        } catch (InterruptedException e) {
                            // An interrupt ends the host shutdown and returns the partial report.
                            Thread.currentThread().interrupt();
                            builder.append("Interrupted while trying to shutdown process: ")
                                    .append(genString(p))
                                    .append("\n");
                            return builder.toString();
                        } catch (Exception e) {
                            builder.append("Failed to shutdown process: ")
                                    .append(genString(p))
                                    .append(": ")
                                    .append(e.getMessage())
                                    .append("\n");
                        }
                    } else {
                        try {
                            // Force stops go through each process's own agent and count as stopped
                            // once the agent returns an exit code.
                            int exitCode = p.getAgent().requestStopProcess(p.getPid());
                            ++count;
                            builder.append("Force shutdown process: ")
                                    .append(genString(p))
                                    .append(" succeeded with exit code: ")
                                    .append(exitCode)
                                    .append("\n");
                        } catch (IOException ioe) {
                            // A failed force stop is reported and not counted; the remaining
                            // processes are still stopped.
                            builder.append("Failed to forceably shutdown process: ")
                                    .append(genString(p))
                                    .append(": ")
                                    .append(ioe.getMessage())
                                    .append("\n");
                        }
                    }
                }
            }
        }
        // The summary line counts successes only; timeouts and failures appear as earlier lines of
        // the same report.
        builder.append("Shut down ").append(count).append(" processes on ").append(genString(host));

        // Shutdown the agent, if necessary
        if (shutdownHost) {
            try {
                // Agent shutdown is attempted after the process loop even when some processes
                // failed or timed out; removed reports whether membership removal happened.
                boolean removed = host.requestShutdownHost(removeFromMembership);
                builder.append("\nShut down host ").append(genString(host));
                if (removed) {
                    builder.append(" and removed from membership");
                }
            }
            catch (IOException e) {
                // A failure here is appended rather than thrown, so the process results already
                // gathered are still returned.
                builder.append("\nFailed to shutdown host ").append(genString(host))
                        .append(": ")
                        .append(e.getMessage());
            }
        }

        return builder.toString();
    }

}
