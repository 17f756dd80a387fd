package com.bridarix.stubs;

import java.io.IOException;

/**
 * The License service of the stand-in: the domain runs under the free Community edition. There is no licence
 * server here, so every licence offered is refused; clearing the licence returns the domain to the free edition.
 */
final class LicenseService {

    private final SimulatedDomain domain;

    LicenseService(SimulatedDomain domain) {
        this.domain = domain;
    }

    void serve(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String action = request.get("Action", "");
        switch (action) {
            case "GetCurrentLicense":
            case "ClearLicense":
                connection.send(freeEdition());
                break;
            case "ApplyLicense":
                connection.send(Handshake.error("License refused: no license server is available to "
                        + domain.getName() + ", which runs under the free Community edition"));
                break;
            default:
                connection.send(Handshake.error("Unknown License action " + action));
        }
    }

    private static Element freeEdition() {
        return new Element("License").set("Type", "COMMUNITY").set("Id", "community").set("AllowedHosts", 0)
                .set("Free", true);
    }
}
