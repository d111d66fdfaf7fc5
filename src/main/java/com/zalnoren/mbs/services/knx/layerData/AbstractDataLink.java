package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.Dictionary;

/**
 * A KNX data link, registered as a service for the KNX stack that uses it. The user sets a
 * listener, connects, and sends cEMI frames; a sent frame waits for the link to confirm it.
 */
public abstract class AbstractDataLink {

    /** How long in milliseconds send waits for the confirmation. */
    private static final long CONFIRM_TIMEOUT = 5000L;

    /** The log. */
    protected final Log log;

    /** Set when the sent frame is confirmed. */
    protected volatile boolean confirm;

    private volatile DataLinkListener listener;

    /** @param props the link's configuration. */
    protected AbstractDataLink(Dictionary props, Log log) {
        this.log = log;
    }

    /** @param listener hears the received frames and connection states, or null. */
    public void setListener(DataLinkListener listener) {
        this.listener = listener;
    }

    /** Writes a frame to the medium. */
    protected abstract void dataWrite(cEMI frame) throws IOException, InterruptedException;

    /** Connects the link. */
    public abstract void connect() throws IOException, InterruptedException;

    /** Disconnects the link. */
    public abstract void disconnect() throws IOException, InterruptedException;

    /** @return whether the link is connected. */
    public abstract boolean isConnected();

    /** Resets the link. */
    public abstract void reset() throws IOException, InterruptedException;

    /** Sends a frame and waits for its confirmation: IOException when none came in time. */
    public void send(cEMI frame) throws IOException, InterruptedException {
        confirm = false;
        dataWrite(frame);
        long end = Time.getTick() + CONFIRM_TIMEOUT;
        synchronized (this) {
            while (!confirm) {
                long left = end - Time.getTick();
                if (left <= 0) {
                    throw new IOException("No confirmation for " + frame);
                }
                wait(left);
            }
        }
    }

    /** Confirms the sent frame and hands the received one to the listener. */
    protected void dataReceived(cEMI frame) {
        synchronized (this) {
            confirm = true;
            notifyAll();
        }
        DataLinkListener l = listener;
        if (l != null) {
            l.frameReceived(frame);
        }
    }

    /** Tells the listener whether the link is connected. */
    protected void notifyConnectionState() {
        DataLinkListener l = listener;
        if (l != null) {
            l.connectionStateChanged(isConnected());
        }
    }
}
