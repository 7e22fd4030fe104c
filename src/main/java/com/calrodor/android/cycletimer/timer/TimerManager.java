package com.calrodor.android.cycletimer.timer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;

import com.calrodor.android.cycletimer.arsenal.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 * The opened timer sets and their runs (TimerSet.getState):
 *   RESET(3), as loaded, or IDLE(4) --startTimer--> RUNNING(0) on the first step of the first cycle
 *   RUNNING --pauseTimer--> PAUSED(1) --startTimer--> RUNNING, with the remaining time kept
 *   RUNNING --its step's time is up--> EXPIRED(2): the set's sound and/or vibration (Alerter)
 *   EXPIRED --alert time over (last_time_key), or dismissExpired--> RUNNING on the next step
 *           (TimerUtils.nextPosition over steps and cycles), or IDLE after the last one
 *   RUNNING, PAUSED --addMinute--> the same state with one more minute; EXPIRED --addMinute-->
 *           RUNNING with one minute left
 *   any state --resetTimerSet--> RESET
 * Each change replaces the set's instance and tells the listeners; then the notifications,
 * TimerService2 (started while a set runs or alerts) and the next step end are brought up to date.
 */

/**
 * Holds the opened timer sets and runs them on the main thread, and gives the settings that the
 * timers and their screens read.
 */
public final class TimerManager {
    private static final int NOTIFICATION_ID = 1;
    private static TimerManager instance;

    private final Context context;
    private final PreferenceStore preferenceStore;
    final TimerFlags flags = new TimerFlags(this);
    private final List<TimerSet> timerSets = new ArrayList<>();
    private final List<TimerSetListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };
    private boolean serviceStarted;

    private TimerManager(Context context) {
        this.context = context;
        preferenceStore = new PreferenceStore(context);
        TimerFlags.createChannels(context);
    }

    /**
     * Called once when the app starts (TimerApplication).
     */
    static void init(Context context) {
        instance = new TimerManager(context.getApplicationContext());
    }

    public static TimerManager getInstance() {
        return instance;
    }

    public void addTimerSetListener(TimerSetListener listener) {
        listeners.add(listener);
    }

    public void removeTimerSetListener(TimerSetListener listener) {
        listeners.remove(listener);
    }

    public List<TimerSet> getTimerSets() {
        return Collections.unmodifiableList(timerSets);
    }

    /**
     * Null when no opened set has the id.
     */
    public TimerSet getTimerSetById(int id) {
        for (TimerSet timerSet : timerSets) {
            if (timerSet.getId() == id) return timerSet;
        }
        return null;
    }

    /**
     * Opens the set, or puts it in place of the opened copy with its id.
     */
    public void saveTimerSet(TimerSet timerSet) {
        TimerUtils.checkMainThread();
        TimerSet old = getTimerSetById(timerSet.getId());
        if (old != null) {
            replace(old, timerSet);
            return;
        }
        timerSets.add(timerSet);
        for (TimerSetListener listener : new ArrayList<>(listeners)) {
            listener.onTimerAdded(timerSet);
        }
        update();
    }

    /**
     * Stores a set changed on its page (a step dropped, another cycle count) and runs it so.
     */
    public void updateTimerSet(TimerSet timerSet) {
        saveTimerSet(timerSet);
        TimerSetLoader.updateTimerSet(context, TimerSetLoader.toContentValues(timerSet));
    }

    public void startTimer(TimerSet timerSet) {
        TimerSet old = opened(timerSet);
        if (old != null) replace(old, old.start(TimerUtils.elapsedRealtimeNow()));
    }

    public void pauseTimer(TimerSet timerSet) {
        TimerSet old = opened(timerSet);
        if (old != null) replace(old, old.pause(TimerUtils.elapsedRealtimeNow()));
    }

    public void addMinute(TimerSet timerSet) {
        TimerSet old = opened(timerSet);
        if (old != null) replace(old, old.addMinute(TimerUtils.elapsedRealtimeNow()));
    }

    public void resetTimerSet(TimerSet timerSet) {
        TimerSet old = opened(timerSet);
        if (old != null) replace(old, old.reset());
    }

    public void resetAllTimerSets() {
        for (TimerSet timerSet : new ArrayList<>(timerSets)) {
            resetTimerSet(timerSet);
        }
    }

    /**
     * Ends the alert of every expired set, which goes on to its next step.
     */
    public void dismissExpired() {
        for (TimerSet timerSet : getExpiredTimerSets()) {
            TimerSet old = opened(timerSet);
            if (old != null) replace(old, old.next(TimerUtils.elapsedRealtimeNow()));
        }
    }

    List<TimerSet> getExpiredTimerSets() {
        List<TimerSet> expired = new ArrayList<>();
        for (TimerSet timerSet : timerSets) {
            if (timerSet.isExpired()) expired.add(timerSet);
        }
        return expired;
    }

    void selectTimerSet(TimerSet timerSet) {
        for (TimerSetListener listener : new ArrayList<>(listeners)) {
            listener.onTimerSelected(timerSet);
        }
    }

    /**
     * Closes the opened copy of a deleted set.
     */
    void removeTimerSet(int id) {
        TimerSet old = getTimerSetById(id);
        if (old == null) return;
        replace(old, old.reset());
        TimerSet reset = getTimerSetById(id);
        timerSets.remove(reset);
        for (TimerSetListener listener : new ArrayList<>(listeners)) {
            listener.onTimerRemoved(reset);
        }
        update();
    }

    /**
     * A set runs, or its step alerts.
     */
    boolean isActive() {
        for (TimerSet timerSet : timerSets) {
            if (timerSet.isRunning() || timerSet.isExpired()) return true;
        }
        return false;
    }

    /**
     * Whether the notifications show, and so whether their actions may act.
     */
    boolean isActionAllowed() {
        return TimerUtils.isActionAllowed(preferenceStore, flags);
    }

    private TimerSet opened(TimerSet timerSet) {
        TimerUtils.checkMainThread();
        return getTimerSetById(timerSet.getId());
    }

    private void replace(TimerSet old, TimerSet timerSet) {
        if (old == timerSet) return;
        timerSets.set(timerSets.indexOf(old), timerSet);
        for (TimerSetListener listener : new ArrayList<>(listeners)) {
            listener.onTimerChanged(old, timerSet);
        }
        if (timerSet.isExpired() && !old.isExpired()) {
            Alerter.alert(context, timerSet);
            if (preferenceStore.isExpireEnabled() && !AppUtils.isExpireUnavailable()) {
                context.startActivity(new Intent(context, ExpiredTimersActivity2.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (old.isExpired() && !timerSet.isExpired() && getExpiredTimerSets().isEmpty()) {
            Alerter.stop(context);
        }
        update();
    }

    private void onTick() {
        long alertMillis = preferenceStore.getAlertMillis();
        for (TimerSet each : new ArrayList<>(timerSets)) {
            TimerSet timerSet = getTimerSetById(each.getId());
            if (timerSet == null) continue;
            if (timerSet.isRunning() && timerSet.getRemainingMillis() <= 0) {
                replace(timerSet, timerSet.expire());
            } else if (timerSet.isExpired() && alertMillis > 0
                    && timerSet.getRemainingMillis() <= -alertMillis) {
                replace(timerSet, timerSet.next(TimerUtils.elapsedRealtimeNow()));
            }
        }
        schedule();
    }

    private void update() {
        updateNotifications();
        boolean active = isActive();
        if (active != serviceStarted) {
            Intent service = new Intent(context, TimerService2.class);
            if (active) {
                context.startService(service);
            } else {
                context.stopService(service);
            }
            serviceStarted = active;
        }
        schedule();
    }

    /**
     * Posts the tick at the next step end or alert end.
     */
    private void schedule() {
        handler.removeCallbacks(tick);
        long alertMillis = preferenceStore.getAlertMillis();
        long delay = Long.MAX_VALUE;
        for (TimerSet timerSet : timerSets) {
            if (timerSet.isRunning()) {
                delay = Math.min(delay, timerSet.getRemainingMillis());
            } else if (timerSet.isExpired() && alertMillis > 0) {
                delay = Math.min(delay, timerSet.getRemainingMillis() + alertMillis);
            }
        }
        if (delay != Long.MAX_VALUE) handler.postDelayed(tick, Math.max(delay, 0));
    }

    /**
     * The running notification shows the running and paused sets (running ones first), the
     * expired one the expired sets, both only where the notification setting allows.
     */
    public void updateNotifications() {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        List<TimerSet> running = new ArrayList<>();
        for (TimerSet timerSet : timerSets) {
            if (timerSet.isRunning() || timerSet.isPaused()) running.add(timerSet);
        }
        Collections.sort(running, new Comparator<TimerSet>() {
            @Override
            public int compare(TimerSet a, TimerSet b) {
                return a.getState() - b.getState();
            }
        });
        List<TimerSet> expired = getExpiredTimerSets();
        boolean shown = isActionAllowed();
        if (shown && !running.isEmpty()) {
            nm.notify(TimerFlags.getTimingTag(), NOTIFICATION_ID,
                    TimerNotifications.buildRunningNotification(context, running).build());
        } else {
            nm.cancel(TimerFlags.getTimingTag(), NOTIFICATION_ID);
        }
        if (shown && !expired.isEmpty()) {
            nm.notify(TimerFlags.getExpireTag(), NOTIFICATION_ID,
                    TimerNotifications.buildExpiredNotification(context, expired).build());
        } else {
            nm.cancel(TimerFlags.getExpireTag(), NOTIFICATION_ID);
        }
    }

    /*
     * Settings
     */

    /**
     * The AudioManager stream of the finishing sound.
     */
    public int getAudioType() {
        return preferenceStore.getAudioType();
    }

    public FinishingSound getFinishingSound() {
        return new FinishingSound(preferenceStore.getFinishingSoundTitle(),
                preferenceStore.getFinishingSoundUri());
    }

    public void setFinishingSound(String title, Uri uri) {
        preferenceStore.setFinishingSound(title, uri);
    }

    /**
     * R.string.pref_time_picker_panel_value for the panel picker, else the scroll picker.
     */
    public String getTimePickerPanel() {
        return preferenceStore.getTimePickerPanel();
    }

    public boolean isQuicklyChangeEnabled() {
        return preferenceStore.isQuicklyChangeEnabled();
    }

    public int getTimeSize() {
        return preferenceStore.getTimeSize();
    }

    public boolean isSwipeToDeleteEnabled() {
        return preferenceStore.isSwipeToDeleteEnabled();
    }

    public boolean isTimingBarEnabled() {
        return preferenceStore.isTimingBarEnabled();
    }

    public boolean hasPreference(String key) {
        return preferenceStore.hasPreference(key);
    }

    public void setPreference(String key, boolean value) {
        preferenceStore.setPreference(key, value);
    }

    /**
     * The sound played when a step expires, unless its set names its own.
     */
    public static final class FinishingSound {
        public final String title;
        public final Uri uri;

        FinishingSound(String title, Uri uri) {
            this.title = title;
            this.uri = uri;
        }
    }
}
