/*
 * Implements "prune snapshots". It reads the database, optional host and pid, the output file,
 * retention limits and a timeout, then picks the single process that should do the pruning. It
 * requests the prune and polls that request's status until the condition is met or the timeout
 * passes. The returned text gives the outcome and the host and pid of the process that ran it.
 */
package com.bridarix.manager;

import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.utils.PruneEligibleProcessFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Prune snapshots in a database
 */
public class PruneOp extends AbstractOperation
{
	private final List<InputSpec> snapshotsSpecList = new ArrayList<>();

	public PruneOp(ManagementContext context)
	{
		super("prune", context);

		InputSpec timeoutSpec = getTimeoutInputSpec();

		snapshotsSpecList.add(new InputSpec("Database in which to prune snapshots", "database", null));
		snapshotsSpecList.add(new InputSpec("Snapshot storage manager host", "host", ""));
		snapshotsSpecList.add(new InputSpec("Snapshot storage manager process ID", "pid", ""));
		snapshotsSpecList.add(new InputSpec("Path to file on snapshot storage manager where pruned albums will be written", "file", null));
		snapshotsSpecList.add(new InputSpec("Maximum storage retained snapshots may consume (B/K/M/G)", "maxStorage", ""));
		snapshotsSpecList.add(new InputSpec("Maximum age of retained snapshots (ms/s/m/h/d/w)", "maxAge", ""));
		// The timeout spec comes last, matching the optional $timeout at the end of the help line.
		snapshotsSpecList.add(timeoutSpec);
	}

	@Override
	public String getHelp()
	{
		return "prune snapshots $database [ $host ] [ $pid ] $file [ $maxStorage ] [ $maxAge ] [ $timeout ]";
	}

	@Override
	public String doAction(String modifier, Iterable<String> args)
	{
		try
		{
			if (modifier.equals("snapshots"))
			{
				// I/O failures from reading inputs or making the request are wrapped; any modifier
				// other than "snapshots" falls through to the unknown-target error.
				return pruneSnapshots(getInputs(args, snapshotsSpecList));
			}
		}
		catch (IOException ioe)
		{
			throw buildException("Request failed", ioe);
		}

		throw new IllegalArgumentException("Unknown target: " + modifier);
	}

	private String pruneSnapshots(OperationParams params) throws IOException
	{
		String dbName = params.getRequiredParam("database");
		Database db = getContext().getCurrentDomain().getDatabase(dbName);
		if (db == null)
		{
			// An unknown database is reported as text, not thrown.
			return "Unknown database: " + dbName;
		}

		String file = params.getParam("file");
		// Unset limits are passed as 0; a maxAge given with a unit, such as "2d", is converted to
		// microseconds first.
		long maxStorage = params.getOptionalDataSizeParam("maxStorage", 0);
		long maxAge = params.getOptionalDurationParam("maxAge", 0);
		Agent hostAgent = getHostAgent(params.getParam("host"));
		// An unset pid reads as 0.
		int pid = params.getIntParam("pid");

		// Host and pid narrow the eligible processes, and validateSingleTargetProcess picks the
		// one to act on from the matches.
		PruneEligibleProcessFilter pruneFilter = new PruneEligibleProcessFilter(hostAgent, pid);
		Set<com.bridarix.management.entity.Process> targets = db.findProcessesByFilter(pruneFilter);
		com.bridarix.management.entity.Process target = Util.validateSingleTargetProcess(targets, db, pruneFilter, "prune");
		com.bridarix.management.entity.Process proc = db.requestPruneSnapshots(file, maxStorage, maxAge, target);
		// Narrowed to int for StatusPoller.
		int waitTimeout = (int) getTimeout(params, "pruneSnapshotsTimeout");
		StatusPoller poller = new StatusPoller(waitTimeout, proc, "PruneSnapshots", null);
		poller.waitForCondition();

		String host = proc.getAgent().getAdvertisedHostname();
		// The message is built before assertLastStatus so that the same text describes the
		// outcome.
		String msg = String.format("Prune snapshots %s on %s, pid %s", poller.getStatusMessage(), host, proc.getPid());
		poller.assertLastStatus(msg);
		return msg;
	}
}
