/*
 * Runs the "monitor" command: it attaches monitors for processes, host stats, domain stats, alarms
 * or raft state, prints what they report to the console, and keeps the calling thread waiting
 * until monitoring stops. doAction picks a private start method by modifier and then waits on this
 * object until the stopped flag is set. Per-process monitoring pairs a ServerMonitor with a
 * StatusListener that is also registered on the process's database, so the monitor is closed when
 * that process ends. Each connection listener's failed() and shutdown() set stopped under the same
 * lock that doAction waits on, which ends the command.
 */
package com.bridarix.manager;

import com.bridarix.impl.stats.Alarm;
import com.bridarix.impl.stats.AlarmDef;
import com.bridarix.impl.stats.AlarmWatch;
import com.bridarix.impl.stats.ProcessUsageSummary;
import com.bridarix.impl.util.NuoLogFormatter;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.DatabaseListener;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.entity.Process;
import com.bridarix.management.entity.ProcessListener;
import com.bridarix.management.impl.entity.AlarmMonitor;
import com.bridarix.management.impl.entity.DomainStatsMonitor;
import com.bridarix.management.impl.entity.MonitorAdapter;
import com.bridarix.management.impl.entity.RaftMonitor;
import com.bridarix.management.impl.entity.SecureSocketListener;
import com.bridarix.management.impl.entity.ServerMonitor;
import com.bridarix.management.impl.entity.StatsMonitor;
import com.bridarix.xml.Attribute;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * An operation for monitoring a domain, database, or process.
 */
public class MonitorOp extends AbstractOperation {

    // One per thread, as the monitors of several processes print on threads of their own.
    private final ThreadLocal<DateFormat> formatter = ThreadLocal.withInitial(DateFormat::getDateTimeInstance);
    /**
     * Inputs for "monitor process". Neither host nor pid has a default, so both are read with
     * getRequiredParam.
     */
    private final List<InputSpec> processSpecList = new ArrayList<InputSpec>();
    /**
     * Inputs for "monitor domain". When no stamped value is given, the default "no" is used.
     */
    private final List<InputSpec> formatSpecList = new ArrayList<InputSpec>();
    /**
     * When true, a StatusListener that closes its monitor also shuts down the whole operation.
     * Only monitorProcess(args) sets it, so monitoring one process ends with that process, while
     * domain and database monitoring keeps running after a single process ends.
     */
    private boolean bShutdownOpOnProcTerm = false;
    /**
     * Guarded by this object's lock. It is set by shutdown() and by each listener's failed(), and
     * cleared when doAction starts.
     */
    private boolean stopped = false;

    /**
     * The third InputSpec argument is the default value, and null means there is none.
     */
    public MonitorOp(final ManagementContext context) {
        super("monitor", context);
        processSpecList.add(new InputSpec("Host", "host", null));
        processSpecList.add(new InputSpec("Process ID", "pid", null));
        formatSpecList.add(new InputSpec("Stamped Yes/No", "stamped", "no"));
    }

    @Override
    public String getHelp() {
        // "domain2" and "raft" are accepted by doAction but are not listed here.
        return "monitor domain [ $stamped ]\n" + "monitor database {dbname}\n"
                + "monitor process $host $pid\n" + "monitor hosts\n"
                + "monitor alarms\n";
    }

    /**
     * Starts the monitors for the modifier and then blocks until stopped. An unknown modifier
     * throws before any waiting, so the caller is never left blocked.
     */
    @Override
    public String doAction(final String modifier, final Iterable<String> args) {
        if (getContext().isInteractive()) {
            throw new IllegalStateException("Interactive monitoring is not "
                    + "supported in this version");
        }
        // An earlier monitor command that ended leaves this set.
        synchronized (this) {
            stopped = false;
        }
        if (modifier.equals("domain")) {
            monitorDomain(args);
        } else if (modifier.equals("domain2")) {
            monitorDomain2(args);
        } else if (modifier.equals("database")) {
            monitorDatabase(args);
        } else if (modifier.equals("process")) {
            monitorProcess(args);
        } else if (modifier.equals("hosts")) {
            monitorHosts(args);
        } else if (modifier.equals("raft")) {
            monitorRaft(args);
        } else if (modifier.equals("alarms")) {
            monitorAlarms(args);
        } else {
            throw new IllegalArgumentException("Unknown target: " + modifier);
        }
        // Blocks the calling thread after the monitors start. It is released only by shutdown() or
        // by a listener's failed() notifying this object, even when that came first. The monitors
        // deliver output while this thread waits.
        synchronized (this) {
            try {
                while (!stopped) {
                    // The loop checks stopped again after each wake-up, so a spurious wake-up does
                    // not end monitoring.
                    wait();
                }
            } catch (InterruptedException ie) {
                throw new RuntimeException("Interrupted while monitoring");
            }
        }
        // All output has already gone to the console, so there is no result to return.
        return null;
    }

    @Override
    public synchronized void shutdown() {
        stopped = true;
        notify();
    }

    // ----------------------------------------------------------------------
    //
    // Private
    //
    // ----------------------------------------------------------------------

    private void monitorDomain(final Iterable<String> args) {
        // When the monitorDomainNew property is true, the stats-stream form handles the whole
        // request and the stamped input is never read.
        if (isTrue("monitorDomainNew")) {
            monitorDomain2(args);
            return;
        }

        OperationParams params = getInputs(args, formatSpecList);
        boolean isStamped = params.getBoolParam("stamped");

        // Monitors each process already running, with database names in the labels, because one
        // console shows every database.
        for (Database db : getContext().getCurrentDomain().getDatabases()) {
            for (Process p : db.getProcesses()) {
                try {
                    monitorProcess(p, true, isStamped);
                } catch (IOException ioe) {
                    throw buildException("Failed to monitor process", ioe);
                }
            }

            // subscribe to database events
            db.addProcessListener(new NewProcessListener(true, isStamped));
        }

        // subscribe to domain events
        getContext().getCurrentDomain().addDatabaseListener(
                new NewProcessListener(true, isStamped));
    }

    private void monitorDatabase(final Iterable<String> args) {
        // The database name is a positional argument. If no database of that name is found, the
        // command fails instead of waiting with nothing to monitor.
        OperationParams params = getInputs("database", args, null);
        Database db = getContext().getCurrentDomain().getDatabase(
                params.getRequiredParam("database"));
        if (db == null) {
            throw new IllegalArgumentException("A running database must be "
                    + "specified");
        }

        for (Process p : db.getProcesses()) {
            try {
                // Labels leave out the database name, since all output belongs to one database,
                // and lines are not stamped.
                monitorProcess(p, false, false);
            } catch (IOException ioe) {
                throw buildException("Failed to monitor process", ioe);
            }
        }

        // subscribe to database events
        db.addProcessListener(new NewProcessListener(false, false));
    }

    private void monitorProcess(final Iterable<String> args) {
        OperationParams params = this.getInputs(args, processSpecList);
        // Both the host and the pid are required. A pid that is not numeric fails when
        // getRequiredIntParam reads it.
        String host = params.getRequiredParam("host");
        int pid = params.getRequiredIntParam("pid");

        try {
            // look up the host
            Agent agent = lookupAgent(host);
            // Set before the monitor is created, so a process that ends right away already finds
            // the operation marked to shut down.
            setRequiresShutdown(true);
            monitorProcess(findProcess(agent, pid), false, false);
        } catch (IOException ioe) {
            throw buildException("Failed to monitor process", ioe);
        }
    }

    private void monitorProcess(final Process p, final boolean includeDbName,
            final boolean isStamped) throws IOException {
        // The process's own database is looked up by name to get the database that reports its
        // status changes and end.
        Database db = getContext().getCurrentDomain().getDatabase(
                p.getDbName());
        StatusListener statusListener = new StatusListener(p, includeDbName,
                isStamped);
        // subscribe to process events, closing the monitor on proc death
        db.addProcessListener(statusListener);
        // The listener receives the monitor after it is built, so closeMonitors can close it
        // later. Passing this operation lets the listener shut it down when requiresShutdown is
        // true.
        statusListener.registerCloseable(this,
                new ServerMonitor(p, statusListener));
    }

    private void monitorHosts(final Iterable<String> args) {
        // The arguments are ignored. Host stats come from the domain's entry broker.
        monitorHost(getContext().getCurrentDomain().getEntryBroker());
    }

    private void monitorHost(final Agent broker) {
        InetSocketAddress addr = new InetSocketAddress(broker.getAddress(),
                broker.getPort());
        try {
            // The DomainStatsMonitor path uses a listener that prints only host stats. The older
            // StatsMonitor delivers Stat tags to HostStatListener. The monitor object is not kept
            // here, and its output reaches the console only through the listener.
            if (isTrue("monitorDomainNew")) {
                new DomainStatsMonitor(addr, getContext().getCurrentIdentity(),
                        new NewDomainHostStatListener());
            } else {
                new StatsMonitor(addr, getContext().getCurrentIdentity(),
                        new HostStatListener());
            }
        } catch (IOException ioe) {
            throw buildException("Failed to monitor hosts", ioe);
        }
    }

    private void monitorAlarms(final Iterable<String> args) {
        // Alarms come through the entry broker, in the same way as domain stats.
        Agent broker = getContext().getCurrentDomain().getEntryBroker();
        monitorAlarms(new InetSocketAddress(broker.getAddress(), broker.getPort()),
                getContext().getCurrentIdentity());
    }

    private void monitorDomain2(final Iterable<String> args) {
        Agent broker = getContext().getCurrentDomain().getEntryBroker();
        InetSocketAddress addr = new InetSocketAddress(broker.getAddress(),
                broker.getPort());
        try {
            // A single stats stream from the entry broker carries host, process, database and
            // domain figures. NewDomainStatListener decides which of these are printed.
            new DomainStatsMonitor(addr, getContext().getCurrentIdentity(),
                    new NewDomainStatListener());
        } catch (IOException ioe) {
            throw buildException("Failed to monitor domain", ioe);
        }

        // start alarm listener
        if (isTrue("monitorDomainAlarm")) {
            // Alarms use the same broker address and identity as the stats stream.
            monitorAlarms(addr, getContext().getCurrentIdentity());
        }
    }

    private void monitorAlarms(final InetSocketAddress addr,
            final SecureSocketListener.SecureIdentity identity) {
        try {
            // Pretty alarm output needs alarmPretty to read "true", ignoring case. A missing
            // property gives false.
            new AlarmMonitor(addr, identity, new NewAlarmListener(getContext().getCurrentDomain(),
                Boolean.parseBoolean(getContext().getProperties().getProperty("alarmPretty"))));
        } catch (IOException ioe) {
            throw buildException("Failed to monitor alarms", ioe);
        }
    }

    /**
     * Returns true only for a non-blank property that Boolean.parseBoolean accepts. For example
     * "TRUE" gives true, while "yes" or a missing property gives false.
     */
    private boolean isTrue(final String propName) {
        String value = getContext().getProperties().getProperty(propName);
        return !StringUtils.isBlank(value) && Boolean.parseBoolean(value);
    }

    /**
     * Package-private, so the StatusListener reached through registerCloseable can read it.
     */
    void setRequiresShutdown(final boolean value) {
        bShutdownOpOnProcTerm = value;
    }

    boolean requiresShutdown() {
        return bShutdownOpOnProcTerm;
    }

    // ----------------------------------------------------------------------
    //
    // Inner Classes
    //
    // ----------------------------------------------------------------------

    private class HostStatListener implements StatsMonitor.StatsListener {

        @Override
        public void hostStatsUpdated(final String id, final Tag message) {
            Agent host = getContext().getCurrentDomain().getPeer(id);
            for (Tag statTag : message) {
                // Only children named Stat are printed. "Time" holds epoch milliseconds. A stat
                // named Load with text 3 prints as "<date> [ host ]: Load = 3".
                if (statTag.isNamed("Stat")) {
                    try {
                        Date date = new Date(statTag.getLongAttribute("Time"));
                        String msg = statTag.getAttribute("Name") + " = "
                                + statTag.getText();
                        System.out.println(formatter.get().format(date) + " [ "
                                + genString(host) + " ]: " + msg);
                    } catch (XmlException xmle) {
                        // A bad Stat tag is reported, and the loop goes on with the next one.
                        System.out.println("Invalid stat message: "
                                + xmle.getMessage());
                    }
                }
            }
        }

        @Override
        public void failed(final Throwable t) {
            // Losing the connection releases the thread waiting in doAction, which ends the
            // command.
            System.out.println("Connection to domain was lost");
            synchronized (MonitorOp.this) {
                stopped = true;
                MonitorOp.this.notify();
            }
        }
    }

    /**
     * Watches one process. It prints each status message from its ServerMonitor and closes that
     * monitor when the process ends or the monitor fails.
     */
    private class StatusListener extends MonitorAdapter implements
            ProcessListener {
        /**
         * statusReceived reads this label and processStatusUpdated replaces it. Being volatile, a
         * new label is seen by the thread that prints.
         */
        private volatile String label;
        private final boolean includeDbName;
        private final boolean isStamped;
        private final Process proc;
        /**
         * Built once per process and fed every status tag, so the printed summary covers all
         * messages received so far. The archive flag comes from the process type.
         */
        private final ProcessUsageSummary processUsageSummary;
        /**
         * Both are filled by registerCloseable and cleared by closeMonitors.
         */
        private Closeable closeable = null;
        private MonitorOp shutdownOp = null;

        StatusListener(final Process p, final boolean includeDbName,
                final boolean isStamped) {
            this.includeDbName = includeDbName;
            this.isStamped = isStamped;
            label = AbstractOperation.encodeProcess(p, includeDbName);
            proc = p;
            processUsageSummary = new ProcessUsageSummary(
                    p.getProcessType().isArchive());
        }

        public void registerCloseable(final MonitorOp op,
                final ServerMonitor monitor) {
            shutdownOp = op;
            closeable = monitor;
        }

        @Override
        public void statusReceived(final Tag tag) {
            try {
                // The summary is updated before printing, so the summary line already includes
                // this message.
                processUsageSummary.update(tag);
                // TreeMap sorts the attributes by name, and values are trimmed. Attributes B=" 2"
                // and A="1" print as "A = 1" and then "B = 2".
                Map<String, String> map = new TreeMap<String, String>();
                Iterator<Attribute> attrs = tag.getAttributes();
                while (attrs.hasNext()) {
                    Attribute attr = attrs.next();
                    map.put(attr.getName(), attr.getValue().trim());
                }
                if (isStamped) {
                    // One timestamp is taken per message, so every line of that message carries
                    // the same time.
                    String now = formatter.get().format(new Date());
                    System.out.println(
                            now + " " + label + " " + processUsageSummary.toString());
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        String out = now + " " + label + " " + entry.getKey()
                                + " = " + entry.getValue();
                        System.out.println(out);
                    }
                } else {
                    // Unstamped output is one block: a single date, then the label, the summary
                    // and one attribute per line.
                    StringBuilder builder = new StringBuilder(label).append(
                            "\n").append(processUsageSummary.toString()).append("\n");
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        builder.append(entry.getKey()).append(" = ").append(
                                entry.getValue()).append("\n");
                    }
                    System.out.println(formatter.get().format(new Date()) + " "
                            + builder.toString());
                }
            } catch (Exception e) {
                // Any failure while parsing or printing is reported, and the listener keeps
                // receiving messages.
                System.out.println("Invalid status message: " + e.getMessage());
            }
        }

        @Override
        public void processAvailable(final Process p) {
        }

        @Override
        public void processEnded(final Process p, final String name) {
            // The listener is registered on the whole database, so ends of other processes arrive
            // here too and must be ignored.
            if (proc.equals(p)) {
                closeMonitors();
            }
        }

        @Override
        public void monitorFailed(final Exception cause) {
            // A failed monitor is closed in the same way as an ended process, and may shut down
            // the operation.
            closeMonitors();
        }

        /**
         * Clearing shutdownOp makes this act at most once, even when both processEnded and
         * monitorFailed fire. The monitor is always closed, and the operation shuts down only
         * when it was marked to shut down with the process.
         */
        private synchronized void closeMonitors() {
            if (shutdownOp != null) {
                if (shutdownOp.requiresShutdown()) {
                    // Shutdown happens before the close, so the waiting thread is released even if
                    // close throws.
                    shutdownOp.shutdown();
                }
                shutdownOp = null;
                if (closeable != null) {
                    try {
                        closeable.close();
                    } catch (IOException e) {
                        // The monitor reference is still cleared after a failed close, so the
                        // close is never tried again.
                        e.printStackTrace();
                    }
                    closeable = null;
                }
            }
        }

        @Override
        public void processFailed(final Agent host, final String name) {
        }

        @Override
        public void processStatusUpdated(final Process p, final String status) {
            // Only this listener's process changes its label. The new status becomes part of the
            // label.
            if (proc.equals(p)) {
                label = AbstractOperation.encodeProcess(p, status,
                        includeDbName);
            }
        }

    }

    /**
     * Follows the domain as it changes. As a database listener it takes up databases that become
     * active, and as a process listener it takes up processes that appear in a database already
     * subscribed.
     */
    private class NewProcessListener implements ProcessListener,
            DatabaseListener {
        private final boolean includeDbName;
        private final boolean isStamped;

        public NewProcessListener(final boolean includeDbName,
                final boolean isStamped) {
            this.includeDbName = includeDbName;
            this.isStamped = isStamped;
        }

        @Override
        public void processAvailable(final Process p) {
            // Each process that appears gets its own ServerMonitor and StatusListener, with the
            // same label and stamp settings.
            monitor(p);
        }

        private void monitor(final Process p) {
            try {
                monitorProcess(p, includeDbName, isStamped);
            } catch (IOException e) {
                // The failure is thrown on the thread that delivered the event, not on the thread
                // waiting in doAction.
                throw buildException("Failed to monitor process", e);
            }
        }

        @Override
        public void processEnded(final Process p, final String name) {
        }

        @Override
        public void processFailed(final Agent host, final String name) {
        }

        @Override
        public void processStatusUpdated(final Process p, final String status) {
        }

        @Override
        public void databaseActive(final Database db) {
            // Does for a newly active database what monitorDomain does at start: it monitors the
            // current processes and then subscribes to future ones.
            for (Process p : db.getProcesses()) {
                monitor(p);
            }
            db.addProcessListener(this);
        }

        @Override
        public void databaseInactive(final Database database) {
        }
    }

    private class NewDomainStatListener implements
            DomainStatsMonitor.DomainStatsListener {
        /**
         * Stat text has the form "key=value;key=value".
         */
        private static final String KV_SEP = "=";
        private static final String SEP = ";";

        @Override
        public void hostStatsUpdated(final long time, final String id,
                final Tag statTag) {
            // Each kind of stat is printed only when its own property is true, so all four
            // categories can be switched on and off separately.
            if (isTrue("monitorHostStats")) {
                Agent host = getContext().getCurrentDomain().getPeer(id);
                print(time, "(OS)", genString(host),
                        format(fromCsv(statTag.getText())));
            }
        }

        @Override
        public void nodeStatsUpdated(final long time, final String id,
                final String db, final String pid, final Tag statTag) {
            if (isTrue("monitorDatabaseProcessStats")) {
                Agent host = getContext().getCurrentDomain().getPeer(id);
                // The label is "db:pid", and the entity is the host that runs the process.
                print(time, db + ":" + pid, genString(host),
                        format(fromCsv(statTag.getText())));
            }
        }

        @Override
        public void databaseStatsUpdated(final long time, final String db,
                final Tag statTag) {
            if (isTrue("monitorDomainAggregates")) {
                print(time, "(aggregate)", db,
                        format(fromCsv(statTag.getText())));
            }
        }

        @Override
        public void domainStatsUpdated(final long time, final Tag message) {
            if (isTrue("monitorDomainAggregates")) {
                // Domain aggregates are printed like database aggregates, with "domain" in place
                // of a database name.
                databaseStatsUpdated(time, "domain", message);
            }
        }

        @Override
        public void failed(final Throwable t) {
            System.out.println("Connection to domain was lost");
            synchronized (MonitorOp.this) {
                stopped = true;
                MonitorOp.this.notify();
            }
        }

        /**
         * Keys are sorted, and each pair starts on a new line. {mem=20.0, cpu=1.5} gives "\ncpu =
         * 1.5\nmem = 20.0", so the values begin below the header.
         */
        private String format(final Map<String, Double> data) {
            StringBuilder b = new StringBuilder();
            SortedSet<String> keys = new TreeSet<String>(data.keySet());
            for (String key : keys) {
                b.append("\n");
                b.append(key).append(" = ").append(data.get(key));
            }
            return b.toString();
        }

        private void print(final long time, final String label,
                final String entity, final String data) {
            try {
                // The trailing "\n" together with println leaves a blank line between records.
                System.out.println(formatter.get().format(new Date(time)) + " "
                        + label + " [ " + entity + " ]: " + data + "\n");
            } catch (RuntimeException e) {
                System.out.println("Invalid stat message: "
                        + e.getMessage());
            }
        }

        /**
         * "cpu=1.5;mem=20" becomes {cpu=1.5, mem=20.0}. StringTokenizer skips empty tokens, so
         * ";;" adds nothing, and an empty string gives an empty map. A later duplicate key
         * replaces the earlier one.
         */
        private Map<String, Double> fromCsv(final String csv) {
            Map<String, Double> data = new HashMap<String, Double>();
            StringTokenizer t = new StringTokenizer(csv, SEP);
            while (t.hasMoreElements()) {
                StringTokenizer kv = new StringTokenizer(
                        (String) t.nextElement(), KV_SEP);
                String stat = (String) kv.nextElement();
                double val = Double.parseDouble((String) kv.nextElement());
                data.put(stat, val);
            }
            return data;
        }
    }

    /**
     * The three non-host callbacks are replaced with no-ops, so "monitor hosts" prints only host
     * stats, and those only when monitorHostStats is true.
     */
    private class NewDomainHostStatListener extends NewDomainStatListener {
        @Override
        public void nodeStatsUpdated(final long time, final String id,
                final String db, final String pid, final Tag statTag) {
            // skip
        }

        @Override
        public void databaseStatsUpdated(final long time, final String db,
                final Tag statTag) {
            // skip
        }

        @Override
        public void domainStatsUpdated(final long time, final Tag message) {
            // skip
        }
    }

    private class NewAlarmListener implements AlarmMonitor.DomainAlarmListener {
        private final boolean isPrettyAlarm;
        private final Domain domain;

        public NewAlarmListener(Domain domain, final boolean isPrettyAlarm) {
            this.domain = domain;
            this.isPrettyAlarm = isPrettyAlarm;
        }

        @Override
        public void alarmReceived(final Tag message) {
            try {
                if ("AlarmWatch".equals(message.getName())) {
                    System.err.println(toString(new AlarmWatch(message)));
                }
                if ("Alarm".equals(message.getName())) {
                    System.err.println(toString(new Alarm(message)));
                }
            } catch (XmlException e) {
                System.out.println(String.format("invalid alarmReceived message: %s, %s",
                        e.getMessage(), message));
            }
        }

        @Override
        public void failed(final Throwable t) {
            // Like the stats listeners, losing the connection ends the whole monitor command.
            System.out.println("Connection to domain was lost");
            synchronized (MonitorOp.this) {
                stopped = true;
                MonitorOp.this.notify();
            }
        }

        /**
         * Without alarmPretty the alarm's own toString is used. Otherwise a signal time below zero
         * prints as "na", and DateFormat formats the long time as epoch milliseconds. The breach
         * value has two decimals.
         */
        public String toString(AlarmWatch watch) {
            if (!isPrettyAlarm) {
                return watch.toString();
            }
            return String.format("%s Stat Alarm [%s]:\n"
                            + "  Breach value: %.2f\n"
                            + "  Breach duration: %s\n"
                            + "  %s",
                    watch.getSignalTime() > -1 ? formatter.get().format(watch.getSignalTime()) : "na",
                    watch.getDef().getName(),
                    watch.getBreachValue(),
                    time(watch.getDef().getBreachDuration()),
                    watch.getDef().toString(printableEntityId(domain, watch.getDef())));
        }

        /**
         * Has the same layout as the watch form, but shows the event type and the user data in
         * place of the breach figures.
         */
        public String toString(Alarm alarm) {
            if (!isPrettyAlarm) {
                return alarm.toString();
            }
            return String.format("%s %s Alarm [%s]:\n"
                            + "  Details: %s\n"
                            + "  %s",
                    alarm.getSignalTime() > -1 ? formatter.get().format(alarm.getSignalTime()) : "na",
                    alarm.getDef().getEventType().name(),
                    alarm.getDef().getName(),
                    alarm.getUserData(),
                    alarm.getDef().toString(printableEntityId(domain, alarm.getDef())));
        }

        /**
         * Whole units, truncated by integer division. 60000 gives "60 sec", 90000 gives "1 min",
         * 3600000 gives "60 min" and 5400000 gives "1 hr".
         */
        private String time(final long ms) {
            long val;
            String unit;
            if (ms <= 60 * 1000) {
                val = ms / 1000;
                unit = "sec";
            } else if (ms <= 60 * 60 * 1000) {
                val = ms / 1000 / 60;
                unit = "min";
            } else {
               val = ms / 1000 / 60 / 60;
               unit = "hr";
            }
            return String.format("%d %s", val, unit);
        }
    }

    /**
     * Returns null when the definition names no host, or when that host is not a known peer of the
     * domain. Otherwise it returns the agent's display string.
     */
    public static String printableEntityId(Domain domain, AlarmDef def) {
        String host = def.getEntityAsHost();
        if (host != null) {
            Agent agent = domain.getPeer(host);
            if (agent != null) {
                return genString(agent);
            }
        }
        return null;
    }

    private void monitorRaft(final Iterable<String> args) {
        try {
            // The raft stream comes from the entry broker. Each message is printed as raw XML.
            new RaftMonitor(getAddr(getContext().getCurrentDomain()
                    .getEntryBroker()), getContext().getCurrentIdentity(),
                    new RaftListener());
        } catch (IOException ioe) {
            throw buildException("Failed to monitor raft", ioe);
        }
    }

    /**
     * Builds the same broker address that the other methods create inline.
     */
    InetSocketAddress getAddr(final Agent broker) {
        return new InetSocketAddress(broker.getAddress(), broker.getPort());
    }

    private class RaftListener implements RaftMonitor.RaftStatsListener {

        @Override
        public void domainStatsUpdated(final Tag message) {
            // The tag is printed as it is, after a log-style timestamp.
            System.out.println(NuoLogFormatter.now() + " " + message);
        }

        @Override
        public void failed(final Throwable t) {
            System.out.println("Connection to domain was lost");
            synchronized (MonitorOp.this) {
                // Ends the command when the raft connection is lost, in the same way as the other
                // listeners.
                stopped = true;
                MonitorOp.this.notify();
            }
        }
    }
}
