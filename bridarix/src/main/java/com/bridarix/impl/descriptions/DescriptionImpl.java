/*
 * Converts between the domain's Database element and an immutable description value. decodeMessage
 * reads the user-set part and the domain's state into fresh maps and lists and hands them to the
 * private constructor, which wraps every collection as unmodifiable. encodeBase writes only the
 * user-set part, using the same element and attribute names that decodeMessage reads, so the name
 * constants keep both directions in step. DescriptionBuilder and getUnmanagedDescription make
 * instances without domain state: UUID, statuses and alarm are null, and archives, unmet messages
 * and back-off stats are empty.
 */
package com.bridarix.impl.descriptions;

import com.bridarix.descriptions.ArchiveJournalDirs;
import com.bridarix.descriptions.Description;
import com.bridarix.descriptions.DescriptionArchives;
import com.bridarix.descriptions.DescriptionBackoffStats;
import com.bridarix.impl.xml.TagUtils;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An immutable database description. The domain sends it as a Database element: the part a user sets is what
 * {@link #encodeBase(Tag)} writes, the rest is the state the domain keeps about the description.
 *
 * <pre>
 * {@code
 *   <Database DatabaseName="db1" DatabaseUuid="0b0c..." LiveStatus="UNMET" Status="STARTED">
 *     <Template>Single Host</Template>
 *     <Options><Option Key="commit">remote:1</Option></Options>
 *     <Variables><Variable Key="HOST">host1</Variable></Variables>
 *     <GroupOptions><Group Name="SMs"><Option Key="mem">2g</Option></Group></GroupOptions>
 *     <TagConstraints><Group Name="TEs"><Constraint Key="zone">a</Constraint></Group></TagConstraints>
 *     <Archives>
 *       <Archive StableId="s1" RequirementsName="SMs" ArchiveDir="/var/a" JournalDir="/var/j" Region="east"/>
 *     </Archives>
 *     <UnmetMessages><Region Name="east"><Message>1 SM missing</Message></Region></UnmetMessages>
 *     <BackoffStats>
 *       <Backoff Id="a1" StableId="s1" Type="SM" RetryCount="2" MaxRetryCount="5" NextRetry="1700000000000"/>
 *     </BackoffStats>
 *     <LastEnforcerFailedAlarm><Alarm .../></LastEnforcerFailedAlarm>
 *   </Database>
 * }
 * </pre>
 */
public class DescriptionImpl implements Description {

    // Attributes
    private static final String DATABASE_NAME = "DatabaseName";
    /**
     * DatabaseUuid, LiveStatus and Status are only read, never written by encodeBase. Key names
     * the entry attribute in every Option, Variable and Constraint, and Name names a Group or a
     * Region.
     */
    private static final String DATABASE_UUID = "DatabaseUuid";
    private static final String LIVE_STATUS = "LiveStatus";
    private static final String STATUS = "Status";
    private static final String KEY = "Key";
    private static final String NAME = "Name";

    // Tags
    private static final String TEMPLATE = "Template";
    /**
     * Option is the entry name both under Options and inside each GroupOptions group, so encodeMap
     * and decodeMap are shared; Region is also read as an attribute of Archive.
     */
    private static final String OPTIONS = "Options";
    private static final String OPTION = "Option";
    private static final String VARIABLES = "Variables";
    private static final String VARIABLE = "Variable";
    private static final String GROUP_OPTIONS = "GroupOptions";
    private static final String TAG_CONSTRAINTS = "TagConstraints";
    private static final String CONSTRAINT = "Constraint";
    private static final String GROUP = "Group";
    private static final String ARCHIVES = "Archives";
    private static final String ARCHIVE = "Archive";
    private static final String UNMET_MESSAGES = "UnmetMessages";
    private static final String REGION = "Region";
    private static final String MESSAGE = "Message";
    private static final String BACKOFF_STATS = "BackoffStats";
    private static final String BACKOFF = "Backoff";
    private static final String LAST_ENFORCER_FAILED_ALARM = "LastEnforcerFailedAlarm";

    /**
     * Collects the parts a user sets; {@link #build()} makes the description.
     */
    public static class DescriptionBuilder {

        /**
         * Fields never set stay null; build turns null maps into empty ones rather than failing.
         */
        private String name;
        private String templateName;
        private Map<String, String> options;
        private Map<String, String> variables;
        private Map<String, Map<String, String>> groupOptions;
        private Map<String, Map<String, String>> tagConstraints;

        public DescriptionBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public DescriptionBuilder withTemplateName(String templateName) {
            this.templateName = templateName;
            return this;
        }

        public DescriptionBuilder withOptions(Map<String, String> options) {
            this.options = options;
            return this;
        }

        public DescriptionBuilder withVariables(Map<String, String> variables) {
            this.variables = variables;
            return this;
        }

        public DescriptionBuilder withGroupOptions(Map<String, Map<String, String>> groupOptions) {
            this.groupOptions = groupOptions;
            return this;
        }

        public DescriptionBuilder withTagConstraints(Map<String, Map<String, String>> tagConstraints) {
            this.tagConstraints = tagConstraints;
            return this;
        }

        /**
         * Maps not given are empty. The maps are copied, so later changes to them do not reach the description.
         */
        public Description build() {
            // The UUID, alarm and both statuses are null, and the state collections are empty;
            // only decodeMessage fills them.
            return new DescriptionImpl(name, templateName, null, copy(options), copy(variables),
                    copyGroups(groupOptions), copyGroups(tagConstraints),
                    new LinkedHashMap<DescriptionArchives.PeerAndReqKey, ArchiveJournalDirs>(),
                    new LinkedHashMap<String, List<String>>(), new ArrayList<DescriptionBackoffStats>(), null, null,
                    null);
        }

        private static Map<String, String> copy(Map<String, String> map) {
            return map == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(map);
        }

        /**
         * Copies two levels, the outer map and each inner map, so changing an inner map passed to
         * withGroupOptions after build does not change the description; a null inner map becomes
         * an empty one.
         */
        private static Map<String, Map<String, String>> copyGroups(Map<String, Map<String, String>> groups) {
            Map<String, Map<String, String>> result = new LinkedHashMap<>();
            if (groups != null) {
                for (Map.Entry<String, Map<String, String>> entry : groups.entrySet()) {
                    result.put(entry.getKey(), copy(entry.getValue()));
                }
            }
            return result;
        }
    }

    private final String name;
    private final String templateName;
    private final String databaseUuid;
    private final Map<String, String> options;
    private final Map<String, String> variables;
    private final Map<String, Map<String, String>> groupOptions;
    private final Map<String, Map<String, String>> tagConstraints;
    private final DescriptionArchives archives;
    private final Map<String, List<String>> unmetMessages;
    private final List<DescriptionBackoffStats> backoffStatus;
    private final Tag lastEnforcerFailedAlarm;
    private final LiveStatus liveStatus;
    private final Status status;

    /**
     * Options and variables are wrapped as views, not copied, so each caller passes maps it built
     * itself and no longer touches; every caller in this class does so.
     */
    private DescriptionImpl(String name, String templateName, String databaseUuid, Map<String, String> options,
            Map<String, String> variables, Map<String, Map<String, String>> groupOptions,
            Map<String, Map<String, String>> tagConstraints,
            Map<DescriptionArchives.PeerAndReqKey, ArchiveJournalDirs> archives,
            Map<String, List<String>> unmetMessages, List<DescriptionBackoffStats> backoffStatus,
            Tag lastEnforcerFailedAlarm, LiveStatus liveStatus, Status status) {
        this.name = name;
        this.templateName = templateName;
        this.databaseUuid = databaseUuid;
        this.options = Collections.unmodifiableMap(options);
        this.variables = Collections.unmodifiableMap(variables);
        this.groupOptions = unmodifiableGroups(groupOptions);
        this.tagConstraints = unmodifiableGroups(tagConstraints);
        // DescriptionArchives copies the archive map itself, keeping its order.
        this.archives = new DescriptionArchives(archives);
        // The outer map of unmet messages is rebuilt but each region's list is only wrapped, so
        // the lists must not change after this point.
        Map<String, List<String>> messages = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : unmetMessages.entrySet()) {
            messages.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
        }
        this.unmetMessages = Collections.unmodifiableMap(messages);
        this.backoffStatus = Collections.unmodifiableList(backoffStatus);
        this.lastEnforcerFailedAlarm = lastEnforcerFailedAlarm;
        this.liveStatus = liveStatus;
        this.status = status;
    }

    /**
     * Builds a new outer map but wraps each inner map as a view; the copy made by copyGroups or
     * decodeGroups is what keeps it independent.
     */
    private static Map<String, Map<String, String>> unmodifiableGroups(Map<String, Map<String, String>> groups) {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> entry : groups.entrySet()) {
            result.put(entry.getKey(), Collections.unmodifiableMap(entry.getValue()));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * The description of a running database that has no stored description: its template is
     * "UnmanagedTemplate" and everything else is empty.
     */
    public static Description getUnmanagedDescription(String dbName) {
        // Uses the template name held in TemplateImpl so that unmanaged databases are recognised
        // by that one name.
        return new DescriptionImpl(dbName, TemplateImpl.UNMANAGED_TEMPLATE_NAME, null,
                new LinkedHashMap<String, String>(), new LinkedHashMap<String, String>(),
                new LinkedHashMap<String, Map<String, String>>(), new LinkedHashMap<String, Map<String, String>>(),
                new LinkedHashMap<DescriptionArchives.PeerAndReqKey, ArchiveJournalDirs>(),
                new LinkedHashMap<String, List<String>>(), new ArrayList<DescriptionBackoffStats>(), null, null, null);
    }

    /**
     * Reads a Database element (see the class comment); its own name is not checked, so a GetDescription reply
     * whose root is the description is read the same way. DatabaseName and the Template child are required,
     * every other part may be left out (empty, or null for the UUID, the statuses and the alarm).
     *
     * @throws XmlException when a required part is missing or a value is malformed
     */
    public static Description decodeMessage(Tag tag) throws XmlException {
        String name = tag.getAttribute(DATABASE_NAME);
        // A Template element present but with no text gives null here, and that case is rejected
        // rather than stored as a null template name.
        String templateName = tag.getChild(TEMPLATE).getText();
        if (templateName == null) {
            throw new XmlException("Description of " + name + " names no template");
        }

        // Keyed by the pair StableId and RequirementsName: a second Archive with the same pair
        // replaces the first, while the LinkedHashMap keeps the position where the pair first
        // appeared. The requirements name is kept in both the key and the value.
        Map<DescriptionArchives.PeerAndReqKey, ArchiveJournalDirs> archives = new LinkedHashMap<>();
        for (Tag archive : children(tag, ARCHIVES, ARCHIVE)) {
            String stableId = archive.getAttribute("StableId");
            String requirementsName = archive.getAttribute("RequirementsName");
            archives.put(new DescriptionArchives.PeerAndReqKey(stableId, requirementsName),
                    new ArchiveJournalDirs(archive.getAttribute("ArchiveDir"), archive.getAttribute("JournalDir"),
                            archive.getAttribute(REGION), requirementsName));
        }

        Map<String, List<String>> unmetMessages = new LinkedHashMap<>();
        // Only Message children count, and an empty Message becomes "". A second Region with the
        // same Name replaces the earlier list, so regions {east: [a]} then {east: [b]} leave [b].
        for (Tag region : children(tag, UNMET_MESSAGES, REGION)) {
            List<String> messages = new ArrayList<>();
            for (Tag message : region) {
                if (message.isNamed(MESSAGE)) {
                    messages.add(text(message));
                }
            }
            unmetMessages.put(region.getAttribute(NAME), messages);
        }

        List<DescriptionBackoffStats> backoffStatus = new ArrayList<>();
        for (Tag backoff : children(tag, BACKOFF_STATS, BACKOFF)) {
            // getAttribute with a null default tests for presence before parsing, so a Backoff
            // without NextRetry gets -1, the value DescriptionBackoffStats documents as no next
            // attempt.
            backoffStatus.add(new DescriptionBackoffStats(backoff.getAttribute("Id"),
                    backoff.getAttribute("StableId"), backoff.getAttribute("Type"),
                    backoff.getIntAttribute("RetryCount"), backoff.getIntAttribute("MaxRetryCount"),
                    backoff.getAttribute("NextRetry", null) == null ? -1 : backoff.getLongAttribute("NextRetry")));
        }

        Tag alarm = null;
        // The holder element wraps the alarm; only its first child is kept as the alarm itself,
        // and a missing or empty holder gives null.
        Tag alarmHolder = tag.findChild(LAST_ENFORCER_FAILED_ALARM);
        if (alarmHolder != null) {
            Iterator<Tag> alarms = alarmHolder.children();
            alarm = alarms.hasNext() ? alarms.next() : null;
        }

        // A missing Options, Variables, GroupOptions or TagConstraints child makes findChild
        // return null, which decodeMap and decodeGroups turn into an empty map.
        return new DescriptionImpl(name, templateName, tag.getAttribute(DATABASE_UUID, null),
                decodeMap(tag.findChild(OPTIONS), OPTION), decodeMap(tag.findChild(VARIABLES), VARIABLE),
                decodeGroups(tag.findChild(GROUP_OPTIONS), OPTION),
                decodeGroups(tag.findChild(TAG_CONSTRAINTS), CONSTRAINT), archives, unmetMessages,
                backoffStatus, alarm, TagUtils.enumAttribute(tag, LIVE_STATUS, LiveStatus.class),
                TagUtils.enumAttribute(tag, STATUS, Status.class));
    }

    /**
     * @return the children named childName of the first child named parentName; none when that is missing
     */
    private static List<Tag> children(Tag tag, String parentName, String childName) {
        // Looks only at direct children of the first parent found, and skips children with other
        // names, so unknown elements inside Archives or BackoffStats are ignored.
        List<Tag> result = new ArrayList<>();
        Tag parent = tag.findChild(parentName);
        if (parent != null) {
            for (Tag child : parent) {
                if (child.isNamed(childName)) {
                    result.add(child);
                }
            }
        }
        return result;
    }

    /**
     * An element written with an empty value comes back without text.
     */
    private static String text(Tag tag) {
        // Without this, an option set to "" would decode as null; with it, encodeBase's empty text
        // decodes back to "".
        return tag.getText() == null ? "" : tag.getText();
    }

    /**
     * A repeated Key keeps its first position in the map, but the later value wins, e.g. Key="mem"
     * with 1g then 2g gives mem=2g.
     */
    private static Map<String, String> decodeMap(Tag parent, String entryName) throws XmlException {
        Map<String, String> map = new LinkedHashMap<>();
        if (parent != null) {
            for (Tag entry : parent) {
                if (entry.isNamed(entryName)) {
                    map.put(entry.getAttribute(KEY), text(entry));
                }
            }
        }
        return map;
    }

    /**
     * Children not named Group are skipped, and a repeated group Name replaces the earlier group's
     * whole map.
     */
    private static Map<String, Map<String, String>> decodeGroups(Tag parent, String entryName) throws XmlException {
        Map<String, Map<String, String>> groups = new LinkedHashMap<>();
        if (parent != null) {
            for (Tag group : parent) {
                if (group.isNamed(GROUP)) {
                    groups.put(group.getAttribute(NAME), decodeMap(group, entryName));
                }
            }
        }
        return groups;
    }

    /**
     * Adds the DatabaseName attribute and the Template (when there is a template name), Options, Variables,
     * GroupOptions and TagConstraints children; empty maps give empty elements.
     */
    @Override
    public Tag encodeBase(Tag tag) {
        // Adds to the tag the caller supplies and returns it, so the caller chooses the root
        // element name for Create, Update or Restore requests.
        tag.addAttribute(DATABASE_NAME, name);
        // A description built without a template name writes no Template child, while
        // decodeMessage requires one.
        if (templateName != null) {
            tag.addChild(TEMPLATE).setText(templateName);
        }
        // The four children are always written, even when empty, so an empty options map gives an
        // empty Options element.
        encodeMap(tag.addChild(OPTIONS), OPTION, options);
        encodeMap(tag.addChild(VARIABLES), VARIABLE, variables);
        encodeGroups(tag.addChild(GROUP_OPTIONS), OPTION, groupOptions);
        encodeGroups(tag.addChild(TAG_CONSTRAINTS), CONSTRAINT, tagConstraints);
        return tag;
    }

    private static void encodeMap(Tag parent, String entryName, Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Tag child = parent.addChild(entryName);
            child.addAttribute(KEY, entry.getKey());
            child.setText(entry.getValue());
        }
    }

    /**
     * For example, groupOptions {SMs: {mem: 2g}} with entry name Option becomes a GroupOptions
     * element holding Group Name="SMs" with Option Key="mem" and text 2g.
     */
    private static void encodeGroups(Tag parent, String entryName, Map<String, Map<String, String>> groups) {
        for (Map.Entry<String, Map<String, String>> entry : groups.entrySet()) {
            Tag group = parent.addChild(GROUP);
            group.addAttribute(NAME, entry.getKey());
            encodeMap(group, entryName, entry.getValue());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTemplateName() {
        return templateName;
    }

    /**
     * Null for descriptions made by the builder or getUnmanagedDescription, and for a decoded
     * element without DatabaseUuid.
     */
    @Override
    public String getDatabaseUuid() {
        return databaseUuid;
    }

    /**
     * The getters hand out the unmodifiable views built in the constructor, so a caller that tries
     * to change them gets UnsupportedOperationException.
     */
    @Override
    public Map<String, String> getOptions() {
        return options;
    }

    @Override
    public Map<String, Map<String, String>> getGroupOptions() {
        // The inner map of each group is unmodifiable too, as is each region's list returned by
        // getUnmetMessages.
        return groupOptions;
    }

    @Override
    public Map<String, Map<String, String>> getTagConstraints() {
        return tagConstraints;
    }

    @Override
    public Map<String, String> getVariables() {
        return variables;
    }

    @Override
    public DescriptionArchives getArchives() {
        return archives;
    }

    @Override
    public Map<String, List<String>> getUnmetMessages() {
        return unmetMessages;
    }

    @Override
    public List<DescriptionBackoffStats> getBackoffStatus() {
        return backoffStatus;
    }

    @Override
    public Tag getLastEnforcerFailedAlarm() {
        // The same Tag object that was decoded from the message, returned as it is.
        return lastEnforcerFailedAlarm;
    }

    @Override
    public LiveStatus getLiveStatus() {
        // Null when the element has no LiveStatus attribute, and always null for built and
        // unmanaged descriptions.
        return liveStatus;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
