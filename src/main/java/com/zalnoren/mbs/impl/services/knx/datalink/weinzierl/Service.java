/*
 * Provides a KNX data link that starts a local router program as a child process and talks to it
 * over a KNX/IP client socket, exchanging cEMI frames. The constructor reads addresses, the ping
 * rate, the confirm mode and the router path from the configuration. connect builds a
 * ClientWeinzierl under connectLock. Its hooks start the process, wait for it and arm a ping
 * timer. Every received packet re-arms that timer and is passed to dataReceived. The timer drives
 * onSocketIdle, which either pings or disconnects. When the process exits, onClose disconnects.
 * Service and client share client, connected, args and pingRate.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.weinzierl;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.Mgmt_cEMI;
import com.zalnoren.mbs.services.knx.ip.ClientBase;
import com.zalnoren.mbs.services.knx.ip.InetSocketAddress;
import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;
import com.zalnoren.mbs.services.knx.weinzierl.FilterTabFrame;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

/**
 * Service implementation
 */
public class Service extends AbstractDataLink implements TerminalMonitoredProcessCallback, TimerListener {
    
    private static final String BIND_HOST = "bind.host";
    private static final String BIND_PORT = "bind.port";
    private static final String REMOTE_HOST = "remote.host";
    private static final String REMOTE_PORT = "remote.port";
    
    /**
     * This key is read twice: as a JVM system property, whose value becomes the fallback, and as a
     * configuration key, which takes precedence when present.
     */
    private static final String EXPECT_CONFIRM = "mbs.knx.datalink.weinzierl.confirm";
    private static final String ROUTER_PATH = "router.path";
    private static final String PING_RATE = "ping.rate";
    private static final String DEFAULT_ROUTER_PATH = "./knxrouter";

    private ClientWeinzierl client;
    private InetSocketAddress bindAddress = InetSocketAddress.ANY_SOCKET;
    private InetSocketAddress serverAddress;
    /**
     * When false, dataWrite sets the inherited confirm flag itself before sending, since no
     * confirmation frame is awaited.
     */
    private final boolean expectConfirm;
    /**
     * The command line is "nice", "-1" and the router path, so args[0] is "nice" and the log
     * messages that use it name nice rather than the router.
     */
    String args[];
    /**
     * Serializes creating, connecting and clearing client between connect and disconnect.
     */
    private final Object connectLock = new Object();
    /**
     * Set by connect and cleared by the client's doDisconnect; isConnected requires it.
     */
    boolean connected;
    /**
     * Value is in milliseconds: the ping interval and the timer delay.
     */
    final int pingRate;

    Service(Dictionary props, Log log) throws ConfigurationException {
        super(props, log);
        // If bind.host is absent, getAddress returns null and the link binds to ANY_SOCKET.
        bindAddress = getAddress(props, BIND_HOST, BIND_PORT);
        if (bindAddress == null) {
            bindAddress = InetSocketAddress.ANY_SOCKET;
        }

        serverAddress = getAddress(props, REMOTE_HOST, REMOTE_PORT);
        if (serverAddress == null) {
            try {
                // If remote.host is absent, the link defaults to loopback port 21458.
                serverAddress = new InetSocketAddress("127.0.0.1", 21458);
            } catch (UnknownHostException ignore) {/* the loopback literal always resolves */}
        }

        boolean confirm = Boolean.getBoolean(EXPECT_CONFIRM);
        expectConfirm = KnxUtil.getBoolProperty(props, EXPECT_CONFIRM, confirm);
       
        // A missing value yields -1. Any non-positive value falls back to 60000 ms; for example,
        // ping.rate 0 gives 60000.
        int rate = KnxUtil.getIntProperty(props, PING_RATE, -1);
        if (rate <= 0) {
            rate = 1000 * 60; // 1 min
        }
        pingRate = rate;
        
        // The value is cast to String, so a non-String value throws ClassCastException.
        String routerPath = (String) props.get(ROUTER_PATH);
        if (routerPath == null) {
            routerPath = DEFAULT_ROUTER_PATH;
        }
        // For example, router.path "/opt/r" gives the command nice -1 /opt/r.
        args = new String[] { "nice", "-1", routerPath };
    }

    /**
     * {@inheritDoc}
     */
    protected final void dataWrite(cEMI frame) throws IOException, InterruptedException {
        // client is null before the first connect and after every disconnect. It is read once, as a
        // disconnect on another thread can null it.
        ClientWeinzierl client = this.client;
        if (client == null) {
            throw new IOException("Not connected");
        }
        if (!expectConfirm) {
            confirm = true;
        }
        client.send(frame);
    }
    
    /**
     * {@inheritDoc}
     */
    public final void connect() throws IOException, InterruptedException {
        synchronized (connectLock) {
            // An existing client is reused rather than replaced.
            if (client == null) {
                client = new ClientWeinzierl(this, bindAddress, log);
            }
            client.connect(serverAddress);
            // The flag is set only after client.connect returns. If it throws, connected keeps its
            // previous value.
            connected = true;
        }
        log.info("[KNX/IP Router] Connected to " + serverAddress);
        // Listeners are notified outside the lock.
        notifyConnectionState();
    }

    /**
     * {@inheritDoc}
     */
    public final void disconnect() throws IOException, InterruptedException {
        synchronized (connectLock) {
            // Nulling client makes dataWrite throw "Not connected" and isConnected return false.
            // This method does not notify listeners; onClose does.
            if (client != null) {
                client.disconnect();
                client = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isConnected() {
        // All three must hold: the flag set by connect, a live client, and the client's own check
        // that the socket is up and the process is running. client is read once, as onClose can
        // null it.
        ClientWeinzierl client = this.client;
        return connected && client != null && client.isConnected();
    }

    /**
     * Returns the current used medium type.
     * 
     * @return the current used medium type.
     */
    public final int getEMIType() {
        // The same constant is used as the format argument for every frame read, write and getSize
        // in this file.
        return 1025;
    }

    /**
     * {@inheritDoc}
     */
    public void reset() throws IOException, InterruptedException {
    }

    /**
     * Returns null when the host key is absent. A missing port gives 0. An unresolvable host
     * raises ConfigurationException, keyed by the host property.
     */
    private static InetSocketAddress getAddress(Dictionary props, String hostProp, String portProp)
            throws ConfigurationException {
        InetSocketAddress address = null;
        String host = (String) props.get(hostProp);
        if (host != null) {
            int port = KnxUtil.getIntProperty(props, portProp, 0);
            try {
                address = new InetSocketAddress(host, port);
            } catch (UnknownHostException e) {
                throw new ConfigurationException(hostProp, "Cannot resolve host name", e);
            }
        }
        return address;
    }

    // --------------------- ProcessCallback
    // ------------------------------------------------
    /**
     * Callback method for asynchronous notification on incoming terminal line from standard error stream.
     * 
     * @param line
     *            a single text line to be dispatched.
     * @see TerminalMonitoredProcess
     */
    public void onErrLine(String line, TerminalMonitoredProcess process) {
        // Router output is logged only in debug mode, which avoids building the string otherwise.
        if (log.getDebug()) {
            log.debug("[KNX/IP Router] RE: " + line, null);
        }
    }

    /**
     * Callback method for asynchronous notification on incoming terminal line from standard out stream.
     * 
     * @param line
     *            a single text line to be dispatched.
     * @see TerminalMonitoredProcess
     */
    public void onOutLine(String line, TerminalMonitoredProcess process) {
        if (log.getDebug()) {
            log.debug("[KNX/IP Router] RX: " + line, null);
        }
    }

    /**
     * Callback method for monitored process close notification.
     * 
     * @param process
     *            the closed process instance.
     */
    public void onClose(MonitoredProcess process) {
        log.info("[KNX/IP Router] Process closed: " + args[0]);
        try {
            disconnect();
        } catch (Throwable e) {
            log.warning("[KNX/IP Router] Cannot disconnect on process close", e);
        }
        notifyConnectionState();
    }

    /**
     * Callback method for monitored process close error notification.
     * 
     * @param process
     *            the closed process instance.
     */
    public void onCloseHang(MonitoredProcess process) {
        // Only logged; no connection state changes here.
        log.error("[KNX/IP Router] Process hanged on close!", null);
    }

    // --------------------- ClientWeinzierl
    // ------------------------------------------------
    static class ClientWeinzierl extends ClientBase {

        /**
         * Service code used both for incoming plain cEMI frames and as the header code for every
         * sent frame that is not a FilterTabFrame.
         */
        private static final int LOCAL_MESSAGE_REQUEST = 0XF120;
        private TerminalMonitoredProcess process;
        /**
         * Keep-alive frame, built on first use and then reused.
         */
        private Mgmt_cEMI ping;
        /**
         * Tick of the last received packet, or of connect; onSocketIdle measures silence from it.
         */
        private long lastPingTime;
        final Service service;

        ClientWeinzierl(Service service, InetSocketAddress bindAddress, Log log) {
            super(bindAddress, 2, log);
            this.service = service;
        }

        protected void doConnectPrepare() throws IOException, InterruptedException {
            // service is the callback, so router output and process exit reach onOutLine,
            // onErrLine and onClose.
            process = new TerminalMonitoredProcess(service.args, null, 1000L, true, service);
            // give the router process time to start up
            Thread.sleep(2000L);
            if (log.getDebug()) {
                log.debug("[KNX/IP Router] Started process " + service.args[0], null);
            }
        }

        protected void doConnect() {
            lastPingTime = Time.getTick();
            // Arms timer event 0, which reaches Service.timer after pingRate ms.
            TimerRef.notifyAfter(service, service.pingRate, 0);
        }

        protected void doDisconnect() {
            // process is taken and nulled before destroying it, so isConnected already reports
            // false while the destroy runs.
            TerminalMonitoredProcess process = this.process;
            this.process = null;
            service.connected = false;
            // Cancels the pending ping timer.
            TimerRef.removeListener(service, 0);
            if (process != null && process.isRunning()) {
                if (log.getDebug()) {
                    log.debug("[KNX/IP Router] Closing process", null);
                }
                // The code treats Integer.MIN_VALUE from destroy(3000) as a failed destroy and
                // throws.
                if (Integer.MIN_VALUE == process.destroy(3000)) {
                    throw new RuntimeException("Destroy process failed!");
                }
            }
        }

        public synchronized boolean isConnected() {
            // True only when the base socket is up and the router process exists and is still
            // running.
            return super.isConnected() && process != null && process.isRunning();
        }

        public final boolean onPacketReceived(int serviceCode, byte[] frame, int frameLength) throws IOException {
            boolean ret = super.onPacketReceived(serviceCode, frame, frameLength);
            // Any packet counts as a sign of life. Removing and re-arming the timer makes it fire
            // pingRate ms after the latest packet, not after the first.
            lastPingTime = Time.getTick();
            TimerRef.removeListener(service, 0);
            TimerRef.notifyAfter(service, service.pingRate, 0);
            switch (serviceCode) {
                case LOCAL_MESSAGE_REQUEST:
                case FilterTabFrame.ROUTER_CONFIG_READ_FILTER_TAB_REQ:
                case FilterTabFrame.ROUTER_CONFIG_READ_FILTER_TAB_RESP:
                case FilterTabFrame.ROUTER_CONFIG_WRITE_FILTER_TAB_REQ:
                case FilterTabFrame.ROUTER_CONFIG_WRITE_FILTER_TAB_RESP:
                    // For plain cEMI frames, byte 6 is the message code and parsing starts at 7.
                    // For filter table frames, the payload starts at 6: a frame of length 4102
                    // yields the 4096 bytes that FilterTabFrame.read requires, and a shorter
                    // payload raises EOFException from readFully.
                    int messageCode = frame[6] & 0xff;
                    int offset = 6;
                    cEMI in;
                    if (serviceCode == LOCAL_MESSAGE_REQUEST) {
                        in = cEMI.getInstanceByCode(messageCode);
                        offset = 7;
                    } else {
                        in = new FilterTabFrame(serviceCode);
                    }
                    // getInstanceByCode gives null for an unknown message code; such a frame is
                    // logged as an error rather than dispatched.
                    if (in != null) {
                        // The stream covers frame[offset] up to frameLength.
                        InputStream is = KnxUtil.getReusableByteStream(frame, offset, frameLength - offset);
                        try {
                            in.read(is, 1025);
                            // Called inside try, so the stream is closed even if parsing or
                            // dispatch throws.
                            service.dataReceived(in);
                        } finally {
                            is.close();
                        }
                    } else {
                        // log this frame
                        log.error("[KNX/IP Router] unsupported cEMI frame: " + KnxUtil.toHex(frame, 6, frameLength)
                                + ", message code = " + Integer.toHexString(messageCode), null);
                    }
                    // These codes count as handled whatever the base class returned; other codes
                    // return the base result.
                    return true;
                default:
                    return ret;

            }
        }

        public void onSocketIdle() {
            try {
                if (!connection.isConnected()) {
                    return;
                }
                long delay = Time.getTick() - lastPingTime;
                // For example, with pingRate 60000: 70 s of silence sends a ping, 130 s
                // disconnects, and 30 s does nothing.
                if (delay > 120000L) { // in milliseconds
                    if (log.getDebug()) {
                        log.debug("[KNX/IP Client] ping timeout, closing connection", null);
                    }
                    service.disconnect();
                } else if (delay >= service.pingRate) {
                    if (log.getDebug()) {
                        log.debug("[KNX/IP Client] sending ping request, delay is " + delay, null);
                    }
                    if (ping == null) {
                        // property read request used as keep-alive
                        ping = new Mgmt_cEMI(Mgmt_cEMI.M_PROP_READ_REQ);
                        ping.setInterfaceObjectType(11);
                        ping.setObjectInstance(1);
                        ping.setPropertyID(69);
                        ping.setNumberOfElements(1);
                        ping.setStartIndex(1);
                    }
                    // A reply to the ping passes through onPacketReceived, which resets
                    // lastPingTime.
                    send(ping);
                }
            } catch (Exception e) {
                // Failures are logged and not rethrown to the timer caller.
                log.error("[KNX/IP Client] Idle state error - either ping or disconnect failed", e);
            }
        }

        /**
         * Synchronized so that the header, payload and sendPacket of concurrent sends do not
         * interleave in the shared builder and sendBuffer.
         */
        synchronized void send(cEMI frame) throws IOException {
            if (frame instanceof FilterTabFrame) {
                // A filter table frame uses its own message code as the service code, and the
                // header length is its getSize. A read request therefore carries 0 payload bytes.
                builder.header(frame.getMessageCode(), frame.getSize(1025));
            } else {
                builder.header(LOCAL_MESSAGE_REQUEST, frame.getSize(1025));
            }
            frame.write(sendBuffer, 1025);
            sendPacket();
        }

    }

    // ---------------- TimerListener ------------------------------------------------
    public void timer(int event) {
        // Timer events are ignored unless the whole link reports connected. client is read once, as
        // onClose on another thread can null it.
        ClientWeinzierl client = this.client;
        // isConnected re-reads this.client itself. The local copy guards the later call if onClose
        // nulls the field in between.
        if (isConnected() && client != null) {
            client.onSocketIdle();
        }
    }

}
