package com.bridarix.management.entity;

import com.bridarix.agent.TLSHealthInfo;

/**
 * A callback interface for TLS Health Info reported by Agents
 */
public interface TLSHealthInfoListener {

    /**
     * Registered through Broker.addTLSHealthInfoListener; Domain.getTLSHealthInfo returns the same
     * type.
     */
    void tlsHealthInfoReported(TLSHealthInfo healthInfo);

}
