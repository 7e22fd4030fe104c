package com.calrodor.android.cycletimer.timer;

import android.app.Application;

/**
 * Sets up TimerManager when the process starts, before any screen, service or shortcut uses it,
 * and lets it follow the app's screens into the background and back.
 */
public class TimerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TimerManager.init(this);
        registerActivityLifecycleCallbacks(TimerManager.getInstance().flags);
    }
}
