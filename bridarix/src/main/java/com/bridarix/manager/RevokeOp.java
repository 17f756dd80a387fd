/*
 * Revokes a host certificate by replacing the value stored under security/certificates/<stableid>
 * in the current domain's configuration with a certificate marked REVOKED. doAction accepts only
 * the host target followed by the certificate type. revokeCertificate then reads the stable id,
 * derives the next version from any stored certificate and writes the replacement.
 */
package com.bridarix.manager;

import com.bridarix.agent.TLSCertificate;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.management.entity.Domain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Revoke one or more items in a domain *
 */
public class RevokeOp extends AbstractOperation {
    private final List<InputSpec> revokeCertSpec;

    /**
     * Construct the operation *
     *
     * @param context The context
     */
    public RevokeOp(ManagementContext context) {
        super("revoke", context);

        revokeCertSpec = new ArrayList<>();
        revokeCertSpec.add(new InputSpec("certificate stableid", "stableid", null));
    }

    @Override
    public String getHelp() {
        return "revoke host certificate $stableid";
    }

    @Override
    public String doAction(String modifier, Iterable<String> args) {
        // The first argument after the host target names what to revoke; an empty argument list
        // and any type other than "certificate" are rejected.
        if (modifier.equals("host")) {
            Preconditions.checkArgument(args.iterator().hasNext(),
                                        "Missing host type to revoke: ( certificate ) ");
            String type = args.iterator().next();
            if (type.equals("certificate")) {
                return revokeCertificate(args);
            } else {
                Preconditions.checkArgument(false, "Unknown host type to revoke: %s", type);
                // Unreachable
                return null;
            }
        } else {
            throw new IllegalArgumentException("Unknown target: " + modifier);
        }
    }

    /**
     * Revoke a certificate *
     *
     * @param args The arguments naming the certificate's stable id
     * @return Always null
     */
    private String revokeCertificate(Iterable<String> args) {
        try {
            OperationParams params = getInputs(args, revokeCertSpec);
            String stableId = params.getParam("stableid");

            Domain domain = getContext().getCurrentDomain();
            String prefixStableId = "security/certificates/" + stableId;

            // Compute the next version number
            int version = 1;
            String encoded = domain.getDomainConfigurationValue(prefixStableId);
            // Example: a stored certificate at version 3 yields a revoked entry at version 4; with
            // nothing stored, the revoked entry starts at version 1.
            if (encoded != null) {
                TLSCertificate oldRaftCertificate = new TLSCertificate(encoded);
                version = oldRaftCertificate.getVersion() + 1;
            }
            TLSCertificate revokedCertificate = new TLSCertificate(version, "REVOKED");
            // Writes under the same key as the old certificate, so the revoked entry replaces it
            // rather than sitting beside it.
            domain.setDomainConfigurationValue(prefixStableId, revokedCertificate.toString());

            return null;
        } catch (IOException ioe) {
            // IOExceptions from reading or writing the configuration are wrapped through
            // buildException.
            throw buildException("Failed to revoke host certificate", ioe);
        }
    }
}
