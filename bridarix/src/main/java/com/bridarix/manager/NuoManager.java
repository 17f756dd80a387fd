/*
 * Runs an interactive or batch command shell for managing a domain and its databases. main reads
 * flags and an optional properties file, builds a NuoManager, joins a domain with either
 * user/password or TLS keystore credentials, optionally selects a database, then hands input to
 * prompt. prompt splits each input line into semicolon-terminated commands, tokenizes each one and
 * dispatches it by its lowercased first word to an Operation in the ops map. All operations share
 * one ManagementContext, which holds the current domain and database. The isRunning flag tells the
 * JVM shutdown hook whether the loop ended normally.
 */
package com.bridarix.manager;

import com.bridarix.impl.logging.Logging;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.Domain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jline.console.ConsoleReader;
import jline.console.completer.StringsCompleter;
import jline.console.history.FileHistory;
import jline.internal.Configuration;
import jline.internal.Log;

/**
 * Owns the operation table and the input loop; the intended call order is constructor,
 * setInitialDomain, optional setInitialDatabase, prompt, then shutdown.
 */
public class NuoManager {
    /**
     * Default logging level of the manager
     */
    private static final java.util.logging.Level DEF_LOG_LEVEL = java.util.logging.Level.SEVERE;

    /**
     * Default user name for the domain
     */
    private static final String DEFAULT_USER = "domain";
    private static final String BRIDARIX_LINE_EDITOR = "line editor";
    /**
     * File name containing the configuration for the line editor,
     * passed to jline through the jline.configuration system property.
     */
    private static final String LINE_EDITOR_RC = ".nuodbmgr.rc";
    /**
     * File name containing the history of the commands executed by
     * BridaRix line editor and persisted across sessions.
     */
    private static final String LINE_EDITOR_HISTORY = ".nuodbmgr.history";
    /**
     * Set this system property to force no saving history across sessions for
     * Manager's line editor
     */
    private static final String LINE_EDITOR_NO_FILE_HISTORY_PROP = "noFileHistory";
    /**
     * Exit code to indicate generic failure
     */
    public static final int CODE_FAILED = 1;
    /*
     * Exit code to indicate timeout
     */
    public static final int CODE_TIMEOUT = 2;

    /**
     * Indicates if the manager is still running
     */
    volatile boolean isRunning = true;

    /**
     * Captures one command up to its terminating semicolon; semicolons inside a single-quoted span
     * do not end the command, and a lone unmatched quote is allowed through. For example "show
     * domain 'a;b'; help;" yields "show domain 'a;b'" and " help". Text after the last semicolon
     * is not matched, which is why prompt appends one.
     */
    private static Pattern semiPattern = Pattern.compile("([^;']*(?:(?:'[^']*'|')[^;']*)*);");
    /**
     * True only when input comes from the terminal, with neither "--" nor --file/--command given;
     * it enables the prompt and keeps the loop going after errors.
     */
    private final boolean interactive;
    /**
     * Set by the "--" flag: each command is echoed and a "next>" marker is printed before every
     * read.
     */
    private final boolean pipedIn;
    private final boolean noJline;
    private final ManagementContext context;
    /**
     * Keyed by the lowercased action name, so a later operation with the same action replaces an
     * earlier one.
     */
    private final Map<String, Operation> ops = new HashMap<String, Operation>();

    /**
     * The context is built first because every operation takes it; HelpOp receives the same ops
     * map instance that the following calls fill.
     */
    public NuoManager(boolean noJline, boolean interactive, boolean pipedIn, Properties props) {
        this.interactive = interactive;
        this.pipedIn = pipedIn;
        this.noJline = noJline;
        this.context = new ManagementContextImpl(interactive, props);
        addOperation(new HelpOp(context, ops));
        addOperation(new ManageOp(context));
        addOperation(new ShowOp(context));
        addOperation(new StartOp(context));
        addOperation(new ShutdownOp(context));
        addOperation(new ChorusOp(context, ChorusOp.Type.QUIESCE));
        addOperation(new ChorusOp(context, ChorusOp.Type.UNQUIESCE));
        addOperation(new ChorusOp(context, ChorusOp.Type.REQUESTGC));
        addOperation(new ChorusOp(context, ChorusOp.Type.UPDATECONFIG));
        addOperation(new ChorusOp(context, ChorusOp.Type.HOTCOPY));
        addOperation(new PruneOp(context));
        addOperation(new MonitorOp(context));
        addOperation(new LogOp(context));
        addOperation(new PropertyOp(context, PropertyOp.Type.SET));
        addOperation(new PropertyOp(context, PropertyOp.Type.UNSET));
        addOperation(new PropertyOp(context, PropertyOp.Type.ECHO));
        addOperation(new CreateOp(context));
        addOperation(new UpdateOp(context));
        addOperation(new UpgradeOp(context));
        addOperation(new ApplyOp(context));
        addOperation(new AddOp(context));
        addOperation(new RemoveOp(context));
        addOperation(new RevokeOp(context));
        addOperation(new RestartOp(context));
        addOperation(new RestoreOp(context));
        addOperation(new TraceOp(context));
        addOperation(new CaptureOp(context));
        addOperation(new VerifyOp(context));
        addOperation(new PeerOp(context));
        addOperation(new TagsOp(context));
        addOperation(new DiagnoseOp(context));
        addOperation(new DomainStateOp(context));
        addOperation(new EnableOp(context));
        addOperation(new DisableOp(context));
        addOperation(new DeleteOp(context));
    }

    /**
     * @param broker        the broker to join to the domain
     * @param user          authorized user to join to the domain
     * @param password      password to join to the domain
     */
    public void setInitialDomain(String broker, String user, String password) {
        // All three values must be non-blank before any join is attempted.
        Preconditions.checkArgument(!StringUtils.isBlank(broker), "Missing entry broker");
        Preconditions.checkArgument(!StringUtils.isBlank(user), "Missing user name for domain");
        Preconditions.checkArgument(!StringUtils.isBlank(password), "Missing password for domain");

        // Join the domain on behalf of the user
        List<String> args = new ArrayList<String>();
        // JoinOp reads its arguments as alternating key/value pairs under the "domain" subaction;
        // this variant joins without TLS.
        args.add("broker");
        args.add(broker);
        args.add("enableTLS");
        args.add(String.valueOf(false));
        args.add("user");
        args.add(user);
        args.add("password");
        args.add(password);
        new JoinOp(context).doAction("domain", args);
    }

    public ManagementContext getContext() {
        return context;
    }

    /**
     * TLS variant of the join: same key/value argument list, but with enableTLS true and keystore
     * file, type and password in place of user and password.
     */
    public void setInitialDomain(String broker, String keyStoreFileName, String keyType, String keyPass) {


            Preconditions.checkArgument(!StringUtils.isBlank(broker), "Missing entry broker");
            Preconditions.checkArgument(!StringUtils.isBlank(keyStoreFileName), "Missing entry keystore");
            Preconditions.checkArgument(!StringUtils.isBlank(keyType), "Missing key type for keystore");
            Preconditions.checkArgument(!StringUtils.isBlank(keyPass), "Missing key pass for keystore");

            // Join the domain on behalf of the user
            List<String> args = new ArrayList<String>();
            args.add("broker");
            args.add(broker);
            args.add("enableTLS");
            args.add(String.valueOf(true));
            args.add("keyStore");
            args.add(keyStoreFileName);
            args.add("keyStoreType");
            args.add(keyType);
            args.add("keyStorePassword");
            args.add(keyPass);
            new JoinOp(context).doAction("domain", args);
        }

    /**
     * Requires a joined domain; it then runs the registered "manage" operation with subaction
     * "database" and the name as its only argument, just as a typed "manage database name" command
     * would.
     */
    public void setInitialDatabase(String database) {
        if (context.getCurrentDomain() == null) {
            throw new IllegalArgumentException("No domain has been joined");
        }

        // Manage the database
        List<String> args = new ArrayList<String>();
        args.add(database);
        ops.get("manage").doAction("database", args);
    }

    /**
     * Flushes the in-memory history when the JVM exits, so commands typed in this session are
     * written to the history file.
     */
    private void registerShutdownhookForFileHistory(final FileHistory fh) {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (fh != null) {
                        fh.flush();
                    }
                } catch (IOException e) {
                    String historyFilepath = (fh != null) ? fh.getFile().getAbsolutePath() : "";
                    System.out.println("An error occured while saving line editor history " +
                            historyFilepath + "\n" + e.getMessage());
                }
            }
        }));
    }

    /**
     * Returns null if the ConsoleReader itself cannot be built, in which case prompt falls back to
     * plain line reading from its BufferedReader. A failure while loading the history file only
     * loses file history; the reader is still returned.
     */
    private ConsoleReader createConsoleReader() throws IOException {
        ConsoleReader consoleReader = null;
        try {
            // Configure jline (look for .nuodbmgr.rc in user home directory)
            File configFile = new File(Configuration.getUserHome(), LINE_EDITOR_RC);
            // Set before the ConsoleReader is constructed so jline uses the rc file in the user's
            // home directory.
            System.setProperty("jline.configuration", configFile.getAbsolutePath());
            // Send jline logging output to system out
            Log.setOutput(System.out);
            // Create a new Console reader
            consoleReader = new ConsoleReader();

            // File history is kept unless the noFileHistory system property is set, whatever its
            // value.
            if (System.getProperty(LINE_EDITOR_NO_FILE_HISTORY_PROP) == null) {
                File historyFile = null;
                try {
                    historyFile = new File(Configuration.getUserHome(), LINE_EDITOR_HISTORY);
                    FileHistory fh = new FileHistory(historyFile);
                    // A new history file is created by the first flush, then limited to the owner:
                    // read and write are removed for everyone and granted back only to the owner.
                    if (!historyFile.exists()) {
                        fh.flush();
                        historyFile.setReadable(false, false);
                        historyFile.setWritable(false, false);
                        historyFile.setReadable(true, true);
                        historyFile.setWritable(true, true);
                    }
                    consoleReader.setHistory(fh);
                    registerShutdownhookForFileHistory(fh);
                } catch (Exception e) {
                    System.out.println("An error occured while reading line editor history file " +
                            historyFile.getAbsolutePath() + "\n" + e.getMessage());
                }
            }
            consoleReader.setHistoryEnabled(true);
            // Tab completion offers the operation names; ops is already filled by the constructor
            // at this point.
            StringsCompleter stringsCompleter = new StringsCompleter(ops.keySet());
            consoleReader.addCompleter(stringsCompleter);
        } catch (Exception e) {
            System.out.println("An error occured while creating line editor, switching to standard input/ouput\n" +
                    e.getMessage());
        }
        return consoleReader;
    }

    /**
     * Exits the JVM with the loop's code when it is nonzero; a zero code returns normally so main
     * can run shutdown.
     */
    public void prompt(Reader reader) throws IOException {
        int code = prompt(reader, System.out);
        if (code != 0) {
            System.exit(code);
        }
    }

    /**
     * Returns 0 at end of input or on exit/quit. In batch and piped modes it returns the code of
     * the first failure; interactive mode reports errors and keeps reading.
     */
    public int prompt(Reader reader, PrintStream outputStream) throws IOException {
        BufferedReader input = new BufferedReader(reader);
        int lineNumber = 1;
        ConsoleReader consoleReader = null;
        // The line editor is used only for a terminal session that has not disabled it; operations
        // get the same reader through AbstractOperation.
        if (interactive && !noJline && !pipedIn) {
            consoleReader = createConsoleReader();
            AbstractOperation.setConsoleReader(consoleReader);
        }
        while (true) {
            if (interactive) {
                if (consoleReader != null) {
                    // The prompt is rebuilt on every read because the previous command may have
                    // changed the current domain or database.
                    consoleReader.setPrompt(buildPrompt());
                } else {
                    outputStream.print(buildPrompt());
                }
            } else if (pipedIn) {
                outputStream.println("next>");
            }
            // Null means end of input, from either the console or the reader.
            String nextLine = (consoleReader != null) ? consoleReader.readLine() : input.readLine();
            if (nextLine == null) {
                isRunning = false;
                return 0;
            }
            // Makes the last command on a line match semiPattern: "help" becomes "help;". A line
            // already ending in ";" is unchanged.
            if (!nextLine.endsWith(";")) {
                nextLine = nextLine + ";";
            }
            Matcher cmdMatcher = semiPattern.matcher(nextLine);
            while (cmdMatcher.find()) {
                String command = cmdMatcher.group(1).trim();

                // Piped mode echoes every command, even empty ones, before running it.
                if (pipedIn) {
                    outputStream.println(command);
                }
                if (command.isEmpty()) {
                    continue;
                }

                StringIterable stok = new StringIterable(command);
                String firstToken = null;
                if (stok.hasMoreTokens()) {
                    firstToken = stok.nextToken().toLowerCase();
                    // Only the first token is checked, so a comment must start at the beginning of
                    // a command; the rest of that command is skipped.
                    if (firstToken.startsWith("#") || firstToken.startsWith("//")) {
                        continue;
                    } else if (firstToken.equals("exit") || firstToken.equals("quit")) {
                        isRunning = false;
                        return 0;
                    }
                }

                Operation op = ops.get(firstToken);
                // firstToken is null when the command has no token, such as a single unmatched
                // quote; a known word that is not a registered action gives a null op.
                if (firstToken == null || op == null) {
                    if (!interactive && !pipedIn) {
                        // In batch mode the line number is the physical input line, so several
                        // commands on one line share it.
                        outputStream.print("At line " + lineNumber + ": ");
                    }
                    if (firstToken == null) {
                        outputStream.println("Invalid command: " + command);
                    } else {
                        outputStream.println("Unknown operation: " + firstToken);
                    }
                    // Piped and batch modes stop at the first unknown command with CODE_FAILED.
                    if (!interactive) {
                        return CODE_FAILED;
                    }
                    continue;
                }

                try {
                    String out = null;
                    if (stok.hasMoreTokens()) {
                        // The second token is lowercased as the subaction; the remaining tokens
                        // keep their case and are read through the same iterator. For example
                        // "show database 'My DB'" runs show with subaction "database" and the
                        // single argument "My DB".
                        out = op.doAction(stok.nextToken().toLowerCase(), stok);
                    } else {
                        out = op.doAction();
                    }
                    if (out != null && !out.isEmpty()) {
                        outputStream.println(out);
                    }
                } catch (RuntimeException re) {
                    if (!interactive && !pipedIn) {
                        outputStream.print("At line " + lineNumber + ": ");
                    }
                    String msg = (re.getMessage() != null) ? re.getMessage() : "";
                    if (re.getCause() != null) {
                        String causeMsg = re.getCause().getMessage();
                        if (causeMsg != null && !msg.equals(causeMsg)) {
                            msg += ": " + causeMsg;
                        }
                    }
                    outputStream.println(firstToken + ": " + msg);
                    // With nothing to print as a message, the stack trace is the only clue to the
                    // error.
                    if (StringUtils.isBlank(msg)) {
                        re.printStackTrace();
                    }

                    if (!interactive) {
                        // A ManagerException supplies its own exit code; any other error gives
                        // CODE_FAILED.
                        return getExitCode(re);
                    }
                }
            }
            // Counts input lines, not commands.
            lineNumber++;
        }
    }

    /**
     * Shuts down every operation before the shared context; an IllegalStateException from the
     * context is ignored.
     */
    public void shutdown() {
        for (Operation op : ops.values()) {
            op.shutdown();
        }

        try {
            context.shutdown();
        } catch (IllegalStateException e) {
            // Ignore
        }
    }

    private void addOperation(Operation op) {
        // Lowercasing the key here, along with the lowercased first token in prompt, makes command
        // names case-insensitive.
        ops.put(op.getAction().toLowerCase(), op);
    }

    private String buildPrompt() {
        // For example, "bridarix [dom/db] > ", or "bridarix [] > " when no domain is joined.
        StringBuilder sb = new StringBuilder("bridarix [");
        Domain domain = context.getCurrentDomain();
        if (domain != null) {
            sb.append(domain.getName());
            // A database is shown only when a domain is also joined.
            Database db = context.getCurrentDatabase();
            if (db != null) {
                sb.append('/');
                sb.append(db.getName());
            }
        }
        return sb.append("] > ").toString();
    }

    /**
     * Splits a command into tokens that are either a single-quoted span, returned without its
     * quotes and possibly empty or holding spaces, or a run of characters that are neither
     * whitespace nor a quote. For example "a 'b c'd" gives "a", "b c", "d". The iterator and
     * nextToken share one matcher, so tokens read either way are consumed, and iterator() never
     * restarts from the beginning.
     */
    static class StringIterable implements Iterable<String> {
        private static Pattern pattern = Pattern.compile("'([^']*)'|([^\\s']+)");
        private final Matcher matcher;
        /**
         * True while the matcher holds a match that has not been returned yet.
         */
        private volatile boolean foundNext;

        StringIterable(String string) {
            matcher = pattern.matcher(string);
            // Finds the first token at construction, so hasMoreTokens needs no lookahead of its
            // own.
            foundNext = matcher.find();
        }

        @Override
        public Iterator<String> iterator() {
            return new Iterator<String>() {
                @Override
                public boolean hasNext() {
                    return hasMoreTokens();
                }

                @Override
                public String next() {
                    return nextToken();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException("cannot remove");
                }
            };
        }

        boolean hasMoreTokens() {
            return foundNext;
        }

        String nextToken() {
            if (!foundNext) {
                throw new IllegalStateException("No more strings");
            }
            // Group 1 is set for a quoted token and group 2 for a bare one; an empty quoted token
            // '' gives an empty string rather than null.
            String next = matcher.group(1);
            if (next == null) {
                next = matcher.group(2);
            }
            // The matcher advances only after the groups are read, because find replaces the
            // current match.
            foundNext = matcher.find();
            return next;
        }
    }

    private static void printHelp() {
        System.out.println("Usage: --broker host --password pwd [ options ] [ -- | --file batchFile | --command cmd [ ; cmd ... ] ]" );
        System.out.println("  --broker          entry broker for the domain to manage" );
        System.out.println("  --password        the administrative password");
        System.out.println("Options:");
        System.out.println("  --user            the administrative user name, defaults to: " +
                DEFAULT_USER);
        System.out.println("  --database        the database within the domain to manage" );
        System.out.println("  --properties      an optional java properties file" );
        System.out.println("  --log             log level for the manager, defaults to: " + DEF_LOG_LEVEL);
        System.out.println("  --help            display this message");
        System.out.println("  --version         display the manager version");
        System.out.println("  --connect-timeout timeout in seconds to connect to the domain");
        System.out.println("  --noLineEditor    disable line editor in interactive mode");
    }

    /**
     * Flags are read from left to right; each flag that takes a value checks for it with
     * assertHasValue and then skips past it by advancing i.
     */
    public static void main(String[] args) {
        boolean pipedIn = false;
        boolean noJline = false;
        Reader inputReader = null;
        String broker = null;
        boolean enableTLS = false;
        String user = null;
        String password = null;
        String keyStore = null;
        String keyType = null;
        String keyPass = null;
        String database = null;
        String logLevel = null;
        String connectTimeoutProp = null;
        Properties props = System.getProperties();
        for (int i = 0; i < args.length; i++) {
            // "--" marks piped input: the shell is not interactive, but it echoes commands and
            // keeps its own error prefix rules.
            if (args[i].equals("--")) {
                pipedIn = true;
            } else if (args[i].equals("--noLineEditor")) {
                noJline = true;
            } else if (args[i].equals("--file")) {
                assertHasValue(args, i, "Missing file name for --file");
                // --file and --command both set inputReader, so whichever comes second is
                // rejected.
                if (inputReader != null) {
                    System.out.println("Cannot use both --file and --command");
                    System.exit(CODE_FAILED);
                }
                try {
                    inputReader = new FileReader(args[++i]);
                } catch (IOException ioe) {
                    System.out.println("Failed to read batch file: " + ioe.getMessage());
                    System.exit(CODE_FAILED);
                }
            } else if (args[i].equals("--command")) {
                assertHasValue(args, i, "Missing command string for --command");
                if (inputReader != null) {
                    System.out.println("Cannot use both --file and --command");
                    System.exit(CODE_FAILED);
                }
                inputReader = new StringReader(args[++i]);
            } else if (args[i].equals("--broker")) {
                assertHasValue(args, i, "Missing address for entry broker");
                i++;
                broker = args[i];
            } else if (args[i].equals("--tls")) {
                enableTLS = true;
            } else if (args[i].equals("--user")) {
                assertHasValue(args, i, "Missing domain user name");
                i++;
                user = args[i];
            } else if (args[i].equals("--password")) {
                assertHasValue(args, i, "Missing domain password");
                i++;
                password = args[i];
            } else if (args[i].equals("--keystore")) {
                assertHasValue(args, i, "Missing keystore file");
                i++;
                keyStore = args[i];
            }else if (args[i].equals("--database")) {
                assertHasValue(args, i, "Missing database name");
                i++;
                database = args[i];
            } else if (args[i].equals("--properties")) {
                assertHasValue(args, i, "Missing file name for --properties");
                Reader reader = null;
                try {
                    reader = new FileReader(args[++i]);
                    // props is the live system properties object, so the loaded keys become system
                    // properties and override any earlier values with the same names.
                    props.load(reader);
                } catch (IOException ioe) {
                    System.out.println("Failed to read properties file: " + ioe.getMessage());
                    System.exit(CODE_FAILED);
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException ioe) {
                        System.out.println("Failed to handle properties file: " + ioe.getMessage());
                        System.exit(CODE_FAILED);
                    }
                }
            } else if (args[i].equals("--help")) {
                printHelp();
                System.exit(0);
            } else if (args[i].equals("--version")) {
                System.out.print("BridaRix Manager build ");
                System.out.println("4.0-1");
                System.exit(0);
            } else if (args[i].equals("--log")) {
                assertHasValue(args, i, "Missing log level");
                i++;
                logLevel = args[i];
            } else if (args[i].equals("--connect-timeout")) {
                assertHasValue(args, i, "Missing connect timeout");
                i++;
                connectTimeoutProp = args[i];
            } else {
                System.out.println("Unknown flag: " + args[i]);
                System.out.println("");
                printHelp();
                System.exit(CODE_FAILED);
            }
        }

        // Command line flag over-writes logLevel from properties file
        if (logLevel == null && props.containsKey("log")) {
            logLevel = props.getProperty("log");
        }
        Logging.setupLogging(logLevel == null ? DEF_LOG_LEVEL.getName() : logLevel, NuoManager.class);

        // broker and password also fall back to properties, so they can be supplied through
        // --properties.
        if (broker == null && props.containsKey("broker")) {
            broker = props.getProperty("broker");
        }
        if (password == null && props.containsKey("password")) {
            password = props.getProperty("password");
        }
        if (broker == null && password == null) {
            System.out.println("Options --broker --password are required");
            printHelp();
            System.exit(CODE_FAILED);
        }

        // Default user
        if (user == null && props.containsKey("user")) {
            // User falls back first to the properties file, then to DEFAULT_USER.
            user = props.getProperty("user");
        }
        if (user == null) {
            user = DEFAULT_USER;
        }

        if (keyType == null) {
            // Only the key type and password have defaults here; the keystore path comes only from
            // --keystore.
            keyType = "PKCS12";
        }
        if (keyPass == null) {
            keyPass = props.getProperty("keyStorePassword", "changeit");
        }

        if (connectTimeoutProp != null) {
            // The timeout reaches the management context through the props object given to the
            // constructor.
            props.setProperty("connectTimeout", connectTimeoutProp);
        }

        final NuoManager manager;
        // Interactive only when input is the terminal: no "--" and no --file or --command.
        final boolean isInteractive = !pipedIn && inputReader == null;
        manager = new NuoManager(noJline, isInteractive, pipedIn, props);
        try {

                // --tls selects the keystore join; otherwise the user/password join is used.
                if (enableTLS)
                    manager.setInitialDomain(broker, keyStore, keyType, keyPass);
                else
                    manager.setInitialDomain(broker, user, password);

                if (isInteractive) {
                    // Printed only in interactive mode, after a successful join, from the entry
                    // broker of the joined domain.
                    Agent agent = manager.context.getCurrentDomain().getEntryBroker();
                    System.out.println("BridaRix host version: " + ShowOp.showVersion(agent));
                }
        } catch (Exception e) {
            // Any join failure prints a message to stderr and exits with getExitCode.
            exit("Domain entry failed", e);
        }
        try {
            if (database != null) {
                manager.setInitialDatabase(database);
            }
        } catch (Exception e) {
            exit("Failed to manage database", e);
        }

        if (inputReader == null) {
            // Standard input is used when no file or command string was given.
            inputReader = new InputStreamReader(System.in);
        }

        // Runs when the JVM is terminated while the loop is still reading (isRunning true), so
        // operations and the context are still shut down. isRunning is volatile because this hook
        // reads it on another thread.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                if (manager.isRunning) {
                    System.out.println("");
                    manager.shutdown();
                }
            }
        }));

        try {
            // With a nonzero code prompt(Reader) exits the JVM before the finally block runs; the
            // shutdown hook then performs the cleanup.
            manager.prompt(inputReader);
        } catch (IOException e) {
            // Ignore
        } finally {
            manager.shutdown();
        }
    }

    /**
     * Only a ManagerException carries its own exit code, such as CODE_TIMEOUT; everything else
     * maps to CODE_FAILED.
     */
    private static int getExitCode(Throwable e) {
        return e instanceof ManagerException ? ((ManagerException)e).getExitCode() : CODE_FAILED;
    }

    private static void exit(String msg, Throwable e) {
        System.err.println(AbstractOperation.buildErrorMsg(msg, e));
        System.exit(getExitCode(e));
    }

    /**
     * Checks that a value follows the flag at index i; for example with two arguments and i at 1,
     * nothing follows, so the help is printed and the JVM exits with CODE_FAILED.
     */
    private static void assertHasValue(String[] args, int i, String msg) {
        if (args.length <= i+1) {
            System.out.println(msg);
            printHelp();
            System.exit(CODE_FAILED);
        }
    }
}
