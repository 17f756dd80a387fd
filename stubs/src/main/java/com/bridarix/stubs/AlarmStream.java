package com.bridarix.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The alarms of the stand-in's eventing service, from the alarm definitions the domain keeps. At each beat of the
 * broker a metric definition (StatAlert) is checked against the figures of the entities it watches: while the
 * value breaches the threshold it is watched (an {@code AlarmWatch}), and once the breach has lasted its breach
 * duration the alarm is raised, again only after the value has come back. Event definitions raise an alarm when
 * a process exits (ProcessExit) or a peer leaves (BrokerExit). Alarms of definitions with the action NotifyEvent go
 * to the eventing monitors; LogEvent ones only to the stand-in's log.
 */
final class AlarmStream {

    private static final Logger logger = Logger.getLogger(AlarmStream.class.getName());

    /** A metric definition in breach: since when, and whether its alarm was raised. */
    private static final class Watch {
        final long since;
        double value;
        boolean raised;

        Watch(long since) {
            this.since = since;
        }
    }

    private final SimulatedDomain domain;

    private final StreamingService streams;

    /** The alarms raised for the eventing monitors, oldest first. */
    private final List<Element> raised = new ArrayList<>();

    /** The metric definitions in breach, by name. */
    private final Map<String, Watch> watches = new LinkedHashMap<>();

    /** The definitions as of the last check, by name. */
    private final Map<String, Element> definitions = new LinkedHashMap<>();

    private long lastId;

    AlarmStream(SimulatedDomain domain, StreamingService streams) {
        this.domain = domain;
        this.streams = streams;
    }

    /**
     * Checks every definition at the time given, with the processes and peers that have gone since the last
     * check.
     */
    synchronized void check(long now, List<SimulatedDomain.Process> endedProcesses,
            List<SimulatedDomain.Peer> endedPeers) {
        definitions.clear();
        for (Element definition : domain.getAlarmDefinitions()) {
            definitions.put(definition.get("name"), definition);
        }
        watches.keySet().retainAll(definitions.keySet());
        for (Element definition : definitions.values()) {
            String eventType = definition.get("eventType", "");
            if (eventType.equals("StatAlert")) {
                checkMetric(definition, now);
            } else if (eventType.equals("ProcessExit")) {
                for (SimulatedDomain.Process process : endedProcesses) {
                    if (matches(definition, process.database, process.host.agentId,
                            process.host.agentId + ":" + process.pid)) {
                        raise(definition, now, process.type + " process " + process.pid + " of database "
                                + process.database + " on host " + process.host.agentId + " exited");
                    }
                }
            } else if (eventType.equals("BrokerExit")) {
                for (SimulatedDomain.Peer peer : endedPeers) {
                    if (matches(definition, null, peer.agentId, null)) {
                        raise(definition, now, peer.getRole().toLowerCase() + " " + peer.agentId + " at "
                                + peer.getAddressPort() + " left the domain");
                    }
                }
            }
        }
    }

    /**
     * Whether an entity of the definition's dimension passes its filter: "*" passes all of them, else the
     * database name, the host's agent id or "agentId:pid" of a process must be the filter.
     */
    private static boolean matches(Element definition, String database, String agentId, String node) {
        String filter = definition.get("entityFilter", "*");
        String entity;
        switch (definition.get("dimension", "")) {
            case "Domain":
                return true;
            case "Database":
                entity = database;
                break;
            case "Host":
                entity = agentId;
                break;
            case "Node":
                entity = node;
                break;
            default:
                return false;
        }
        return entity != null && (filter.equals("*") || filter.equals(entity));
    }

    private void checkMetric(Element definition, long now) {
        String name = definition.get("name");
        Double value = aggregate(definition, metricValues(definition, now));
        boolean breach = value != null && breaches(definition.get("operator", ""), value,
                number(definition.get("threshold")));
        if (!breach) {
            watches.remove(name);
            return;
        }
        Watch watch = watches.computeIfAbsent(name, key -> new Watch(now));
        watch.value = value;
        long breachDuration = (long) number(definition.get("breachDurationMs"));
        if (!watch.raised && now - watch.since >= breachDuration) {
            watch.raised = true;
            raise(definition, now, definition.get("metricName") + " = " + value + " is " + definition.get("operator")
                    + " " + definition.get("threshold") + " since " + watch.since);
        }
    }

    /**
     * The values of the definition's metric on the entities of its dimension that pass its filter, as the streams
     * report them; an entity without that figure is left out.
     */
    private List<Double> metricValues(Element definition, long now) {
        String metric = definition.get("metricName", "");
        List<Map<String, Number>> figures = new ArrayList<>();
        switch (definition.get("dimension", "")) {
            case "Domain":
                figures.add(streams.domainFigures(now));
                break;
            case "Database":
                for (String database : streams.databases()) {
                    if (matches(definition, database, null, null)) {
                        figures.add(streams.databaseFigures(database, now));
                    }
                }
                break;
            case "Host":
                for (SimulatedDomain.Peer peer : domain.getPeers()) {
                    if (matches(definition, null, peer.agentId, null)) {
                        figures.add(streams.hostFigures(peer, now));
                    }
                }
                break;
            case "Node":
                for (SimulatedDomain.Process process : domain.getProcesses()) {
                    if (matches(definition, null, null, process.host.agentId + ":" + process.pid)) {
                        figures.add(streams.processFigures(process, now));
                    }
                }
                break;
            default:
                break;
        }
        List<Double> values = new ArrayList<>();
        for (Map<String, Number> entity : figures) {
            Number value = entity.get(metric);
            if (value != null) {
                values.add(value.doubleValue());
            }
        }
        return values;
    }

    /**
     * The values combined by the definition's aggrFunc, or null when there are none.
     */
    private static Double aggregate(Element definition, List<Double> values) {
        if (values.isEmpty()) {
            return null;
        }
        double sum = 0;
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (double value : values) {
            sum += value;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        switch (definition.get("aggrFunc", "")) {
            case "sum":
                return sum;
            case "min":
                return min;
            case "max":
                return max;
            case "avg":
                return sum / values.size();
            default:
                return null;
        }
    }

    private static boolean breaches(String operator, double value, double threshold) {
        switch (operator) {
            case "GT":
                return value > threshold;
            case "GE":
                return value >= threshold;
            case "LT":
                return value < threshold;
            case "LE":
                return value <= threshold;
            case "EQ":
                return value == threshold;
            case "NE":
                return value != threshold;
            default:
                return false;
        }
    }

    private static double number(String text) {
        try {
            return text == null ? 0 : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void raise(Element definition, long now, String details) {
        Element alarm = new Element("Alarm").set("id", ++lastId).set("signalTime", now);
        alarm.add(definition);
        alarm.add("UserData").setText(details);
        if (definition.get("action", "NotifyEvent").equals("NotifyEvent")) {
            raised.add(alarm);
        } else {
            logger.info("alarm " + definition.get("name") + ": " + details);
        }
    }

    /**
     * How many alarms have been raised for the eventing monitors so far.
     */
    synchronized int raisedCount() {
        return raised.size();
    }

    /**
     * Adds to a Statistics2 message the watches in breach whose alarm is not raised yet, and the alarms raised
     * from the given count on; returns the count of alarms raised so far.
     */
    synchronized int addTo(Element statistics, int from) {
        for (Map.Entry<String, Watch> entry : watches.entrySet()) {
            Watch watch = entry.getValue();
            Element definition = definitions.get(entry.getKey());
            if (!watch.raised && definition != null && definition.get("action", "NotifyEvent").equals(
                    "NotifyEvent")) {
                statistics.add("AlarmWatch").set("signalTime", watch.since).set("breachValue", watch.value)
                        .add(definition);
            }
        }
        for (Element alarm : raised.subList(Math.min(from, raised.size()), raised.size())) {
            statistics.add(alarm);
        }
        return raised.size();
    }
}
