/*
 * Handles the delete command, removing a storage group through StorageGroupActions or a database
 * by name through ManagedDatabaseActions.
 */
package com.bridarix.manager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeleteOp extends AbstractOperation {

    public DeleteOp(ManagementContext context) {
        super("delete", context);
    }

    /**
     * Stays empty because the database name, read as the "database" parameter, is the only input.
     */
    private List<InputSpec> databaseSpecList = new ArrayList<InputSpec>();

    @Override
    public String getHelp() {
        return "delete database {dbname}" + "\n" + StorageGroupActions.getDeleteHelp();
    }

    @Override
    public String doAction(String modifier, Iterable<String> args) {
        // Both target words ignore case; only the database branch wraps an IOException through
        // buildException.
        if (modifier.equalsIgnoreCase("storageGroup"))
            return new StorageGroupActions(getContext()).deleteStorageGroup(args);
        if (modifier.equalsIgnoreCase("database")) {
            try {
                final OperationParams params = getInputs("database", args, databaseSpecList);
                String dbName = params.getRequiredParam("database");
                new ManagedDatabaseActions(getContext()).delete(dbName);
                return null;
            } catch (IOException ioe) {
                throw buildException("Request failed", ioe);
            }
        }
        throw new IllegalArgumentException("Unknown target: " + modifier);
    }

}
