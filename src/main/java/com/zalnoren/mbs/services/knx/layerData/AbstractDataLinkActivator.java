package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * Registers a ManagedServiceFactory whose every configuration makes a data link, registered as an
 * AbstractDataLink service. The link's user connects it.
 */
public abstract class AbstractDataLinkActivator implements BundleActivator, ManagedServiceFactory {

    /** The bundle's log, made at start. */
    protected Log log;

    private BundleContext bc;
    private ServiceRegistration factory;
    private final Hashtable links = new Hashtable();
    private final Hashtable registrations = new Hashtable();

    /** @return the factory PID the factory is registered under. */
    protected abstract String getFactoryPid();

    /**
     * @return a new data link for the configuration.
     * @throws ConfigurationException the configuration is not valid.
     */
    protected abstract AbstractDataLink createDataLink(Dictionary props) throws ConfigurationException;

    /** Makes the log and registers the factory. */
    public void start(BundleContext bc) throws Exception {
        this.bc = bc;
        log = new Log(bc);
        Hashtable props = new Hashtable();
        props.put(Constants.SERVICE_PID, getFactoryPid());
        factory = bc.registerService(ManagedServiceFactory.class.getName(), this, props);
    }

    /** Unregisters the factory, then disconnects and unregisters every link. */
    public void stop(BundleContext bc) throws Exception {
        factory.unregister();
        Object[] pids = links.keySet().toArray();
        for (int i = 0; i < pids.length; i++) {
            deleted((String) pids[i]);
        }
    }

    /** Makes the link of the configuration and registers it, in place of the link it had before. */
    public synchronized void updated(String pid, Dictionary props) throws ConfigurationException {
        AbstractDataLink link = createDataLink(props);
        deleted(pid);
        links.put(pid, link);
        registrations.put(pid, bc.registerService(AbstractDataLink.class.getName(), link, props));
    }

    /** Disconnects and unregisters the link of the configuration. */
    public synchronized void deleted(String pid) {
        AbstractDataLink link = (AbstractDataLink) links.remove(pid);
        if (link != null) {
            ((ServiceRegistration) registrations.remove(pid)).unregister();
            try {
                link.disconnect();
            } catch (Exception e) {
                log.warning("Cannot disconnect the data link " + pid, e);
            }
        }
    }
}
