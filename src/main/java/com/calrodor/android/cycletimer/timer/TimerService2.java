package com.calrodor.android.cycletimer.timer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Takes the actions of the timer notifications and of the daily stop time, and keeps the CPU awake
 * while a set runs or alerts (TimerManager starts and stops it).
 */
public class TimerService2 extends Service {
    private static final String EXTRA_TIMER_SET_ID = "com.calrodor.cycletimer.extra.TIMER_SET_ID";
    private PowerManager.WakeLock wakeLock;

    public static Intent createResetAllIntent(Context context) {
        return new Intent(context, TimerService2.class).setAction("action.RESET_ALL_TIMER_SETS");
    }

    public static Intent createDismissExpiredIntent(Context context) {
        return new Intent(context, TimerService2.class).setAction("action.DISMISS_EXPIRED_TIMER_SETS");
    }

    public static Intent createAddMinuteIntent(Context context, int timerSetId) {
        return new Intent(context, TimerService2.class).setAction("action.ADD_MINUTE_TIMER_SET")
                .putExtra(EXTRA_TIMER_SET_ID, timerSetId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cycletimer:timing");
        wakeLock.acquire();
    }

    /**
     * The reset-all of the stop time always acts; the notification actions act only while the
     * notification setting shows notifications (TimerUtils.isActionAllowed), and those for one
     * set only while it is opened.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TimerManager manager = TimerManager.getInstance();
        String action = intent == null ? null : intent.getAction();
        if ("action.RESET_ALL_TIMER_SETS".equals(action)) {
            manager.resetAllTimerSets();
        } else if (action != null && manager.isActionAllowed()) {
            TimerSet timerSet = manager.getTimerSetById(intent.getIntExtra(EXTRA_TIMER_SET_ID, -1));
            if ("action.DISMISS_EXPIRED_TIMER_SETS".equals(action)) {
                manager.dismissExpired();
            } else if (timerSet != null) {
                switch (action) {
                    case "action.START_TIMER_SET":
                        manager.startTimer(timerSet);
                        break;
                    case "action.PAUSE_TIMER_SET":
                        manager.pauseTimer(timerSet);
                        break;
                    case "action.ADD_MINUTE_TIMER_SET":
                        manager.addMinute(timerSet);
                        break;
                    case "action.RESET_TIMER_SET":
                        manager.resetTimerSet(timerSet);
                        break;
                    case "action.SHOW_TIMER_SET":
                        manager.selectTimerSet(timerSet);
                        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        if (launch != null) {
                            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        break;
                }
            }
        }
        if (!manager.isActive()) stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        wakeLock.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
