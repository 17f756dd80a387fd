/*
 * Describes a snapshot archive storage process (ProcessType.SSM) to be started. It adds an
 * optional snapshot archive directory to ArchiveSpec, which can come from constructor arguments or
 * from an XML tag. It adds the command-line options for that process to a request tag.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.descriptions.ProcessOptions;
import com.bridarix.impl.descriptions.ProcessType;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SnapshotArchiveSpec extends ArchiveSpec {
    public static final String NAME = "SnapshotArchiveServer";
    public static final String SNAPSHOT_ARCHIVE_DIR_ATTR_NAME = "SnapshotArchiveDir";

    private final String snapshotArchiveDir;

    /**
     * Passes a null entry broker through to the full constructor.
     */
    public SnapshotArchiveSpec(InetAddress address, String database, String archiveDir,
            String snapshotArchiveDir, boolean initialize, boolean overwrite) {
        this(address, database, null, archiveDir, snapshotArchiveDir, initialize,
                overwrite);
    }

    public SnapshotArchiveSpec(InetAddress address, String database, String entryBroker,
            String archiveDir, String snapshotArchiveDir, boolean initialize,
            boolean overwrite) {
        super(address, database, entryBroker, archiveDir, initialize, overwrite);
        this.snapshotArchiveDir = snapshotArchiveDir;
    }

    public SnapshotArchiveSpec(Tag xml) throws XmlException, UnknownHostException {
        super(xml);
        // The directory is read from the same tag that ArchiveSpec was built from.
        snapshotArchiveDir = xml.getAttribute(SNAPSHOT_ARCHIVE_DIR_ATTR_NAME);
    }

    public String getSnapshotArchiveDir() {
        return snapshotArchiveDir;
    }

    @Override
    public String getProcessName() {
        return NAME;
    }

    @Override
    public ProcessType getProcessType() {
        return ProcessType.SSM;
    }

    @Override
    public void addProcessOptions(Tag request) {
        // The parent's options come first. Then the bare --snapshot flag and the storage group
        // option set to all groups are always added. --snapshot-archive is added only when a
        // directory was given.
        super.addProcessOptions(request);
        AgentImpl.addOption(request, "--snapshot", null);

        AgentImpl.addOption(request, ProcessOptions.STORAGE_GROUP_OPTION,
                ProcessOptions.ALL_STORAGE_GROUP_VALUE);

        if (snapshotArchiveDir != null) {
            AgentImpl.addOption(request, "--snapshot-archive", snapshotArchiveDir, true);
        }
    }

}
