/*
 * Starts a single process or a database in the current domain. For processes, the type argument
 * (te, sm or ssm) selects one of three input lists. The chosen inputs resolve the host agent and
 * build a matching process spec, and parseOptions turns the free-form options string into a
 * key/value map that is passed with the spec to startProcess. Database starts are handed to
 * ManagedDatabaseActions.
 */
package com.bridarix.manager;

import com.bridarix.impl.descriptions.ProcessType;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.ProcessSpec;
import com.bridarix.management.impl.entity.ArchiveSpec;
import com.bridarix.management.impl.entity.SnapshotArchiveSpec;
import com.bridarix.management.impl.entity.TransactionSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartOp extends AbstractOperation {

    private final List<InputSpec> teSpecList;
    private final List<InputSpec> smSpecList;
    private final List<InputSpec> ssmSpecList;

    /**
     * Constructor
     *
     * @param context The context
     */
    public StartOp(ManagementContext context) {
        super("start", context);

        // Each list extends the previous one: SM adds archive and initialize to the TE inputs, and
        // SSM adds snapshotArchive to the SM inputs.
        teSpecList = new ArrayList<>();
        teSpecList.add(new InputSpec("Database", "database", null));
        teSpecList.add(new InputSpec("Host", "host", null));
        teSpecList.add(new InputSpec("Process command-line options", "options", ""));
        teSpecList.add(new InputSpec("Wait for Running", "waitForRunning", ""));
        teSpecList.add(new InputSpec("Start Timeout", "startTimeout", ""));

        smSpecList = new ArrayList<>();
        smSpecList.addAll(teSpecList);
        smSpecList.add(new InputSpec("Archive directory", "archive", null));
        smSpecList.add(new InputSpec("Initialize archive", "initialize", ""));

        ssmSpecList = new ArrayList<>();
        ssmSpecList.addAll(smSpecList);
        ssmSpecList.add(new InputSpec("Snapshot archive directory", "snapshotArchive", ""));
    }

    @Override
    public String getHelp() {
        return "start process te $host $database [ $options ]\n" + 
                "start process sm $host $database $archive [ $initialize $options ]\n" + 
                "start process ssm $host $database $archive $snapshotArchive [ $initialize $options ]\n" + 
                ManagedDatabaseActions.getStartHelp();
    }

    @Override
    public String doAction(String modifier, Iterable<String> args) {
        if (modifier.equals("process")) {
            return startProcess(args);
        } else if (modifier.equals("database")) {
            return startDatabase(args);
        } else {
            throw new IllegalArgumentException("Unknown target: " + modifier);
        }
    }

    /**
     * Start a process *
     *
     * @param args The process type followed by the process inputs
     * @return A message describing the result of the start
     */
    private String startProcess(Iterable<String> args) {
        // The first argument names the process type; toUpperCase lets te, sm and ssm match the
        // enum, and valueOf throws IllegalArgumentException for any name that is not a constant.
        if (!args.iterator().hasNext()) {
            throw new IllegalArgumentException("Missing process type: ( sm | ssm | te )");
        }
        ProcessType type = ProcessType.valueOf(args.iterator().next().toUpperCase());

        OperationParams params = null;
        if (type == ProcessType.TE) {
            params = getInputs(args, teSpecList);
        } else if (type == ProcessType.SM) {
            params = getInputs(args, smSpecList);
        } else if (type == ProcessType.SSM) {
            params = getInputs(args, ssmSpecList);
        } else {
            throw new IllegalArgumentException("Unknown type: " + type);
        }

        String dbName = params.getRequiredParam("database");
        // getHost fails with IllegalArgumentException when the host is missing or no agent is
        // found for it.
        Agent agent = getHost(params.getRequiredParam("host"));
        
        // Options are parsed with prefixes kept on the keys.
        Map<String, String> options = parseOptions(params.getParam("options"), true);

        ProcessSpec spec = null;
        // Every spec is built with the agent's address and the database name; SM and SSM also
        // require the archive directory, and SSM adds the optional snapshot archive.
        if (type == ProcessType.TE) {
            spec = new TransactionSpec(agent.getAddress(), dbName);
        } else if (type == ProcessType.SM) {
            boolean initialize = params.getBoolParam("initialize");
            spec = new ArchiveSpec(agent.getAddress(), dbName, params.getRequiredParam("archive"), initialize, false);
        } else if (type == ProcessType.SSM) {
            boolean initialize = params.getBoolParam("initialize");
            spec = new SnapshotArchiveSpec(agent.getAddress(), dbName, params.getRequiredParam("archive"), params.getParam("snapshotArchive"), initialize, false);
        }
        // An invalid database name only prints a warning to standard output; the start still goes
        // ahead.
        if (!StringUtils.isValidDbName(dbName)) {
            System.out.print(StringUtils.warningText(dbName));
        }
        // startTimeout and waitForRunning come from inputs with empty defaults and are read as int
        // and boolean.
        return startProcess(agent, spec, options, params.getIntParam("startTimeout"), params.getBoolParam("waitForRunning"));
    }

    /**
     * Start a database
     *
     * @param args The arguments for the start
     * @return A message describing the completion of the operation
     */
    private String startDatabase(Iterable<String> args) {
        return new ManagedDatabaseActions(getContext()).start(args);
    }

    /**
     * Get the host for the provided name *
     *
     * @param host The host to lookup
     */
    private Agent getHost(String host) {
        Preconditions.checkArgument(host != null, "Hostname was not provided");
        try {
            Agent agent = lookupAgent(host);
            Preconditions.checkArgument(agent != null, "Unable to lookup agent for hostname %s", host);
            return agent;
        } catch (IOException ioe) {
            throw new IllegalArgumentException("Failed to use host", ioe);
        }
    }

    /**
     * Parse command line options
     * @return Map of options
     */
    public static Map<String, String> parseOptions(String optionString, boolean allowPrefix) {
        // Splits on runs of spaces and pairs each token with the next one, unless the next token
        // starts with "--"; in that case the key gets "" as a boolean flag. Example: "--a 1 --b
        // --c x" gives {--a=1, --b=, --c=x}.
        Map<String, String> map= new HashMap<>();
        if (optionString == null || optionString.trim().isEmpty()) {
            return map;
        }

        // Trimming first keeps a leading space from producing an empty first token; tabs are not
        // separators.
        String[] items = optionString.trim().split(" +");
        for (int i = 0; i < items.length; i++) {
            // With allowPrefix false the key passes through StringUtils.trimPrefix; values are
            // never trimmed.
            String key = allowPrefix ? items[i] : StringUtils.trimPrefix(items[i]);

            // A value token is consumed by ++i, so it is never read as a key; a repeated key keeps
            // the value of its last occurrence.
            if (i+1 == items.length || items[i+1].startsWith("--")) {
                // Value not provided (this is a boolean flag)
                map.put(key, "");
            } else {
                // Value provided
                map.put(key, items[++i]);
            }
        }
        return map;
    }
}
