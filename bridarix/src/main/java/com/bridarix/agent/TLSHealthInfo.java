package com.bridarix.agent;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The TLS state one broker reports in its status, read from this element:
 *
 * <pre>
 * &lt;TLSHealthCheck StableId="b1" EnableTLS="true"&gt;
 *   &lt;Peer StableId="b1" Version="1"&gt;MIIC...&lt;/Peer&gt;   (one per certificate the broker holds)
 *   &lt;Error&gt;no key store&lt;/Error&gt;                   (one per readiness error; none = ready)
 * &lt;/TLSHealthCheck&gt;
 * </pre>
 *
 * {@code StableId} is required; {@code EnableTLS} defaults to false. A {@code Peer} element is the
 * {@link TLSCertificate#toPeerTag()} form plus the peer's {@code StableId}.
 */
public class TLSHealthInfo {

    /**
     * Stable id of the reporting broker.
     */
    public final String stableId;

    /**
     * Whether TLS is enabled on the reporting broker.
     */
    public final boolean enableTLS;

    /**
     * Certificate the broker holds for each peer's stable id, its own included.
     */
    public final Map<String, TLSCertificate> certMap;

    /**
     * Why the broker is not ready for TLS; empty when it is ready.
     */
    public final List<String> errorList;

    public TLSHealthInfo(Tag tag) throws XmlException {
        this.stableId = tag.getAttribute("StableId");
        this.enableTLS = tag.getBooleanAttribute("EnableTLS", false);
        Map<String, TLSCertificate> certs = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        for (Tag child : tag) {
            if (child.isNamed("Peer")) {
                String certificate = child.getText();
                if (certificate == null || certificate.isBlank()) {
                    throw new XmlException("Missing certificate in Peer of " + tag.getName());
                }
                certs.put(child.getAttribute("StableId"),
                        new TLSCertificate(child.getIntAttribute("Version"), certificate.trim()));
            } else if (child.isNamed("Error")) {
                errors.add(child.getText() == null ? "" : child.getText().trim());
            }
        }
        this.certMap = Collections.unmodifiableMap(certs);
        this.errorList = Collections.unmodifiableList(errors);
    }
}
