package com.bridarix.descriptions;

import java.util.Set;

/**
 * Where the domain's enforcer is switched off: for the whole domain, for some hosts or for some databases.
 */
public interface DisabledEnforcerInfo {

    /**
     * A host on which the enforcer is disabled.
     */
    public interface DisabledPeerInfo {

        public String getPeerId();

        /**
         * @return true when the enforcer comes back on by itself once the host restarts
         */
        public boolean isUntilRestart();
    }

    /**
     * @return the raw domain setting ("true", "false" or "disable:db1,db2"), or null when the domain sent none
     */
    public String getDomainEnforcer();

    public boolean isDomainEnforcerDisabled();

    public Set<DisabledPeerInfo> getPeerIds();

    public Set<String> getStoppedDatabaseNames();

    /**
     * @return the databases listed in a "disable:" domain setting
     */
    public Set<String> getExcludedDatabaseNames();
}
