/*
 * Describes a storage-manager process to launch: host address, database name, optional entry
 * broker, archive directory, and flags asking to initialize or overwrite that archive. A spec is
 * built from constructor arguments or read from an XML tag's attributes. addProcessOptions turns
 * the directory and flags into command-line options on a request tag.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.impl.descriptions.ProcessType;
import com.bridarix.impl.util.Addresses;
import com.bridarix.impl.util.HasShortString;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ArchiveSpec extends AbstractProcessSpec implements HasShortString {
    public static final String NAME = "ArchiveServer";

    private final String archiveDir;

    private final boolean initialize;

    private final boolean overwrite;

    public ArchiveSpec(InetAddress address, String dbName, String archiveDir, boolean initialize, boolean overwrite) {
        this(address, dbName, /* entryBroker */ null, archiveDir, initialize, overwrite);
    }

    public ArchiveSpec(InetAddress address, String dbName, String entryBroker, String archiveDir, boolean initialize,
            boolean overwrite) {
        super(address, dbName, entryBroker);
        this.archiveDir = archiveDir;
        this.initialize = initialize;
        this.overwrite = overwrite;
    }

    public ArchiveSpec(Tag tag) throws XmlException, UnknownHostException {
        super(tag);
        this.archiveDir = tag.getAttribute("ArchiveDir");
        this.initialize = tag.getBooleanAttribute("Initialize");
        this.overwrite = tag.getBooleanAttribute("Overwrite");
    }

    @Override
    public String getProcessName() {
        return NAME;
    }

    @Override
    public ProcessType getProcessType() {
        return ProcessType.SM;
    }

    public String getArchiveDir() {
        return archiveDir;
    }

    public boolean initializeRequested() {
        return initialize;
    }

    public boolean overwriteRequested() {
        return overwrite;
    }

    @Override
    public void addProcessOptions(Tag request) {
        AgentImpl.addOption(request, "--archive", getArchiveDir(), true);
        // Overwrite implies initialization: overwrite=true with initialize=false still adds
        // --initialize, then --force below; initialize=true alone adds only --initialize, and both
        // false add neither.
        if (initializeRequested() || overwriteRequested()) {
            AgentImpl.addOption(request, "--initialize", null);
        }
        if (overwriteRequested()) {
            AgentImpl.addOption(request, "--force", null);
        }
    }

    @Override
    public String toString() {
        return String.format("%s ArchiveDir=[%s] Initialize=[%s] Overwrite=[%s]", super.toString(), archiveDir,
                initialize, overwrite);
    }

    @Override
    public String toShortString() {
        // Gives a compact form: the address as rendered by Addresses.asHostname, a colon, then the
        // archive directory.
        return Addresses.asHostname(getAddress()) + ':' + archiveDir;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ArchiveSpec)) {
            return false;
        }
        ArchiveSpec that = (ArchiveSpec) other;
        // Only the archive directory is compared, so specs with different addresses or databases
        // but the same directory count as equal.
        return this.archiveDir.equals(that.archiveDir);
    }
}
