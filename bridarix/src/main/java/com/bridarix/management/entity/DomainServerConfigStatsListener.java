package com.bridarix.management.entity;

/**
 * Callback receiving DomainServerConfigStats through statusReported; Broker registers it.
 */
public interface DomainServerConfigStatsListener {

    public void statusReported(DomainServerConfigStats stats);

}
