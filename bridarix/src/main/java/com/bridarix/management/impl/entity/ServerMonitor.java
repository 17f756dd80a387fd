/*
 * Opens a client connection to a process's Monitor service, optionally secures it, sends a Connect
 * request and then starts the listener. Each received tag reaches messageReceived, which routes it
 * by name to a ManagementListener or a MonitorListener. Connection failures are reported to
 * monitorFailed. The setup steps share one timeout budget through a RequestTimer, and reads wait
 * without limit afterwards. configStats, enableLogging and disableLogging send requests over the
 * same connection once construction has returned.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.impl.util.StringUtils;
import com.bridarix.impl.xml.LogTags;
import com.bridarix.management.entity.ManagementListener;
import com.bridarix.management.entity.MonitorListener;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerMonitor extends SecureSocketListener {
    /**
     * Passed to setSoTimeout once setup is done; for java.net sockets, 0 disables the read
     * timeout.
     */
    public static final int WAIT_INDEFINITELY = 0;

    protected static final Logger logger = Logger.getLogger(ServerMonitor.class.getName());
    private final InetAddress address;
    private final MonitorListener monitorListener;
    private final ManagementListener managementListener;

    /**
     * Uses WAIT_INDEFINITELY as the overall setup timeout.
     */
    public ServerMonitor(InetAddress address, int serverPort, MonitorListener listener,
            ManagementListener managementListener, SecureIdentity identity) throws IOException {
        this(address, serverPort, listener, managementListener, identity, WAIT_INDEFINITELY);
    }

    public ServerMonitor(InetAddress address, int serverPort, MonitorListener listener,
            ManagementListener managementListener, SecureIdentity identity, int timeout) throws IOException {
        this.address = address;
        this.monitorListener = listener;
        this.managementListener = managementListener;

        // Using the default socket factory, connect to a process server
        final ClientSession.RequestTimer timer = new ClientSession.RequestTimer();
        connect(address, serverPort, timer.checkAndGetNewTimeout(timeout));
        // If securing or sending Connect fails, the connection is closed before the exception is
        // rethrown, so a failed constructor leaves no open socket.
        try {
            // If requested, secure the stream session
            if (identity != null) {
                setSoTimeout(timer.checkAndGetNewTimeout(timeout));
                // Must run before the Connect tag is sent, because both security paths change the
                // socket or the stream ciphers that later messages use.
                secureSession("Monitor", identity);
            }
            setSoTimeout(timer.checkAndGetNewTimeout(timeout));
            // Send a Connect message to the requested service
            Tag connectTag = TagFactory.createTag("Connect");
            connectTag.addAttribute("Service", "Monitor");
            send(connectTag);
        } catch (IOException e) {
            close();
            throw e;
        }

        // Resets to 0 before start so that quiet periods between monitor messages do not cause
        // read timeouts.
        setSoTimeout(WAIT_INDEFINITELY);
        start();
    }

    /**
     * Connects with SRP as user "Cloud" and the database password from the entry broker, with no
     * management listener and no setup timeout limit. The cast throws ClassCastException if the
     * entry broker is not a ConnectedBroker.
     */
    public ServerMonitor(com.bridarix.management.entity.Process proc, MonitorListener listener) throws IOException {
        this(proc.getAddress(), proc.getPort(), listener, null, new SRPSecureIdentity("Cloud",
                ((ConnectedBroker) proc.getAgent().getDomain().getEntryBroker()).getDatabasePassword(proc.getDbName())));
    }

    /**
     * A ManagementResponse goes to the management listener only when one is set; otherwise it
     * falls through to the monitor branch and is dropped there. RaftStats is passed on as an
     * event. LogFailure is turned into an XmlException for monitorFailed without closing the
     * connection. Tags with any other name are ignored.
     */
    public void messageReceived(Tag tag) {
        if (logger.isLoggable(Level.FINE))
            logger.fine("ServerMonitor.messageReceived: " + tag);

        try {
            if ((managementListener != null) && tag.isNamed("ManagementResponse"))
                managementListener.responseReceived(tag);
            else {
                if (monitorListener == null)
                    return;

                if (tag.isNamed("Event"))
                    monitorListener.eventReceived(tag);
                else if (tag.isNamed("Status"))
                    monitorListener.statusReceived(tag);
                else if (tag.isNamed("Items"))
                    monitorListener.itemsReceived(tag);
                else if (tag.isNamed("LogMessage")) {
                    // Convert mask to Options attribute and send to log
                    // listener
                    String options = tag.getAttribute("Options", null);
                    // Example: a LogMessage without Options but with mask="N" gets Options =
                    // LogTags.decodeMask(N), or decodeMask(0) if mask is missing. The tag is
                    // changed in place, so the listener always sees an Options attribute.
                    if (StringUtils.isBlank(options)) {
                        int mask = tag.getIntAttribute("mask", 0);
                        String opts = LogTags.decodeMask(mask);
                        tag.setAttribute("Options", opts);
                    }
                    monitorListener.logMessageReceived(tag);
                } else if (tag.isNamed("RaftStats"))
                    monitorListener.eventReceived(tag);
                else if (tag.isNamed("LogFailure")) {
                    XmlException ie = new XmlException(tag.getAttribute("Text"));
                    monitorListener.monitorFailed(ie);
                }
            }
        } catch (XmlException ie) {

            // An XmlException from handling a tag is reported and the connection is closed; the
            // finally block closes it even if monitorFailed throws.
            try {
                monitorListener.monitorFailed(ie);
            } finally {
                close();
            }
        }
    }

    public void connectionFailed(IOException ioe) {
        if (monitorListener != null) {
            monitorListener.monitorFailed(ioe);
        }
    }

    /**
     * Sends one Request with Action="monitor" and one Item child per name; an empty array sends
     * the request with no Item children.
     */
    public void configStats(String[] items) throws IOException {
        Tag tag = TagFactory.createTag("Request");
        tag.addAttribute("Action", "monitor");
        for (String name : items)
            tag.addChild("Item").addAttribute("name", name);
        send(tag);
    }

    public void enableLogging(String options) throws IOException {
        send(LogTags.createLogMonitorRequest(options));
    }

    public void disableLogging() throws IOException {
        // A null options value asks LogTags for the request that turns log monitoring off.
        send(LogTags.createLogMonitorRequest(null));
    }

    InetAddress getAddress() {
        return address;
    }

    /**
     * Return the listener's current streams, which are the cipher-wrapped ones after an SRP
     * session is set up.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
