/*
 * Describes a database process by address, database name, optional entry broker and a map of named
 * options. createSpec picks the TransactionSpec, ArchiveSpec or SnapshotArchiveSpec subclass from
 * the tag name, and the Tag constructor fills the fields from that tag's attributes and its
 * Options children.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.management.entity.ProcessSpec;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base handler for process types
 */
public abstract class AbstractProcessSpec implements ProcessSpec {

    private final InetAddress address;
    private final String dbName;
    private final String entryBroker;
    private final Map<String, String> options = new HashMap<String, String>();

    protected AbstractProcessSpec(final InetAddress address,
            final String dbName, final String entryBroker) {
        this.address = address;
        this.dbName = dbName;
        // A null, empty or whitespace-only broker is stored as null, so callers only need a null
        // check; any other value is kept untrimmed.
        if (entryBroker == null || entryBroker.trim().isEmpty()) {
            this.entryBroker = null;
        } else {
            this.entryBroker = entryBroker;
        }
    }

    protected AbstractProcessSpec(Tag tag) throws XmlException,
            UnknownHostException {
        // InetAddress.getByName may perform a name lookup and throws UnknownHostException if the
        // Address attribute cannot be resolved.
        this(InetAddress.getByName(tag.getAttribute("Address")), tag
                .getAttribute("Database"), tag
                .getAttribute("EntryBroker", null));
        // Options are read after the chained constructor returns. A missing Options tag leaves the
        // map empty, children not named Option are skipped, and a repeated Name keeps the last
        // value.
        Tag optionsTag = tag.findChild("Options");
        if (optionsTag != null) {
            for (Tag optionTag : optionsTag) {
                if (optionTag.isNamed("Option")) {
                    options.put(optionTag.getAttribute("Name"), optionTag
                            .getText());
                }
            }
        }
    }

    @Override
    public InetAddress getAddress() {
        return address;
    }

    @Override
    public String getDbName() {
        return dbName;
    }

    @Override
    public String getEntryBroker() {
        return entryBroker;
    }

    @Override
    public Map<String, String> getOptions() {
        // Returns the internal mutable map itself, so changes made by callers affect this spec.
        return options;
    }

    public static ProcessSpec createSpec(final Tag processTag)
            throws Exception {
        if (processTag.isNamed("TransactionServer")) {
            return new TransactionSpec(processTag);
        } else if (processTag.isNamed("ArchiveServer")) {
            return new ArchiveSpec(processTag);
        } else if (processTag.isNamed("SnapshotArchiveServer")) {
            return new SnapshotArchiveSpec(processTag);
        } else {
            // Any other tag name is rejected with IllegalArgumentException rather than a null
            // spec.
            throw new IllegalArgumentException("Unknown process type");
        }
    }

    @Override
    public String toString() {
        // Prints the subclass's getProcessName followed by the database name and address, e.g. a
        // name then dbName=[db] and addr=[the resolved address].
        return String.format("%s dbName=[%s], addr=[%s]", getProcessName(),
                dbName, address);
    }
}
