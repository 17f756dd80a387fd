package com.bridarix.descriptions;

/**
 * One archive location of a database description: the archive and journal directories on a host, the region of
 * that host and the requirements (process group) the archive serves.
 */
public final class ArchiveJournalDirs {

    private final String archiveDir;
    private final String journalDir;
    private final String region;
    private final String requirementsName;

    public ArchiveJournalDirs(String archiveDir, String journalDir, String region, String requirementsName) {
        this.archiveDir = archiveDir;
        this.journalDir = journalDir;
        this.region = region;
        this.requirementsName = requirementsName;
    }

    public String getArchiveDir() {
        return archiveDir;
    }

    public String getJournalDir() {
        return journalDir;
    }

    public String getRegion() {
        return region;
    }

    public String getRequirementsName() {
        return requirementsName;
    }
}
