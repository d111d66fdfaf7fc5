package com.zalnoren.mbs.services.knx.ip;

import com.zalnoren.util.ref.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * UDP client of a KNX/IP server. A packet is a header <code>06 10 SS SS LL LL</code> (service code,
 * total length) and its body.
 */
public abstract class ClientBase implements Runnable {

    /** The log. */
    protected final Log log;

    /** The socket, open while connected. */
    protected DatagramSocket connection;

    /** Starts packets in {@link #sendBuffer}. */
    protected final PacketBuilder builder = new PacketBuilder();

    /** The packet being built, sent by {@link #sendPacket()}. */
    protected final ByteArrayOutputStream sendBuffer = new ByteArrayOutputStream();

    private final InetSocketAddress bindAddress;
    private final int idleSeconds;

    /** @param idleSeconds the silence in seconds after which the receive thread calls onSocketIdle. */
    protected ClientBase(InetSocketAddress bindAddress, int idleSeconds, Log log) {
        this.bindAddress = bindAddress;
        this.idleSeconds = idleSeconds;
        this.log = log;
    }

    /** Called by connect before the socket opens. */
    protected abstract void doConnectPrepare() throws IOException, InterruptedException;

    /** Called by connect once the socket is open and the receive thread runs. */
    protected abstract void doConnect();

    /** Called by disconnect before the socket closes. */
    protected abstract void doDisconnect();

    /** Called by the receive thread after each <code>idleSeconds</code> of silence. */
    public abstract void onSocketIdle();

    /** Opens the socket to the server and starts the receive thread. */
    public void connect(InetSocketAddress server) throws IOException, InterruptedException {
        doConnectPrepare();
        DatagramSocket socket = new DatagramSocket(bindAddress);
        socket.setSoTimeout(idleSeconds * 1000);
        socket.connect(server);
        connection = socket;
        Thread receiver = new Thread(this, "KNX/IP receiver " + server);
        receiver.setDaemon(true);
        receiver.start();
        doConnect();
    }

    /** Closes the socket, which ends the receive thread. */
    public void disconnect() {
        try {
            doDisconnect();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /** @return true while the socket is open. */
    public boolean isConnected() {
        return connection != null && !connection.isClosed();
    }

    /** Sends the packet built in the send buffer. */
    protected void sendPacket() throws IOException {
        byte[] packet = sendBuffer.toByteArray();
        connection.send(new DatagramPacket(packet, packet.length));
    }

    /**
     * Handles a received packet; the body starts at byte 6. Here it is only logged at debug level.
     * 
     * @return true when the packet was handled; here always false.
     */
    public boolean onPacketReceived(int serviceCode, byte[] frame, int frameLength) throws IOException {
        if (log.getDebug()) {
            log.debug("[KNX/IP Client] packet 0x" + Integer.toHexString(serviceCode) + ", " + frameLength + " bytes", null);
        }
        return false;
    }

    /** The receive thread: hands each packet on and calls onSocketIdle on each receive timeout. */
    public void run() {
        DatagramSocket socket = connection;
        byte[] buffer = new byte[0xFFFF];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!socket.isClosed()) {
            try {
                packet.setLength(buffer.length);
                socket.receive(packet);
                onPacketReceived((buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF, buffer, packet.getLength());
            } catch (SocketTimeoutException e) {
                onSocketIdle();
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    log.warning("[KNX/IP Client] receive failed", e);
                }
            }
        }
    }

    /** Starts packets in the send buffer. */
    protected class PacketBuilder {

        /** Clears the send buffer and writes the header of a packet with the given body length. */
        public void header(int serviceCode, int bodyLength) {
            int length = 6 + bodyLength;
            sendBuffer.reset();
            sendBuffer.write(0x06);
            sendBuffer.write(0x10);
            sendBuffer.write(serviceCode >> 8);
            sendBuffer.write(serviceCode);
            sendBuffer.write(length >> 8);
            sendBuffer.write(length);
        }
    }
}
