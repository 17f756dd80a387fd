package com.bridarix.impl.xml;

import com.bridarix.impl.util.StringUtils;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages of engine log forwarding on a process "Monitor" connection.
 * <p>
 * The client turns forwarding on with {@code <Request Action="log" Options="info,warn,net"/>} and
 * off with {@code <Request Action="log"/>}. A forwarded {@code LogMessage} names its categories
 * either as such an Options list or as an integer {@code mask} whose bit i stands for
 * {@code CATEGORIES[i]}: error = 1, warn = 2, info = 4, net = 8, validate = 16.
 */
public final class LogTags {

    /**
     * Log categories in mask bit order.
     */
    private static final String[] CATEGORIES = { "error", "warn", "info", "net", "validate" };

    private LogTags() {
    }

    /**
     * @param categories comma list of log categories to forward, such as
     *            "info,warn,error,net,validate"; null (or a list without names) turns forwarding
     *            off. The process rejects unknown names with a LogFailure.
     */
    public static Tag createLogMonitorRequest(String categories) {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "log");
        List<String> names = StringUtils.split(categories);
        if (!names.isEmpty()) {
            request.addAttribute("Options", String.join(",", names));
        }
        return request;
    }

    /**
     * @return the comma list of the categories set in the mask, in bit order; a set bit without a
     *         category is shown as "bit&lt;i&gt;"
     */
    public static String decodeMask(int mask) {
        List<String> names = new ArrayList<>();
        for (int bit = 0; bit < Integer.SIZE; bit++) {
            if ((mask & (1 << bit)) != 0) {
                names.add(bit < CATEGORIES.length ? CATEGORIES[bit] : "bit" + bit);
            }
        }
        return String.join(",", names);
    }
}
