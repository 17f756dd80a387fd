/*
 * Lists, creates and removes alarm definitions in the current domain from command arguments. The
 * constructor builds one InputSpec list per command, and each command method passes its list to
 * getInputs to read named params. Creation first confirms the name is unused through findByName,
 * then resolves the entity filter against hosts or processes before building the AlarmDef. Create
 * and delete return the messages of IOException and IllegalArgumentException, and show returns
 * those of XmlException and IOException, instead of throwing them.
 */
package com.bridarix.manager;

import com.bridarix.impl.stats.AlarmDef;
import com.bridarix.impl.stats.AlarmDef.AggrFunc;
import com.bridarix.impl.stats.AlarmDef.AlarmAction;
import com.bridarix.impl.stats.AlarmDef.Dimension;
import com.bridarix.impl.stats.AlarmDef.EventType;
import com.bridarix.impl.stats.AlarmDef.Operator;
import com.bridarix.impl.stats.AlarmDef.Repeat;
import com.bridarix.impl.stats.AlarmDef.Severity;
import com.bridarix.impl.stats.AlarmDef.StatFunc;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Process;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AlarmActions extends AbstractOperation {

    /**
     * Each command's inputs, in the order they are declared; the same InputSpec objects for name,
     * dimension, severity and action are reused across lists.
     */
    private final List<InputSpec> createAlarmDefSpec = new ArrayList<>();
    private final List<InputSpec> createStatsAlarmDefSpec = new ArrayList<>();

    private final List<InputSpec> showAlarmDefSpecList = new ArrayList<>();
    private final List<InputSpec> deleteAlarmDefSpecList = new ArrayList<>();

    public AlarmActions(final ManagementContext context) {
        super("_alarms_", context);

        // Prompt labels list the enum constants through the list's toString. The third argument is
        // null for inputs the help strings show as required and empty for bracketed optional ones.
        InputSpec dim = new InputSpec("Dimension (" + new ArrayList(Arrays.asList(Dimension.values())), "dimension", null);
        InputSpec sev = new InputSpec("Severity " + new ArrayList(Arrays.asList(Severity.values())), "severity", "");
        InputSpec name = new InputSpec("Name", "name", null);
        InputSpec action = new InputSpec("Action " + new ArrayList(Arrays.asList(AlarmAction.values())), "action", "");

        this.createAlarmDefSpec.add(name);
        this.createAlarmDefSpec.add(new InputSpec("Description", "description", ""));
        // types() leaves StatAlert out of this label because metric alarms are built by
        // createMetricAlarmDefinition.
        this.createAlarmDefSpec.add(new InputSpec("EventType " + types(), "eventType", null));
        this.createAlarmDefSpec.add(dim);
        this.createAlarmDefSpec.add(new InputSpec("EntityFilter", "entityFilter", ""));
        this.createAlarmDefSpec.add(sev);
        this.createAlarmDefSpec.add(action);

        this.createStatsAlarmDefSpec.add(name);
        this.createStatsAlarmDefSpec.add(new InputSpec("Description", "description", ""));
        this.createStatsAlarmDefSpec.add(new InputSpec("MetricName", "metricName", null));
        this.createStatsAlarmDefSpec.add(dim);
        this.createStatsAlarmDefSpec.add(new InputSpec("EntityFilter", "entityFilter", ""));
        this.createStatsAlarmDefSpec.add(new InputSpec("AggregationFunction " + new ArrayList(Arrays.asList(AggrFunc.values())), "aggrFunc", null));
        this.createStatsAlarmDefSpec.add(new InputSpec("Operator " + new ArrayList(Arrays.asList(Operator.values())), "operator", null));
        this.createStatsAlarmDefSpec.add(new InputSpec("Threshold", "threshold", null));
        this.createStatsAlarmDefSpec.add(new InputSpec("Breach Duration (min)", "breachDuration", null));
        this.createStatsAlarmDefSpec.add(sev);
        this.createStatsAlarmDefSpec.add(action);

        this.showAlarmDefSpecList.add(new InputSpec("Name filter", "name", ""));
        this.showAlarmDefSpecList.add(new InputSpec("Dimension filter", "dimension", ""));
        this.showAlarmDefSpecList.add(new InputSpec("Event Type filter", "eventType", ""));

        this.deleteAlarmDefSpecList.add(name);
    }

    @Override
    public String getHelp() {
        // This operation has no generic dispatch; its commands are the public named methods below,
        // and their help comes from the static getters.
        throw new IllegalArgumentException("illegal operation");
    }

    @Override
    public String doAction(final String modifier, final Iterable<String> options) {
        throw new IllegalArgumentException("illegal operation");
    }

    public static String getShowHelp() {
        return "show alarmDefinitions [ $name ] [ $eventType ] [ $dimension ]\n";
    }

    public static String getCreateAlarmHelp() {
        return "create alarmDefinition event $name [ $description ] $eventType $dimension [ $entityFilter ] [ $action ] [ $severity ]\n";
    }

    public static String getCreateMetricAlarmHelp() {
        return "create alarmDefinition metric $name [ $description ] $metricName $dimension [ $entityFilter ] $aggrFunc $operator $threshold " +
                "$breachDuration [ $action ] [ $severity ]\n";
    }

    public static String getRemoveAlarmHelp() {
        return "remove alarmDefinition $name\n";
    }

    public String showAlarmDefinitions(final Iterable<String> args) {
        try {
            OperationParams params = getInputs(args, showAlarmDefSpecList);
            String value = params.getParam("dimension");
            // A missing filter becomes null. Enum names are matched exactly by valueOf, so an
            // unknown dimension or event type throws IllegalArgumentException.
            Dimension dim = value == null ? null : Dimension.valueOf(value);

            value = params.getParam("eventType");
            EventType type = value == null ? null : EventType.valueOf(value);

            StringBuilder b = new StringBuilder();
            // Copied into a new list so it can be sorted without changing the collection the
            // domain returned.
            final List<AlarmDef> alarms = new ArrayList<>(getContext().getCurrentDomain().getAlarmDefs(params.getParam("name"), type, dim));
            // Orders by name with String.compareTo, so the sort is case-sensitive and uppercase
            // letters sort before lowercase.
            Collections.sort(alarms, new Comparator<AlarmDef>() {
                @Override
                public int compare(final AlarmDef o1, final AlarmDef o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            b.append("\nAlarm Definitions (").append(alarms.size()).append("):\n");
            for (AlarmDef alarm : alarms) {
                // Each line shows the definition with its entity id in the printable form
                // MonitorOp produces for the current domain.
                String def = alarm.toString(MonitorOp.printableEntityId(getContext().getCurrentDomain(), alarm));
                b.append("  ").append(def).append("\n");
            }

            return b.toString();
        } catch (XmlException e) {
            return e.getMessage();
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    public String createAlarmDefinition(final Iterable<String> args) {
        try {
            OperationParams params = getInputs(args, createAlarmDefSpec);
            // Runs first so a blank or already used name is rejected before any enum parsing or
            // entity lookup.
            String name = assertNotExists(params);
            // Severity and action fall back to Warning and NotifyEvent when absent; an unknown
            // enum name throws IllegalArgumentException, which the catch below returns as the
            // message.
            AlarmDef def = new AlarmDef(name, params.getParam("description"), getSev(params), EventType.valueOf(params.getParam("eventType")),
                    Dimension.valueOf(params.getParam("dimension")), getEntityId(params), getAction(params));
            getContext().getCurrentDomain().createAlarmDef(def);

            return "\nCreated " + def.toString();
        } catch (IOException e) {
            return e.getMessage();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    public String createMetricAlarmDefinition(final Iterable<String> args) {
        try {
            OperationParams params = getInputs(args, createStatsAlarmDefSpec);
            String name = assertNotExists(params);
            String metricName = params.getParam("metricName");
            Preconditions.checkArgument(!StringUtils.isBlank(metricName), "metricName is blank");

            // Metric alarms always use EventType.StatAlert, StatFunc.last over 0 seconds and
            // Repeat.Reset. The operator is upper-cased before lookup, while the other enums must
            // match exactly. Threshold and breach duration are parsed as numbers, so "75.5" and
            // "5" give 75.5 and five minutes; a malformed number throws NumberFormatException, an
            // IllegalArgumentException, so it is returned as a message.
            AlarmDef def = new AlarmDef(name, params.getParam("description"), getSev(params), EventType.StatAlert, metricName,
                    AggrFunc.valueOf(params.getParam("aggrFunc")), Dimension.valueOf(params.getParam("dimension")),
                    getEntityId(params), StatFunc.last, 0, TimeUnit.SECONDS,
                    Operator.valueOf(params.getParam("operator").toUpperCase()),
                    Double.parseDouble(params.getParam("threshold")),
                    Integer.parseInt(params.getParam("breachDuration")), TimeUnit.MINUTES,
                    getAction(params), Repeat.Reset);
            getContext().getCurrentDomain().createAlarmDef(def);

            return "\nCreated " + def.toString();
        } catch (IOException e) {
            return e.getMessage();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    public String deleteAlarmDefinition(final Iterable<String> args) {
        try {
            OperationParams params = getInputs(args, deleteAlarmDefSpecList);
            String name = params.getParam("name");
            // The definition is fetched before deletion so it can still be printed afterwards; a
            // false result from deleteAlarmDef is reported as not deleted.
            AlarmDef delete = findByName(name);
            Preconditions.checkArgument(delete != null, name + " not found");
            Preconditions.checkArgument(getContext().getCurrentDomain().deleteAlarmDef(name), name + " not deleted");

            return "\nRemoved " + delete.toString();
        } catch (IOException e) {
            return e.getMessage();
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /**
     * Builds the EventType names shown in the event alarm prompt, without StatAlert.
     */
    private List<String> types() {
        List<String> types = new ArrayList<>();
        for (EventType t : EventType.values()) {
            types.add(t.name());
        }
        types.remove(EventType.StatAlert.name());
        return types;
    }

    /**
     * Resolves the entity filter by dimension: blank gives "*", Host gives the matching agent's
     * id, Node gives "agentId:pid", and any other dimension keeps the text unchanged.
     */
    private String getEntityId(final OperationParams params) {
        final String value = params.getParam("entityFilter");
        if (StringUtils.isBlank(value)) {
            return "*";
        }

        Dimension dim = Dimension.valueOf(params.getParam("dimension"));
        if (dim == Dimension.Host) {
            return lookupHost(value, dim).getId();
        } else if (dim == Dimension.Node) {
            return lookupProcess(value, dim);
        }

        return value;
    }

    /**
     * Tries lookupAgent first, then an exact id match among the domain's peers. Runtime and IO
     * errors during the search are swallowed, so every failure ends in the same cannot-find-host
     * IllegalArgumentException.
     */
    private Agent lookupHost(final String value, final Dimension dim) {
        try {
            Agent a = lookupAgent(value);
            if (a != null) {
                return a;
            }
            for (Agent peer : getContext().getCurrentDomain().getPeers()) {
                if (peer.getId().equals(value)) {
                    return peer;
                }
            }
        } catch (RuntimeException | IOException e) {
            // ignored
        }
        throw new IllegalArgumentException(String.format("cannot find host [%s] for dimension [%s]", value, dim.name()));
    }

    /**
     * Splits at the last colon, so "db1:48004:1234" gives host "db1:48004" and pid 1234, while
     * "db1:1234" gives host "db1". At least two characters must precede the colon. A failed host
     * lookup or a non-numeric pid is a RuntimeException and is replaced by the cannot-find-process
     * message, as is a host with no process of that pid.
     */
    private String lookupProcess(final String value, final Dimension dim) {
        try {
            int pos = value.lastIndexOf(":");
            Preconditions.checkArgument(pos > 1, "invalid process [%s]; use host[:port]:PID", value);
            String host = value.substring(0, pos);
            int pid = Integer.parseInt(value.substring(pos + 1, value.length()));
            Agent peer = lookupHost(host, dim);
            for (Process process : peer.getProcesses()) {
                if (process.getPid() == pid) {
                    // The result uses the resolved agent id rather than the host text typed,
                    // followed by a colon and the pid.
                    return peer.getId() + ":" + pid;
                }
            }
        } catch (RuntimeException e) {
            // ignored
        }
        throw new IllegalArgumentException(String.format("cannot find process [%s] for dimension [%s]", value, dim.name()));
    }

    private Severity getSev(final OperationParams params) {
        String value = params.getParam("severity");
        // Absent severity means Warning; a given value must match a Severity name exactly.
        return Severity.valueOf(value == null ? "Warning" : value);
    }

    private AlarmAction getAction(final OperationParams params) {
        String value = params.getParam("action");
        // Absent action means NotifyEvent; a given value must match an AlarmAction name exactly.
        return AlarmAction.valueOf(value == null ? "NotifyEvent" : value);
    }

    /**
     * A blank name is rejected before any domain call. Results are checked for an exact name
     * match, and no match returns null. Read errors are thrown as IOException.
     */
    private AlarmDef findByName(final String name) throws IOException {
        Preconditions.checkArgument(!StringUtils.isBlank(name), "alarm definition name is blank");
        try {
            for (AlarmDef a : getContext().getCurrentDomain().getAlarmDefs(name, null, null)) {
                if (a.getName().equals(name)) {
                    return a;
                }
            }
        } catch (XmlException e) {
            throw new IOException("Unable to read alarm definitions: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns the checked name so the caller builds the definition from the same value; findByName
     * rejects a blank name first.
     */
    private String assertNotExists(final OperationParams params) throws IOException {
        String name = params.getParam("name");
        Preconditions.checkArgument(findByName(name) == null, "exists: [%s]", name);
        return name;
    }
}
