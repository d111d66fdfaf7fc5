/*
 * Starts an embedded Felix framework whose system bundle runs the Activator, then acts as the
 * client of a KNX data link. It finds the ManagedServiceFactory by its PID, gives it one
 * configuration, and looks up the data link it expects to be registered under that configuration's
 * PID. It becomes the link's listener, connects, and sends one property-read request and two
 * filter-table frames. It then deletes the configuration and stops the framework.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.weinzierl;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.Mgmt_cEMI;
import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;
import com.zalnoren.mbs.services.knx.layerData.DataLinkListener;
import com.zalnoren.mbs.services.knx.weinzierl.FilterTabFrame;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * Example start: does the OSGi host's part (Felix with the Activator as a system-bundle activator, one
 * factory configuration) and plays the KNX stack that uses the registered data link.
 */
public class Example implements DataLinkListener {

    /**
     * Starts Felix with a new Activator as system-bundle activator.
     */
    static Felix startFelix() throws Exception {
        Map config = new HashMap();
        // Each run gets a fresh temporary storage directory, so no cached bundle state from an
        // earlier run is reused.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        // Passing the Activator instance here makes it run inside the system bundle, so no bundle
        // JAR has to be installed.
        config.put("felix.systembundle.activators", Collections.singletonList(new Activator()));
        Felix felix = new Felix(config);
        felix.start();
        return felix;
    }

    /**
     * @return the service registered under the class name that matches the filter, or null.
     */
    static Object getService(BundleContext bc, Class type, String filter) throws Exception {
        org.osgi.framework.ServiceReference[] refs = bc.getServiceReferences(type.getName(), filter);
        // When several services match, only the first reference is used; no match gives null, and
        // main would then fail on the first use.
        return refs == null ? null : bc.getService(refs[0]);
    }

    public void frameReceived(cEMI frame) {
        String text = frame.toString();
        // Long frame dumps are cut at 120 characters and marked with "...]", so each frame stays
        // on one line.
        System.out.println("received " + (text.length() > 120 ? text.substring(0, 120) + "...]" : text));
    }

    public void connectionStateChanged(boolean connected) {
        System.out.println(connected ? "connected" : "disconnected");
    }

    public static void main(String[] args) throws Exception {
        Felix felix = startFelix();
        BundleContext bc = felix.getBundleContext();
        ManagedServiceFactory factory = (ManagedServiceFactory) getService(bc, ManagedServiceFactory.class,
                "(service.pid=mbs.knx.datalink.weinzierl.fpid)");
        Hashtable props = new Hashtable();
        props.put(Constants.SERVICE_PID, "example");
        props.put("router.path", "stubs/knxrouter");
        props.put("mbs.knx.datalink.weinzierl.confirm", Boolean.TRUE);
        // This lookup only finds the link after updated has registered a service carrying the PID
        // "example".
        factory.updated("example", props);

        // The filter uses the same PID that the configuration above set as service.pid.
        AbstractDataLink link = (AbstractDataLink) getService(bc, AbstractDataLink.class, "(service.pid=example)");
        // The listener is set before connect, so the connection-state change and replies to the
        // sends below reach it.
        link.setListener(new Example());
        link.connect();
        Mgmt_cEMI propRead = new Mgmt_cEMI(Mgmt_cEMI.M_PROP_READ_REQ);
        propRead.setInterfaceObjectType(0);
        propRead.setObjectInstance(1);
        propRead.setPropertyID(11);
        propRead.setNumberOfElements(1);
        propRead.setStartIndex(1);
        link.send(propRead);
        FilterTabFrame write = new FilterTabFrame(FilterTabFrame.ROUTER_CONFIG_WRITE_FILTER_TAB_REQ);
        byte[] table = new byte[FilterTabFrame.FILTER_TAB_LENGTH];
        table[0] = (byte) 0xA5;
        write.setFilterTab(table);
        link.send(write);
        link.send(new FilterTabFrame(FilterTabFrame.ROUTER_CONFIG_READ_FILTER_TAB_REQ));

        // Deleting the configuration before stopping Felix lets the factory remove its data link
        // first. waitForStop then waits at most 5000 ms.
        factory.deleted("example");
        felix.stop();
        felix.waitForStop(5000);
    }
}
