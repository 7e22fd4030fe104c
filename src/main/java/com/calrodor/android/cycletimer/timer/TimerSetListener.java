package com.calrodor.android.cycletimer.timer;

/**
 * Told by TimerManager about the opened timer sets; called on the main thread.
 */
public interface TimerSetListener {
    void onTimerAdded(TimerSet timerSet);

    void onTimerChanged(TimerSet oldTimerSet, TimerSet newTimerSet);

    void onTimerRemoved(TimerSet timerSetRemoved);

    /**
     * The set was chosen from its notification.
     */
    void onTimerSelected(TimerSet newCurrentSet);
}
