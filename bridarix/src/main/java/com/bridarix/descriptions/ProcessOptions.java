package com.bridarix.descriptions;

/**
 * Names and values of database process command-line options that the manager sets itself.
 */
public final class ProcessOptions {

    /**
     * Selects the storage groups an archive process serves.
     */
    public static final String STORAGE_GROUP_OPTION = "--storage-group";

    /**
     * Value of {@link #STORAGE_GROUP_OPTION} that makes the process serve all storage groups.
     */
    public static final String ALL_STORAGE_GROUP_VALUE = "ALL";

    private ProcessOptions() {
    }
}
