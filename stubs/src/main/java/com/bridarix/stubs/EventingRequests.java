package com.bridarix.stubs;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The request/response side of the stand-in's EventingService: alarm definitions (WriteAlarmDef, GetAlarmDefs,
 * DelAlarmDefs, kept in the domain as {@code <AlarmDef>} elements) and the catalogue of metric keys (GetMetricKeys),
 * those of the figures {@link StreamingService} reports.
 */
final class EventingRequests {

    /** Attributes every alarm definition has. */
    private static final String[] REQUIRED = {"name", "severity", "eventType", "dimension", "entityFilter", "action"};

    /** Attributes a metric (StatAlert) alarm definition has besides. */
    private static final String[] REQUIRED_STAT = {"metricName", "aggrFunc", "statFunc", "windowMs", "operator",
            "threshold", "breachDurationMs", "repeat"};

    /** Figures that only grow: totals since a process started. */
    private static final Set<String> COUNTERS = Set.of("Uptime", "Commits", "BytesSent", "BytesReceived");

    /** Figures that are amounts over the last reporting interval. */
    private static final Set<String> ABSOLUTES = Set.of("ArchiveWriteBytes", "ArchiveReadBytes");

    private final StandInBroker broker;

    private final SimulatedDomain domain;

    EventingRequests(StandInBroker broker) {
        this.broker = broker;
        this.domain = broker.getDomain();
    }

    /**
     * {@code <WriteAlarmDef putIfAbsent=".."><AlarmDef .../></WriteAlarmDef>}: stores the definition, unless
     * putIfAbsent and one of that name exists; the reply's {@code updated} says whether it was stored.
     */
    void writeAlarmDef(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        Element write = request.findChild("WriteAlarmDef");
        Element alarmDef = write.findChild("AlarmDef");
        if (alarmDef == null) {
            connection.send(Handshake.error("WriteAlarmDef without AlarmDef"));
            return;
        }
        String missing = missingAttribute(alarmDef);
        if (missing != null) {
            connection.send(Handshake.error("AlarmDef without " + missing));
            return;
        }
        boolean putIfAbsent = Boolean.parseBoolean(write.get("putIfAbsent", "false"));
        connection.send(new Element("Response").set("updated", domain.putAlarmDefinition(alarmDef, putIfAbsent)));
    }

    private static String missingAttribute(Element alarmDef) {
        for (String attribute : REQUIRED) {
            if (alarmDef.get(attribute, "").isBlank()) {
                return attribute;
            }
        }
        if (alarmDef.get("eventType").equals("StatAlert")) {
            for (String attribute : REQUIRED_STAT) {
                if (alarmDef.get(attribute, "").isBlank()) {
                    return attribute;
                }
            }
        }
        return null;
    }

    /**
     * {@code <GetAlarmDefs [nameFilter=regex] [eventType=..] [dimension=..]/>}: the definitions whose name matches
     * the whole regular expression and whose event type and dimension are those given, in
     * {@code <Response><alarmDefs>...</alarmDefs></Response>}.
     */
    void getAlarmDefs(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        Element get = request.findChild("GetAlarmDefs");
        Pattern nameFilter;
        try {
            nameFilter = get.get("nameFilter") == null ? null : Pattern.compile(get.get("nameFilter"));
        } catch (PatternSyntaxException e) {
            connection.send(Handshake.error("Bad nameFilter: " + e.getDescription()));
            return;
        }
        String eventType = get.get("eventType");
        String dimension = get.get("dimension");
        Element response = new Element("Response");
        Element alarmDefs = response.add("alarmDefs");
        for (Element alarmDef : domain.getAlarmDefinitions()) {
            if ((nameFilter == null || nameFilter.matcher(alarmDef.get("name")).matches())
                    && (eventType == null || eventType.equals(alarmDef.get("eventType")))
                    && (dimension == null || dimension.equals(alarmDef.get("dimension")))) {
                alarmDefs.add(alarmDef);
            }
        }
        connection.send(response);
    }

    /**
     * {@code <DelAlarmDefs name=".."/>}: removes the definition of that name; the reply's {@code deleted} says
     * whether there was one.
     */
    void delAlarmDefs(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String name = request.findChild("DelAlarmDefs").get("name", "");
        connection.send(new Element("Response").set("deleted", domain.removeAlarmDefinition(name)));
    }

    /**
     * GetMetricKeys [KeyRegex]: the keys of the figures the stand-in's streams report now for the domain, its
     * databases, hosts and processes (those metric alarms watch), the ones that match the whole regular expression,
     * as {@code <Response><Metrics><Metric Key="k">TYPE</Metric>...</Metrics></Response>} sorted by key. Totals that
     * only grow are COUNTERs, amounts per reporting interval ABSOLUTE, the rest GAUGEs.
     */
    void getMetricKeys(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        Pattern keyRegex;
        try {
            keyRegex = Pattern.compile(request.get("KeyRegex", ".*"));
        } catch (PatternSyntaxException e) {
            connection.send(Handshake.error("Bad KeyRegex: " + e.getDescription()));
            return;
        }
        StreamingService streaming = broker.getStreaming();
        long now = System.currentTimeMillis();
        Set<String> keys = new TreeSet<>(streaming.domainFigures(now).keySet());
        for (String database : streaming.databases()) {
            keys.addAll(streaming.databaseFigures(database, now).keySet());
        }
        for (SimulatedDomain.Peer host : domain.getPeers()) {
            keys.addAll(streaming.hostFigures(host, now).keySet());
        }
        for (SimulatedDomain.Process process : domain.getProcesses()) {
            keys.addAll(streaming.processFigures(process, now).keySet());
        }
        Element response = new Element("Response");
        Element metrics = response.add("Metrics");
        for (String key : keys) {
            if (keyRegex.matcher(key).matches()) {
                String type = COUNTERS.contains(key) ? "COUNTER" : ABSOLUTES.contains(key) ? "ABSOLUTE" : "GAUGE";
                metrics.add("Metric").set("Key", key).setText(type);
            }
        }
        connection.send(response);
    }
}
