/*
 * Handles the disable command. Enforcer targets reuse EnableOp's enable methods with false as
 * their first argument, and a teHost target is disabled by writing a load balancer blacklist entry
 * for that peer.
 */
package com.bridarix.manager;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.management.entity.Agent;

import java.util.Optional;

public class DisableOp extends AbstractOperation {

    public DisableOp(ManagementContext context) {
        super("disable", context);
    }

    @Override
    public String getHelp() {
        return "disable enforcer domain\n"
                + "disable enforcer database {database}\n"
                + "disable enforcer host {hostname} [ $untilRestart ]\n"
                + "disable teHost {stableId}";
    }

    @Override
    public String doAction(String modifier, Iterable<String> args) {
        if (modifier.equals("enforcer")) {
            Preconditions.checkArgument(
                    args.iterator().hasNext(),
                    "Missing enforcer param: ( domain | database | host ) ");

            // The type word is only peeked at, and the full args, type included, go on to the
            // EnableOp method.
            final String type = args.iterator().next();
            if ("database".equals(type)) {
                return new EnableOp(getContext()).enableDatabase(false, args);
            } else if ("domain".equals(type)) {
                return new EnableOp(getContext()).enableDomain(false, args);
            } else if ("host".equals(type)) {
                return new EnableOp(getContext()).enableHost(false, args);
            } else {
                throw new IllegalArgumentException("Unknown enforcer ( domain | database | host ) param: " + type);
            }
        } else if (modifier.equalsIgnoreCase("teHost")) {
            Preconditions.checkArgument(
                    args.iterator().hasNext(),
                    "Missing param: stableId");
            final String stableId = args.iterator().next();
            // The stable ID must belong to a peer the current domain knows before any
            // configuration is written.
            Optional<Agent> peerWithStableId = getContext().getCurrentDomain().getPeers().stream()
                        .filter(peer -> peer.getStableId().equals(stableId)).findAny();
            Preconditions.checkArgument(
                    peerWithStableId.isPresent(),
                    "No peer with stable ID %s", stableId);

            // Example: stable ID abc yields key loadbalancer/blacklist/abc set to "true" through
            // ApplyOp, whose result is returned as this command's output.
            final String key = "loadbalancer/blacklist/" + stableId;
            return new ApplyOp(getContext()).applyConfig(key, "true");
        }
        throw new IllegalArgumentException("Unknown target: " + modifier);
    }
}
