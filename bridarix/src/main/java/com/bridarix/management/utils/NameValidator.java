package com.bridarix.management.utils;

import com.bridarix.impl.util.Preconditions;

/**
 * Class for validating various names used in database objects
 */
public class NameValidator {

    /**
     * A simple regex to check SG name as valid
     */
    public static final String VALID_SG_NAME = "^[a-zA-Z][a-zA-Z0-9_]*$";

    /**
     * Validates the storage group name against {@link #VALID_SG_NAME}.
     *
     * @param sgName The SG name.
     * @throws IllegalArgumentException if the provided name fails to match
     */
    public static void validateStorageGroupName(String sgName) {
        // Must start with a letter, followed only by letters, digits or underscores. An empty name
        // fails, and a null name throws NullPointerException before the check.
        Preconditions.checkArgument(sgName.matches(VALID_SG_NAME),
                      "storage group names must contain only letters, numbers, underscores, and must be non-empty",
                      sgName);
    }
}
