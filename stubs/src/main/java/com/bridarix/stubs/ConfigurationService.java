package com.bridarix.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Map;

/**
 * The Configuration service of the stand-in, over the domain configuration map: Set/Get act on the key
 * {@code configuration/NAME}, SetConfig/GetConfig/GetConfigs/SetConfigs on the full key. Host certificates live under
 * {@code security/certificates/STABLEID} as {@code VERSION:BASE64} (or {@code VERSION:REVOKED}); the TLS health
 * check in the domain monitor's Status reports the ones the broker holds.
 */
final class ConfigurationService {

    /** The key prefix the Set and Get actions put before a name. */
    static final String CONFIGURATION_PREFIX = "configuration/";

    /** The key prefix of host certificates. */
    static final String CERTIFICATES_PREFIX = "security/certificates/";

    /** The GetConfigs prefix that asks for every key. */
    private static final String ALL = "___all___";

    private static final String REVOKED = "REVOKED";

    private final SimulatedDomain domain;

    ConfigurationService(SimulatedDomain domain) {
        this.domain = domain;
    }

    /**
     * Set Name=K (text = value, no text = remove) on configuration/K.
     */
    void set(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String name = request.get("Name");
        if (isBlank(name)) {
            connection.send(Handshake.error("Missing Name"));
            return;
        }
        domain.setConfiguration(CONFIGURATION_PREFIX + name, request.getText());
        connection.send(new Element("Success"));
    }

    /**
     * Get Name=K: the value of configuration/K as the reply's text, none when it is not set.
     */
    void get(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String name = request.get("Name");
        if (isBlank(name)) {
            connection.send(Handshake.error("Missing Name"));
            return;
        }
        connection.send(value(name, domain.getConfiguration(CONFIGURATION_PREFIX + name)));
    }

    /**
     * SetConfig Name=K (text = value, no text = remove).
     */
    void setConfig(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String name = request.get("Name");
        if (isBlank(name)) {
            connection.send(Handshake.error("Missing Name"));
            return;
        }
        domain.setConfiguration(name, request.getText());
        connection.send(new Element("Success"));
    }

    /**
     * GetConfig Name=K: the value as the reply's text, none when it is not set.
     */
    void getConfig(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String name = request.get("Name");
        if (isBlank(name)) {
            connection.send(Handshake.error("Missing Name"));
            return;
        }
        connection.send(value(name, domain.getConfiguration(name)));
    }

    /**
     * GetConfigs Prefix=P: every key that starts with P (every key for ___all___), as
     * {@code <Configurations><Configuration Key="k">v</Configuration>...</Configurations>}.
     */
    void getConfigs(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        String prefix = request.get("Prefix");
        if (prefix == null) {
            connection.send(Handshake.error("Missing Prefix"));
            return;
        }
        Element configurations = new Element("Configurations");
        for (Map.Entry<String, String> entry : domain.getConfigurations(ALL.equals(prefix) ? "" : prefix).entrySet()) {
            configurations.add("Configuration").set("Key", entry.getKey()).setText(entry.getValue());
        }
        connection.send(configurations);
    }

    /**
     * SetConfigs PutIfAbsent=bool with {@code <Configurations><Configuration Key="k">v</Configuration>...}: writes each
     * entry (with PutIfAbsent only keys not set yet; an entry without text removes its key) and answers with the
     * number of keys whose value changed in Updated.
     */
    void setConfigs(SimulatedDomain.Peer peer, Element request, Connection connection) throws IOException {
        Element configurations = request.findChild("Configurations");
        if (configurations == null) {
            connection.send(Handshake.error("Missing Configurations"));
            return;
        }
        for (Element entry : configurations.getChildren()) {
            if (isBlank(entry.get("Key"))) {
                connection.send(Handshake.error("Configuration without Key in SetConfigs"));
                return;
            }
        }
        boolean putIfAbsent = Boolean.parseBoolean(request.get("PutIfAbsent", "false"));
        int updated = 0;
        synchronized (domain) {
            for (Element entry : configurations.getChildren()) {
                String key = entry.get("Key");
                if (putIfAbsent && domain.getConfiguration(key) != null) {
                    continue;
                }
                if (domain.setConfiguration(key, entry.getText())) {
                    updated++;
                }
            }
        }
        connection.send(new Element("Success").set("Updated", updated));
    }

    private static Element value(String name, String value) {
        return new Element("Configuration").set("Name", name).setText(value);
    }

    static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    /**
     * The TLS health check of a broker for its Status: whether it speaks TLS, the host certificates it holds
     * (those in the domain configuration that are not revoked), and why it is not ready for TLS: no keystore, or a
     * certificate entry that is not a version and an X.509 certificate.
     */
    static Element tlsHealthCheck(SimulatedDomain domain, SimulatedDomain.Peer broker) {
        synchronized (domain) {
            Element check = new Element("TLSHealthCheck")
                    .set("StableId", broker.stableId)
                    .set("EnableTLS", domain.isTlsEnabled());
            if (!domain.isTlsEnabled()) {
                check.add("Error").setText("TLS is not enabled: the broker has no key store");
            }
            for (Map.Entry<String, String> entry : domain.getConfigurations(CERTIFICATES_PREFIX).entrySet()) {
                String stableId = entry.getKey().substring(CERTIFICATES_PREFIX.length());
                String value = entry.getValue();
                int colon = value.indexOf(':');
                String version = colon < 0 ? "" : value.substring(0, colon).trim();
                String certificate = colon < 0 ? "" : value.substring(colon + 1).trim();
                if (!version.matches("\\d{1,9}")) {
                    check.add("Error").setText("Malformed certificate entry for stableId " + stableId);
                } else if (!certificate.equals(REVOKED)) {
                    if (isCertificate(certificate)) {
                        check.add("Peer").set("StableId", stableId).set("Version", version).setText(certificate);
                    } else {
                        check.add("Error").setText("Certificate of stableId " + stableId
                                + " is not a Base64 X.509 certificate");
                    }
                }
            }
            return check;
        }
    }

    private static boolean isCertificate(String base64) {
        try {
            CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
            return true;
        } catch (CertificateException | IllegalArgumentException e) {
            return false;
        }
    }
}
