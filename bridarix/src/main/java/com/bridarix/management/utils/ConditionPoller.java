package com.bridarix.management.utils;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.management.impl.entity.ClientSession;

import java.io.IOException;

public abstract class ConditionPoller {

    private final int timeout;
    private final int pollingPeriod;

    /**
     * Create a new polling loop.
     *
     * @param timeout       Number of ms before the loop should time out and throw exception (0 means no timeout)
     * @param pollingPeriod Interval of time (in ms) between polling iterations
     */
    public ConditionPoller(int timeout, int pollingPeriod) {
        Preconditions.checkArgument(timeout >= 0, "Timeout must be non-negative");
        Preconditions.checkArgument(pollingPeriod > 0, "Polling period must be positive");
        this.timeout = timeout;
        // The period is capped at the timeout so one sleep cannot overshoot it badly. For example,
        // timeout 500 with period 2000 sleeps 500. A zero timeout leaves the period unchanged.
        this.pollingPeriod = timeout == 0 ? pollingPeriod : Math.min(pollingPeriod, timeout);
    }

    public int getTimeout() {
        return timeout;
    }

    public void waitForCondition() throws IOException, InterruptedException {
        ClientSession.RequestTimer timer = new ClientSession.RequestTimer();
        // The condition is checked before the first sleep, so an already-true condition returns at
        // once. With timeout 0 this loops until isTrue holds or the thread is interrupted.
        while (timeout == 0 || timer.getElapsedTime() < timeout) {
            if (isTrue()) {
                return;
            }
            Thread.sleep(pollingPeriod);
        }
        throw new IOException("Timeout expired: " + timeout + "ms");
    }

    /**
     * Polls the state of a boolean variable.
     *
     * @return The current value of the boolean variable being polled.
     * @throws IOException if an I/O error occurs
     */
    public abstract boolean isTrue() throws IOException;

}
