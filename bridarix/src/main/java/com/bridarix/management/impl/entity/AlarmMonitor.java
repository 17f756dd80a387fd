/*
 * Opens a connection to an eventing service when constructed, optionally secures it with an
 * identity, sends a Connect request and only then starts listening. Incoming messages go to a
 * DomainAlarmListener, but only AlarmWatch and Alarm children of Statistics2 messages are passed
 * on. Exceptions are reported through failed.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.IOException;
import java.net.InetSocketAddress;

public class AlarmMonitor extends SecureSocketListener {

    public interface DomainAlarmListener {
        void alarmReceived(com.bridarix.xml.Tag alarm);

        void failed(Throwable t);
    }

    private final DomainAlarmListener listener;

    public AlarmMonitor(InetSocketAddress address, DomainAlarmListener listener) throws IOException {
        this(address, null, listener);
    }

    public AlarmMonitor(InetSocketAddress address, SecureIdentity identity, DomainAlarmListener listener)
            throws IOException {
        this.listener = listener;
        connect(address.getAddress(), address.getPort());
        try {
            if (identity != null) {
                secureSession("EventingService", identity);
            }
            com.bridarix.xml.Tag tag = TagFactory.createTag("Connect");
            tag.addAttribute("Service", "EventingService");
            send(tag);
        } catch (IOException e) {
            // Closes the connection before rethrowing a setup failure, so start is never reached
            // for a half-set-up monitor.
            close();
            throw e;
        }
        start();
    }

    @Override
    public void messageReceived(com.bridarix.xml.Tag tag) {
        // A null listener is accepted, and every message is then dropped.
        if (listener == null) {
            return;
        }
        try {
            if (tag.isNamed("Statistics2")) {
                for (com.bridarix.xml.Tag child : tag) {
                    if (child.isNamed("AlarmWatch") || child.isNamed("Alarm")) {
                        listener.alarmReceived(child);
                    }
                }
            }
        } catch (Exception e) {
            try {
                // Exceptions thrown by alarmReceived go to failed. An exception thrown by failed
                // itself is caught here and does not propagate.
                listener.failed(e);
            } catch (Exception f) {
                System.err.println();
            }
        }
    }

    @Override
    public void connectionFailed(IOException exception) {
        if (listener != null) {
            listener.failed(exception);
        }
    }
}
