package com.calrodor.android.cycletimer.timer;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.calrodor.android.cyclealarm.R;

/**
 * Names of the timer notifications, their channels (API 26+), and whether the app is in the
 * foreground, where it shows the timers itself: it counts the app's started screens
 * (TimerApplication registers it) and brings the notifications up to date when the first starts
 * or the last stops.
 */
class TimerFlags implements Application.ActivityLifecycleCallbacks {
    private final TimerManager manager;
    private int startedScreens;

    TimerFlags(TimerManager manager) {
        this.manager = manager;
    }

    /**
     * Tag of the running notification and id of its channel.
     */
    static String getTimingTag() {
        return "timing";
    }

    /**
     * Tag of the expired notification and id of its channel.
     */
    static String getExpireTag() {
        return "expire";
    }

    /**
     * Sort key of the running notification.
     */
    static String getTimingSortKey() {
        return "timer";
    }

    /**
     * Group of the running notification (Nougat and later).
     */
    static String getTimingGroup() {
        return "timer_group";
    }

    /**
     * The expired channel makes no sound of its own: Alerter plays the set's sound.
     */
    static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel timing = new NotificationChannel(getTimingTag(),
                context.getString(R.string.channel_timing), NotificationManager.IMPORTANCE_LOW);
        NotificationChannel expire = new NotificationChannel(getExpireTag(),
                context.getString(R.string.channel_expire), NotificationManager.IMPORTANCE_HIGH);
        expire.setSound(null, null);
        nm.createNotificationChannel(timing);
        nm.createNotificationChannel(expire);
    }

    /**
     * True while one of the app's screens is in the foreground.
     */
    boolean isEnabled() {
        return startedScreens > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedScreens++ == 0) manager.updateNotifications();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedScreens == 0) manager.updateNotifications();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
