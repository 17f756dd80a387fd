package com.bridarix.descriptions;

/**
 * One back-off entry of the enforcer: a process of a description that failed to start and is retried later.
 */
public final class DescriptionBackoffStats {

    private final String id;
    private final String stableId;
    private final String type;
    private final int retryCount;
    private final int maxRetryCount;
    private final long nextRetry;

    /**
     * @param id the agent id of the host
     * @param stableId the stable id of the host
     * @param type the process type, "SM" or "TE"
     * @param nextRetry epoch milliseconds of the next attempt, -1 for none, Long.MAX_VALUE for never
     */
    public DescriptionBackoffStats(String id, String stableId, String type, int retryCount, int maxRetryCount,
            long nextRetry) {
        this.id = id;
        this.stableId = stableId;
        this.type = type;
        this.retryCount = retryCount;
        this.maxRetryCount = maxRetryCount;
        this.nextRetry = nextRetry;
    }

    public String getId() {
        return id;
    }

    public String getStableId() {
        return stableId;
    }

    public String getType() {
        return type;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * A retry count equal to this number means the enforcer has given up on the process.
     */
    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public long getNextRetry() {
        return nextRetry;
    }
}
