/*
 * Static helpers shared by management operations: reading a file into a string, turning a
 * process's configuration into command-line options, picking exactly one target process with clear
 * errors, and choosing a host name for an agent.
 */
package com.bridarix.manager;

import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.Process;
import com.bridarix.management.utils.ProcessHostPidFilter;
import com.bridarix.management.utils.UnambiguousProcessFilter;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Util {

	public static String readFile(String filename) throws IOException {
		// FileReader decodes with the platform default charset, and the file is read one char at a
		// time; the finally block closes it even when reading fails.
		FileReader reader = new FileReader(filename);
		try {
			StringBuilder builder = new StringBuilder();
			int c = reader.read();
			while (c != -1) {
				builder.append((char) c);
				c = reader.read();
			}
			return builder.toString();
		} finally {
			reader.close();
		}
	}

	public static Map<String, String> getReplayableOptions(Process p,
			boolean includeHidden) throws IOException {
		Map<String, String> map = p.getConfiguration(includeHidden);
		Map<String, String> options = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			// Skips the listed keys and any option whose value is "false" or blank.
			if (key.equals("agent-port") || key.equals("connect-key")
					|| key.equals("node-port") ||
					key.equals("config") || key.equals("password") || key.equals("database")
					|| key.equals("chorus") ||
					key.equals("archive") || key.equals("initialize") || key.equals("force") || 
					key.equals("dba-user") || key.equals("dba-password")
					|| key.equals("storage-group") || 
					key.equals("storage-group-epoch") ||
					key.equals("storage-group-leader")
					|| key.equals("reset-identity")
					// skip options whose value is false or empty
					||
					(entry.getValue().equals("false")) ||
					entry.getValue().trim().isEmpty() ) 
			{
				continue;
			}
			key = "--" + key;
			// A "true" value becomes a flag with no argument: {"x":"true","y":"2"} gives
			// {"--x":null,"--y":"2"}.
			if (entry.getValue().equals("true"))
				options.put(key, null);
			else
				options.put(key, entry.getValue());
		}
		return options;
	}
	
	/*
	 * 	Returns the only process in targets.
	 *  Throws if targets is empty (reporting whether the host/pid filter
	 *  matched no node or an ineligible one) or holds more than one process.
	 */
	
	public static Process validateSingleTargetProcess(
			Set<Process> targets, 
			Database db, 
			UnambiguousProcessFilter filter,
			String operation
	) {
		if (targets.isEmpty()) {
			// A host or a nonzero pid means the user named a node, so the node is looked up
			// without the eligibility check to tell "not found" apart from "not eligible".
			if (filter.getAgent() != null || filter.getPid() != 0) {
				Process p = db.findProcessByFilter(
						new ProcessHostPidFilter(
							filter.getAgent(), 
							filter.getPid()
						));
				if (p == null) {

					throw new IllegalArgumentException(
							"Node "
							+ filter.getProcessLocation()
							+ " not found");
				}
				throw new IllegalArgumentException(
						String.format("%s: %s", 
								filter.getIneligibleProcessErrorMessage(),								
								filter.getProcessLocation())
				);
			} else
			throw new IllegalStateException(filter.getNoEligibleProcessErrorMessage());
		} else if (targets.size() > 1) {
			// The message lists each candidate process on its own line and ends with a hint to
			// retry with host or pid.
			StringBuilder ambiguousErrorMessage = new StringBuilder();
			ambiguousErrorMessage
			.append(operation)
			.append(": ")
			.append(filter.getTooManyEligibleProcessesErrorMessage())
			.append(":\n");
			
			for (Process p : targets) {
				ambiguousErrorMessage
				.append(AbstractOperation.encodeProcess(p, false))
				.append('\n');
			}
			ambiguousErrorMessage.append("Retry command with host and/or pid arguments");
			
			throw new IllegalArgumentException(ambiguousErrorMessage.toString());
		} else {
			return targets.iterator().next();
		}
		
	}

	public static String getAddressString(Agent a) {
	    // Tries the advertised hostname first, then the address's host name, then the literal IP
	    // address.
	    String addr = a.getAdvertisedHostname();
	    if (addr == null) {
	        addr = a.getAddress().getHostName();
	    }
	    if (addr == null) {
	        addr = a.getAddress().getHostAddress();
	    }
	    return addr;
	}	
	
}
