package com.zalnoren.util.process;

/** Receives the output lines and the end of a TerminalMonitoredProcess. */
public interface TerminalMonitoredProcessCallback {

    /** A line from the process's standard output. */
    void onOutLine(String line, TerminalMonitoredProcess process);

    /** A line from the process's standard error. */
    void onErrLine(String line, TerminalMonitoredProcess process);

    /** The process has ended. */
    void onClose(MonitoredProcess process);

    /** The process has ended, but its output was still open after the close timeout. */
    void onCloseHang(MonitoredProcess process);
}
