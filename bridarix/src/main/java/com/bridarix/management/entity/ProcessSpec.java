package com.bridarix.management.entity;

import com.bridarix.impl.descriptions.ProcessType;
import com.bridarix.xml.Tag;

import java.net.InetAddress;
import java.util.Map;

/**
 * A configuration passed to an agent when requesting it to start a new process
 * (Engine or Transaction Manager)
 * 
 */
public interface ProcessSpec {

    /**
     * Passed to Agent.startProcess and Agent.requestProcessStart, optionally with extra host
     * options.
     */
    public String getProcessName();

    public ProcessType getProcessType();

    public InetAddress getAddress();

    public String getDbName();

    public String getEntryBroker();

    public Map<String, String> getOptions();

    public void addProcessOptions(Tag parent);

}
