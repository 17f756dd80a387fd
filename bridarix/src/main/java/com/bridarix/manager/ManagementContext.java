/*
 * Contract for the session state the management commands share: the connected domains with their
 * secure identities, the current domain and database selection, interactive and prompting flags,
 * common properties, and shutdown.
 */
package com.bridarix.manager;

import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.impl.entity.SecureSocketListener;

import java.util.Properties;

public interface ManagementContext {

    boolean isInteractive();

    boolean shouldPrompt();

    void setInteractive(boolean interactive);

    void addDomain(Domain domain, SecureSocketListener.SecureIdentity secureIdentity);

    void removeDomain(String domainName);

    Domain getCurrentDomain();

    SecureSocketListener.SecureIdentity getCurrentIdentity();

    void setCurrentDomain(String domain);

    Database getCurrentDatabase();

    void setCurrentDatabase(String database);

    void shutdown();

    Properties getProperties();

}
