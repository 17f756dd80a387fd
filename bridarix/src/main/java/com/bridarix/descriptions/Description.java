package com.bridarix.descriptions;

import com.bridarix.xml.Tag;

import java.util.List;
import java.util.Map;

/**
 * A stored database description: the database name, the template it follows with the values filled into that
 * template, and the state the domain's enforcer keeps about it. Instances are read-only.
 */
public interface Description {

    /**
     * Whether the running database meets its template, as judged by the enforcer.
     */
    public enum LiveStatus {
        MET, UNMET, ERROR
    }

    /**
     * Whether the database was last started or stopped through its description.
     */
    public enum Status {
        STARTED, STOPPED
    }

    /**
     * Writes what a user sets on a description (name, template, options, variables, process group options and
     * tag constraints) into the given tag and returns that tag; used to fill Create/Update/RestoreDescription
     * requests.
     */
    public Tag encodeBase(Tag tag);

    public String getName();

    public String getTemplateName();

    /**
     * @return the UUID of the database, or null when the domain has not reported one
     */
    public String getDatabaseUuid();

    public Map<String, String> getOptions();

    /**
     * @return options per process group name
     */
    public Map<String, Map<String, String>> getGroupOptions();

    /**
     * @return host tag constraints per process group name
     */
    public Map<String, Map<String, String>> getTagConstraints();

    /**
     * @return the values of the template variables, never null
     */
    public Map<String, String> getVariables();

    public DescriptionArchives getArchives();

    /**
     * @return the enforcer's messages about unmet requirements, per region
     */
    public Map<String, List<String>> getUnmetMessages();

    public List<DescriptionBackoffStats> getBackoffStatus();

    /**
     * @return the last EnforcerFailed alarm as the domain sent it, or null if there is none
     */
    public Tag getLastEnforcerFailedAlarm();

    /**
     * @return the live status, or null when the domain has not reported one
     */
    public LiveStatus getLiveStatus();

    /**
     * @return the status, or null when the domain has not reported one
     */
    public Status getStatus();
}
