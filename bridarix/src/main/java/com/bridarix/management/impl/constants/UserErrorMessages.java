/*
 * Holds the fixed user-facing error texts for hot copy and snapshot pruning requests as public
 * string constants. Plain messages can be shown as they stand, while the one containing a
 * placeholder must be formatted first.
 */
package com.bridarix.management.impl.constants;

public class UserErrorMessages {

    // Common messages
    public static final String HOT_COPY_BACKUPSET_AND_DESTINATION =
            "You cannot specify both backupSetDirectory and destinationArchiveDirectory parameters";
    /**
     * Names the plan-file keys backupSetDir and copyArchiveDir, unlike the request parameter names
     * in the message above, so the text matches wherever the user supplied the values.
     */
    public static final String HOT_COPY_PLAN_BACKUPSET_AND_DESTINATION =
            "You cannot specify both backupSetDir and copyArchiveDir parameters in a plan";
    public static final String HOT_COPY_BACKUPSET_AND_SNAPSHOTS = "You cannot specify snapshots / albums with backup sets";
    public static final String HOT_COPY_DEFAULT_BACKUPSET_AND_DESTINATION = "You cannot specify both defaultBackupSetDir and defaultArchiveDir parameters";
    public static final String HOT_COPY_INVALID_TYPE = "Invalid hot copy type";
    public static final String HOT_COPY_MISSING_TYPE = "Backup set hot copy requires a type to be provided";
    public static final String HOT_COPY_MUTUALLY_EXCLUSIVE_ALBUM_SNAPSHOT = "You cannot specify both album and snapshot parameters";
    public static final String HOT_COPY_INELIGIBLE_PROCESS = "Process is not an SM and does not support hot copy functionality";
    /**
     * Contains one %s placeholder, so it must go through String.format with exactly one argument
     * before it is shown; used raw, the literal %s reaches the user.
     */
    public static final String HOT_COPY_INELIGIBLE_SNAPSHOT_PROCESS = "Process with %s is not an SSM and does not support snapshot/album functionality";
    public static final String HOT_COPY_NO_ELIGIBLE_PROCESS = "Database has no storage managers";
    /**
     * Asks the user to name a target process, unlike the no-storage-managers message above, which
     * offers no remedy.
     */
    public static final String HOT_COPY_AMBIGUOUS_TARGET = "Database has multiple processes eligible for hot copy, please specify target process";
    /**
     * The Malformed hot copy plan texts below each name one structural problem, so a user can tell
     * an absent archives array apart from an empty one, a bad PID, a missing directory or repeated
     * nodes.
     */
    public static final String HOT_COPY_MALFORMED_PLAN = "Malformed hot copy plan string";
    public static final String HOT_COPY_INVALID_FILE = "Invalid hot copy plan file";
    public static final String HOT_COPY_MISSING_ARCHIVES_ARRAY = "Malformed hot copy plan: missing archives array";
    public static final String HOT_COPY_INVALID_PID = "Malformed hot copy plan: invalid PID value";
    public static final String HOT_COPY_MISSING_ARCHIVE_DIR = "Malformed hot copy plan: missing copyArchiveDir or backupSetDir";
    public static final String HOT_COPY_DUPLICATE_NODES = "Malformed hot copy plan: duplicate nodes";
    public static final String HOT_COPY_EMPTY_ARCHIVES_ARRAY = "Malformed hot copy plan: empty archives array";

    /**
     * Requires both limits to be checked together: the message covers a request where neither
     * maxStorage nor maxAge is set to a positive value.
     */
    public static final String PRUNE_SNAPSHOTS_MAX_AGE_OR_MAX_STORAGE_REQUIRED =
            "At least one of maxStorage or maxAge must be provided and be greater than zero";
    public static final String PRUNE_SNAPSHOTS_INELIGIBLE_PROCESS =
            "Process is not an SSM and does not support prune snapshots functionality";
    public static final String PRUNE_SNAPSHOTS_NO_ELIGIBLE_PROCESS =
            "Database has no snapshot storage managers";
    public static final String PRUNE_SNAPSHOTS_AMBIGUOUS_TARGET =
            "Database has multiple processes eligible for prune snapshots, please specify target process";
}
