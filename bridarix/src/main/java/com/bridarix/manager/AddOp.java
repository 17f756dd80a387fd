package com.bridarix.manager;

import com.bridarix.impl.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates an add operation.
 */
public class AddOp extends AbstractOperation {

    private final List<InputSpec> accountSpecList = new ArrayList<InputSpec>();
    
    public AddOp(ManagementContext context) {
        super("add", context);
        accountSpecList.add(new InputSpec("User name", "user", null));
    }

    @Override
    public String getHelp() {
        return ManagedDatabaseActions.getAddArchLocationHelp() + StorageGroupActions.getAddHelp();
    }

    /*
     * Implements the add operation in the nuodbmgr shell. 
     * Supported targets are an archive location for a database and a storage group.
     * Example of an archive location add:
     * add database archiveLocation name template machineId zoneId [options....]
     */

    @Override
    public String doAction(String modifier, Iterable<String> args) {
        // "database" must match exactly, while "storageGroup" is matched ignoring case.
        if (modifier.equals("database")) {
            // Only the first argument is checked here. The full args, type word included, are
            // passed on.
            Preconditions.checkArgument(args.iterator().hasNext(), "Missing database type to add: ( archiveLocation ) ");
            String type = args.iterator().next();
            Preconditions.checkArgument(type.equals("archiveLocation"), "Unknown database type to add: %s", type);
            // The delegate receives "archiveLocation" as its first argument.
            return addDatabaseArchiveLocation(args);
        }if(modifier.equalsIgnoreCase("storageGroup")){
            return new StorageGroupActions(getContext()).addStorageGroup(args);
        }
        
        throw new IllegalArgumentException("Unknown target: " + modifier);
    }

    /**
     * Delegate call to managed database actions.
     * 
     * @param args Arguments for the operation.
     * @return The result message of the add.
     */
    private String addDatabaseArchiveLocation(Iterable<String> args) {
        return new ManagedDatabaseActions(getContext()).addDatabaseArchiveLocation(args);
    }


}
