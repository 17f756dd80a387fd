/*
 * Describes a transaction process (ProcessType.TE) to be started. Its constructors hand the
 * address, database, entry broker or XML to AbstractProcessSpec, and it adds no options of its
 * own.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.impl.descriptions.ProcessType;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class TransactionSpec extends AbstractProcessSpec {
    public static final String NAME = "TransactionServer";

    public TransactionSpec(InetAddress address, String database) {
        this(address, database, null);
    }

    public TransactionSpec(InetAddress address, String database, String entryBroker) {
        super(address, database, entryBroker);
    }

    public TransactionSpec(Tag xml) throws XmlException, UnknownHostException {
        super(xml);
    }

    @Override
    public String getProcessName() {
        return NAME;
    }

    @Override
    public ProcessType getProcessType() {
        return ProcessType.TE;
    }

    @Override
    public void addProcessOptions(Tag request) {
        // do nothing
    }
}
