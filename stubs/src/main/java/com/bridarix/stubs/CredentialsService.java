package com.bridarix.stubs;

import java.io.IOException;

/**
 * Manager/GetDatabaseCredentials on a peer's port of the stand-in: the password a database's processes accept for the
 * user {@value StandInBroker#PROCESS_USER}, which the manager needs to connect to a process's own port.
 */
final class CredentialsService {

    private final SimulatedDomain domain;

    CredentialsService(SimulatedDomain domain) {
        this.domain = domain;
    }

    void serve(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String database = request.get("Database");
        String password = database == null ? null : domain.getDatabasePassword(database);
        if (password == null) {
            connection.send(Handshake.error("Unknown database " + database));
            return;
        }
        Element response = new Element("Response");
        response.add("Password").setText(password);
        connection.send(response);
    }
}
