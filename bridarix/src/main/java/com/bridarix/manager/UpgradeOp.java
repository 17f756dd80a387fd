/*
 * Asks one running process of a named database to upgrade it to a given version and turns the
 * reply into a message for the user.
 */
package com.bridarix.manager;

import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.Process;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UpgradeOp extends AbstractOperation {

	private final List<InputSpec> databaseSpecList = new ArrayList<InputSpec>();

	protected UpgradeOp(ManagementContext context) {
		super("upgrade", context);
		databaseSpecList.add(new InputSpec("Version", "version", null));
	
	}

	@Override
	public String getHelp() {
		return "upgrade database {dbname} $version \n";
	}
	
	@Override
	public String doAction(String modifier, Iterable<String> args) {
		if (modifier.equals("database")) {
			return upgradeDatabase(args);
		}
		throw new IllegalArgumentException("Unknown target: " + modifier);
	}
	
	private String upgradeDatabase(Iterable<String> args) {
		// A copy of the field list is passed on each call.
		List<InputSpec> spec = new ArrayList<InputSpec>(databaseSpecList);
		OperationParams params = getInputs("database", args, spec);

		String dbName = params.getRequiredParam("database");
		String version = params.getRequiredParam("version");
		
		Database db = getContext().getCurrentDomain().getDatabase(dbName);

		if (db == null) {
			return "upgrade: Requires a valid database";
		}

		// Only the first process the iterator yields receives the request.
		Iterator<Process> it = db.getProcesses().iterator();
		
		if (!it.hasNext()) {
			return "Database '" + dbName + "' is not running";
		}
		Process p = it.next();
		
		Tag response;
		try {
			Tag msg = TagFactory.createTag("Args");
			msg.addAttribute("version", version);
			response = p.queryProcess("Upgrade", msg);
		} catch (IOException io) {
			// The exception names the process that was queried by address, port and node id.
			throw buildException(
					p.getAddressString() + ":" + p.getPort() + " [ nodeId = "
					+ p.getNodeId() + " ]", io);
		}
		try {
			// A reply tag named "Error" carries its reason in "text"; any other reply carries its
			// result in "message".
			if (response.getName().equals("Error")) {
				return "Upgrade Failed: " + response.getAttribute("text");
			}
			return "Upgrading database " + dbName + " to version " + version + 
					"...\n" + response.getAttribute("message");
		} catch (XmlException xm) {
			throw buildException("Upgrade Error from " + p.getUid(), xm);
		}
	}
	
}
