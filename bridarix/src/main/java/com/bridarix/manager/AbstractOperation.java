/*
 * Base class for shell operations: it turns name/value argument pairs into operation parameters,
 * validates the names against InputSpec lists, and asks the user for anything missing through a
 * shared console reader or plain stdin. It also resolves host strings to agents of the context's
 * current domain, formats agents and processes as one-line status text, and starts processes with
 * an optional wait for the RUNNING state. The ManagementContext supplies the property settings
 * that control prompting defaults, timeouts and display flags. The static console reader is shared
 * by every operation and should be set before any prompt, or prompts fall back to System.out and
 * System.in. Failures are reported as runtime exceptions whose messages chain the causes'
 * messages.
 */
package com.bridarix.manager;

import com.bridarix.impl.util.Addresses;
import com.bridarix.impl.util.Duration;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.AddressableEntity;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.ProcessSpec;
import com.bridarix.management.impl.entity.ManagedDomain;
import com.bridarix.management.impl.entity.ProcessUtil;
import com.bridarix.management.utils.DomainServerConfigs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jline.console.ConsoleReader;

/**
 * Describes an operation in a nuodbmgr shell invocation, then runs that
 * operation.
 */
public abstract class AbstractOperation implements Operation {

    /**
     * Used only by startProcess to log each start request.
     */
    private static final Logger logger = Logger.getLogger(AbstractOperation.class.getName());

    /**
     * The action for this operation.
     */
    private final String action;
    private final ManagementContext context;
    /**
     * Static, so one reader serves all operations; while null, prompt writes to System.out and
     * reads raw bytes from System.in.
     */
    private static ConsoleReader consoleReader;    // use to read from stdin - intercepts ^C/^D/^R

    /**
     * Construct an operation.
     *
     * @param action The action (add, delete, etc...) of the operation.
     * @param context The management context.
     */
    protected AbstractOperation(String action, ManagementContext context) {
        this.action = action;
        this.context = context;
    }

    /**
     * Replaces the reader for every operation instance at once, not just for this one.
     */
    static void setConsoleReader(ConsoleReader consoleReader) {
        AbstractOperation.consoleReader = consoleReader;
    }

    /**
     * Implement this method to do something more when there is a ^C/^D
     */
    public void shutdown() {
    }

    /**
     * The management context for the operation.
     *
     * @return The management context.
     */
    protected ManagementContext getContext() {
        return context;
    }

    public String getAction() {
        return action;
    }

    /**
     * The no-argument form always throws; real work goes through the modifier-and-arguments form
     * that subclasses override.
     */
    public String doAction() {
        throw new IllegalArgumentException("Missing modifier");
    }

    /**
     * Parses host[:port], using Agent.REGISTRATION_PORT when no port is given, then resolves the
     * host name; an IOException or RuntimeException, such as NumberFormatException from "db1:abc",
     * becomes IllegalArgumentException "Unknown host".
     */
    protected InetSocketAddress splitAddress(String address) {
        try {
            HostAndPort hostAndPort = new HostAndPort(address);
            InetAddress addr = InetAddress.getByName(hostAndPort.host);
            return new InetSocketAddress(addr, hostAndPort.port);
        } catch (IOException | RuntimeException ioe) {
            throw new IllegalArgumentException("Unknown host: " + address);
        }
    }

    /**
     * Normalises without any name lookup, so "db1" becomes "db1:" plus the registration port; only
     * a non-numeric port makes it fail.
     */
    protected String parseAddress(String hostAndPort) {
        try {
            return new HostAndPort(hostAndPort).toString();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid host[:port]: " + hostAndPort);
        }
    }

    private static class HostAndPort {

        public final String host;
        public final int port;

        public HostAndPort(String address) {
            // Splits on every colon: exactly two parts give host and port, while one part, or
            // three or more as in "a:b:c", keep the first part as host and use the registration
            // port.
            String[] brokerParts = address.split(":");
            host = brokerParts[0];
            port = brokerParts.length == 2 ? Integer.parseInt(brokerParts[1]) : Agent.REGISTRATION_PORT;
        }

        @Override
        public String toString() {
            return host + ":" + port;
        }
    }

    /**
     * Specification of a parameter to collect from the user or unix process
     * command line
     */
    public static class InputSpec {

        /**
         * Required and never null; the constructors reject null.
         */
        private final String paramName;
        /**
         * A null prompt makes the spec hidden: it is never asked for and is left out of the
         * suggested-argument text.
         */
        private final String prompt;
        /**
         * Null means the value is required; an empty string means optional and shows "(optional)"
         * in the prompt.
         */
        private final String defaultValue;
        /**
         * Only stored and returned here; it is null when the three-argument constructor is used.
         */
        private final String withoutParam;

        public InputSpec(String prompt, String paramName, String defaultValue) {
            Preconditions.checkArgument(paramName != null, "Param name must be non-null");
            this.paramName = paramName;
            this.prompt = prompt;
            this.defaultValue = defaultValue;
            this.withoutParam = null;
        }

        public InputSpec(String prompt, String paramName, String defaultValue, String withoutParam) {
            Preconditions.checkArgument(paramName != null, "Param name must be non-null");
            this.paramName = paramName;
            this.prompt = prompt;
            this.defaultValue = defaultValue;
            this.withoutParam = withoutParam;
        }

        /**
         * Starts from the default and asks only when prompting is on and the spec is not hidden.
         * Blank input keeps the default, and if there is still no value the call throws. For
         * example, with default "10" the user sees "Name (default: 10): ", and pressing Enter
         * returns "10".
         */
        public String prompt(boolean shouldPrompt) {
            String ret = defaultValue;
            if (shouldPrompt && !isHidden()) {
                String promptString = prompt;
                if (defaultValue != null) {
                    promptString += String.format(" (%s)", defaultValue.isEmpty() ? "optional" : "default: " + defaultValue);
                }

                String input = AbstractOperation.prompt(promptString);
                if (input != null) {
                    ret = input;
                }
            }
            // Runs after any prompt, so a required parameter with no default fails even in
            // interactive mode when the user enters nothing.
            Preconditions.checkArgument(ret != null, "Missing parameter value: " + paramName);
            return ret;
        }

        public String getParamName() {
            return paramName;
        }

        public String getWithoutParam() {
            return withoutParam;
        }

        public boolean hasDefault() {
            return defaultValue != null;
        }

        public boolean isHidden() {
            return prompt == null;
        }
    }

    protected InputSpec getTimeoutInputSpec() {
        // The empty default marks the timeout as optional rather than required.
        return new InputSpec("Timeout (ms/s/m/h/d/w)", "timeout", "");
    }

    /**
     * An explicit parameter is parsed as a Duration string with its own unit. Otherwise the named
     * property must exist and is read as milliseconds: property "30000" becomes "30000ms", which
     * yields 30000.
     */
    protected long getTimeout(OperationParams params, String paramName, String propertyName) {
        String duration = params.getParam(paramName);
        if (duration == null) {
            String value = getContext().getProperties().getProperty(propertyName);

            Preconditions.checkArgument(value != null, "Property [%s] must be defined", propertyName);
            duration = value + "ms";    // default is ms
        }

        return new Duration(duration).asMilliSeconds();
    }

    protected long getTimeout(OperationParams params, String propertyName) {
        return getTimeout(params, "timeout", propertyName);
    }

    /**
     * Get inputs, collecting any missing as prompts to the user.
     *
     * @param args Arguments for the operation.
     * @param inputs Prompt specification for inputs for the operation.
     * @return All parameters for the operation.
     */
    protected OperationParams getInputs(Iterable<String> args, Collection<InputSpec> inputs) {
        // The context properties act as fallback defaults, so lookups still see context settings
        // while setProperty changes only this copy.
        Properties prop = new Properties(context.getProperties());
        Iterator<String> it = args.iterator();
        // Arguments are taken two at a time as name then value: ["host", "a", "timeout", "5s"]
        // sets host=a and timeout=5s. An odd count fails on the last name.
        while (it.hasNext()) {
            String param = it.next();
            if (!it.hasNext()) {
                throw new IllegalArgumentException("Missing value for " + param);
            }
            // Names are checked only when a spec list is given; a name ending in ":" accepts any
            // argument that begins with it.
            if (inputs != null && !contains(inputs, param)) {
                throw new IllegalArgumentException(
                        "Invalid argument \"" + param + "\"" + allowedArguments(inputs));
            }
            prop.setProperty(param, it.next());
        }
        // With no spec list there is neither validation nor prompting; the raw pairs are returned
        // as they are.
        if (inputs == null) {
            return new OperationParams(prop);
        } else {
            OperationParams params = new OperationParams(prop);
            // The specs and the context's prompt setting go to populateProperties, which fills in
            // values the arguments did not supply.
            params.populateProperties(inputs, context.shouldPrompt());
            return params;
        }
    }

    /**
     * Get inputs, collecting any missing as prompts to the user.
     *
     * @param firstName Name of first argument.
     * @param args Rest of arguments for the operation.
     * @param inputs Prompt specification for inputs for the operation.
     * @return All parameters for the operation.
     */
    protected OperationParams getInputs(String firstName, Iterable<String> args,
                                        Collection<InputSpec> inputs) {
        List<String> argList = new ArrayList<String>();
        for (String arg : args) {
            argList.add(arg);
        }
        // An odd count means the first argument is an unnamed value for firstName. For example,
        // ["db1", "host", "a"] becomes ["name", "db1", "host", "a"] when firstName is "name".
        if (argList.size() % 2 == 1) {
            argList.add(0, firstName);
        }
        if (inputs != null) {
            // Copies the list so the caller's collection is not changed, and adds a hidden spec
            // with no default. This makes firstName a legal name without listing it in
            // suggestions.
            inputs = new ArrayList<InputSpec>(inputs);
            inputs.add(new InputSpec(null, firstName, null));
        }
        return getInputs(argList, inputs);
    }

    private boolean contains(Collection<InputSpec> inputs, String param) {
        for (InputSpec spec : inputs) {
            if (spec.paramName.equals(param)) {
                return true;
            }
            // Allow special case for names ending in :
            if (spec.paramName.endsWith(":") && param.startsWith(spec.paramName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For visible specs host and timeout this gives "; try host, timeout". A list made only of
     * hidden specs yields just "; try".
     */
    private String allowedArguments(Collection<InputSpec> inputs) {
        StringBuilder result = new StringBuilder();
        if (!inputs.isEmpty()) {
            result.append("; try");
        }
        boolean comma = false;
        for (InputSpec spec : inputs) {
            if (spec.isHidden()) {
                continue;
            }
            if (comma) {
                result.append(",");
            }
            result.append(" ");
            result.append(spec.paramName);
            comma = true;
        }
        return result.toString();
    }

    /**
     * Prompt the user and get input
     *
     * @param message prompt message
     * @return User input from stdin
     */
    protected static String prompt(String message) {
        // Adds ": " to the message. The console reader path uses readLine; the stdin path does a
        // single read of at most 1024 bytes, decoded with the platform default charset.
        String prompt = message + ": ";
        if (consoleReader != null) {
            consoleReader.setPrompt(prompt);
        } else {
            System.out.print(prompt);
        }
        byte[] bytes = new byte[1024];
        int length = 0;
        try {
            String str;
            if (consoleReader != null) {
                str = consoleReader.readLine();
            } else {
                length = System.in.read(bytes, 0, bytes.length);
                // End of input (-1) counts as no input.
                str = (length < 0) ? null : new String(bytes, 0, length);
            }
            // Blank input and end of input both return null, so callers fall back to a default;
            // any other input is trimmed.
            return StringUtils.isBlank(str) ? null : str.trim();
        } catch (IOException ioe) {
            throw buildException("Failed to read on standard in", ioe);
        }
    }

    /**
     * Resolves the address first, so bad or unknown hosts throw IllegalArgumentException; the
     * domain lookup itself may return null when no peer matches.
     */
    protected Agent lookupAgent(String host) throws IOException {
        InetSocketAddress addr = splitAddress(host);

        return ((ManagedDomain) context.getCurrentDomain()).getPeerByAddr(addr.getAddress(), addr.getPort());
    }

    /**
     * A null host returns null, while a host that resolves but is not a peer in the domain throws.
     */
    protected Agent getHostAgent(String host) throws IllegalArgumentException, IOException {
        Agent hostAgent = null;
        if (host != null) {
            hostAgent = lookupAgent(host);
            Preconditions.checkArgument(hostAgent != null, "Host " + host + " is not in this domain");
        }
        return hostAgent;
    }

    public static String genString(AddressableEntity entity) {
        return entity.getAddressString() + ":" + entity.getPort();
    }

    protected String encodeHost(Agent host, boolean me, String moreInfo, String untracked) {
        return String.format("[%6s] %s%s%s%s%s%s%s", host.isBroker() ? "broker" : "agent",
                me && isProp("showConnectedBroker") ? "* " : "", genString(host), encodeRegion(host),
                isWithStable() ? " [ stableId = " + host.getStableId() + " ]" : "", moreInfo != null ? moreInfo : "",
                isWithShowDomainState() ? " CONNECTED" : "", untracked != null ? untracked : "");
    }

    protected String encodeHost(DomainServerConfigs.ServerInfo info) {
        // Describes a configured broker with no live agent object, so the region is always "(?)"
        // and the line ends with UNREACHABLE. The advertised address is shown before the plain
        // address when it exists.
        Addresses.AddressString addr = Addresses.splitAddressString(info.getAddr(), Agent.REGISTRATION_PORT);

        return String.format("[broker] %s/%s:%d (?) [ stableId = %s ] UNREACHABLE",
                info.getAdvAddress() != null ? info.getAdvAddress() : addr.getAddress(), addr.getAddress(), addr.getPort(), info.getStableId());
    }

    public static String encodeProcess(com.bridarix.management.entity.Process p, boolean includeDbName) {
        return encodeProcess(p, p.getStatus(), includeDbName);
    }

    /**
     * Builds "[type] addr:port (region) [ pid = n ] [ db = name ] [ nodeId = n ] status", leaving
     * out the db part when includeDbName is false and the status when it is null.
     */
    public static String encodeProcess(com.bridarix.management.entity.Process p, String status, boolean includeDbName) {
        StringBuilder builder = new StringBuilder("[").append(p.getProcessType().name()).append("] ");
        builder.append(genString(p)).append(encodeRegion(p.getAgent()));
        builder.append(" [ pid = ").append(p.getPid()).append(" ]");
        if (includeDbName) {
            builder.append(" [ db = ").append(p.getDbName()).append(" ]");
        }
        builder.append(" [ nodeId = ").append(p.getNodeId()).append(" ]");
        if (status != null) {
            builder.append(" ").append(status);
        }
        return builder.toString();
    }

    protected static String encodeRegion(Agent agent) {
        // Uses the agent's "region" tag; without that tag the text is " (?)".
        String reg = agent.getTag("region");
        return reg != null ? (" (" + reg + ")") : " (?)";
    }

    protected com.bridarix.management.entity.Process findProcess(Agent host, int pid) {
        // Matches only on pid within this agent's processes and throws IllegalArgumentException
        // instead of returning null.
        for (com.bridarix.management.entity.Process p : host.getProcesses()) {
            if (p.getPid() == pid) {
                return p;
            }
        }
        throw new IllegalArgumentException(String.format("Unknown process: %s [ pid=%d ]", host.toString(),
                pid));
    }

    protected String findHost(String host) {
        // Checks peers in order. A match on id or stable id returns the input unchanged, while an
        // address match returns the agent's id. Resolution errors for one peer are swallowed so
        // the scan continues, and null means no peer matched.
        for (Agent agent : getContext().getCurrentDomain().getPeers()) {
            if (agent.getId().equals(host)) {
                return host; // id was supplied
            }
            if (agent.getStableId().equals(host)) {
                return host; // stable id was supplied
            }
            try {
                if (agent.resolveableFrom(host)) {
                    return agent.getId(); // address was supplied
                }
            } catch (RuntimeException e) {
                // ignore
            }
        }
        return null;
    }

    protected String findStableId(String host) {
        for (Agent agent : getContext().getCurrentDomain().getPeers()) {
            // A "uuid:" prefix means only stable ids are compared; any other string is treated as
            // an address. Resolution exceptions are not caught here.
            if (host.startsWith("uuid:")) {
                if (agent.getStableId().equals(host)) {
                    return host; // stable id was supplied
                }
            } else if (agent.resolveableFrom(host)) {
                return agent.getStableId(); // address was supplied
            }
        }
        return null;
    }

    /**
     * Perform the start of a process on an Agent.
     *
     * @return a status message, or null if the start was only requested
     */
    protected String startProcess(Agent agent, ProcessSpec spec,
                                  Map<String, String> options, long timeout, boolean waitForRunning) {

        logger.log(Level.INFO, "Starting process: {0}", spec);
        com.bridarix.management.entity.Process p = null;
        boolean isRunning = true;
        try {
            // The managed-database check runs unless the property is set to "true".
            if (!Boolean.parseBoolean(getContext().getProperties().getProperty(ManagementContextImpl.ALLOW_MANAGED_DB_PROC_START, "false"))) {
                ProcessUtil.assertManagedDatabaseStartup(agent.getDomain(), spec.getDbName(), spec.getProcessType());
            }
            long startTime = System.currentTimeMillis();
            // A zero timeout only requests the start and returns null at once, without a process
            // object or status text.
            if (timeout == 0) {
                agent.requestProcessStart(spec, options);
                return null;
            } else {
                p = agent.startProcess(spec, options, timeout);
                if (waitForRunning) {
                    // The wait for RUNNING gets whatever is left of the same timeout. For example,
                    // with 10000 ms and a start that took 3000 ms the wait is 7000 ms; if the
                    // start took 12000 ms the wait is 1 ms. A negative timeout is passed through
                    // unchanged.
                    long remainingTimeout = timeout;
                    // If not forever, adjust for time/progress made
                    if (timeout > 0) {
                        remainingTimeout -= (System.currentTimeMillis() - startTime);
                        if (remainingTimeout < 1) {
                            remainingTimeout = 1;
                        }
                    }

                    isRunning = p.awaitStatus("RUNNING", remainingTimeout);
                }
            }
        } catch (IOException ioe) {
            throw buildException("Failed to start process " + spec, ioe);
        } catch (InterruptedException ie) {
            throw new RuntimeException("Interrupted while waiting for process " + spec);
        } catch (TimeoutException te) {
            throw new RuntimeException(String.format("Timed out (%d) waiting for process %s", timeout, spec));
        }

        // isRunning begins true, so when there is no wait the method goes straight to the
        // "Started" message.
        if (!isRunning) {
            return String.format("Timed out (%d) waiting for RUNNING state: %s", timeout, encodeProcess(p, false));
        }

        // The first started process sets the current database when none is selected.
        if (getContext().getCurrentDatabase() == null) {
            getContext().setCurrentDatabase(p.getDbName());
        }
        return "Started: " + encodeProcess(p, true);
    }

    /**
     * Build a nested RuntimeException error message
     *
     * @param message Top level exception message
     * @param failureCause Top level exception's nested cause
     */
    public static String buildErrorMsg(String message, Throwable failureCause) {
        // Adds the message of each cause in the chain and skips null messages. For example,
        // "Failed to start" with IOException("refused") caused by another exception with message
        // "timeout" gives "Failed to start: refused: timeout".
        StringBuilder builder = new StringBuilder(message);
        Throwable t = failureCause;
        while (t != null) {
            if (t.getMessage() != null) {
                builder.append(": ").append(t.getMessage());
            }
            t = t.getCause();
        }
        return builder.toString();
    }

    /**
     * Build a nested RuntimeException
     *
     * @param message Top level exception message
     * @param failureCause Top level exception's nested cause
     * @return A runtime exception (using the top level exception message plus
     * any causal messages)
     */
    public static RuntimeException buildException(String message, Throwable failureCause) {
        // Only the text is kept; the failureCause is not attached as the new exception's cause.
        return new RuntimeException(buildErrorMsg(message, failureCause));
    }

    protected boolean isWithShowDomainState() {
        return isProp("showUnreachable");
    }

    protected boolean isWithStable() {
        return isProp("showHostStableId");
    }

    protected boolean isProp(String name) {
        // A missing property, or any value other than "true" in any letter case, gives false.
        return Boolean.parseBoolean(getContext().getProperties().getProperty(name));
    }

}
