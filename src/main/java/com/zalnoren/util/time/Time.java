package com.zalnoren.util.time;

/** Time source for measuring delays. */
public final class Time {

    private Time() {
    }

    /** @return the current time in milliseconds, on the clock that TimerRef's timer runs by. */
    public static long getTick() {
        return System.currentTimeMillis();
    }
}
