package com.calrodor.android.cycletimer.timer;

/**
 * The time of one step, immutable. Times are on the elapsedRealtime clock; lastStartTime is
 * Long.MIN_VALUE while the step is not counting down, and remainingTime is the time that was left
 * at lastStartTime (it goes below zero once the step has expired).
 */
public class TimerTick {
    private static final long MINUTE = 60000L;

    private final String label;
    private final long duration;
    private final long totalDuration;
    private final long lastStartTime;
    private final long remainingTime;

    public TimerTick(String label, long duration, long totalDuration, long lastStartTime,
                     long remainingTime) {
        this.label = label;
        this.duration = duration;
        this.totalDuration = totalDuration;
        this.lastStartTime = lastStartTime;
        this.remainingTime = remainingTime;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The step's stored length.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * The length with the minutes added while it ran.
     */
    long getTotalDuration() {
        return totalDuration;
    }

    long getRemainingTime(long now) {
        return lastStartTime == Long.MIN_VALUE ? remainingTime : remainingTime - (now - lastStartTime);
    }

    TimerTick start(long now) {
        if (lastStartTime != Long.MIN_VALUE) return this;
        return new TimerTick(label, duration, totalDuration, now, remainingTime);
    }

    TimerTick pause(long now) {
        return new TimerTick(label, duration, totalDuration, Long.MIN_VALUE, getRemainingTime(now));
    }

    /**
     * An expired step restarts its count with one minute left.
     */
    TimerTick addMinute(long now) {
        long remaining = Math.max(getRemainingTime(now), 0) + MINUTE;
        return new TimerTick(label, duration, totalDuration + MINUTE,
                lastStartTime == Long.MIN_VALUE ? Long.MIN_VALUE : now, remaining);
    }

    TimerTick stop() {
        return new TimerTick(label, duration, totalDuration, Long.MIN_VALUE, 0);
    }

    TimerTick reset() {
        return new TimerTick(label, duration, duration, Long.MIN_VALUE, duration);
    }
}
