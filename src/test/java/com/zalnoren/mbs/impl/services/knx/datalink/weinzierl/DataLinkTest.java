/*
 * Exercises a KNX data link through a running Felix framework: the ManagedServiceFactory is looked
 * up once per class, and each test creates a link by calling updated with a configuration, fetches
 * the registered AbstractDataLink by its service.pid and listens to it. The listener callbacks
 * queue frames and connection states in heard, and next() takes them in order, so each assertion
 * relies on events arriving in the sequence the test expects. After each test, deleteLink removes
 * the configured link.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.weinzierl;

import static org.junit.Assert.*;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.Mgmt_cEMI;
import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;
import com.zalnoren.mbs.services.knx.layerData.DataLinkListener;
import com.zalnoren.mbs.services.knx.weinzierl.FilterTabFrame;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.LinkedList;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * Tests of the data link through Felix, with the Activator started as the host starts it, against
 * stubs/knxrouter.
 */
public class DataLinkTest implements DataLinkListener {

    private static Felix felix;
    private static ManagedServiceFactory factory;
    /**
     * JUnit makes a new instance for every test, so each test starts with an empty queue.
     */
    private final LinkedList heard = new LinkedList();
    /**
     * Set only after updated returns, so a configuration that throws leaves the previous pid for
     * deleteLink to remove.
     */
    private String pid;

    @BeforeClass
    public static void startFelix() throws Exception {
        felix = Example.startFelix();
        factory = (ManagedServiceFactory) Example.getService(felix.getBundleContext(), ManagedServiceFactory.class,
                "(service.pid=mbs.knx.datalink.weinzierl.fpid)");
    }

    @AfterClass
    public static void stopFelix() throws Exception {
        felix.stop();
        felix.waitForStop(10000);
    }

    @After
    public void deleteLink() {
        if (pid != null) {
            factory.deleted(pid);
        }
    }

    private AbstractDataLink configure(String pid, String key, Object value) throws Exception {
        Hashtable props = new Hashtable();
        props.put("service.pid", pid);
        props.put("router.path", "stubs/knxrouter");
        if (key != null) {
            props.put(key, value);
        }
        // The router path is put before the extra key, so a test that passes router.path replaces
        // the stub path.
        factory.updated(pid, props);
        this.pid = pid;
        AbstractDataLink link = (AbstractDataLink) Example.getService(felix.getBundleContext(), AbstractDataLink.class,
                "(service.pid=" + pid + ")");
        link.setListener(this);
        return link;
    }

    private AbstractDataLink connect(String key, Object value) throws Exception {
        AbstractDataLink link = configure("link", key, value);
        link.connect();
        // Consumes the connected event, so the next call to next() returns the first frame.
        assertEquals(Boolean.TRUE, next());
        return link;
    }

    public synchronized void frameReceived(cEMI frame) {
        heard.add(frame);
        notifyAll();
    }

    public synchronized void connectionStateChanged(boolean connected) {
        heard.add(Boolean.valueOf(connected));
        notifyAll();
    }

    /**
     * Waits at most about 10 seconds, in 1 second steps, and returns null when nothing arrived; a
     * null then fails the caller's assertEquals.
     */
    private synchronized Object next() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            wait(1000);
        }
        return heard.isEmpty() ? null : heard.removeFirst();
    }

    /**
     * A Boolean state event in place of a frame throws ClassCastException, which fails the test.
     */
    private static int code(Object frame) {
        return ((cEMI) frame).getMessageCode();
    }

    @Test
    public void factoryIsRegisteredUnderItsPidAndName() {
        assertEquals("KNX/Weinzierl IP Router Configuration", factory.getName());
    }

    @Test
    public void configurationRegistersALinkAndABadHostFails() throws Exception {
        AbstractDataLink first = configure("link", null, null);
        // Another updated for the same pid must give a new link object, while exactly one
        // AbstractDataLink service stays registered.
        assertNotSame(first, configure("link", "ping.rate", "5000"));
        assertEquals(1, felix.getBundleContext().getServiceReferences(AbstractDataLink.class.getName(), null).length);
        try {
            // updated throws before this.pid is set, so deleteLink still deletes "link" and
            // nothing is left under "bad".
            configure("bad", "remote.host", "no.such.host.invalid");
            fail("an unresolvable host was taken");
        } catch (ConfigurationException e) {
            assertEquals("remote.host", e.getProperty());
        }
    }

    @Test
    public void sendNeedsConnectAndConnectIsHeard() throws Exception {
        AbstractDataLink link = configure("link", null, null);
        try {
            link.send(new Mgmt_cEMI(Mgmt_cEMI.M_PROP_READ_REQ));
            fail("sent before connect");
        } catch (IOException e) {
            // The test expects the link itself to refuse the send before any connection exists.
            assertEquals("Not connected", e.getMessage());
        }
        link.connect();
        assertEquals(Boolean.TRUE, next());
        assertTrue(link.isConnected());
    }

    @Test
    public void propertyReadIsConfirmed() throws Exception {
        AbstractDataLink link = connect("mbs.knx.datalink.weinzierl.confirm", Boolean.TRUE);
        link.send(new Mgmt_cEMI(Mgmt_cEMI.M_PROP_READ_REQ));
        assertEquals(Mgmt_cEMI.M_PROP_READ_CON, code(next()));
        try {
            // AbstractDataLink.send throws IOException once its 5000 ms confirmation wait runs
            // out, so this case takes at least five seconds.
            link.send(new Mgmt_cEMI(Mgmt_cEMI.M_PROP_READ_CON));
            fail("a frame the router does not answer was confirmed");
        } catch (IOException expected) {
        }
    }

    @Test
    public void filterTableReadsBackAsWritten() throws Exception {
        AbstractDataLink link = connect(null, null);
        byte[] table = new byte[FilterTabFrame.FILTER_TAB_LENGTH];
        // Marking the first and last bytes makes a shifted or truncated round trip fail the array
        // comparison.
        table[0] = 1;
        table[table.length - 1] = 2;
        FilterTabFrame write = new FilterTabFrame(FilterTabFrame.ROUTER_CONFIG_WRITE_FILTER_TAB_REQ);
        write.setFilterTab(table);
        link.send(write);
        assertEquals(FilterTabFrame.ROUTER_CONFIG_WRITE_FILTER_TAB_RESP, code(next()));
        link.send(new FilterTabFrame(FilterTabFrame.ROUTER_CONFIG_READ_FILTER_TAB_REQ));
        FilterTabFrame read = (FilterTabFrame) next();
        assertEquals(FilterTabFrame.ROUTER_CONFIG_READ_FILTER_TAB_RESP, read.getMessageCode());
        assertArrayEquals(table, read.getFilterTab());
    }

    @Test
    public void silenceSendsAPing() throws Exception {
        // With a 1000 ms ping rate and no frames sent, the only frame expected within next()'s 10
        // seconds is the confirmation of a ping.
        connect("ping.rate", Integer.valueOf(1000));
        assertEquals(Mgmt_cEMI.M_PROP_READ_CON, code(next()));
    }

    @Test
    public void routerEndDisconnects() throws Exception {
        // Starts from the stub configuration but replaces router.path, and the test expects a
        // disconnected event and no connection.
        AbstractDataLink link = configure("link", "router.path", "true");
        link.connect();
        assertEquals(Boolean.FALSE, next());
        assertFalse(link.isConnected());
    }

    @Test
    public void deletedEndsTheRouterAndUnregistersTheLink() throws Exception {
        connect(null, null);
        factory.deleted(pid);
        // Cleared so deleteLink does not delete the same pid a second time.
        pid = null;
        assertNull(Example.getService(felix.getBundleContext(), AbstractDataLink.class, null));
        assertEquals(Boolean.FALSE, next());
        // Binding this address throws if the port is still in use, so the test also checks that
        // deletion released it.
        new DatagramSocket(new InetSocketAddress("127.0.0.1", 21458)).close();
    }
}
