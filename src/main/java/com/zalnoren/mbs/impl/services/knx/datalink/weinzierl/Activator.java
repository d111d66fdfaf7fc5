/*
 * Registers the factory that makes Weinzierl KNX data links. It hands the base activator a factory
 * pid, a display name and a way to build a Service from each configuration dictionary, passing
 * along the shared log. When the bundle starts, the log and console levels are set from two JVM
 * system properties.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.weinzierl;

import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;
import com.zalnoren.mbs.services.knx.layerData.AbstractDataLinkActivator;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.log.LogService;

/**
 * Bundle activator that registers the Weinzierl IP router data link factory.
 */
public class Activator extends AbstractDataLinkActivator {

    private static final String LOG_DEBUG = "mbs.knx.datalink.weinzierl.debug";
    private static final String LOG_PRINT = "mbs.knx.datalink.weinzierl.console";
    private static final String FACTORY_PID = "mbs.knx.datalink.weinzierl.fpid";
    private static final String FACTORY_NAME = "KNX/Weinzierl IP Router Configuration";


    /**
     * {@inheritDoc}
     */
    public void start(BundleContext bc) throws Exception {
        super.start(bc);
        log.setLogLevel(Boolean.getBoolean(LOG_DEBUG) ? LogService.LOG_DEBUG : Log.DEFAULT_LOG_LEVEL);
        log.setPrintLevel(Boolean.getBoolean(LOG_PRINT) ? LogService.LOG_DEBUG : Log.DEFAULT_PRINT_LEVEL);
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return FACTORY_NAME;
    }

    /**
     * {@inheritDoc}
     */
    protected String getFactoryPid() {
        return FACTORY_PID;
    }

    /**
     * {@inheritDoc}
     */
    protected AbstractDataLink createDataLink(Dictionary props) throws ConfigurationException {
        // Each configuration dictionary yields its own Service, and every Service shares this
        // activator's log.
        return new Service(props, log);
    }
}
