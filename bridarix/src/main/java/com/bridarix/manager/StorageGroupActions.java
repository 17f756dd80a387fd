/*
 * Handles the storage group management commands: listing the storage groups of every database,
 * adding a group to a storage-manager process or removing it from one, and deleting a group from a
 * database. Each command method reads its positional arguments through getInputs, using one of the
 * InputSpec lists built in the constructor, and the order of each list matches its help string.
 * Add and remove resolve a process from a host and pid and refuse transactional processes before
 * they act, while delete finds a database by name instead. The inherited generic entry points
 * throw, so callers must use these methods directly, and they report success by returning
 * "Success".
 */
package com.bridarix.manager;

import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.Process;
import com.bridarix.management.entity.StorageGroup;
import com.bridarix.management.impl.entity.InternalDatabase;
import com.bridarix.management.utils.NameValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StorageGroupActions extends AbstractOperation {
    
    /**
     * Shared argument layout of name, host and pid, used unchanged by StorageGroupCommand, so
     * remove takes no observer argument.
     */
    private List<InputSpec> specList = new ArrayList<>();
    private List<InputSpec> addList = new ArrayList<>();
    private List<InputSpec> deleteList = new ArrayList<>();

    protected StorageGroupActions(ManagementContext context) {
        super("_storage_groups_", context);
        
        specList.add(new InputSpec("Storage group name", "name", null));
        specList.add(new InputSpec("Host", "host", null));
        specList.add(new InputSpec("Process ID", "pid", null));

        addList.addAll(specList);
        // Observer is appended last, has no label and takes the text "false" as its third
        // argument; it is the only entry read with getBoolParam.
        addList.add(new InputSpec(null, "observer", "false") );

        // Delete reaches the group through its database rather than through a process, so it needs
        // no host or pid.
        deleteList.add(new InputSpec("Storage group name", "name", null));
        deleteList.add(new InputSpec("Database", "database", null));
	}
    
    @Override
    public String getHelp() {
        // Help text comes from the static per-command getters below, not from this instance
        // method.
        throw new UnsupportedOperationException("Not a true operation");
    }
    
    public static String getShowHelp() {
        return "show storageGroups";
    }
    public static String getAddHelp() {
        return "add storageGroup $name $host $pid";
    }
    public static String getDeleteHelp() {
		return "delete storageGroup $name $database\n";
    }
    public static String getRemoveHelp() {
		return "remove storageGroup $name $host $pid\n";
    }

    @Override
    public String doAction(String modifier, Iterable<String> options) {
        throw new UnsupportedOperationException("Not a true operation");
    }

    
    /**
     * Writes a "Database: name" line for each database of the current domain, followed by that
     * database's block from getDatabaseStorageGroups; a failure there propagates as the exception
     * built by buildException.
     */
    public String showStorageGroups() {
        StringBuilder result = new StringBuilder();
        for (Database db : getContext( ).getCurrentDomain( ).getDatabases( )) {
            result.append("Database: ").append(db.getName()).append('\n');
            result.append(getDatabaseStorageGroups(db));
        }
        return result.toString();
    }

    /**
     * Holds the lookup steps that remove relies on: a subclass supplies only runCommand, which
     * receives a process already checked to be non-transactional, together with the name argument
     * as given.
     */
    abstract class StorageGroupCommand {
        abstract void runCommand(Process process, String sgName) throws IOException;

        void run(Iterable<String> options) throws IOException {

            OperationParams params = getInputs(options, specList);

            Agent agent = null;

            // A failed host lookup becomes an IllegalArgumentException, so it escapes the
            // IOException handlers of the callers instead of passing through buildException.
            try {
                agent = lookupAgent(params.getRequiredParam("host"));
            } catch (IOException ioe) {
                throw new IllegalArgumentException("Unknown host", ioe);
            }
            
            int pid = params.getRequiredIntParam("pid");

            Process process = findProcess( agent,  pid);
            // A transactional process is refused with an IllegalArgumentException before
            // runCommand is reached.
            if (process.isTransactional()) {
                throw new IllegalArgumentException("The target process must be a storage manager");
            }

            runCommand(process, params.getRequiredParam("name"));
        }

    }

    /**
     * Follows the StorageGroupCommand steps inline, but it parses addList, which adds the observer
     * flag, and it validates the name before calling process.addStorageGroup.
     */
    public String addStorageGroup(Iterable<String> options) {

        try {
            OperationParams params = getInputs(options, addList);

            Agent agent = null;
            try {
                agent = lookupAgent(params.getRequiredParam("host"));
            } catch (IOException ioe) {
                throw new IllegalArgumentException("Unknown host", ioe);
            }
            
            int pid = params.getRequiredIntParam("pid");

            Process process = findProcess( agent,  pid);
            if (process.isTransactional()) {
                throw new IllegalArgumentException("The target process must be a storage manager");
            }

            String sgName = params.getRequiredParam("name");
            // Validation runs after the process lookup, so a bad host or pid is reported before a
            // bad name.
            NameValidator.validateStorageGroupName(sgName);
            
            boolean isObserver = params.getBoolParam("observer");
            
            process.addStorageGroup(sgName, isObserver);
        } catch (IOException ioe) {
            // Only IOExceptions reach this handler; the IllegalArgumentExceptions thrown above
            // propagate unchanged.
            throw buildException("Failed to add storage group", ioe);
        }
        return "Success";
    }

    public String deleteStorageGroup(Iterable<String> options) {
        OperationParams params = getInputs(options, deleteList);
        String sgName = params.getRequiredParam("name");
        String dbName = params.getRequiredParam("database");
        // The database is looked up by name in the current domain, and a null result becomes a
        // RuntimeException before the cast below.
        Database db = getContext( ).getCurrentDomain( ).getDatabase( dbName );
        if (null == db) {
            throw new RuntimeException("Unknown database " + dbName);
        }
        // The cast to InternalDatabase provides deleteStorageGroup; a database of any other type
        // would throw a ClassCastException here, and nothing catches it.
        try {
            ((InternalDatabase)db).deleteStorageGroup(sgName);
        } catch (IOException ioe) {
            throw buildException("Failed to delete storage group", ioe);
        }
		return "Success";
    }

    public String removeStorageGroup(Iterable<String> options) {

		try {
			// Anonymous StorageGroupCommand whose only step is process.removeStorageGroup; the
			// host, pid and process-type checks come from run.
			new StorageGroupCommand( ) {
				void runCommand(Process process, String sgName) throws IOException {
					process.removeStorageGroup(sgName);
				}
			}.run(options);
		} catch (IOException ioe) {
			throw buildException("Failed to remove storage group", ioe);
		}
		return "Success";
    }

    /**
     * Formats the groups of one database. For a group with id 3, no leader candidates and one
     * observer P, the block is "  [id=3] name status", "    No Leader Candidates.", "    Serviced
     * by:", then four spaces plus the encoding of P, then a blank line.
     */
    private String getDatabaseStorageGroups( Database db ) {
        StringBuilder result = new StringBuilder();
        try {
            List<StorageGroup> response = db.getStorageGroups( );
            // A null list prints "No active processes", while an empty list prints nothing at all.
            if ( null == response ) {
                result.append( "No active processes\n" );
            } else {
                for ( StorageGroup stg : response ) {
                    result.append( "  [id=" ).append( stg.getId( ) );
                    result.append( "] " ).append( stg.getName( ) );
                    result.append( " " ).append( stg.getStatus( ) );
                    result.append("\n");
                    
                    boolean hasCandidate = !stg.getLeaderCandidates().isEmpty();
                    if (!hasCandidate) {
                        result.append("    No Leader Candidates.\n");
                    } else {
                        result.append("    Leader Candidates:\n");
                        for ( Process lc : stg.getLeaderCandidates() ) {
                            // Each process line carries that process's status within this group,
                            // taken from getStatusOnProcess.
                            result.append("    ")
                                  .append( encodeProcess(lc, stg.getStatusOnProcess(lc), false) )
                                  .append('\n');
                        }
                    }
                    
                    // The observer section is left out when it is empty, and its heading says
                    // "Also" only when candidates were listed above it.
                    if (!stg.getObservers().isEmpty()) {
                        if (hasCandidate) {
                            result.append("    Also Serviced by:\n");
                        } else {
                            result.append("    Serviced by:\n");
                        }
                        for ( Process sm : stg.getObservers() ) {
                            result.append("    ")
                                  .append( encodeProcess(sm, stg.getStatusOnProcess(sm), false) )
                                  .append('\n');
                        }
                    }
                    result.append('\n');
                }
            }
        } catch ( IOException e ) {
            throw buildException( "Failed to get storage groups", e );
        }
        return result.toString();
    }
}
