package com.zalnoren.mbs.services.knx.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** A socket address whose host is resolved when it is made. */
public class InetSocketAddress extends java.net.InetSocketAddress {

    /** Any local address, any port. */
    public static final InetSocketAddress ANY_SOCKET = new InetSocketAddress(0);

    private InetSocketAddress(int port) {
        super(port);
    }

    /** @throws UnknownHostException the host name cannot be resolved. */
    public InetSocketAddress(String host, int port) throws UnknownHostException {
        super(InetAddress.getByName(host), port);
    }
}
