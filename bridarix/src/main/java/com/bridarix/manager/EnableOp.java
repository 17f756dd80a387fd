/*
 * Implements the enable command. "enforcer" followed by domain, database or host goes to a helper
 * that takes an enable flag. "teHost" applies an empty value to the load balancer blacklist key
 * for a stable id through ApplyOp. The helpers return null on success and the message of an
 * IOException or IllegalArgumentException on failure. Failed checks therefore come back as text
 * instead of being thrown. Given false, the same helpers stop a database or disable a domain or
 * host.
 */
package com.bridarix.manager;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.DbDescription;
import com.bridarix.management.entity.Domain;

import java.io.IOException;

public class EnableOp extends AbstractOperation {
    public EnableOp(ManagementContext context) {
        super("enable", context);
    }

    @Override
    public String getHelp() {
        return "enable enforcer domain\n" +
                "enable enforcer database {database}\n" +
                "enable enforcer host {hostname}\n" +
                "enable teHost {stableId}";
    }

    @Override
    public String doAction(String modifier, Iterable<String> args) {
        // "enforcer" is matched case-sensitively, while "teHost" ignores case. A null modifier
        // throws NullPointerException here.
        if (modifier.equals("enforcer")) {
            Preconditions.checkArgument(args.iterator().hasNext(), "Missing enforcer param: ( domain | database | host ) ");
            // The type word is read from a fresh iterator. The whole args, type word included, is
            // then passed on to the helper.
            String type = args.iterator().next();
            if ("database".equals(type)) {
                return enableDatabase(true, args);
            } else if ("domain".equals(type)) {
                return enableDomain(true, args);
            } else if ("host".equals(type)) {
                return enableHost(true, args);
            } else {
                throw new IllegalArgumentException("Unknown enforcer ( domain | database | host ) param: " + type);
            }
        } else if (modifier.equalsIgnoreCase("teHost")) {
            Preconditions.checkArgument(args.iterator().hasNext(), "Missing param: stableId");
            String stableId = args.iterator().next();
            // The stable id is put straight into the config key, e.g. "h1" gives
            // "loadbalancer/blacklist/h1". The result of ApplyOp is returned as this command's
            // output.
            String key = "loadbalancer/blacklist/" + stableId;
            return new ApplyOp(getContext()).applyConfig(key, "");
        } else {
            throw new IllegalArgumentException("Unknown target: " + modifier);
        }
    }

    /**
     * args is not used. Only the flag is passed to the domain.
     */
    String enableDomain(boolean enable, Iterable<String> args) {
        try {
            getContext().getCurrentDomain().enableDomain(enable);
            return null;
        } catch (IOException e) {
            return e.getMessage();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /**
     * The database must have a description whose template exists and is not named
     * UnmanagedTemplate. When these hold, true starts the description and false stops it.
     */
    String enableDatabase(boolean enable, Iterable<String> args) {
        try {
            OperationParams params = getInputs("database", args, null);
            String db = params.getRequiredParam("database");
            Domain domain = getContext().getCurrentDomain();
            DbDescription desc = domain.getDescription(db);
            Preconditions.checkArgument(desc != null, "database not found: " + db);
            Preconditions.checkArgument(desc.getTemplate() != null
                    && !desc.getTemplate().getName().equals("UnmanagedTemplate"), "database is not managed: " + db);
            if (enable) {
                desc.start();
            } else {
                desc.stop();
            }
            return null;
        } catch (IOException e) {
            return e.getMessage();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /**
     * The hostname argument is resolved by findHost to a peer id and then to an Agent, and either
     * lookup failing is reported by name.
     */
    String enableHost(boolean enable, Iterable<String> args) {
        try {
            OperationParams params = getInputs("hostname", args, null);
            String hostArg = params.getRequiredParam("hostname");
            String uid = findHost(hostArg);
            Preconditions.checkArgument(uid != null, "Cannot find host: " + hostArg);
            Agent peer = getContext().getCurrentDomain().getPeer(uid);
            Preconditions.checkArgument(peer != null, "Cannot find agent from peerId=" + hostArg);
            // untilRestart is read only when disabling. Enabling always passes false.
            boolean untilRestart = false;
            if (!enable) {
                untilRestart = params.getBoolParam("untilRestart");
            }
            getContext().getCurrentDomain().enableHost(peer, enable, untilRestart);
            return null;
        } catch (IOException e) {
            return e.getMessage();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }
}
