package com.bridarix.impl.util;

import com.bridarix.xml.Tag;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * String helpers of the tools: blank tests, lists, table cells, option lines, host-tag values and
 * the stable numeric id of a host.
 */
public final class StringUtils {

    /**
     * Database names start with a letter, followed by letters, digits or underscores.
     */
    private static final String VALID_DB_NAME = "^[a-zA-Z][a-zA-Z0-9_]*$";

    private static final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;

    private static final long FNV_PRIME = 0x100000001b3L;

    private StringUtils() {
    }

    /**
     * @return true for null, "" and text of white space only
     */
    public static boolean isBlank(String s) {
        return org.apache.commons.lang.StringUtils.isBlank(s);
    }

    /**
     * @return true for null and ""
     */
    public static boolean isEmpty(String s) {
        return org.apache.commons.lang.StringUtils.isEmpty(s);
    }

    /**
     * Splits a comma-separated list, trimming the items and dropping empty ones: "db1, db2" gives
     * [db1, db2]; null gives an empty list.
     */
    public static List<String> split(String s) {
        List<String> items = new ArrayList<>();
        if (s != null) {
            for (String item : s.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    /**
     * Centres the text in a cell of the given width; longer text is returned unchanged.
     */
    public static String centered(String text, int width) {
        return org.apache.commons.lang.StringUtils.center(text, width);
    }

    public static String centered(long value, int width) {
        return centered(String.valueOf(value), width);
    }

    /**
     * Renders each entry as prefix + key + keyValueSeparator + value and joins them with
     * entrySeparator. An entry with a null or empty value is just prefix + key, so
     * {@code joiner({--a=1, --b=null}, " ", " ", null)} gives "--a 1 --b", which StartOp.parseOptions
     * reads back.
     *
     * @param keyPrefix put before every key; may be null
     */
    public static String joiner(Map<String, String> map, String entrySeparator, String keyValueSeparator,
            String keyPrefix) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (builder.length() > 0) {
                builder.append(entrySeparator);
            }
            if (keyPrefix != null) {
                builder.append(keyPrefix);
            }
            builder.append(entry.getKey());
            if (!isEmpty(entry.getValue())) {
                builder.append(keyValueSeparator).append(entry.getValue());
            }
        }
        return builder.toString();
    }

    /**
     * Strips one leading "--" from an option name: "--mem" gives "mem".
     */
    public static String trimPrefix(String option) {
        return option != null && option.startsWith("--") ? option.substring(2) : option;
    }

    /**
     * @return whether the name starts with a letter and has only letters, digits and underscores
     */
    public static boolean isValidDbName(String name) {
        return name != null && name.matches(VALID_DB_NAME);
    }

    /**
     * @return the warning line, ending in a newline, printed for a database name that
     *         {@link #isValidDbName(String)} rejects
     */
    public static String warningText(String name) {
        return "Warning: database name \"" + name + "\" is not valid: a name must start with a letter and"
                + " contain only letters, digits and underscores\n";
    }

    /**
     * Reads the reader to its end. The reader is not closed.
     */
    public static String drainStream(Reader reader) throws IOException {
        return StreamUtils.drain(reader);
    }

    /**
     * Encodes a host-tag value for the Value attribute of a {@code <Tag Key=.. Value=..>} element:
     * the value itself, with null (a tag without value) sent as "".
     */
    public static String tagValue(String value) {
        return value == null ? "" : value;
    }

    /**
     * Decodes the value of a {@code <Tag Key=.. Value=..>} element: its Value attribute, "" when
     * absent.
     */
    public static String tagValue(Tag tag) {
        return tag.getAttribute("Value", "");
    }

    /**
     * The 64-bit FNV-1a hash of the UTF-8 bytes of a host's stable id, as a signed long. It is the
     * server id of that host in the domain's Raft membership ({@code RaftStats/Config/*@id} is its
     * decimal text).
     */
    public static long stableLong(String stableId) {
        long hash = FNV_OFFSET_BASIS;
        for (byte b : stableId.getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xff;
            hash *= FNV_PRIME;
        }
        return hash;
    }
}
