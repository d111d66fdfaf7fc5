package com.zalnoren.util.process;

/** A started operating system process whose end is reported to a callback. */
public interface MonitoredProcess {

    /** @return true while the process has not ended. */
    boolean isRunning();

    /**
     * Ends the process and waits for it, without waiting for the callbacks.
     * 
     * @param timeout the longest wait in milliseconds.
     * @return the exit code, or <code>Integer.MIN_VALUE</code> when the process has not ended in time.
     */
    int destroy(long timeout);
}
