package com.zalnoren.util.ref;

import com.zalnoren.util.timer.TimerListener;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timers for TimerListeners, run by one daemon timer thread. A listener has at most one
 * pending timer per event.
 */
public final class TimerRef {

    private static final Timer TIMER = new Timer("TimerRef", true);
    private static final Hashtable TASKS = new Hashtable();

    private TimerRef() {
    }

    /** Arms a one-shot call of <code>listener.timer(event)</code>, replacing one still pending. */
    public static synchronized void notifyAfter(final TimerListener listener, long delay, final int event) {
        final Object key = key(listener, event);
        TimerTask task = new TimerTask() {
            public void run() {
                TASKS.remove(key, this);
                listener.timer(event);
            }
        };
        TimerTask old = (TimerTask) TASKS.put(key, task);
        if (old != null) {
            old.cancel();
        }
        TIMER.schedule(task, delay);
    }

    /** Cancels the pending timer of the listener for the event, if any. */
    public static synchronized void removeListener(TimerListener listener, int event) {
        TimerTask task = (TimerTask) TASKS.remove(key(listener, event));
        if (task != null) {
            task.cancel();
        }
    }

    /** @return the key of the listener's timer for the event. */
    private static Object key(TimerListener listener, int event) {
        return Arrays.asList(new Object[] { listener, Integer.valueOf(event) });
    }
}
