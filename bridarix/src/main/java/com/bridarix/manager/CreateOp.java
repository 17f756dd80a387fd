/*
 * Dispatches the create command on its target word to domain administrator creation, database
 * creation, alarm definitions or templates; all but administrator creation delegate to helper
 * action classes built on the same context.
 */
package com.bridarix.manager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CreateOp extends AbstractOperation {

    /**
     * Both prompts have a null default, and both values are then read with getRequiredParam.
     */
    private final List<InputSpec> accountSpecList = new ArrayList<InputSpec>();

    public CreateOp(ManagementContext context) {
        super("create", context);
        accountSpecList.add(new InputSpec("User name", "user", null));
        accountSpecList.add(new InputSpec("Password", "password", null));
    }

    @Override
    public String getHelp() {
        return "create domain administrator $user $password"
                + "\n"
                + AlarmActions.getCreateAlarmHelp()
                + AlarmActions.getCreateMetricAlarmHelp();
    }

    /**
     * Target words must match exactly except alarmDefinition, which ignores case; any other word
     * is rejected.
     */
    @Override
    public String doAction(String modifier, Iterable<String> args) {
        if (modifier.equals("domain"))
            return createDomainAdmin(args);
        if (modifier.equals("database"))
            return createDatabase(args);
        if (modifier.equalsIgnoreCase("alarmDefinition"))
                return createAlarmDefinition(args);
        if (modifier.equals("template"))
                return new TemplateActions(getContext()).createOrUpdateTemplate(args, true);

        throw new IllegalArgumentException("Unknown target: " + modifier);
    }

    private String createDomainAdmin(Iterable<String> args) {
        // The first argument selects the account type but is only peeked at: the same args, type
        // word included, are then passed to getInputs.
        if (!args.iterator().hasNext())
            throw new IllegalArgumentException("Missing domain type to create: ( administrator )");

        String type = args.iterator().next();

        if (!type.equals("administrator"))
            throw new IllegalArgumentException("Unknown account type: " + type);

        OperationParams params = getInputs(args, accountSpecList);
        String user = params.getRequiredParam("user");
        String pass = params.getRequiredParam("password");

        try {
            // Returns null on success; an IOException from the domain is rethrown through
            // buildException.
            getContext().getCurrentDomain().createAdministrator(user, pass);
            return null;
        } catch (IOException ioe) {
            throw buildException("Failed to create domain administrator", ioe);
        }
    }

    private String createDatabase(final Iterable<String> args) {
        return new ManagedDatabaseActions(getContext()).create(args);
    }

    private String createAlarmDefinition(final Iterable<String> args) {
        // Event and metric definitions both receive the full args, including their type word.
        if (!args.iterator().hasNext())
                throw new IllegalArgumentException("Missing alarm definition to create: ( event, metric )");

        String type = args.iterator().next();
        if (type.equals("event"))
                return new AlarmActions(getContext()).createAlarmDefinition(args);
        if (type.equals("metric"))
                return new AlarmActions(getContext()).createMetricAlarmDefinition(args);
        throw new IllegalArgumentException("Unknown alarmDefinition type: " + type);
    }
}
