/*
 * Per-process target for a hot copy, passed in a list to Database.requestHotCopy; all of its
 * fields are final.
 */
package com.bridarix.management.entity;

public class HotCopyArchive {

    final public Process process;
    public final String copyArchiveDir;
    public final String copyJournalDir;
    public final String copySnapshotDir;
    public final String backupSetDir;

    /**
     * Separate archive, journal and snapshot directories; backupSetDir stays null.
     */
    public HotCopyArchive(Process process, String copyArchiveDir,
            String copyJournalDir, String copySnapshotDir) {
        this.process = process;
        this.copyArchiveDir = copyArchiveDir;
        this.copyJournalDir = copyJournalDir;
        this.copySnapshotDir = copySnapshotDir;
        this.backupSetDir = null;
    }

    /**
     * Single backup-set directory. The three copy directories stay null, so readers can tell the
     * two forms apart by which fields are null.
     */
    public HotCopyArchive(final Process process, String backupSetDir) {
        this.process = process;
        this.copyArchiveDir = null;
        this.copyJournalDir = null;
        this.copySnapshotDir = null;
        this.backupSetDir = backupSetDir;
    }

}
