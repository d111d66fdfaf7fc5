package com.zalnoren.util.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * A process whose standard output and error are read line by line into a callback, and whose end
 * is reported to it.
 */
public class TerminalMonitoredProcess implements MonitoredProcess {

    private final Process process;

    /**
     * Starts the process; a null envp inherits this environment. When its output stays open
     * closeTimeout ms after its end, onCloseHang is called before onClose.
     */
    public TerminalMonitoredProcess(String[] cmd, String[] envp, final long closeTimeout, boolean daemon,
            final TerminalMonitoredProcessCallback callback) throws IOException {
        process = Runtime.getRuntime().exec(cmd, envp);
        final Thread out = start(process.getInputStream(), false, daemon, callback);
        final Thread err = start(process.getErrorStream(), true, daemon, callback);
        Thread waiter = new Thread("process " + cmd[0]) {
            public void run() {
                try {
                    process.waitFor();
                    out.join(closeTimeout);
                    err.join(closeTimeout);
                } catch (InterruptedException e) {
                    return;
                }
                if (out.isAlive() || err.isAlive()) {
                    callback.onCloseHang(TerminalMonitoredProcess.this);
                }
                callback.onClose(TerminalMonitoredProcess.this);
            }
        };
        waiter.setDaemon(daemon);
        waiter.start();
    }

    private Thread start(final InputStream stream, final boolean error, boolean daemon,
            final TerminalMonitoredProcessCallback callback) {
        Thread reader = new Thread("process output") {
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (error) {
                            callback.onErrLine(line, TerminalMonitoredProcess.this);
                        } else {
                            callback.onOutLine(line, TerminalMonitoredProcess.this);
                        }
                    }
                } catch (IOException e) {
                    // the stream is closed: the process has ended
                }
            }
        };
        reader.setDaemon(daemon);
        reader.start();
        return reader;
    }

    /** {@inheritDoc} */
    public boolean isRunning() {
        return process.isAlive();
    }

    /** {@inheritDoc} */
    public int destroy(long timeout) {
        process.destroy();
        try {
            if (process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                return process.exitValue();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return Integer.MIN_VALUE;
    }
}
