package com.bridarix.stubs;

import java.io.IOException;

/**
 * The Account service of the stand-in: creates, removes and lists the domain administrators, the SRP users every
 * peer's port accepts. Create and Remove carry
 * {@code <Credentials Type="SRP"><Username>u</Username><Password>p</Password></Credentials>} (no Password for
 * Remove); ListAdministrators answers {@code <Administrators><Administrator AccountName="u"/>...</Administrators>}.
 */
final class AccountService {

    private final SimulatedDomain domain;

    AccountService(SimulatedDomain domain) {
        this.domain = domain;
    }

    void serve(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String action = request.get("Action", "");
        switch (action) {
            case "Create":
            case "Remove":
                connection.send(change(action.equals("Create"), request.findChild("Credentials")));
                break;
            case "ListAdministrators":
                Element administrators = new Element("Administrators");
                for (String user : domain.getAccountNames()) {
                    administrators.add("Administrator").set("AccountName", user);
                }
                connection.send(administrators);
                break;
            default:
                connection.send(Handshake.error("Unknown Account action " + action));
        }
    }

    /**
     * Creates an administrator (a new name only) or removes one (not the last: the domain would be left without
     * anyone who can join it).
     */
    private Element change(boolean create, Element credentials) {
        if (credentials == null || !credentials.get("Type", "").equals("SRP")) {
            return Handshake.error("Only SRP credentials are supported");
        }
        String user = text(credentials.findChild("Username"));
        String password = text(credentials.findChild("Password"));
        if (user == null || user.isBlank()) {
            return Handshake.error("Missing Username");
        }
        synchronized (domain) {
            if (create) {
                if (password == null || password.isEmpty()) {
                    return Handshake.error("Missing Password for administrator " + user);
                }
                if (domain.getAccountPassword(user) != null) {
                    return Handshake.error("Administrator " + user + " already exists");
                }
                domain.putAccount(user, password);
            } else {
                if (domain.getAccountPassword(user) == null) {
                    return Handshake.error("No administrator " + user);
                }
                if (domain.getAccountNames().size() == 1) {
                    return Handshake.error("Cannot remove " + user + ", the last administrator of the domain");
                }
                domain.removeAccount(user);
            }
        }
        return new Element("Success");
    }

    private static String text(Element element) {
        return element == null ? null : element.getText();
    }
}
