package com.bridarix.manager;

import com.bridarix.management.utils.ConditionPoller;
import com.bridarix.xml.Tag;

import java.io.IOException;
import java.util.UUID;

/**
 * Encapsulates the polling functionality for a status command
 */
public class StatusPoller extends ConditionPoller {

    /**
     * Polls the process summary for a named status element until it leaves the unstarted or
     * running state, or until waitTimeout expires.
     */
    public static final int POLLING_INTERVAL_MS = 1000;

    public static final String UNKNOWN_STATUS = "unknown";
    public static final String UNSTARTED_STATUS = "unstarted";
    public static final String RUNNING_STATUS = "running";
    public static final String COMPLETED_STATUS = "completed";

    //---------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------

    private final com.bridarix.management.entity.Process process;
    private final String tagName;
    private final String id;

    private String status;
    private String message;

    //---------------------------------------------------------------------
    // Construction
    //---------------------------------------------------------------------

    /**
     * Construct a StatusPoller
     *
     * @param waitTimeout The wait timeout
     * @param process     The process
     * @param tagName     The tag name
     * @param id          The id
     */
    public StatusPoller(int waitTimeout, com.bridarix.management.entity.Process process,
                        String tagName, UUID id) {
        super(waitTimeout, POLLING_INTERVAL_MS);
        this.process = process;
        this.tagName = tagName;
        // A null id matches the first element with tagName, whatever its id attribute.
        this.id = (id == null) ? null : id.toString();
        // The status starts as unknown, which isRunning treats as finished. If no matching element
        // ever appears, the first isTrue call ends the wait.
        status = UNKNOWN_STATUS;
        message = null;
    }

    //---------------------------------------------------------------------
    // Methods
    //---------------------------------------------------------------------

    /**
     * Get the status message for the process
     *
     * @return The status message
     */
    public String getStatusMessage() {
        String statusMessage = status;
        if (message != null) {
            statusMessage += ": " + message;
        }
        return statusMessage;
    }

    // ConditionPoller overrides

    @Override
    public boolean isTrue() throws IOException {
        // Fetch the status update
        Tag statusTag = process.queryProcess("Summary");

        Tag actionTag = null;
        for (Tag item : statusTag) {
            if (item.getName().equals(tagName)) {
                // Elements without an id attribute compare as "", so they never match a non-null
                // id.
                if ((id == null) || (item.getAttribute("id", "").equals(id))) {
                    actionTag = item;
                    break;
                }
            }
        }

        // Parse the status update
        if (actionTag != null) {
            String status = actionTag.getAttribute("Status", null);
            String message = actionTag.getAttribute("Message", null);
            // The status and message are replaced together, and only when Status is present. A
            // missing Message therefore clears the previous one.
            if (status != null) {
                this.status = status;
                this.message = message;
            }
        }

        // The wait ends on any status other than unstarted or running, including unknown and
        // failure states.
        return !isRunning();
    }

    /**
     * Whether the status of the process is running
     *
     * @return Whether the process is running
     */
    public boolean isRunning() {
        return UNSTARTED_STATUS.equals(status) || RUNNING_STATUS.equals(status);
    }

    /**
     * Assert last status
     *
     * @param msg Word that describes the operation's intent (e.g. "shutdown" or "report"). This word is included in any
     *            exception thrown to improve diagnostics
     */
    public void assertLastStatus(String msg) {
        // This throws for any finished status other than completed, using code 1. waitForCondition
        // uses 2.
        if ((!isRunning() && !COMPLETED_STATUS.equals(status))) {
            throw new ManagerException(msg, null, 1);
        }
    }

    @Override
    public void waitForCondition() {
        try {
            super.waitForCondition();
        } catch (IOException | InterruptedException e) {
            // The message reports the last status seen before the failure or interruption.
            String message = String.format("Request failed with status %s: %s",
                                           getStatusMessage(),
                                           e.getMessage());
            throw new ManagerException(message, null, 2);
        }
    }
}
