package com.zalnoren.util.timer;

/** Receives the one-shot timer events armed with TimerRef.notifyAfter. */
public interface TimerListener {

    /** @param event the event number given when the timer was armed. */
    void timer(int event);
}
