package com.bridarix.impl.xml;

import com.bridarix.xml.Tag;

import java.util.Collections;
import java.util.Map;

/**
 * Reads parts of the process elements that brokers send.
 */
public final class Tags {

    private Tags() {
    }

    /**
     * Reads the user data of a process, {@code <UserData><Entry Key="k">value</Entry>...</UserData>}
     * (children of any name, see {@link TagUtils#asMap(Tag, String)}).
     *
     * @param userData the UserData element, or null when the process has none
     * @return the key/value pairs; empty for null
     */
    public static Map<String, String> userDataAsKvMap(Tag userData) {
        if (userData == null) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(TagUtils.asMap(userData, "Key"));
    }
}
