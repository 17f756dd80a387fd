package com.bridarix.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Description service of the stand-in: database descriptions, templates, archive locations and the enforcer,
 * kept in memory. Every write is pushed to the domain monitors as a DescriptionChanged or TemplateChanged event,
 * and the Status carries every description and template.
 *
 * <p>The enforcer makes the running processes of each started description meet its template. A template's
 * requirements are a JSON array of requirement objects:
 * <pre>
 *   [{"host": "${HOST}", "processes": [{"type": "SM"}, {"type": "TE", "count": 2}]},
 *    {"region": "${REGION}", "processes": [{"type": "TE", "name": "edge", "count": "${TE_COUNT:1}"}]}]
 * </pre>
 * {@code host} (an agent id, stable id or address:port) or {@code region} (the host tag "region"; hosts without
 * one are in DEFAULT_REGION) limit where a requirement's processes run; neither means any host. Each process
 * entry has a {@code type} (SM, TE or SSM), a group {@code name} (default the type plus "s") and a {@code count}
 * (default 1). String values may hold {@code ${VAR}} or {@code ${VAR:default}}, filled from the description's
 * variables. The tag constraints of a group limit its processes to hosts with those tags; the archive location
 * of a host and group is where its SMs keep their archive.
 *
 * <p>The enforcer runs after every write, when an enforcer is enabled again and when a process exits. It runs
 * nothing while the domain's enforcer is disabled, nothing on a host whose enforcer is disabled and nothing for
 * a stopped description. A process that cannot start (an archive location that is not a directory) backs off:
 * its entry {@code configuration/backoffStats/DB/STABLEID/TYPE/GROUP} in the domain configuration counts the
 * attempts, and no attempt is made before its next retry.
 */
final class DescriptionService {

    private static final Logger logger = Logger.getLogger(DescriptionService.class.getName());

    /** Hosts without a region tag are in this region, as the manager counts them. */
    static final String DEFAULT_REGION = "DEFAULT_REGION";

    /** The prefix of the backoff entries in the domain configuration. */
    static final String BACKOFF_PREFIX = "configuration/backoffStats/";

    /** Attempts to start a process before the enforcer gives up on it. */
    static final int MAX_RETRIES = 5;

    /** The wait after the first failed start; it doubles with every further failure. */
    static final long FIRST_RETRY_DELAY = 10_000;

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    private static final ObjectMapper JSON = new ObjectMapper();

    /** A template as stored, in the form CreateTemplate carries it. */
    private static final class Template {
        final String name;
        final int version;
        final String summary;
        final String options;
        final String requirements;

        Template(String name, int version, String summary, String options, String requirements) {
            this.name = name;
            this.version = version;
            this.summary = summary;
            this.options = options;
            this.requirements = requirements;
        }

        boolean sameAs(Template other) {
            return other != null && version == other.version && String.valueOf(summary).equals(
                    String.valueOf(other.summary)) && options.equals(other.options)
                    && requirements.equals(other.requirements);
        }
    }

    /** The templates a new domain has, and that UpdateDefaultTemplates puts back. */
    private static final List<Template> DEFAULT_TEMPLATES = List.of(
            new Template("Single Host", 1, "One SM and one TE on the host HOST", "{}",
                    "[{\"host\":\"${HOST}\",\"processes\":[{\"type\":\"SM\"},{\"type\":\"TE\"}]}]"),
            new Template("Minimally Redundant", 1, "Two SMs and two TEs on the hosts of the region REGION", "{}",
                    "[{\"region\":\"${REGION}\",\"processes\":[{\"type\":\"SM\",\"count\":2},"
                            + "{\"type\":\"TE\",\"count\":2}]}]"),
            new Template("Multi Host", 1,
                    "SM_COUNT SMs (default 2) and TE_COUNT TEs (default 3) on the hosts of the region REGION", "{}",
                    "[{\"region\":\"${REGION}\",\"processes\":[{\"type\":\"SM\",\"count\":\"${SM_COUNT:2}\"},"
                            + "{\"type\":\"TE\",\"count\":\"${TE_COUNT:3}\"}]}]"),
            new Template("Geo-distributed", 1, "One SM and one TE in each of the regions REGION and SECOND_REGION",
                    "{}",
                    "[{\"region\":\"${REGION}\",\"processes\":[{\"type\":\"SM\"},{\"type\":\"TE\"}]},"
                            + "{\"region\":\"${SECOND_REGION}\",\"processes\":[{\"type\":\"SM\"},"
                            + "{\"type\":\"TE\"}]}]"));

    /** A stored database description. */
    private static final class Description {
        final String name;
        final String uuid;
        String template;
        Map<String, String> options;
        Map<String, String> variables;
        Map<String, Map<String, String>> groupOptions;
        Map<String, Map<String, String>> tagConstraints;
        boolean stopped;
        /** Archive elements by stable id and requirements name. */
        final Map<String, Element> archives = new LinkedHashMap<>();

        Description(String name, String uuid) {
            this.name = name;
            this.uuid = uuid;
        }
    }

    /** Processes a requirement lacks: how many of a type and group, and the hosts they may run on. */
    private static final class Shortfall {
        final SimulatedDomain.ProcessType type;
        final String group;
        final List<SimulatedDomain.Peer> hosts;
        final int missing;

        Shortfall(SimulatedDomain.ProcessType type, String group, List<SimulatedDomain.Peer> hosts, int missing) {
            this.type = type;
            this.group = group;
            this.hosts = hosts;
            this.missing = missing;
        }
    }

    /** How far the running processes meet a description: MET, UNMET or ERROR, and why not. */
    private static final class Evaluation {
        String liveStatus = "MET";
        final Map<String, List<String>> messages = new LinkedHashMap<>();
        final List<Shortfall> shortfalls = new ArrayList<>();
        final Set<SimulatedDomain.Process> claimed = new HashSet<>();

        void unmet(String region, String message) {
            if (!"ERROR".equals(liveStatus)) {
                liveStatus = "UNMET";
            }
            messages.computeIfAbsent(region, r -> new ArrayList<>()).add(message);
        }

        void error(String region, String message) {
            liveStatus = "ERROR";
            messages.computeIfAbsent(region, r -> new ArrayList<>()).add(message);
        }
    }

    /** One request of the service, answered under the domain's lock. */
    interface Action {
        Element answer(Element request);
    }

    private final StandInBroker broker;

    private final SimulatedDomain domain;

    private final Map<String, Description> descriptions = new TreeMap<>();

    private final Map<String, Template> templates = new TreeMap<>();

    /** The UUID of each database a description was made for; a restored description keeps it. */
    private final Map<String, String> uuids = new TreeMap<>();

    private boolean domainEnforcer = true;

    /** The hosts whose enforcer is disabled, by agent id; true when only until the host restarts. */
    private final Map<String, Boolean> disabledHosts = new LinkedHashMap<>();

    /**
     * Starts with the default templates and no descriptions, and hooks into the Status and process exits.
     */
    DescriptionService(StandInBroker broker) {
        this.broker = broker;
        this.domain = broker.getDomain();
        for (Template template : DEFAULT_TEMPLATES) {
            templates.put(template.name, template);
        }
        domain.setDescriptions(this::addTo);
        domain.addExitListener(this::processExited);
    }

    /**
     * The handler of one Action: the answer is computed under the domain's lock, so events and the Status stay
     * in order, and sent afterwards. A refused request is answered with an Error.
     */
    StandInBroker.PeerRequest answer(Action action) {
        return (peer, request, connection) -> {
            Element reply;
            try {
                synchronized (domain) {
                    reply = action.answer(request);
                }
            } catch (IllegalArgumentException e) {
                reply = Handshake.error(e.getMessage());
            }
            connection.send(reply);
        };
    }

    // ---------------------------------------------------------------------------------------------------------
    // Descriptions

    Element listDescriptions(Element request) {
        Element list = new Element("Descriptions");
        for (Description description : descriptions.values()) {
            list.add(element(description));
        }
        return list;
    }

    /**
     * The stored description; for a running database without one, a description that names the template
     * UnmanagedTemplate and holds nothing else.
     */
    Element getDescription(Element request) {
        String name = request.get("DatabaseName");
        if (name != null && !descriptions.containsKey(name) && !domain.processesOf(name).isEmpty()) {
            Element unmanaged = new Element("Database").set("DatabaseName", name);
            unmanaged.add("Template").setText("UnmanagedTemplate");
            return unmanaged;
        }
        return element(existing(name));
    }

    Element createDescription(Element request) {
        String name = required(request, "DatabaseName");
        require(!descriptions.containsKey(name), "Database " + name + " already exists.");
        require(domain.processesOf(name).isEmpty(), "Database " + name + " already exists: it has running processes");
        require(!ConfigurationService.isBlank(request.get("DbaUser"))
                && !ConfigurationService.isBlank(request.get("DbaPassword")),
                "A new database needs a DBA user and password");
        Description description = new Description(name, UUID.randomUUID().toString());
        setBase(description, request);
        uuids.put(name, description.uuid);
        domain.addDatabase(name, UUID.randomUUID().toString());
        descriptions.put(name, description);
        enforce(description);
        descriptionChanged(description, null);
        return success();
    }

    /**
     * A description for a database the domain already holds, without a DBA: its archives are kept.
     */
    Element restoreDescription(Element request) {
        String name = required(request, "DatabaseName");
        require(!descriptions.containsKey(name), "Database " + name + " already exists.");
        require(domain.getDatabasePassword(name) != null, "Database " + name + " has nothing to restore from");
        Description description = new Description(name,
                uuids.computeIfAbsent(name, database -> UUID.randomUUID().toString()));
        setBase(description, request);
        descriptions.put(name, description);
        enforce(description);
        descriptionChanged(description, null);
        return success();
    }

    Element updateDescription(Element request) {
        Description description = existing(request.get("DatabaseName"));
        Element previous = element(description);
        setBase(description, request);
        enforce(description);
        descriptionChanged(description, previous);
        return success();
    }

    /**
     * Deletes the description; the database and its running processes stay, no longer managed.
     */
    Element deleteDescription(Element request) {
        Description description = existing(request.get("DatabaseName"));
        descriptions.remove(description.name);
        for (SimulatedDomain.Process process : domain.processesOf(description.name)) {
            if (process.managed) {
                process.managed = false;
                domain.changeState(process, process.state);
            }
        }
        domain.broadcast(SimulatedDomain.event("DescriptionChanged").set("DatabaseName", description.name));
        return success();
    }

    Element startDescription(Element request) {
        Description description = existing(request.get("DatabaseName"));
        Element previous = element(description);
        description.stopped = false;
        enforce(description);
        descriptionChanged(description, previous);
        return success();
    }

    /**
     * Stops enforcing the description; its processes keep running until they are shut down.
     */
    Element stopDescription(Element request) {
        Description description = existing(request.get("DatabaseName"));
        require(!description.stopped, "Database " + description.name + " was already stopped");
        Element previous = element(description);
        description.stopped = true;
        descriptionChanged(description, previous);
        return success();
    }

    private Description existing(String name) {
        Description description = name == null ? null : descriptions.get(name);
        require(description != null, "Database " + name + " does not exist.");
        return description;
    }

    /**
     * Takes the part a user sets from a Create, Update or Restore request; the template must exist.
     */
    private void setBase(Description description, Element request) {
        Element template = request.findChild("Template");
        String templateName = template == null ? null : template.getText();
        require(!ConfigurationService.isBlank(templateName), "A description needs a template");
        require(templates.containsKey(templateName), "Template " + templateName + " does not exist.");
        description.template = templateName;
        description.options = readMap(request.findChild("Options"), "Option");
        description.variables = readMap(request.findChild("Variables"), "Variable");
        description.groupOptions = readGroups(request.findChild("GroupOptions"), "Option");
        description.tagConstraints = readGroups(request.findChild("TagConstraints"), "Constraint");
    }

    private static Map<String, String> readMap(Element parent, String entryName) {
        Map<String, String> map = new LinkedHashMap<>();
        if (parent != null) {
            for (Element entry : parent.getChildren()) {
                if (entry.isNamed(entryName) && entry.get("Key") != null) {
                    map.put(entry.get("Key"), entry.getText() == null ? "" : entry.getText());
                }
            }
        }
        return map;
    }

    private static Map<String, Map<String, String>> readGroups(Element parent, String entryName) {
        Map<String, Map<String, String>> groups = new LinkedHashMap<>();
        if (parent != null) {
            for (Element group : parent.getChildren()) {
                if (group.isNamed("Group") && group.get("Name") != null) {
                    groups.put(group.get("Name"), readMap(group, entryName));
                }
            }
        }
        return groups;
    }

    /**
     * The Database element of a description, with its state as the running processes show it now.
     */
    private Element element(Description description) {
        Evaluation evaluation = evaluate(description);
        Element element = new Element("Database")
                .set("DatabaseName", description.name)
                .set("DatabaseUuid", description.uuid)
                .set("LiveStatus", evaluation.liveStatus)
                .set("Status", description.stopped ? "STOPPED" : "STARTED");
        element.add("Template").setText(description.template);
        writeMap(element.add("Options"), "Option", description.options);
        writeMap(element.add("Variables"), "Variable", description.variables);
        writeGroups(element.add("GroupOptions"), "Option", description.groupOptions);
        writeGroups(element.add("TagConstraints"), "Constraint", description.tagConstraints);
        Element archives = element.add("Archives");
        for (Element archive : description.archives.values()) {
            archives.add(archive);
        }
        Element unmet = element.add("UnmetMessages");
        for (Map.Entry<String, List<String>> region : evaluation.messages.entrySet()) {
            Element regionElement = unmet.add("Region").set("Name", region.getKey());
            for (String message : region.getValue()) {
                regionElement.add("Message").setText(message);
            }
        }
        Element backoffStats = element.add("BackoffStats");
        for (Map.Entry<String, String> entry : domain.getConfigurations(
                BACKOFF_PREFIX + description.name + "/").entrySet()) {
            Element backoff = backoffElement(entry.getKey(), entry.getValue());
            if (backoff != null) {
                backoffStats.add(backoff);
            }
        }
        return element;
    }

    private static void writeMap(Element parent, String entryName, Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            parent.add(entryName).set("Key", entry.getKey()).setText(entry.getValue());
        }
    }

    private static void writeGroups(Element parent, String entryName, Map<String, Map<String, String>> groups) {
        for (Map.Entry<String, Map<String, String>> group : groups.entrySet()) {
            writeMap(parent.add("Group").set("Name", group.getKey()), entryName, group.getValue());
        }
    }

    /**
     * Tells the monitors of a created or changed description.
     */
    private void descriptionChanged(Description description, Element previous) {
        Element event = SimulatedDomain.event("DescriptionChanged").set("DatabaseName", description.name);
        if (previous != null) {
            event.set("Updated", true);
        }
        event.add(element(description));
        if (previous != null) {
            event.add("Previous").add(previous);
        }
        domain.broadcast(event);
    }

    /**
     * Fills the Descriptions element of the Status.
     */
    private void addTo(Element status) {
        for (Description description : descriptions.values()) {
            status.add(element(description));
        }
        for (Template template : templates.values()) {
            status.add(element(template));
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Templates

    Element listTemplates(Element request) {
        Element list = new Element("Templates");
        for (Template template : templates.values()) {
            list.add(element(template));
        }
        return list;
    }

    Element getTemplate(Element request) {
        String name = request.get("TemplateName");
        Template template = name == null ? null : templates.get(name);
        require(template != null, "Template " + name + " does not exist.");
        return element(template);
    }

    Element createTemplate(Element request) {
        Template template = readTemplate(request);
        require(!templates.containsKey(template.name), "Template " + template.name + " already exists.");
        templates.put(template.name, template);
        templateChanged(template, false);
        return success();
    }

    Element updateTemplate(Element request) {
        Template template = readTemplate(request);
        require(templates.containsKey(template.name), "Template " + template.name + " does not exist.");
        templates.put(template.name, template);
        enforceAll();
        templateChanged(template, true);
        return success();
    }

    /**
     * Deletes a template that no description uses.
     */
    Element deleteTemplate(Element request) {
        String name = request.get("TemplateName");
        require(name != null && templates.containsKey(name), "Template " + name + " does not exist.");
        List<String> users = new ArrayList<>();
        for (Description description : descriptions.values()) {
            if (description.template.equals(name)) {
                users.add(description.name);
            }
        }
        require(users.isEmpty(), "Template " + name + " is used by the databases " + users);
        templates.remove(name);
        domain.broadcast(SimulatedDomain.event("TemplateChanged").set("TemplateName", name));
        return success();
    }

    /**
     * Adds the default templates that are missing, and with Overwrite puts back those that were changed.
     */
    Element updateDefaultTemplates(Element request) {
        boolean overwrite = Boolean.parseBoolean(request.get("Overwrite", "false"));
        int created = 0;
        int updated = 0;
        for (Template template : DEFAULT_TEMPLATES) {
            Template current = templates.get(template.name);
            if (current == null) {
                created++;
            } else if (overwrite && !template.sameAs(current)) {
                updated++;
            } else {
                continue;
            }
            templates.put(template.name, template);
            templateChanged(template, current != null);
        }
        if (updated > 0) {
            enforceAll();
        }
        return success().set("Created", created).set("Updated", updated);
    }

    private static Template readTemplate(Element request) {
        String name = required(request, "TemplateName");
        int version;
        try {
            version = Integer.parseInt(request.get("Version", "-1"));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Template version is not a number: " + request.get("Version"));
        }
        Element summary = request.findChild("Summary");
        Element options = request.findChild("Options");
        Element requirements = request.findChild("Requirements");
        String optionsText = options == null || ConfigurationService.isBlank(options.getText()) ? "{}"
                : options.getText();
        require(json(optionsText, "options").isObject(), "Template options must be a JSON object");
        require(requirements != null && !ConfigurationService.isBlank(requirements.getText()),
                "A template needs requirements");
        checkRequirements(json(requirements.getText(), "requirements"));
        return new Template(name, version,
                summary == null || ConfigurationService.isBlank(summary.getText()) ? null : summary.getText(),
                optionsText, requirements.getText());
    }

    private static JsonNode json(String text, String what) {
        try {
            return JSON.readTree(text);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Template " + what + " are not JSON: " + e.getOriginalMessage());
        }
    }

    /**
     * Requirements are an array of objects, each with a processes array whose entries name a known type.
     */
    private static void checkRequirements(JsonNode requirements) {
        require(requirements.isArray(), "Template requirements must be a JSON array");
        for (JsonNode requirement : requirements) {
            require(requirement.isObject() && requirement.path("processes").isArray(),
                    "Each template requirement needs a processes array: " + requirement);
            for (JsonNode process : requirement.get("processes")) {
                String type = process.path("type").asText();
                require(type.equals("SM") || type.equals("TE") || type.equals("SSM"),
                        "Unknown process type in template requirements: " + process);
                JsonNode count = process.path("count");
                require(count.isMissingNode() || count.canConvertToInt() || count.isTextual(),
                        "A process count must be a number: " + process);
            }
        }
    }

    private static Element element(Template template) {
        Element element = new Element("Template").set("TemplateName", template.name).set("Version",
                template.version < 0 ? null : template.version);
        if (template.summary != null) {
            element.add("Summary").setText(template.summary);
        }
        element.add("Options").setText(template.options);
        element.add("Requirements").setText(template.requirements);
        return element;
    }

    private void templateChanged(Template template, boolean updated) {
        Element event = SimulatedDomain.event("TemplateChanged").set("TemplateName", template.name);
        if (updated) {
            event.set("Updated", true);
        }
        event.add(element(template));
        domain.broadcast(event);
    }

    // ---------------------------------------------------------------------------------------------------------
    // Archive locations

    Element addArchiveLocation(Element request) {
        Description description = existing(request.get("DatabaseName"));
        String hostId = required(request, "AgentId");
        SimulatedDomain.Peer host = peer(hostId);
        require(host != null, "No host with id " + hostId);
        String group = required(request, "RequirementsName");
        Element previous = element(description);
        description.archives.put(host.stableId + " " + group, new Element("Archive")
                .set("StableId", host.stableId)
                .set("RequirementsName", group)
                .set("ArchiveDir", required(request, "ArchivePath"))
                .set("JournalDir", required(request, "JournalPath"))
                .set("Region", required(request, "Region")));
        enforce(description);
        descriptionChanged(description, previous);
        return success();
    }

    Element removeArchiveLocation(Element request) {
        Description description = existing(request.get("DatabaseName"));
        String stableId = stableId(required(request, "AgentId"));
        String group = request.get("ProcessGroup", "SMs");
        String path = required(request, "ArchivePath");
        Element archive = description.archives.get(stableId + " " + group);
        require(archive != null && archive.get("ArchiveDir").equals(path), "Database " + description.name
                + " has no archive location " + path + " on host " + stableId + " for " + group);
        Element previous = element(description);
        description.archives.remove(stableId + " " + group);
        enforce(description);
        descriptionChanged(description, previous);
        return success();
    }

    /**
     * Removes the archive locations of a host from every description; InfoMsg lists them.
     */
    Element removePeerArchiveLocations(Element request) {
        String stableId = stableId(required(request, "AgentId"));
        List<String> removed = new ArrayList<>();
        for (Description description : descriptions.values()) {
            Element previous = element(description);
            boolean changed = false;
            for (Element archive : new ArrayList<>(description.archives.values())) {
                if (archive.get("StableId").equals(stableId)) {
                    description.archives.remove(stableId + " " + archive.get("RequirementsName"));
                    removed.add(description.name + " " + archive.get("RequirementsName") + " "
                            + archive.get("ArchiveDir"));
                    changed = true;
                }
            }
            if (changed) {
                enforce(description);
                descriptionChanged(description, previous);
            }
        }
        return success().set("InfoMsg", removed.isEmpty() ? "no archive locations of host " + stableId
                : String.join(", ", removed));
    }

    // ---------------------------------------------------------------------------------------------------------
    // The enforcer

    /**
     * EnableEnforcer / DisableEnforcer for the domain (Domain = the new state) or for a host (Host = its agent id;
     * Mode "untilRestart" on disable keeps it disabled only until the host restarts).
     */
    Element enableEnforcer(Element request) {
        return setEnforcer(request, true);
    }

    Element disableEnforcer(Element request) {
        return setEnforcer(request, false);
    }

    private Element setEnforcer(Element request, boolean enable) {
        if (request.get("Domain") != null) {
            domainEnforcer = enable;
        } else if (request.get("Host") != null) {
            SimulatedDomain.Peer host = peer(request.get("Host"));
            require(host != null, "No host with id " + request.get("Host"));
            if (enable) {
                disabledHosts.remove(host.agentId);
            } else {
                disabledHosts.put(host.agentId, "untilRestart".equals(request.get("Mode")));
            }
        } else {
            throw new IllegalArgumentException(request.get("Action") + " needs Domain or Host");
        }
        if (enable) {
            enforceAll();
        }
        return success();
    }

    Element getDisabledEnforcer(Element request) {
        Element info = new Element("EnforcedUpdates").set("Domain", domainEnforcer);
        Element peers = info.add("Peers");
        for (Map.Entry<String, Boolean> host : disabledHosts.entrySet()) {
            peers.add("Peer").set("PeerId", host.getKey()).set("untilRestart", host.getValue());
        }
        Element databases = info.add("Databases");
        for (Description description : descriptions.values()) {
            if (description.stopped) {
                databases.add("Database").set("Name", description.name);
            }
        }
        return info;
    }

    private void enforceAll() {
        for (Description description : new ArrayList<>(descriptions.values())) {
            enforce(description);
        }
    }

    /**
     * A process has exited: the enforcer replaces it if its description still asks for it.
     */
    private void processExited(SimulatedDomain.Process process) {
        Description description = descriptions.get(process.database);
        if (description != null) {
            enforce(description);
        }
    }

    /**
     * Starts what a started description lacks where the enforcer may, and marks the processes that meet it
     * managed.
     */
    private void enforce(Description description) {
        if (description.stopped) {
            return;
        }
        Evaluation evaluation = evaluate(description);
        if (domainEnforcer) {
            for (Shortfall shortfall : evaluation.shortfalls) {
                for (int i = 0; i < shortfall.missing; i++) {
                    SimulatedDomain.Process started = startOne(description, shortfall);
                    if (started != null) {
                        evaluation.claimed.add(started);
                    }
                }
            }
        }
        for (SimulatedDomain.Process process : evaluation.claimed) {
            if (!process.managed && domain.getProcess(process.pid) != null) {
                process.managed = true;
                domain.changeState(process, process.state);
            }
        }
    }

    /**
     * Starts one process of a shortfall on the allowed host that runs the fewest processes of the database;
     * null when no host may take it or the start failed.
     */
    private SimulatedDomain.Process startOne(Description description, Shortfall shortfall) {
        SimulatedDomain.Peer best = null;
        int fewest = Integer.MAX_VALUE;
        long now = System.currentTimeMillis();
        for (SimulatedDomain.Peer host : shortfall.hosts) {
            String[] backoff = backoff(description.name, host, shortfall);
            if (disabledHosts.containsKey(host.agentId) || (backoff != null && Long.parseLong(backoff[2]) > now)) {
                continue;
            }
            int count = 0;
            for (SimulatedDomain.Process process : domain.processesOf(description.name)) {
                count += process.host == host ? 1 : 0;
            }
            if (count < fewest) {
                best = host;
                fewest = count;
            }
        }
        if (best == null) {
            return null;
        }
        String backoffKey = backoffKey(description.name, best, shortfall);
        Element archive = description.archives.get(best.stableId + " " + shortfall.group);
        String archiveDir = shortfall.type.isArchive() && archive != null ? archive.get("ArchiveDir") : null;
        try {
            if (archiveDir != null) {
                Path path = Paths.get(archiveDir);
                if (Files.exists(path) && !Files.isDirectory(path)) {
                    throw new IOException("archive " + archiveDir + " is not a directory");
                }
            }
            SimulatedDomain.Process process = broker.startProcess(shortfall.type, description.name, best,
                    domain.nextStartId(), archiveDir, "RUNNING", Map.of());
            domain.setConfiguration(backoffKey, null);
            return process;
        } catch (IOException e) {
            logger.info("enforcer: " + shortfall.type + " of " + description.name + " failed to start on "
                    + best.stableId + ": " + e.getMessage());
            String[] backoff = backoff(description.name, best, shortfall);
            int retries = backoff == null ? 1 : Integer.parseInt(backoff[0]) + 1;
            long nextRetry = retries >= MAX_RETRIES ? Long.MAX_VALUE : now + (FIRST_RETRY_DELAY << (retries - 1));
            domain.setConfiguration(backoffKey, "retryCount=" + retries + ";maxRetryCount=" + MAX_RETRIES
                    + ";nextRetry=" + nextRetry + ";reason=" + e.getMessage());
            return null;
        }
    }

    private static String backoffKey(String database, SimulatedDomain.Peer host, Shortfall shortfall) {
        return BACKOFF_PREFIX + database + "/" + host.stableId + "/" + shortfall.type + "/" + shortfall.group;
    }

    /**
     * The backoff entry of a process: retry count, maximum, next retry and the reason; null when there is none.
     * Its value in the domain configuration is {@code retryCount=N;maxRetryCount=N;nextRetry=MS;reason=TEXT}.
     */
    private String[] backoff(String database, SimulatedDomain.Peer host, Shortfall shortfall) {
        String value = domain.getConfiguration(backoffKey(database, host, shortfall));
        return value == null ? null : parseBackoff(value);
    }

    private static String[] parseBackoff(String value) {
        String[] parts = value.split(";", 4);
        String[] names = {"retryCount=", "maxRetryCount=", "nextRetry=", "reason="};
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].startsWith(names[i])) {
                return null;
            }
            parts[i] = parts[i].substring(names[i].length());
        }
        try {
            Integer.parseInt(parts[0]);
            Integer.parseInt(parts[1]);
            Long.parseLong(parts[2]);
            return parts;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * The Backoff element of a backoff entry of the domain configuration; null when it is not one.
     */
    private Element backoffElement(String key, String value) {
        String[] parts = key.split("/");
        String[] backoff = parseBackoff(value);
        SimulatedDomain.Peer host = parts.length == 6 ? peer(parts[3]) : null;
        if (host == null || backoff == null) {
            return null;
        }
        return new Element("Backoff")
                .set("Id", host.agentId)
                .set("StableId", host.stableId)
                .set("Type", parts[4])
                .set("RetryCount", backoff[0])
                .set("MaxRetryCount", backoff[1])
                .set("NextRetry", backoff[2]);
    }

    /**
     * How far the running processes meet a description's template, which processes count towards it, and what
     * is missing where.
     */
    private Evaluation evaluate(Description description) {
        Evaluation evaluation = new Evaluation();
        Template template = templates.get(description.template);
        if (template == null) {
            evaluation.error(DEFAULT_REGION, "Template " + description.template + " does not exist");
            return evaluation;
        }
        List<SimulatedDomain.Process> running = domain.processesOf(description.name);
        JsonNode requirements = json(template.requirements, "requirements");
        for (JsonNode requirement : requirements) {
            List<SimulatedDomain.Peer> hosts = new ArrayList<>();
            String region;
            try {
                String hostId = text(requirement, "host", description.variables);
                String wantedRegion = text(requirement, "region", description.variables);
                for (SimulatedDomain.Peer peer : domain.getPeers()) {
                    if ((hostId == null || matches(peer, hostId))
                            && (wantedRegion == null || wantedRegion.equals(region(peer)))) {
                        hosts.add(peer);
                    }
                }
                region = wantedRegion != null ? wantedRegion : hosts.size() == 1 ? region(hosts.get(0))
                        : DEFAULT_REGION;
                if (hosts.isEmpty()) {
                    evaluation.unmet(region, hostId != null ? "No host " + hostId + " in the domain"
                            : "No host in region " + wantedRegion);
                }
            } catch (IllegalArgumentException e) {
                evaluation.error(DEFAULT_REGION, e.getMessage());
                continue;
            }
            for (JsonNode process : requirement.get("processes")) {
                SimulatedDomain.ProcessType type = SimulatedDomain.ProcessType.valueOf(process.path("type").asText());
                String group = process.has("name") ? process.get("name").asText() : type + "s";
                int count;
                try {
                    count = count(process, description.variables);
                } catch (IllegalArgumentException e) {
                    evaluation.error(region, e.getMessage());
                    continue;
                }
                List<SimulatedDomain.Peer> groupHosts = new ArrayList<>();
                for (SimulatedDomain.Peer host : hosts) {
                    if (hasTags(host, description.tagConstraints.get(group))) {
                        groupHosts.add(host);
                    }
                }
                int found = 0;
                for (SimulatedDomain.Process candidate : running) {
                    if (found < count && candidate.type == type && groupHosts.contains(candidate.host)
                            && evaluation.claimed.add(candidate)) {
                        found++;
                    }
                }
                if (found < count) {
                    Shortfall shortfall = new Shortfall(type, group, groupHosts, count - found);
                    evaluation.shortfalls.add(shortfall);
                    evaluation.unmet(region, why(description, shortfall, found, count, !hosts.isEmpty()));
                }
            }
        }
        return evaluation;
    }

    /**
     * The unmet message of a shortfall, with what keeps the enforcer from filling it.
     *
     * @param anyHost whether any host meets the requirement apart from the group's tag constraints
     */
    private String why(Description description, Shortfall shortfall, int found, int count, boolean anyHost) {
        StringBuilder message = new StringBuilder().append(shortfall.group).append(": ").append(found)
                .append(" of ").append(count).append(' ').append(shortfall.type).append(" running");
        if (description.stopped) {
            message.append("; the database is stopped");
        } else if (!domainEnforcer) {
            message.append("; the domain's enforcer is disabled");
        } else if (anyHost && shortfall.hosts.isEmpty()) {
            message.append("; no host meets the tag constraints of ").append(shortfall.group);
        }
        for (SimulatedDomain.Peer host : shortfall.hosts) {
            String[] backoff = backoff(description.name, host, shortfall);
            if (disabledHosts.containsKey(host.agentId)) {
                message.append("; the enforcer of host ").append(host.stableId).append(" is disabled");
            } else if (backoff != null) {
                message.append("; failed to start on host ").append(host.stableId).append(": ")
                        .append(backoff.length > 3 ? backoff[3] : "");
            }
        }
        return message.toString();
    }

    /**
     * A string field of a requirement with its variables filled in; null when it is absent.
     *
     * @throws IllegalArgumentException when a variable without a default is not set
     */
    private static String text(JsonNode node, String field, Map<String, String> variables) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(value.asText());
        StringBuilder filled = new StringBuilder();
        while (matcher.find()) {
            String[] nameAndDefault = matcher.group(1).split(":", 2);
            String variable = variables.get(nameAndDefault[0]);
            if (variable == null && nameAndDefault.length == 1) {
                throw new IllegalArgumentException("Template variable " + nameAndDefault[0] + " is not set");
            }
            matcher.appendReplacement(filled, Matcher.quoteReplacement(variable != null ? variable
                    : nameAndDefault[1]));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    private static int count(JsonNode process, Map<String, String> variables) {
        JsonNode count = process.get("count");
        if (count == null) {
            return 1;
        }
        if (count.canConvertToInt()) {
            return count.asInt();
        }
        String text = text(process, "count", variables);
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Process count is not a number: " + text);
        }
    }

    private static boolean hasTags(SimulatedDomain.Peer host, Map<String, String> constraints) {
        if (constraints != null) {
            for (Map.Entry<String, String> constraint : constraints.entrySet()) {
                if (!constraint.getValue().equals(host.tags.get(constraint.getKey()))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String region(SimulatedDomain.Peer peer) {
        return peer.tags.getOrDefault("region", DEFAULT_REGION);
    }

    private static boolean matches(SimulatedDomain.Peer peer, String id) {
        return id.equals(peer.agentId) || id.equals(peer.stableId) || id.equals(peer.getAddressPort());
    }

    /**
     * The peer an agent id, stable id or address:port names; null when none does.
     */
    private SimulatedDomain.Peer peer(String id) {
        for (SimulatedDomain.Peer peer : domain.getPeers()) {
            if (matches(peer, id)) {
                return peer;
            }
        }
        return null;
    }

    /**
     * The stable id of the host an id names, or the id itself when no host has it (a host that left).
     */
    private String stableId(String id) {
        SimulatedDomain.Peer peer = peer(id);
        return peer != null ? peer.stableId : id;
    }

    private static Element success() {
        return new Element("Success");
    }

    private static String required(Element request, String attribute) {
        String value = request.get(attribute);
        require(!ConfigurationService.isBlank(value), "Missing " + attribute);
        return value;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
