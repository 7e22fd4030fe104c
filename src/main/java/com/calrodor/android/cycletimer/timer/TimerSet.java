package com.calrodor.android.cycletimer.timer;

import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A stored timer set (its steps, cycle count and alerts) with its run state, immutable: every
 * change makes a new instance, which TimerManager puts in place of the old one. getState gives
 * RUNNING 0, PAUSED 1, EXPIRED 2, RESET 3 (ready on its first step) or IDLE 4 (every cycle done);
 * the current cycle and step are 0-based.
 */
public final class TimerSet {
    public static final int RUNNING = 0, PAUSED = 1, EXPIRED = 2, RESET = 3, IDLE = 4;

    private final int id;
    private final String name;
    private final List<TimerTick> steps;
    private final int cycleCount;
    private final boolean musicEnabled;
    private final boolean vibrateEnabled;
    private final Uri musicUri;
    private final String musicName;
    private final int state;
    private final int currentCycle;
    private final int currentStep;
    // The time of the current step.
    private final TimerTick tick;

    TimerSet(int id, String name, List<TimerTick> steps, int cycleCount, boolean musicEnabled,
             boolean vibrateEnabled, Uri musicUri, String musicName) {
        this(id, name, steps, cycleCount, musicEnabled, vibrateEnabled, musicUri, musicName,
                RESET, 0, 0, steps.get(0).reset());
    }

    private TimerSet(int id, String name, List<TimerTick> steps, int cycleCount,
                     boolean musicEnabled, boolean vibrateEnabled, Uri musicUri, String musicName,
                     int state, int currentCycle, int currentStep, TimerTick tick) {
        this.id = id;
        this.name = name;
        this.steps = Collections.unmodifiableList(steps);
        this.cycleCount = cycleCount;
        this.musicEnabled = musicEnabled;
        this.vibrateEnabled = vibrateEnabled;
        this.musicUri = musicUri;
        this.musicName = musicName;
        this.state = state;
        this.currentCycle = currentCycle;
        this.currentStep = currentStep;
        this.tick = tick;
    }

    private TimerSet copy(List<TimerTick> steps, int cycleCount, int state, int cycle, int step,
                          TimerTick tick) {
        return new TimerSet(id, name, steps, cycleCount, musicEnabled, vibrateEnabled, musicUri,
                musicName, state, cycle, step, tick);
    }

    private TimerSet at(int state, TimerTick tick) {
        return copy(steps, cycleCount, state, currentCycle, currentStep, tick);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The memo of the current step.
     */
    public String getDescription() {
        return new TimerNote(0, tick.getLabel()).isBlank() ? "" : tick.getLabel();
    }

    public List<TimerTick> getOverview() {
        return steps;
    }

    public int getCycleCount() {
        return cycleCount;
    }

    public boolean isMusicEnabled() {
        return musicEnabled;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    /**
     * Both the sound and the vibration.
     */
    public boolean isAllAlertsEnabled() {
        return musicEnabled && vibrateEnabled;
    }

    public Uri getMusicUri() {
        return musicUri;
    }

    public String getMusicName() {
        return musicName;
    }

    public int getState() {
        return state;
    }

    public boolean isRunning() {
        return state == RUNNING;
    }

    public boolean isPaused() {
        return state == PAUSED;
    }

    public boolean isExpired() {
        return state == EXPIRED;
    }

    public boolean isIdle() {
        return state == IDLE;
    }

    public int getCurrentCycle() {
        return currentCycle;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    /**
     * Below zero while the current step is expired.
     */
    public long getRemainingMillis() {
        return tick.getRemainingTime(TimerUtils.elapsedRealtimeNow());
    }

    public long getDurationMillis() {
        return tick.getTotalDuration();
    }

    /**
     * The set without the step at index; a set keeps its last step. When the current step is
     * dropped, the step that takes its place starts afresh.
     */
    public TimerSet withoutStep(int index) {
        if (steps.size() < 2) return this;
        List<TimerTick> left = new ArrayList<>(steps);
        left.remove(index);
        int step = index < currentStep ? currentStep - 1 : Math.min(currentStep, left.size() - 1);
        if (state == RESET) return copy(left, cycleCount, RESET, 0, 0, left.get(0).reset());
        if (index != currentStep || isIdle()) {
            return copy(left, cycleCount, state, currentCycle, step, tick);
        }
        TimerTick fresh = left.get(step).reset();
        return isPaused() ? copy(left, cycleCount, PAUSED, currentCycle, step, fresh)
                : copy(left, cycleCount, RUNNING, currentCycle, step,
                fresh.start(TimerUtils.elapsedRealtimeNow()));
    }

    public TimerSet withCycleCount(int count) {
        return copy(steps, count, state, Math.min(currentCycle, count - 1), currentStep, tick);
    }

    /**
     * This stored copy, carrying on the run of the opened copy old.
     */
    TimerSet withRunStateOf(TimerSet old) {
        if (old.state == RESET) return this;
        return copy(steps, cycleCount, old.state, Math.min(old.currentCycle, cycleCount - 1),
                Math.min(old.currentStep, steps.size() - 1), old.tick);
    }

    /**
     * From RESET or IDLE the first step of the first cycle starts; PAUSED resumes.
     */
    TimerSet start(long now) {
        if (state == RESET || isIdle()) {
            return copy(steps, cycleCount, RUNNING, 0, 0, steps.get(0).reset().start(now));
        }
        return isPaused() ? at(RUNNING, tick.start(now)) : this;
    }

    TimerSet pause(long now) {
        return isRunning() ? at(PAUSED, tick.pause(now)) : this;
    }

    TimerSet expire() {
        return isRunning() ? at(EXPIRED, tick) : this;
    }

    TimerSet addMinute(long now) {
        if (isExpired()) return at(RUNNING, tick.addMinute(now));
        return isRunning() || isPaused() ? at(state, tick.addMinute(now)) : this;
    }

    /**
     * The next step (TimerUtils.nextPosition over the cycles and steps) starts, or the set is done
     * after the last step of the last cycle.
     */
    TimerSet next(long now) {
        Pair<Integer, Integer> next = TimerUtils.nextPosition(currentCycle, cycleCount,
                currentStep, steps.size());
        if (next == null) return at(IDLE, tick.stop());
        return copy(steps, cycleCount, RUNNING, next.first, next.second,
                steps.get(next.second).reset().start(now));
    }

    TimerSet reset() {
        return state == RESET ? this : copy(steps, cycleCount, RESET, 0, 0, steps.get(0).reset());
    }
}
