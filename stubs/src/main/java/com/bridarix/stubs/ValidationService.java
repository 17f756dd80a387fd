package com.bridarix.stubs;

import java.io.IOException;
import java.util.List;

/**
 * ChorusManagement Validate in the stand-in: a database checks that its processes agree on its atoms. The reply is
 * {@code <ManagementResponse><ChorusActionStarted Action="Validate" Database=../></ManagementResponse>}; the
 * validation then runs, and each process logs it in the category validate on its Monitor connections. For each
 * system atom of the database (the master catalog, the database and its schema, ids 1 to 3 of catalog 1) one
 * process, the atoms taking turns among the processes, asks the others and logs
 * <pre>
 * TYPE ID/1: validation request sent to N peers
 * TYPE ID/1: validation succeeded from node K        (a RUNNING or QUIESCED peer)
 * TYPE ID/1: validation failed: node K is STATE      (a peer still joining)
 * </pre>
 * and a moment later the first process logs {@code Database DB: validate complete}.
 */
final class ValidationService {

    /** The atoms every database has: type and id, in catalog 1. */
    private static final String[] ATOM_TYPES = {"MasterCatalog", "Database", "Schema"};

    private static final String CATEGORY = "validate";

    private final StandInBroker broker;

    private final SimulatedDomain domain;

    ValidationService(StandInBroker broker) {
        this.broker = broker;
        this.domain = broker.getDomain();
    }

    void validate(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String database = request.get("Database", "");
        if (domain.processesOf(database).isEmpty()) {
            connection.send(Handshake.error("Database " + database + " is not running"));
            return;
        }
        Element response = new Element("ManagementResponse");
        response.add("ChorusActionStarted").set("Action", "Validate").set("Database", database);
        connection.send(response);
        broker.later(DatabaseProcesses.STEP_MILLIS, () -> {
            List<SimulatedDomain.Process> processes = domain.processesOf(database);
            for (int atom = 0; atom < ATOM_TYPES.length && !processes.isEmpty(); atom++) {
                SimulatedDomain.Process chairman = processes.get(atom % processes.size());
                String key = ATOM_TYPES[atom] + " " + (atom + 1) + "/1: ";
                log(chairman, key + "validation request sent to " + (processes.size() - 1) + " peers");
                for (SimulatedDomain.Process other : processes) {
                    if (other == chairman) {
                        continue;
                    }
                    String state = other.state;
                    log(chairman, key + (state.equals("RUNNING") || state.equals("QUIESCED")
                            ? "validation succeeded from node " + other.nodeId
                            : "validation failed: node " + other.nodeId + " is " + state));
                }
            }
            broker.later(DatabaseProcesses.STEP_MILLIS, () -> {
                if (!processes.isEmpty()) {
                    log(processes.get(0), "Database " + database + ": validate complete");
                }
            });
        });
    }

    private void log(SimulatedDomain.Process process, String text) {
        broker.getProcessMonitor().log(process, CATEGORY, text);
    }

}
