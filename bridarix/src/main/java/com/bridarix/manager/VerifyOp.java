/*
 * Checks that every agent and every process in the current domain reports the same version, either
 * a version the user gives or the entry broker's own.
 */
package com.bridarix.manager;

import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.entity.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * An Operation used to verify the status of the domain to the user. 
 *
 */

public class VerifyOp extends AbstractOperation {
	
	private final List<InputSpec> versionSpecList = new ArrayList<InputSpec>();

	public VerifyOp(ManagementContext context) {
		super("verify", context);

		// Declares the optional targetVersion argument with an empty default.
		versionSpecList.add(new InputSpec("Target Version", "targetVersion", ""));
	}

	@Override
	public String getHelp() {
		return "verify domain version [ $targetVersion ]";
	}

	@Override
	public String doAction(String modifier, Iterable<String> args) {

		// Switch on the modifier
		if (modifier.equals("domain")) {
			return verifyDomain(args);
		}

		throw new IllegalArgumentException("Unknown target: " + modifier);
	}

	// Parses domain queries
	private String verifyDomain(Iterable<String> args) {

		// The first argument names the query type; only "version" is handled.
		if (!args.iterator().hasNext()) {
			throw new IllegalArgumentException("Missing domain query type: ( version )");
		}

		StringBuilder builder = new StringBuilder();

		// Switch on the type of domain query
		String query = args.iterator().next();
		builder.append("\n");
		
		if (query.equals("version")) {
			// The whole argument list, query word included, is handed to getInputs.
			OperationParams params = getInputs(args, this.versionSpecList);

			String targetVersion = params.getParam("targetVersion");
			// With no target given, the entry broker's version becomes the reference.
			if (targetVersion == null)
				builder.append(verifyDomainVersion());
			else
				builder.append(verifyDomainVersion(targetVersion));

			return builder.toString();
		} 

		throw new IllegalArgumentException("Unknown domain query: " + query);
	}

	private String verifyDomainVersion() {

		// get the version from the entry broker
		Agent agent = getContext().getCurrentDomain().getEntryBroker();
		return verifyDomainVersion(agent.getVersion());
	}

	private String verifyDomainVersion(String targetVersion) {
		
		Domain domain = getContext().getCurrentDomain();

		// Agents are checked before processes, and the first mismatch throws, so the error names
		// only the kind of member that failed.
		for (Agent agent : domain.getPeers()) {
			if (!targetVersion.equals(agent.getVersion())) {
				throw new IllegalStateException("Agent versions do not match");
			}
		}

		for (Database db : domain.getDatabases()) {
			for (Process p : db.getProcesses()) {
				if (!targetVersion.equals(p.getVersion())) {					
					throw new IllegalStateException("Process versions do not match");
				}
			}
		}
		
		return "All agents and processes are at version: " + targetVersion;
		
	}
	

}
