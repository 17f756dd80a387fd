package com.bridarix.agent;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.IOException;

/**
 * A host certificate as the domain configuration keeps it under
 * {@code security/certificates/<stableId>}: a version, raised on every apply or revoke, and the
 * Base64 DER encoding of the X.509 certificate, or {@link #REVOKED} once revoked. The stored form
 * ({@link #toString()}) is {@code <version>:<certificate>}, for example {@code 2:MIIC...}.
 */
public class TLSCertificate {

    /**
     * Certificate text of a revoked entry.
     */
    public static final String REVOKED = "REVOKED";

    private final int version;

    private final String certificate;

    public TLSCertificate(int version, String certificate) {
        this.version = version;
        this.certificate = certificate;
    }

    /**
     * Parses the stored form written by {@link #toString()}.
     *
     * @throws IOException when the text is not {@code <version>:<certificate>}
     */
    public TLSCertificate(String encoded) throws IOException {
        int colon = encoded == null ? -1 : encoded.indexOf(':');
        if (colon < 0) {
            throw new IOException("Malformed certificate entry: " + encoded);
        }
        try {
            this.version = Integer.parseInt(encoded.substring(0, colon).trim());
        } catch (NumberFormatException e) {
            throw new IOException("Malformed certificate version in entry: " + encoded);
        }
        this.certificate = encoded.substring(colon + 1).trim();
    }

    public int getVersion() {
        return version;
    }

    /**
     * @return the Base64 certificate, or {@link #REVOKED}
     */
    String getCertificate() {
        return certificate;
    }

    boolean isRevoked() {
        return REVOKED.equals(certificate);
    }

    /**
     * Describes the certificate for a peer configuration file:
     * {@code <Peer Version="2">MIIC...</Peer>}; the caller adds the peer's {@code StableId}.
     */
    public Tag toPeerTag() {
        Tag tag = TagFactory.createTag("Peer");
        tag.addAttribute("Version", version);
        tag.setText(certificate);
        return tag;
    }

    /**
     * Two entries are equal when they carry the same certificate; the version only counts how
     * often the entry was replaced.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof TLSCertificate && certificate.equals(((TLSCertificate) other).certificate);
    }

    @Override
    public int hashCode() {
        return certificate.hashCode();
    }

    @Override
    public String toString() {
        return version + ":" + certificate;
    }
}
