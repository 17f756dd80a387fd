/*
 * Holds ready-made ConditionPoller subclasses, each supplying isTrue from one query so that
 * waitForCondition can poll until the condition holds or the timeout passes.
 */
package com.bridarix.management.utils;

import com.bridarix.management.entity.DbDescription;
import com.bridarix.management.entity.Domain;

import java.io.IOException;

public final class PollerFactory {

    private PollerFactory() {
    }

    /**
     * Polls the description's isMet result; timeout and polling period follow the ConditionPoller
     * rules, where a timeout of 0 waits without limit.
     */
    public static class IsMet extends ConditionPoller {
        private final DbDescription desc;

        public IsMet(DbDescription desc, int timeout, int pollingPeriod) {
            super(timeout, pollingPeriod);
            this.desc = desc;
        }

        @Override
        public boolean isTrue() throws IOException {
            return desc.isMet();
        }
    }

    /**
     * Polls for the existence of a database.
     */
    public static class HasDatabase extends ConditionPoller {
        private final Domain domain;
        private final String dbName;

        public HasDatabase(Domain domain, String dbName, int timeout, int pollingPeriod) {
            super(timeout, pollingPeriod);
            this.domain = domain;
            this.dbName = dbName;
        }

        @Override
        public boolean isTrue() throws IOException {
            // True once the domain returns a non-null database for the name.
            return domain.getDatabase(dbName) != null;
        }
    }
}
