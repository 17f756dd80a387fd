/*
 * Implements the database commands of the management shell. Create, update and restore build a
 * database description from arguments, prompted template variables and per-group options, then
 * pass it to the current domain. Start, archive-location and backoff commands act on existing
 * descriptions. Each command first turns its arguments into OperationParams through getInputs,
 * using one of the input-spec lists filled in the constructor. Commands built on DbAction load the
 * current domain and the named description, then report failure as a returned message. The
 * create-style commands instead throw through buildException, and they return null on success.
 */
package com.bridarix.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bridarix.descriptions.ArchiveJournalDirs;
import com.bridarix.descriptions.Description;
import com.bridarix.descriptions.DescriptionArchives;
import com.bridarix.impl.descriptions.DescriptionImpl;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.DbDescription;
import com.bridarix.management.entity.DbTemplate;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.impl.entity.ClientSession;
import com.bridarix.management.utils.PollerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ManagedDatabaseActions extends AbstractOperation {

    /**
     * Poll interval passed to every PollerFactory waiter in start.
     */
    private static final int POLLING_PERIOD = 500;
    /**
     * Upper bound for the MET wait in start, which uses the smaller of this and the start timeout:
     * a timeout of 30000 gives 10000, while 5000 stays 5000.
     */
    private static final int MAX_MET_TIMEOUT = 10000;

    /**
     * Keys handed to getTimeout, the first by create and restore, the second by start.
     */
    private static final String CREATE_TIMEOUT_KEY = "createTimeout";
    private static final String START_TIMEOUT_KEY = "startTimeout";
    /**
     * Context property names read in start; Boolean.parseBoolean turns an absent or non-"true"
     * value into false, so both waits are off unless set.
     */
    private static final String WAIT_FOR_ACTIVE_KEY = "waitForActive";
    private static final String WAIT_FOR_MET_KEY = "waitForMet";

    /**
     * Template variable names that get special handling: their prompts default to the host and
     * region arguments, and checkVariables validates them.
     */
    private static final String REGION = "REGION";
    private static final String HOST = "HOST";

    private static final String DEFAULT_HOST = "localhost";

    private final List<AbstractOperation.InputSpec> createSpec = new ArrayList<>();
    private final List<AbstractOperation.InputSpec> updateSpec = new ArrayList<>();
    private final List<AbstractOperation.InputSpec> restoreSpec = new ArrayList<>();
    private final List<AbstractOperation.InputSpec> rmArchSpec = new ArrayList<>();
    private final List<AbstractOperation.InputSpec> rmHostArchsSpec = new ArrayList<>();
    private final List<AbstractOperation.InputSpec> addArchSpec = new ArrayList<>();
    private final List<AbstractOperation.InputSpec> startSpec = new ArrayList<>();
    private final List<AbstractOperation.InputSpec> rmBackoffSpec = new ArrayList<>();

    /**
     * Shared tail of the create, update and restore usage strings; the {process-group} parts name
     * qualified groupOptions: and tagConstraints: parameters.
     */
    private static final String dbOptsHelp = "[ $options ] [ $variables ] [ $groupOptions:{process-group}.. ] [ $tagConstraints:{process-group}.. ]\n";

    public ManagedDatabaseActions(ManagementContext context) {
        super("_dbs_", context);
        AbstractOperation.InputSpec dbName = new AbstractOperation.InputSpec("Database Name", "dbname", null);
        AbstractOperation.InputSpec templ = new AbstractOperation.InputSpec("Template Name (Single Host, Minimally Redundant, Multi Host, Geo-distributed)", "template", null);
        AbstractOperation.InputSpec vars = new AbstractOperation.InputSpec("Template Variables", "variables", "");
        AbstractOperation.InputSpec opts = new AbstractOperation.InputSpec("Database Options", "options", "");
        // The trailing colon marks these as prefixes: per-group values arrive under
        // groupOptions:<group> and tagConstraints:<group>, the names that getGroupInputSpecs
        // builds and getQualifiedParams is asked for.
        AbstractOperation.InputSpec groupOptions = new AbstractOperation.InputSpec(null, "groupOptions:", "");
        AbstractOperation.InputSpec tagConstraints = new AbstractOperation.InputSpec(null, "tagConstraints:", "");
        AbstractOperation.InputSpec host = new AbstractOperation.InputSpec(null, "host", DEFAULT_HOST);
        // DEFAULT_REGION is also the name findRegions gives peers with no region tag, so this
        // default passes checkVariables whenever such a peer exists.
        AbstractOperation.InputSpec region = new AbstractOperation.InputSpec(null, "region", "DEFAULT_REGION");
        updateSpec.add(dbName); //0
        updateSpec.add(templ);
        updateSpec.add(vars);
        updateSpec.add(opts);
        updateSpec.add(groupOptions);
        updateSpec.add(tagConstraints);
        updateSpec.add(host);
        updateSpec.add(region);
        restoreSpec.add(dbName);
        restoreSpec.add(vars);
        restoreSpec.add(opts);
        restoreSpec.add(getTimeoutInputSpec());
        createSpec.add(dbName);
        createSpec.add(new AbstractOperation.InputSpec("DBA User", "dbaUser", null));
        createSpec.add(new AbstractOperation.InputSpec("DBA Password", "dbaPassword", null));
        // Reuses update's specs from template onward, so create's order is dbname, dbaUser,
        // dbaPassword, template, variables, options, groupOptions:, tagConstraints:, host, region,
        // then timeout.
        createSpec.addAll(updateSpec.subList(1, updateSpec.size()));
        createSpec.add(getTimeoutInputSpec());
        rmArchSpec.add(dbName); //0
        rmArchSpec.add(new AbstractOperation.InputSpec("Host or AgentId","host",null));
        rmArchSpec.add(new AbstractOperation.InputSpec("Archive Pathname","path",null));
        rmArchSpec.add(new AbstractOperation.InputSpec("Process Group (default: SMs)","group",""));
        rmHostArchsSpec.add(new AbstractOperation.InputSpec("Host stableId","stableId",null));
        // Add takes the four remove inputs (dbname, host, path, group) followed by journalPath,
        // region and requirementsName.
        addArchSpec.addAll(rmArchSpec);
        addArchSpec.add(new AbstractOperation.InputSpec("Journal Pathname","journalPath",null));
        addArchSpec.add(new AbstractOperation.InputSpec("Region", "region", null));
        addArchSpec.add(new AbstractOperation.InputSpec("Requirements Name", "requirementsName", null));
        // Start lists only a timeout here; the database name is requested separately through
        // getInputs("database", ...).
        startSpec.add(getTimeoutInputSpec());
        rmBackoffSpec.add(dbName);
        rmBackoffSpec.add(new AbstractOperation.InputSpec("Host or StableId", "host", ""));
        rmBackoffSpec.add(new AbstractOperation.InputSpec("Group", "group", ""));

    }

    /**
     * Both generic entry points always throw, so the work is done by the named command methods
     * below.
     */
    @Override
    public String getHelp() {
        throw new IllegalArgumentException("illegal operation");
    }

    public static String getStartHelp() {
        return "start database $database [ $timeout ]";
    }

    public static String getCreateHelp() {
        return "$dbname $template $dbaUser $dbaPassword [ $timeout ] " + dbOptsHelp;
    }

    public static String getUpdateHelp() {
        return "$dbname $template " + dbOptsHelp;
    }

    public static String getRestoreHelp() {
        return "restore database $dbname [ $timeout ] " + dbOptsHelp;
    }

    public static String getRemoveArchLocationHelp() {
        return "remove database archiveLocation $dbname $host $path [ $group ]\n" +  "remove host archiveLocations $stableId\n";
    }

    public static String getRemoveBackoffHelp() {
        return "remove database backoff $dbname $host $group \n";
    }

    public static String getAddArchLocationHelp() {
        return "add database archiveLocation $dbname $host $path $journalPath $region $requirementsName\n";
    }

    @Override
    public String doAction(String modifier, Iterable<String> args) {
        throw new IllegalArgumentException("Unknown target: " + modifier);
    }

    /**
     * Starts an existing database and can optionally block until it is ACTIVE and/or its
     * description is MET; the result is null on success or the failure message from DbAction.run.
     */
    String start(Iterable<String> args) {
        OperationParams params = getInputs("database",args,startSpec);
        String dbName = params.getRequiredParam("database");
        return new DbAction(dbName) {
            @Override
            void action() throws Exception {
                // Start needs an existing description; the failure message becomes run's return
                // value.
                Preconditions.checkArgument(desc != null, "unknown database [%s]", name);
                Properties properties = getContext().getProperties();
                int timeout = (int) getTimeout(params, START_TIMEOUT_KEY);
                boolean waitForActive = Boolean.parseBoolean(properties.getProperty(WAIT_FOR_ACTIVE_KEY));
                boolean waitForMet = Boolean.parseBoolean(properties.getProperty(WAIT_FOR_MET_KEY));
                // The timer is created before start is issued and supplies the timeout handed to
                // each later wait, so one timeout value bounds the whole call.
                ClientSession.RequestTimer timer = new ClientSession.RequestTimer();
                desc.start(timeout);
                if (waitForActive) {
                    try {
                        // The database entity may not be listed right after start, so this first
                        // polls until the domain has it, then waits on the entity itself.
                        new PollerFactory.HasDatabase(domain, name,
                                timer.checkAndGetNewTimeout(timeout), POLLING_PERIOD).waitForCondition();
                        Database db = domain.getDatabase(name);
                        db.waitForActive(timer.checkAndGetNewTimeout(timeout));
                    }
                    catch(IOException e) {
                        // Re-wraps with a state-specific message; DbAction.run turns it into the
                        // returned string.
                        throw new IOException("Database not able to reach ACTIVE state", e);
                    }
                }
                if (waitForMet) {
                    try {
                        int metTimeout = Math.min(timeout, MAX_MET_TIMEOUT);
                        new PollerFactory.IsMet(desc,
                                timer.checkAndGetNewTimeout(metTimeout), POLLING_PERIOD).waitForCondition();
                    }
                    catch(IOException e) {
                        // Builds the failure detail from the unmet messages: each key on its own
                        // line, followed by its messages indented two spaces, e.g. "<key>\n
                        // <message>\n".
                        StringBuilder builder = new StringBuilder();
                        Map<String, List<String>> unmetMessages = desc.getUnmetMessages();
                        for (Map.Entry<String, List<String>> entry : unmetMessages.entrySet()) {
                            builder.append(entry.getKey() + "\n");
                            for (String message : entry.getValue())
                                builder.append("  " + message + "\n");
                        }
                        throw new IOException("Database not able to reach MET state\n" + builder, e);
                    }
                }
            }
        }.run();
    }

    /**
     * Returns null only when no description with this name exists, otherwise the "database [name]
     * exists" message; it performs no restore itself.
     */
    String restore(String dbName) {
        return new DbAction(dbName) {
            @Override
            void action() throws Exception {
                Preconditions.checkArgument(desc == null, "database [%s] exists", name);
            }
        }.run();
    }

    /**
     * Delegates deletion to the current domain; IOExceptions propagate to the caller.
     */
    void delete(String dbName) throws IOException {
       getContext().getCurrentDomain().deleteDescription(dbName);
    }

    /**
     * Selects the spec list and the domain call used by the shared create method.
     */
    private enum ActionType {
        Create, Update, Restore
    }

    String restore(Iterable<String> args) {
        return create(args, ActionType.Restore);
    }

    String create(Iterable<String> args) {
        return create(args, ActionType.Create);
    }

    String update(Iterable<String> args) {
        return create(args, ActionType.Update);
    }

    /**
     * Scans the template requirements for ${name} or ${name:default} placeholders and fills in
     * missing variables by prompting; each name is handled once, and names already present in
     * variables are not overwritten.
     */
    private void promptVariables(DbTemplate template, Map<String, String> variables, OperationParams params,
            boolean promptAll) throws IOException {
        // Group 1 is everything between ${ and the first }, e.g. ${REGION:east} gives
        // "REGION:east".
        Pattern pattern = Pattern.compile("\\$\\{([^\\}]*)\\}");
        Matcher matcher = pattern.matcher(template.getRequirements());
        Set<String> variablesSeen = new HashSet<>();
        while (matcher.find()) {
            // Splits at the first colon only, so a default may itself contain colons; without
            // promptAll, placeholders carrying a default are skipped and left unset.
            String[] varSplit = matcher.group(1).split(":", 2);
            String varName = varSplit[0];
            boolean shouldPrompt = promptAll || (varSplit.length == 1);
            if (!variablesSeen.contains(varName) &&
                !variables.containsKey(varName) &&
                shouldPrompt) {
                String defaultValue = getDefaultValue(varSplit, params, template.getName());
                String prompt = "Template Variable " + varName;
                // Only HOST and REGION keep a default in the prompt; for other variables the
                // default is dropped, so blank input leaves them out of the map.
                if (!REGION.equals(varName) && !HOST.equals(varName)) {
                    defaultValue = "";
                }
                String value = (new AbstractOperation.InputSpec(prompt, varName, defaultValue)).prompt(getContext().shouldPrompt());
                // A non-blank answer wins; otherwise a non-blank default is stored, e.g. HOST with
                // host argument "localhost" and empty input stores "localhost".
                if (!StringUtils.isBlank(value)) {
                    variables.put(varName, value.trim());
                }
                else if (!StringUtils.isBlank(defaultValue)) {
                    variables.put(varName, defaultValue.trim());
                }
            }
            variablesSeen.add(varName);
        }
        // Runs once after all placeholders are handled, checking against the regions currently
        // tagged on the domain's peers.
        checkVariables(template.getName(), variables, findRegions(getContext().getCurrentDomain()));
    }

    /**
     * An inline default takes precedence; HOST and REGION without one fall back to the host and
     * region arguments, and anything else gets null.
     */
    private static String getDefaultValue(String[] varSplit, OperationParams params, String templateName) {
        String varName = varSplit[0];
        if (varSplit.length == 2)
            return varSplit[1];
        else if (HOST.equals(varName)) {
            return params.getParam("host");
        }
        else if (REGION.equals(varName)) {
            return params.getParam("region");
        }
        return null;
    }

    /**
     * Turns each group's raw string into its option map with the same parser used for top-level
     * options, keeping the keys as given.
     */
    private static Map<String, Map<String, String>> parseGroupOptions(Map<String, String> groupOptStrings) {
        Map<String, Map<String, String>> groupOptions = new HashMap<>();
        for (Map.Entry<String, String> qualifiedEntry : groupOptStrings.entrySet()) {
            groupOptions.put(qualifiedEntry.getKey(), StartOp.parseOptions(qualifiedEntry.getValue(), false));
        }
        return groupOptions;
    }

    /**
     * Walks the top-level JSON nodes of the requirements, takes each entry of their processes
     * arrays, and builds one options prompt and one tag-constraints prompt for every distinct
     * process group.
     */
    private List<InputSpec> getGroupInputSpecs(DbTemplate template) throws JsonProcessingException, IOException {
        Set<String> procGroupNames = new HashSet<>();
        ObjectMapper mapper = new ObjectMapper();
        for (JsonNode reqNode : mapper.readTree(template.getRequirements())) {
            for (JsonNode procGroupNode : reqNode.get("processes")) {
                JsonNode procGroupNameNode = procGroupNode.get("name");
                // An unnamed process of type SM, for example, joins group "SMs", the default
                // process group used for archive removal below.
                if (procGroupNameNode != null) {
                    procGroupNames.add(procGroupNameNode.asText());
                } else {
                    // Without a name, the group name is derived from the process type.
                    procGroupNames.add(procGroupNode.get("type").asText() + "s");
                }
            }
        }
        List<InputSpec> qualifiedInputSpecs = new ArrayList<InputSpec>();
        for (String procGroup : procGroupNames) {
            String procOptionsPrompt = String.format("Database Options for %s", procGroup);
            qualifiedInputSpecs.add(
                    new InputSpec(procOptionsPrompt,
                            "groupOptions:" + procGroup,
                            ""));
            String procConstraintsPrompt = String.format("Tag Constraints for %s", procGroup);
            qualifiedInputSpecs.add(
                    new InputSpec(procConstraintsPrompt,
                            "tagConstraints:" + procGroup,
                            ""));
        }
        return qualifiedInputSpecs;
    }

    /**
     * Shared body of create, update and restore: the action picks the spec list, decides whether
     * DBA credentials are read, and chooses which domain call receives the built description.
     */
    private String create(Iterable<String> args, ActionType action) {
        List<InputSpec> spec;
        if (action == ActionType.Create) {
            spec = createSpec;
        }
        else if (action == ActionType.Restore) {
            spec = restoreSpec;
        }
        else if (action == ActionType.Update) {
            spec = updateSpec;
        }
        else {
            throw new IllegalStateException("invalid: " + action.name());
        }
        OperationParams params = getInputs(args,spec);
        String name = params.getParam("dbname");
        // Restore always uses the Single Host template, since restoreSpec has no template input.
        String templ = (action == ActionType.Restore) ? "Single Host" : params.getParam("template");
        String user = (action == ActionType.Create) ? params.getParam("dbaUser") : null;
        String pwd = (action == ActionType.Create) ? params.getParam("dbaPassword") : null;
        // Variables and options arrive as single strings parsed into maps; promptVariables below
        // adds to vars in place.
        Map<String, String> vars = StartOp.parseOptions(params.getParam("variables"), false);
        Map<String, String> opts = StartOp.parseOptions(params.getParam("options"), false);
        try {
            Domain domain = getContext().getCurrentDomain();
            DbTemplate template = null;
            // The assignment inside the check loads the template only when the name is non-blank;
            // a blank or unknown name fails with IllegalArgumentException, which the IOException
            // handler below does not catch.
            Preconditions.checkArgument(!StringUtils.isBlank(templ) &&
                (template = domain.getTemplate(templ)) != null,
                "unknown template [%s]", templ);
            // promptAll is false here, so only placeholders without an inline default are asked
            // for.
            promptVariables(template, vars, params, false);
            // Group prompts depend on the template's process groups, so they can only be added
            // once the template is known.
            params.populateProperties(getGroupInputSpecs(template), getContext().shouldPrompt());
            Map<String, Map<String, String>> groupOptions =
                    parseGroupOptions(params.getQualifiedParams("groupOptions"));
            Map<String, Map<String, String>> tagConstraints =
                    parseGroupOptions(params.getQualifiedParams("tagConstraints"));
            Description description =
                new DescriptionImpl.DescriptionBuilder().withName(name).withTemplateName(templ)
                        .withOptions(opts).withVariables(vars)
                        .withGroupOptions(groupOptions)
                        .withTagConstraints(tagConstraints)
                        .build();
            if (action == ActionType.Update) {
                domain.updateDescription(description);
            }
            else if ((action == ActionType.Create) || (action == ActionType.Restore)) {
                // Update applies no timeout; create and restore both read theirs under
                // createTimeout.
                int timeout = (int) getTimeout(params, CREATE_TIMEOUT_KEY);
                if (action == ActionType.Create)
                    domain.createDescription(description, user, pwd,timeout);
                else
                    domain.restoreDescription(description,timeout);
            }
            else {
                throw new IllegalStateException("invalid: " + action.name());
            }
            return null;
        }
        catch(IOException e) {
            // A failed restore of db1, for example, reports "Unable to restore database db1".
            throw buildException(String.format("Unable to %s database %s",action.name().toLowerCase(),name),e);
        }
    }

    /**
     * Removes one archive location. With no process group given it defaults to SMs, but it refuses
     * when this host's archives in the description span more than one requirement group.
     */
    String removeArchiveLocation(String dbName, String stableId, String path, String processGroup) {
        return new DbAction(dbName){
            @Override
            void action() throws Exception {
                String pGroup = processGroup;
                if (processGroup == null || processGroup.trim().length() == 0) {
                    if (desc != null) {
                        DescriptionArchives descriptionArchives = desc.getArchives();
                        Map<DescriptionArchives.PeerAndReqKey, ArchiveJournalDirs> archives = descriptionArchives
                            .getArchives(stableId);
                        Set<String> reqNames = new HashSet<String>();
                        for (Map.Entry<DescriptionArchives.PeerAndReqKey, ArchiveJournalDirs> entry : archives
                            .entrySet()) {
                            String reqName = entry.getKey().getReqGroup();
                            reqNames.add(reqName);
                        }
                        // Archives under groups SMs and TEs, for example, yield "ProcessGroup must
                        // be one of: [SMs, TEs]".
                        if (reqNames.size() > 1) {
                            StringBuilder builder = new StringBuilder("ProcessGroup must be one of: ");
                            builder.append(reqNames.toString());
                            throw new IllegalArgumentException(builder.toString());
                        }
                    }
                    pGroup = "SMs"; // default process group
                }
                // Also runs when desc is null, leaving the domain to handle an unknown database.
                domain.removeArchiveLocation(dbName, stableId, path, pGroup);
            }
        }.run();
    }

    /**
     * Returns the domain's result prefixed with "removed: ".
     */
    String removeHostArchiveLocations(String stableId) throws IOException {
        return "removed: " + getContext().getCurrentDomain().removeHostArchiveLocations(stableId);
    }

    /**
     * Clears backoff-statistics entries matching the optional database, host and group filters,
     * and returns one "removed: key=value" line per cleared entry.
     */
    String removeBackoffStats(Iterable<String> args) throws IOException {
        OperationParams params = getInputs(args,rmBackoffSpec);
        String dbName = params.getParam("dbname");
        String hostArg = params.getParam("host");
        // The host argument may be a host name or a stableId; findStableId resolves it, and an
        // empty string is passed when the argument is absent.
        String stableId = findStableId(hostArg == null ? "" : hostArg);
        // Either both are absent, meaning no host filter, or both are present; a given host that
        // resolves to nothing is rejected.
        Preconditions.checkArgument(((stableId == null) && (hostArg == null)) || ((stableId != null) && (hostArg != null)),
            "unknown host or stableId [%s]", hostArg);
        String groupName = params.getParam("group");
        StringBuilder removed = new StringBuilder();
        Map<String, String> config = getContext().getCurrentDomain().getDomainConfigurationValues("configuration/backoffStats");
        for (Map.Entry<String,String> elem : config.entrySet()) {
            String key = elem.getKey();
            // Segments 2, 3 and 5 are compared with the database, stableId and group filters; a
            // five-segment key has no group and matches any group filter.
            String[] parts = key.split("/");
            Preconditions.checkArgument((parts.length == 6) ||  (parts.length == 5),"unknown configuration/backoffStats key [%s]", key);
            if (((dbName == null) || dbName.equals(parts[2])) &&
                ((stableId == null) || stableId.equals(parts[3])) &&
                ((parts.length == 5) || (groupName == null) || groupName.equals(parts[5]))) {
                // Keeps the key from backoffStats/ on, e.g.
                // "configuration/backoffStats/db1/s1/x/SMs" becomes "backoffStats/db1/s1/x/SMs",
                // the form passed to setConfigurationValue.
                String minusConfig = key.substring(key.indexOf("backoffStats/"));
                // A null value clears the setting.
                getContext().getCurrentDomain().setConfigurationValue(minusConfig, null);
                removed.append(String.format("removed: %s=%s\n", minusConfig, elem.getValue()));
            }
        }
        return removed.toString();
    }

    /**
     * Adds an archive location through the domain; like the other DbAction commands, it returns
     * null or the error message.
     */
    String addArchiveLocation(String dbName, String stableId, String path, String journalPath,
                              String region, String requirementsName) {
        return new DbAction(dbName){
            @Override
            void action() throws Exception {
                domain.addArchiveLocation(dbName, stableId, path, journalPath, region, requirementsName);
            }
        }.run();
    }

    /**
     * Rejects capture for a database whose description uses any template other than
     * UnmanagedTemplate; a missing description or template passes, and a read failure is rethrown
     * through buildException.
     */
    public static void assertCaptureRestart(Domain domain, String dbName) {
         try {
             DbDescription desc = domain.getDescription(dbName);
             // desc may be null; that case is ignored
             if ((desc != null) && (desc.getTemplate() != null)) {
                 Preconditions.checkArgument(desc.getTemplate().getName().equals("UnmanagedTemplate"),
                             "capture not supported for managed databases, as required information is automatically maintained for database [%s]", dbName);
             }
         }
         catch(IOException e) {
              throw buildException("Failed to get database data",e);
         }
    }

    /**
     * Resolves a host value to the id that findHost returns, failing with IllegalArgumentException
     * when nothing matches.
     */
    private String getHostId(String host) {
        String uid = findHost(host);
        Preconditions.checkArgument(uid != null, "can not find HOST value: " + host);
        return uid;
    }

    /**
     * Single Host replaces the HOST variable with its resolved host id; Minimally Redundant and
     * Multi Host require REGION to be one of the given regions; other templates are not checked.
     */
    private void checkVariables(String templateName, Map<String, String> variables, Set<String> regions) {
        if ("Single Host".equals(templateName)) {
            variables.put(HOST, getHostId(variables.get(HOST)));
        }
        else if ("Minimally Redundant".equals(templateName) || "Multi Host".equals(templateName)) {
            Preconditions.checkArgument(regions.contains(variables.get(REGION)), "No Host in region [%s], available regions: %s",
                    variables.get(REGION), regions);
        }
    }

    /**
     * Collects the region tag of every peer, counting untagged peers as DEFAULT_REGION.
     */
    private Set<String> findRegions(Domain domain) {
        Set<String> regions = new HashSet<>();
        for (Agent agent : domain.getPeers()) {
            String region = agent.getTag("region");
            regions.add(region != null ? region : "DEFAULT_REGION");
        }
        return regions;
    }

    /**
     * Template for commands on one named database: run loads the current domain and the
     * description (null when absent), calls action, and converts any exception into its message,
     * so callers treat a non-null result as an error.
     */
    private abstract class DbAction {
        /**
         * Set by run before action is called; subclasses read these fields directly.
         */
        String name = null;
        Domain domain = null;
        DbDescription desc = null;

        DbAction(String name) {
            this.name = name;
        }

        String run() {
            try {
                domain = getContext().getCurrentDomain();
                desc = domain.getDescription(name);
                action();
                return null;
            }
            catch(Exception e) {
                return e.getMessage();
            }
        }

        abstract void action() throws Exception;
    }

    /**
     * The host argument may be a name or an id: findHost's id is used when it resolves, otherwise
     * the raw value is passed on as the stableId.
     */
    String removeDatabaseArchiveLocation(Iterable<String> args) {
        OperationParams params = getInputs(args,rmArchSpec);
        String hostArg = params.getParam("host");
        String uid = findHost(hostArg);
        return removeArchiveLocation(params.getParam("dbname"),
                                     (uid != null) ? uid : hostArg ,
                                     params.getParam("path"), params.getParam("group"));
    }

    String removeHostArchiveLocations(Iterable<String> args) throws IOException  {
        OperationParams params = getInputs(args,rmHostArchsSpec);
        return removeHostArchiveLocations(params.getParam("stableId"));
    }

    /**
     * Uses the same host resolution as removal, then passes the remaining arguments in spec order.
     */
    String addDatabaseArchiveLocation(Iterable<String> args) {
        OperationParams params = getInputs(args,addArchSpec);
        String hostArg = params.getParam("host");
        String uid = findHost(hostArg);
        return addArchiveLocation(params.getParam("dbname"), (uid != null) ? uid : hostArg,
                                  params.getParam("path"),
                                  params.getParam("journalPath"),
                                  params.getParam("region"),
                                  params.getParam("requirementsName"));
    }

}
