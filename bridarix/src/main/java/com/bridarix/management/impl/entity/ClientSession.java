package com.bridarix.management.impl.entity;

import com.bridarix.management.entity.AddressableEntity;
import com.bridarix.xml.Tag;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.logging.Logger;

/**
 * Client software to create a connection to a host, ask for and optionally
 * read information.
 */
public abstract class ClientSession {

    /**
     * Closed at the end of every callService, whether it succeeds or fails.
     */
    protected final SecureSocketListener socket = new SecureSocketListener();

    protected final InetAddress address;

    protected final int port;

    protected final int timeout;

    protected final static Logger logger = Logger.getLogger(ClientSession.class.getName());

    /**
     * Used for connect and send when the timeout is 0.
     */
    final static int REQ_TO = 5000; // default to 5 seconds if no timeout provided

    /**
     * As a socket timeout, 0 means reads never time out.
     */
    public final static int WAIT_FOREVER = 0;// wait forever

    public ClientSession(AddressableEntity entity, int timeout) {
        this(entity.getAddress(), entity.getPort(), timeout);
    }

    public ClientSession(InetAddress address, int port, int timeout) {
        this.address = address;
        this.port = port;
        this.timeout = timeout;
    }

    // Tracks remaining time for a secure session
    public static class RequestTimer {
        final long startTime = System.currentTimeMillis();

        public long getElapsedTime() {
            return System.currentTimeMillis() - startTime;
        }

        /**
         * Raises SocketTimeoutException (which extends InterruptedIOException) if the timeout was reached.
         */
        public long checkAndGetElapsedTime(long initialTimeout) throws InterruptedIOException {
            // Elapsed time equal to the limit already counts as expired.
            long ret = getElapsedTime();
            if (ret >= initialTimeout) {
                throw new SocketTimeoutException("RequestTimer expired: " + initialTimeout + "ms");
            }
            return ret;
        }

        /**
         * Remaining time needed to satisfy initialTimeout.  Checks the timer and
         * returns initialTimeout minus the elapsed time, or 0 for WAIT_FOREVER.
         *
         * @param initialTimeout
         * @return the remaining time required to satisfy initialTimeout
         */
        public int checkAndGetNewTimeout(int initialTimeout) throws InterruptedIOException {
            if (initialTimeout == WAIT_FOREVER) {
                return 0;
            }
            // E.g. initial 5000 ms with 1200 ms elapsed gives 3800. An expired timer throws rather
            // than returning 0, which setSoTimeout would read as no limit.
            return initialTimeout - (int) checkAndGetElapsedTime(initialTimeout);
        }
    }

    /**
     * Connect to secure service, send message, and wait for response. Enforces
     * the timeout on the socket with {@link SecureSocketListener}.
     *
     * @param service
     *            - the service to use
     * @param identity
     *            - the identity to use
     * @param message
     *            - the message to send
     * @return the Tag received from the response
     */
    public Tag callService(String service, SecureSocketListener.SecureIdentity identity, Tag message) throws IOException,
            InterruptedIOException {
        // WAIT_FOREVER still gets 5 s for connect and send; only the response wait is unbounded.
        final int sendTimeout = timeout == WAIT_FOREVER ? REQ_TO : timeout;
        final RequestTimer timer = new RequestTimer();

        // First, connect using the provided timeout or default 5s connect timeout.
        socket.connect(address, port, sendTimeout);
        // Any timeout below, including one raised by the timer, becomes an InterruptedIOException
        // whose message reports sendTimeout.
        try {
            // Second, create the SecureSocketListener layer on top of the existing
            // Socket (which enforces timeout).
            socket.secureSession(service, identity);

            // Third, fire off the request.  Again, using an adjusted timeout.
            socket.setSoTimeout(timer.checkAndGetNewTimeout(sendTimeout));
            socket.send(message);

            // Measured from the same start time, so connect and send eat into the response budget,
            // e.g. timeout 8000 with 3000 used leaves 5000. A 0 timeout gives 0 here and the wait
            // has no limit.
            socket.setSoTimeout(timer.checkAndGetNewTimeout(timeout));
            return processResponse(service, message);
        } catch (final SocketTimeoutException se) {
            // Convert SocketTimeoutException to a generic Interrupted exception
            throw new InterruptedIOException(String.format("Timed out (%d) calling %s:%d:%s",
                    sendTimeout, address, port, service));
        } finally {
            socket.close();
        }
    }

    /**
     * Process responses from the secured socket.
     */
    protected abstract Tag processResponse(String service, Tag message) throws IOException;

    /*
     * Implemented to get the next xml message from the socket.
     */
    protected Tag receiveXml(String service, Tag message) throws IOException {
        Tag response = socket.getXmlMessage();
        // Any Error response becomes an IOException carrying its text, or "Unknown" if it has
        // none.
        if (response.isNamed("Error")) {
            logger.warning(String.format("failed to call [%s], message [%s]",
                    service,
                    truncate(message)));
            throw new IOException(response.getAttribute("text", "Unknown"));
        }
        return response;
    }

    /**
     * For logging. Truncates at 80 characters.
     */
    protected static String truncate(Tag tag) {
        String xml = tag.toString();
        // Cuts to the first 80 characters with no marker that text was dropped.
        if (xml.length() > 80) {
            return xml.substring(0, 80);
        } else {
            return xml;
        }
    }

}
