package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Bundle log. Levels are those of LogService, 1 (error) to 4 (debug): a message at or under the
 * print level goes to System.out, one at or under the log level to the registered LogService.
 */
public class Log {

    /** Log level used unless set otherwise: info. */
    public static final int DEFAULT_LOG_LEVEL = LogService.LOG_INFO;

    /** Print level used unless set otherwise: error. */
    public static final int DEFAULT_PRINT_LEVEL = LogService.LOG_ERROR;

    private final BundleContext bc;
    private int logLevel = DEFAULT_LOG_LEVEL;
    private int printLevel = DEFAULT_PRINT_LEVEL;

    /** @param bc the context the LogService is looked up in. */
    public Log(BundleContext bc) {
        this.bc = bc;
    }

    /** @param level the highest level sent to the LogService. */
    public void setLogLevel(int level) {
        logLevel = level;
    }

    /** @param level the highest level printed to System.out. */
    public void setPrintLevel(int level) {
        printLevel = level;
    }

    /** @return true when either level is debug. */
    public boolean getDebug() {
        return logLevel == LogService.LOG_DEBUG || printLevel == LogService.LOG_DEBUG;
    }

    /** Logs a debug message. */
    public void debug(String message, Throwable t) {
        log(LogService.LOG_DEBUG, message, t);
    }

    /** Logs an info message. */
    public void info(String message) {
        log(LogService.LOG_INFO, message, null);
    }

    /** Logs a warning. */
    public void warning(String message, Throwable t) {
        log(LogService.LOG_WARNING, message, t);
    }

    /** Logs an error. */
    public void error(String message, Throwable t) {
        log(LogService.LOG_ERROR, message, t);
    }

    private void log(int level, String message, Throwable t) {
        if (level <= printLevel) {
            System.out.println(message);
            if (t != null) {
                t.printStackTrace(System.out);
            }
        }
        ServiceReference ref = level <= logLevel ? bc.getServiceReference(LogService.class.getName()) : null;
        if (ref != null) {
            LogService service = (LogService) bc.getService(ref);
            if (service != null) {
                service.log(level, message, t);
                bc.ungetService(ref);
            }
        }
    }
}
