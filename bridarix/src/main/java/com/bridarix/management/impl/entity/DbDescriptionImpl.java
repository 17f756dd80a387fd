/*
 * Builds XML Request tags for description actions (create, update, restore, delete, get, start,
 * stop) and implements a light DbDescription handle that stores only a database name and its
 * ManagedDomain. Getters do not cache anything; each call looks the description up again through
 * the domain. Configuration such as template, options, variables and archives comes from
 * getDescriptionMetadata. Live state such as status, unmet messages, backoff and alarms comes from
 * getDescriptionMetadataFromBroker, which rejects a name the broker does not know. Name-based
 * builders put the verb in the Action attribute and the target in DatabaseName.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.descriptions.Description;
import com.bridarix.descriptions.DescriptionArchives;
import com.bridarix.descriptions.DescriptionBackoffStats;
import com.bridarix.impl.stats.Alarm;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.DbDescription;
import com.bridarix.management.entity.DbTemplate;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbDescriptionImpl implements DbDescription {

    // Messages
    static final String DESCRIPTION = "Description";

    // Tags
    private static final String KEY = "Key";
    private static final String VARIABLE_TAG_NAME = "Variable";
    private static final String VARIABLES_TAG_NAME = "Variables";
    private static final String OPTION_TAG_NAME = "Option";
    private static final String OPTIONS_TAG_NAME = "Options";
    private static final String TEMPLATE_TAG_NAME = "Template";
    static final String REQUEST_TAG_NAME = "Request";

    // Attributes
    static final String DATABASE_NAME = "DatabaseName";
    static final String ACTION = "Action";

    /**
     * Creates a Request with only Action set and passes it to Description.encodeBase. Callers keep
     * working on the tag that encodeBase returns, so attributes added afterwards go onto that
     * result, not onto the local requestTag.
     */
    private static Tag getRequestTag(String requestName, Description description) {
        Tag requestTag = TagFactory.createTag(REQUEST_TAG_NAME);
        requestTag.addAttribute(ACTION, requestName);
        return description.encodeBase(requestTag);
    }

    /**
     * Only the two create paths attach DbaUser and DbaPassword, and both add them as plain
     * attributes after the rest of the request is built.
     */
    public static Tag buildCreateRequest(Description description, String dbaUser, String dbaPassword) {
        Tag requestTag = getRequestTag("CreateDescription", description);
        requestTag.addAttribute("DbaUser", dbaUser);
        requestTag.addAttribute("DbaPassword", dbaPassword);
        return requestTag;
    }

    public static Tag buildUpdateRequest(Description description) {
        return getRequestTag("UpdateDescription", description);
    }

    public static Tag buildRestoreRequest(Description description) {
        return getRequestTag("RestoreDescription", description);
    }

    /**
     * Name-based restore shares buildRequest with create, so it always emits a Template element
     * and needs a variables map, just as create does.
     */
    public static Tag buildRestoreRequest(String name, String templateName, Map<String, String> options,
            Map<String, String> variables) {
        return buildRequest("RestoreDescription", name, templateName, options, variables);
    }

    public static Tag buildCreateRequest(String name, String templateName, Map<String, String> options,
            Map<String, String> variables, String dbaUser, String dbaPassword) {
        Tag request = buildRequest("CreateDescription", name, templateName, options, variables);
        request.addAttribute("DbaUser", dbaUser);
        request.addAttribute("DbaPassword", dbaPassword);

        return request;
    }

    /**
     * Shared by create and restore. Template and Variables are always added; Options is added only
     * when options is non-null. Variables is iterated without a null check, so callers must pass a
     * non-null map, and an empty map yields an empty Variables element. Example: options {a=1} and
     * variables {} give a Request holding Template, an Options element with one Option whose Key
     * is a and whose text is 1, and an empty Variables element.
     */
    private static Tag buildRequest(String requestName, String name, String templateName, Map<String, String> options,
            Map<String, String> variables) {
        Tag request = TagFactory.createTag(REQUEST_TAG_NAME);
        request.addAttribute(ACTION, requestName);
        request.addAttribute(DATABASE_NAME, name);

        Tag templateTag = TagFactory.createTag(TEMPLATE_TAG_NAME);
        templateTag.setText(templateName);
        request.addChild(templateTag);

        if (options != null) {
            Tag optionsTag = TagFactory.createTag(OPTIONS_TAG_NAME);
            for (Map.Entry<String, String> entry : options.entrySet()) {
                // Each entry is checked inside the loop before its tag is built, so one bad entry
                // aborts the whole build and no request is returned.
                assertOption(entry);
                Tag optTag = TagFactory.createTag(OPTION_TAG_NAME);
                optTag.addAttribute(KEY, entry.getKey());
                optTag.setText(entry.getValue());
                optionsTag.addChild(optTag);
            }
            request.addChild(optionsTag);
        }

        Tag variablesTag = TagFactory.createTag(VARIABLES_TAG_NAME);
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            Tag varTag = TagFactory.createTag(VARIABLE_TAG_NAME);
            varTag.addAttribute(KEY, entry.getKey());
            varTag.setText(entry.getValue());
            variablesTag.addChild(varTag);
        }
        request.addChild(variablesTag);

        return request;
    }

    /**
     * Rejects an entry whose key is blank according to StringUtils.isBlank, or whose value is
     * null, through Preconditions.checkArgument. The message names both the key and the value.
     * Variables never go through this check.
     */
    private static void assertOption(Map.Entry<String, String> entry) {
        Preconditions.checkArgument(!StringUtils.isBlank(entry.getKey()) && entry.getValue() != null,
                "Option [%s=%s] invalid", entry.getKey(), entry.getValue());
    }

    /**
     * Unlike buildRequest, every section here is optional: a null templateName, options or
     * variables leaves that child out entirely. A non-null empty map still emits an empty element.
     * Options are validated the same way as in buildRequest.
     */
    public static Tag buildUpdateRequest(String name, String templateName, Map<String, String> options,
            Map<String, String> variables) {
        Tag request = TagFactory.createTag(REQUEST_TAG_NAME);
        request.addAttribute(ACTION, "UpdateDescription");
        request.addAttribute(DATABASE_NAME, name);

        if (templateName != null) {
            Tag templateTag = TagFactory.createTag(TEMPLATE_TAG_NAME);
            templateTag.setText(templateName);
            request.addChild(templateTag);
        }

        if (options != null) {
            Tag optionsTag = TagFactory.createTag(OPTIONS_TAG_NAME);
            for (Map.Entry<String, String> entry : options.entrySet()) {
                assertOption(entry);
                Tag optTag = TagFactory.createTag(OPTION_TAG_NAME);
                optTag.addAttribute(KEY, entry.getKey());
                optTag.setText(entry.getValue());
                optionsTag.addChild(optTag);
            }
            request.addChild(optionsTag);
        }

        if (variables != null) {
            Tag variablesTag = TagFactory.createTag(VARIABLES_TAG_NAME);
            for (Map.Entry<String, String> entry : variables.entrySet()) {
                Tag varTag = TagFactory.createTag(VARIABLE_TAG_NAME);
                varTag.addAttribute(KEY, entry.getKey());
                varTag.setText(entry.getValue());
                variablesTag.addChild(varTag);
            }
            request.addChild(variablesTag);
        }

        return request;
    }

    /**
     * Delete and get send only the action and the target name, with no template or maps.
     */
    public static Tag buildDeleteRequest(String name) {
        Tag request = TagFactory.createTag(REQUEST_TAG_NAME);
        request.addAttribute(ACTION, "DeleteDescription");
        request.addAttribute(DATABASE_NAME, name);

        return request;
    }

    public static Tag buildGetRequest(String name) {
        Tag request = TagFactory.createTag(REQUEST_TAG_NAME);
        request.addAttribute(ACTION, "GetDescription");
        request.addAttribute(DATABASE_NAME, name);

        return request;
    }

    /**
     * name alone drives equals and hashCode; domain serves every lookup and message.
     */
    private final String name;
    private final ManagedDomain domain;

    DbDescriptionImpl(String name, ManagedDomain domain) {
        super();

        this.name = name;
        this.domain = domain;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDatabaseUuid() throws IOException {
        return getDescriptionMetadata().getDatabaseUuid();
    }

    @Override
    public DbTemplate getTemplate() throws IOException {
        // Resolves the template by the name held in the current configuration metadata, so the
        // result follows later changes to the description rather than a value fixed at
        // construction.
        return domain.getTemplate(getDescriptionMetadata().getTemplateName());
    }

    @Override
    public DescriptionArchives getArchives() throws IOException {
        return getDescriptionMetadata().getArchives();
    }

    @Override
    public Map<String, String> getOptions() throws IOException {
        return getDescriptionMetadata().getOptions();
    }

    @Override
    public Map<String, Map<String, String>> getGroupOptions() throws IOException {
        return getDescriptionMetadata().getGroupOptions();
    }

    @Override
    public Map<String, Map<String, String>> getTagConstraints() throws IOException {
        return getDescriptionMetadata().getTagConstraints();
    }

    @Override
    public Map<String, String> getVariables() throws IOException {
        return getDescriptionMetadata().getVariables();
    }

    @Override
    public Map<String, List<String>> getUnmetMessages() throws IOException {
        // The broker may return null; that becomes a new, mutable empty HashMap, so callers never
        // see null here.
        Map<String, List<String>> unmetMessages = getDescriptionMetadataFromBroker().getUnmetMessages();
        if (unmetMessages == null) {
            return new HashMap<String, List<String>>();
        }
        return unmetMessages;
    }

    @Override
    public List<DescriptionBackoffStats> getBackoffStatus() throws IOException {
        // Same null-to-empty rule as getUnmetMessages, here producing a new ArrayList.
        List<DescriptionBackoffStats> backoffStatus = getDescriptionMetadataFromBroker().getBackoffStatus();
        if (backoffStatus == null) {
            return new ArrayList<DescriptionBackoffStats>();
        }
        return backoffStatus;
    }

    @Override
    public Alarm getLastEnforcerFailedAlarm() throws IOException {
        // Returns null when the broker holds no alarm. If the alarm tag cannot be parsed, the
        // XmlException is wrapped in an IOException, so the method throws only the checked
        // exception its interface declares.
        Tag alarm = getDescriptionMetadataFromBroker().getLastEnforcerFailedAlarm();
        if (alarm != null) {
            try {
                return new Alarm(alarm);
            } catch (XmlException e) {
                throw new IOException(e);
            }
        }
        return null;
    }

    @Override
    public boolean isMet() throws IOException {
        // isMet and isError compare the broker's LiveStatus, while isStopped compares its separate
        // Status. Each call does a fresh broker lookup, so two checks in a row can see different
        // states.
        return hasLiveStatus(Description.LiveStatus.MET);
    }

    @Override
    public boolean isError() throws IOException {
        return hasLiveStatus(Description.LiveStatus.ERROR);
    }

    @Override
    public boolean isStopped() throws IOException {
        return hasStatus(Description.Status.STOPPED);
    }

    /**
     * If the broker has no description for this name, the lookup rejects it instead of returning
     * false.
     */
    public boolean hasLiveStatus(Description.LiveStatus liveStatus) throws IOException {
        return getDescriptionMetadataFromBroker().getLiveStatus() == liveStatus;
    }

    public boolean hasStatus(Description.Status status) throws IOException {
        return getDescriptionMetadataFromBroker().getStatus() == status;
    }

    @Override
    public void start() throws IOException {
        // Forwards a timeout of 0 to start(int); how sendMessage treats 0 is decided there.
        start(0);
    }

    @Override
    public void start(int timeout) throws IOException {
        Tag message = TagFactory.createTag(REQUEST_TAG_NAME);
        message.addAttribute(ACTION, "StartDescription");
        message.addAttribute(DATABASE_NAME, name);
        // For a database named orders this gives "Unable to start database (orders)".
        String timeoutMessage = String.format("Unable to start database (%s)", name);
        domain.sendMessage(DESCRIPTION, message, timeout, timeoutMessage);
    }

    @Override
    public void stop() throws IOException {
        Tag message = TagFactory.createTag(REQUEST_TAG_NAME);
        message.addAttribute(ACTION, "StopDescription");
        message.addAttribute(DATABASE_NAME, name);
        // Unlike start, stop uses the sendMessage overload that takes no timeout and no message.
        domain.sendMessage(DESCRIPTION, message);
    }

    @Override
    public boolean isManaged() throws IOException {
        // Reads the configuration source, not the broker, and returns false instead of failing
        // when there is no description. Any template name other than UnmanagedTemplate counts as
        // managed, including a null name.
        Description description = getDescriptionMetadata();
        return description != null && !"UnmanagedTemplate".equals(description.getTemplateName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Only DbDescriptionImpl instances can be equal, and only by name; domain is ignored, which
     * keeps this consistent with hashCode.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DbDescriptionImpl)) {
            return false;
        } else {
            return (this == obj) || ((DbDescriptionImpl) obj).getName().equals(this.name);
        }
    }

    public Description getDescriptionMetadata() throws IOException {
        return domain.getDescriptionMetadata(name);
    }

    /**
     * Every live-state getter goes through here. ioCheckArgument rejects a missing description
     * with "Description [name] doesn't exist", so those getters never handle null themselves.
     */
    public Description getDescriptionMetadataFromBroker() throws IOException {
        Description description = domain.getDescriptionMetadataFromBroker(name);
        Preconditions.ioCheckArgument(description != null, "Description [%s] doesn't exist", name);
        return description;
    }
}
