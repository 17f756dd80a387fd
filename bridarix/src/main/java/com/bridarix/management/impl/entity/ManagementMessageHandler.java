/*
 * Matches management requests sent to processes with responses that arrive on another thread.
 * sendMessage wraps a request in a ManagementRequest addressed by agent and process id. When a
 * timeout is given, it also tags the request with a fresh RequestId and registers an exchanger
 * under that id. responseReceived finds the entry by ResponseId, removes it and hands the reply
 * across the exchanger to the thread blocked in makeRequest. Each entry is removed by whichever
 * happens first: the response, a failed send, an interruption or a timeout.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.management.entity.ManagementListener;
import com.bridarix.management.entity.Process;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

class ManagementMessageHandler implements ManagementListener {

    private static final Logger logger = Logger.getLogger(ManagementMessageHandler.class.getName());

    // Request timeout in seconds, read from the managementRequestTimeout system property.
    public final long exchangeTimeout;

    // Generates ids for correlating server response to exchange in JVM.
    private final AtomicLong idGenerator = new AtomicLong(0);

    // Stores ids->exchanger objects, which will be used to match server
    // response to client request.
    private final Map<Long, ManagementMessageExchanger> exchangerMap = new ConcurrentHashMap<>();

    ManagementMessageHandler() {
        // Integer.getInteger falls back to 3 seconds when the property is absent or not an
        // integer, and the value is widened to long.
        exchangeTimeout = Integer.getInteger("managementRequestTimeout", 3);
        logger.log(Level.FINE, "managementRequestTimeout=" + exchangeTimeout);
    }

    @Override
    public void responseReceived(Tag tag) throws XmlException {
        long id = tag.getLongAttribute("ResponseId", -1);
        // Untagged messages default to -1 and are ignored; the generated ids start at 0.
        if (id == -1) {
            return;
        }
        // The removal makes a second response with the same id find nothing.
        ManagementMessageExchanger exchanger = exchangerMap.remove(id);
        if (exchanger == null) {
            // No client is waiting for this response.
            return;
        }
        try {
            // Blocks for up to the exchanger's timeout waiting for the client thread. A timeout
            // means the client has gone, and the reply's child names are logged as lost.
            exchanger.serverExchange(tag);
        } catch (InterruptedException ie) {
            throw new IllegalStateException("Caller was interrupted");
        } catch (TimeoutException te) {
            for (Iterator<Tag> requests = tag.children(); requests.hasNext();) {
                logger.log(Level.WARNING, "Management request response lost for request {0}",
                        requests.next().getName());
            }
        }
    }

    public void sendRequest(Tag request, Process p, ServerMonitor sm) throws IOException {
        // An empty timeout registers no exchanger and adds no RequestId, so the request is sent
        // without waiting for a reply.
        sendMessage(request, p, sm, Optional.<Long>empty());
    }

    public Tag makeRequest(Tag request, Process p, ServerMonitor sm, Optional<Long> timeoutSec) throws IOException {
        // A present timeout is needed here, since only then does sendMessage create the exchanger
        // used below.
        ManagementMessageExchanger exchanger = sendMessage(request, p, sm, timeoutSec);

        try {
            // The request tag is offered and the server's reply tag comes back in exchange.
            return exchanger.clientExchange(request);
        } catch (InterruptedException ie) {
            // No reply will remove the entry now, so it is dropped here.
            exchangerMap.values().remove(exchanger);
            throw new IOException("mgmt request interrupted");
        } catch (TimeoutException te) {
            exchangerMap.values().remove(exchanger);
            // For example, a 3-second timeout yields "mgmt request timeout (3s)".
            throw new IOException(String.format("mgmt request timeout (%ds)", timeoutSec.get()));
        }
    }

    private ManagementMessageExchanger sendMessage(Tag child, Process p, ServerMonitor sm, Optional<Long> timeoutSec) throws
            IOException {
        ManagementMessageExchanger exchanger = null;
        Tag request = TagFactory.createTag("ManagementRequest");
        request.addAttribute("AgentId", p.getAgentId());
        request.addAttribute("ProcessId", p.getPid());
        request.addChild(child);

        if (timeoutSec.isPresent()) {
            exchanger = new ManagementMessageExchanger(new Exchanger<Tag>(), timeoutSec.get());
            // Ids increase from 0 for each timed request in this JVM.
            long id = idGenerator.getAndIncrement();
            request.addAttribute("RequestId", id);
            // Registered before sending so that a fast reply can find it.
            exchangerMap.put(id, exchanger);
        }

        try {
            sm.send(request);
        } catch (IOException e) {
            if (exchanger != null) {
                // A failed send would otherwise leave an entry that no reply ever removes.
                exchangerMap.values().remove(exchanger);
            }
            throw e;
        }
        return exchanger;
    }

    /*
     * A utility class to allow management message request and response to be
     * handled by two different threads. Mainly used for timing out management
     * messages.
     */
    private static class ManagementMessageExchanger {

        final Exchanger<Tag> exchanger;
        final long timeoutSec;
        /**
         * Set once the client side stops waiting, so a later server exchange fails at once instead
         * of blocking for a full timeout.
         */
        final AtomicBoolean clientTimeout = new AtomicBoolean(false);

        public ManagementMessageExchanger(Exchanger<Tag> exchanger, long timeoutSec) {
            this.exchanger = exchanger;
            this.timeoutSec = timeoutSec;
        }

        Tag clientExchange(Tag tag) throws TimeoutException, InterruptedException {
            try {
                // Both sides wait up to the same timeoutSec.
                return exchanger.exchange(tag, timeoutSec, TimeUnit.SECONDS);
            } catch (InterruptedException | TimeoutException e) {
                clientTimeout.set(true);
                throw e;
            }
        }

        Tag serverExchange(Tag tag) throws TimeoutException, InterruptedException {
            // If the client gives up after this check, the server side still waits its own timeout
            // and then fails the same way.
            if (!clientTimeout.get()) {
                return exchanger.exchange(tag, timeoutSec, TimeUnit.SECONDS);
            } else {
                throw new TimeoutException("Server missed exchange with client");
            }
        }
    }
}
