/*
 * Follows validation of atoms across a set of processes by parsing the log lines that one monitor
 * per process delivers to this listener. The constructor attaches the monitors and blocks until as
 * many "log listener" net lines as processes arrive, or the timeout passes. Lines shaped "<type>
 * <id>/<catalog>: text" update a per-key AtomStatus that counts expected peers and responses and
 * keeps messages. The await method then polls under this object's lock until a "validate complete"
 * line, a timeout, or a stable all-done state. Afterwards hasErrors and toXML summarise the
 * result.
 */
package com.bridarix.manager.validate;

import com.bridarix.management.impl.entity.MonitorAdapter;
import com.bridarix.management.impl.entity.ServerMonitor;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ValidationWaiter extends MonitorAdapter {

    /**
     * Keyed by the "id/catalog" header; entries are created lazily by getAtomStatus.
     */
    private final Map<String, AtomStatus> validation;
    /**
     * Counted down once per net line starting with "monitor: log listener".
     */
    private final CountDownLatch latch;
    private Set<String> ignoredTypes = new HashSet<String>();
    /**
     * When true, toXML still lists failing atoms of ignored types; hasErrors skips them either
     * way.
     */
    private boolean ignoredReport = true;
    private boolean validateComplete = false;
    /**
     * Raised only by "validation failed" lines, so it gates the per-atom scan in hasErrors.
     */
    private int errorCount = 0;
    private boolean monitorFailed = false;

    public ValidationWaiter(Set<com.bridarix.management.entity.Process> processes, long timeout)
            throws IOException, InterruptedException {
        validation = new HashMap<String, AtomStatus>();
        latch = new CountDownLatch(processes.size());

        for (com.bridarix.management.entity.Process p : processes) {
            ServerMonitor m = new ServerMonitor(p, this);
            m.enableLogging("info,warn,error,net,validate");
        }
        // The await result is not checked, so the constructor returns after the timeout whether or
        // not every listener reported.
        latch.await(timeout, TimeUnit.MILLISECONDS);
    }

    public void ignoreAtomType(String type) {
        ignoredTypes.add(type);
    }

    public void reportIgnored(boolean flag) {
        ignoredReport = flag;
    }

    /**
     * Returns false only when millis elapse. A second exit is when isDone holds and the atom count
     * matches the last done check. The retries counter is never reset, so it needs 32 such
     * matching checks in total, about 3s at 100 ms per wait.
     */
    public synchronized boolean await(long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        boolean timeout = false;
        int atoms = -1;
        int retries = 0;

        while (!validateComplete) {
            if (System.currentTimeMillis() - start > millis) {
                timeout = true;
                break;
            }
            if (isDone()) {
                if (atoms == validation.size() && retries++ > 30) { // 3s
                    break;
                }
                atoms = validation.size();
            }
            // Waiting releases the lock, letting log threads update state; AtomStatus notify calls
            // wake this early.
            wait(100);
        }

        return !timeout;
    }

    /**
     * Synchronized so two log lines for the same key share one entry.
     */
    private synchronized AtomStatus getAtomStatus(String type, String key) {
        AtomStatus status = validation.get(key);

        if (status == null) {
            status = new AtomStatus(type, key);
            validation.put(key, status);
        }

        return status;
    }

    /**
     * True for an empty map, and false while any atom still has nodes at 0.
     */
    public synchronized boolean isDone() {
        for (AtomStatus s : validation.values()) {
            if (!s.isDone()) {
                return false;
            }
        }
        return true;
    }

    public synchronized boolean hasErrors() {
        // A failed monitor may have missed any line, so it counts as an error. Otherwise only a
        // "validation failed" line makes this possible. Messages alone still show up in toXML but
        // do not make this true.
        if (monitorFailed) {
            return true;
        }
        if (errorCount > 0) {
            for (AtomStatus s : validation.values()) {
                if (s.hasErrors() && !ignoredTypes.contains(s.type)) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized Tag toXML() {
        // Starting from monitorFailed makes a failed monitor report "failed" even if no atom is
        // listed.
        boolean failed = monitorFailed;
        Tag tag = TagFactory.createTag("Validation");

        for (AtomStatus s : validation.values()) {
            // Broader than hasErrors: any stored message or a nodes/responses mismatch lists the
            // atom.
            if (s.hasErrors() && (!ignoredTypes.contains(s.type) || ignoredReport)) {
                s.toXML(tag);
                failed = true;
            }
        }
        tag.addAttribute("status", failed ? "failed" : "succeeded");
        return tag;
    }

    @Override
    public void logMessageReceived(Tag tag) throws XmlException {
        String tagstr = tag.getText();
        String logOptions = tag.getAttribute("Options");

        // Net lines only serve to signal readiness and are otherwise dropped.
        if (logOptions.contains("net")) {
            if (tagstr.startsWith("monitor: log listener")) {
                latch.countDown();
            }
            return;
        }

        int off = tagstr.indexOf(": ");

        if (off == -1) {
            return;
        }

        // Example: "Table 12/3: validation request to 2 peers" gives headers ["Table", "12/3"] and
        // the text "validation request to 2 peers".
        String[] parts = new String[]{tagstr.substring(0, off), tagstr.substring(off + 2)};
        String[] headers = parts[0].split(" ");

        if (headers.length != 2) {
            return;
        }
        // Checked before the id/catalog pattern, so any two-word header can end validation.
        if (parts[1].contains("validate complete")) {
            synchronized (this) {
                validateComplete = true;
            }
        } else if (!headers[1].matches("[0-9]+/[0-9]+")) {
        } else if (parts[1].contains("validation request")) {
            // Takes the text between the last "to " and the last " peers", giving 2 in the example
            // above.
            int n = Integer.parseInt(parts[1].substring(parts[1].lastIndexOf("to ") + 3, parts[1].lastIndexOf(" peers")));

            if (n > 0) {
                // A zero count creates no entry, so that atom cannot hold up isDone.
                getAtomStatus(headers[0], headers[1]).setNodes(n);
            }
        } else if (parts[1].contains("validation succeeded")) {
            getAtomStatus(headers[0], headers[1]).receivedResponse();
        } else if (parts[1].contains("validation failed")) {
            AtomStatus as = getAtomStatus(headers[0], headers[1]);
            // A failure still counts as a response, so the atom can become done.
            as.receivedResponse();
            as.appendMsg(parts[1]);
            synchronized (this) {
                errorCount++;
            }
        } else {
            // Other lines with a numeric key are kept as messages; toXML shows them, but they
            // never raise errorCount.
            getAtomStatus(headers[0], headers[1]).appendMsg(parts[1]);
        }
    }

    @Override
    public synchronized void monitorFailed(Exception e) {
        System.err.println("Monitor Failed: " + e.getMessage());
        monitorFailed = true;
    }

    private class AtomStatus {

        final String type;
        final String key;
        /**
         * Stays 0 until a validation request line is seen.
         */
        int nodes;
        int responses;
        final List<String> messages;

        AtomStatus(String type, String key) {
            this.type = type;
            this.key = key;
            nodes = 0;
            responses = 0;
            messages = new ArrayList<String>();
        }

        boolean isDone() {
            return nodes != 0 && nodes == responses;
        }

        boolean hasErrors() {
            // A response that arrives before its request leaves nodes at 0 and responses above 0,
            // which counts as an error.
            return !messages.isEmpty() || nodes != responses;
        }

        /**
         * Takes this atom's lock and then the waiter's lock, and notifies once the counts match.
         */
        synchronized void setNodes(int nodes) {
            this.nodes = nodes;
            if (nodes == responses) {
                synchronized (ValidationWaiter.this) {
                    ValidationWaiter.this.notify();
                }
            }
        }

        synchronized void receivedResponse() {
            ++responses;
            if (nodes == responses) {
                synchronized (ValidationWaiter.this) {
                    ValidationWaiter.this.notify();
                }
            }
        }

        synchronized void appendMsg(String msg) {
            messages.add(msg);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("AtomStatus[");

            sb.append("type=").append(type).append(", ");
            sb.append("key=").append(key).append(", ");
            sb.append("nodes=").append(nodes).append(", ");
            sb.append("responses=").append(responses).append(", ");
            sb.append("messages={");
            if (!messages.isEmpty()) {
                for (String msg : messages) {
                    sb.append(msg).append(",");
                }
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.append("}]").toString();
        }

        void toXML(Tag parent) {
            Tag tag = parent.addChild("Object");
            // The key matched digits/digits when it was created, so the split always yields id and
            // catalog.
            String[] parts = key.split("/");

            tag.addAttribute("type", type);
            tag.addAttribute("id", parts[0]);
            tag.addAttribute("catalog", parts[1]);
            tag.addAttribute("nodes", nodes);
            tag.addAttribute("responses", responses);
            for (String msg : messages) {
                Tag msgtag = tag.addChild("Message");
                msgtag.setText(msg);
            }
        }
    }
}
