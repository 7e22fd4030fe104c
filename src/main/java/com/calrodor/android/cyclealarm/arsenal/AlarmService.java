/*
 * Runs a cycle alarm as a foreground service. The static send helpers start the service with one
 * of four actions, and onStartCommand turns each into a message for ServiceHandler on a background
 * thread. A start loads the named alarm from the content provider and begins its first cycle: an
 * exact AlarmManager alarm starts BulletService at the cycle's end, while a CountDownTimer reports
 * the time left. When BulletService finishes an alert, it sends a broadcast that resumeReceiver
 * handles on the same thread through advanceCycle. That either starts the next cycle, holds it
 * while paused, or ends the run. Progress reaches the UI as local broadcasts.
 */
package com.calrodor.android.cyclealarm.arsenal;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cyclealarm.activityfragment.AlarmActivity;
import com.calrodor.android.cyclealarm.activityfragment.CtActivity;
import com.calrodor.android.cycletimer.data.CtContract;

public class AlarmService extends Service {
    /**
     * Processes every request and every cycle advance in order on one background thread; its
     * looper is quit in onDestroy.
     */
    private ServiceHandler handler;
    private Looper looper;
    private CountDownTimer timer;
    private NotificationManager notificationManager;
    private AlarmManager alarmManager;
    /**
     * Starts BulletService with the alarm's music and vibration settings; it is built once per
     * start, reused for each cycle and cancelled on stop.
     */
    private PendingIntent alarmIntent;
    private LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keeps the CPU running so the countdown and handler work go on with the screen off.
     */
    private PowerManager.WakeLock wakeLock;

    public AlarmService() {
        super();
    }

    /**
     * name is the alarm name passed to CtContract.Timers.buildUri when the alarm is loaded.
     */
    public static void sendStart(Context context, String name) {
        // Each helper only sends an intent; onStartCommand decides on the main thread whether it
        // becomes a handler message.
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_NAME, name);
        context.startService(intent);
    }

    public static void sendPause(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ACTION_PAUSE);
        context.startService(intent);
    }

    public static void sendStop(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    public static void sendRequestInfo(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(ACTION_REQUEST_INFO);
        context.startService(intent);
    }

    /**
     * Receives the system broadcast BulletService sends when an alert ends; each one moves the
     * alarm to its next cycle.
     */
    private final WakefulBroadcastReceiver resumeReceiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            advanceCycle();
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        // Must match the action string BulletService broadcasts after an alert.
        filter.addAction("com.calrodor.android.cyclestimer.arsenal.receiver");
        broadcastManager = LocalBroadcastManager.getInstance(this);
        HandlerThread thread = new HandlerThread("AlarmServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
        // Cycles advance on the handler's thread too, after the requests sent before them. Only
        // this app's BulletService sends the action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resumeReceiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resumeReceiver, filter, null, handler);
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmService");
        // Acquired once here and released once in onDestroy, so it is held for as long as the
        // service lives.
        wakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        // Tears down what onCreate set up; quitting the looper ends the HandlerThread and drops
        // any requests still queued.
        unregisterReceiver(resumeReceiver);
        wakeLock.release();
        looper.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent. No alarm state is restored then, so the service
        // stops, which releases its wake lock.
        if (intent == null) { // case when service has been killed and restarted
            stopSelf();
            return START_STICKY;
        }
        // The foreground notification is built only when idle. This also sets notificationManager,
        // which onTick needs before any countdown starts. A start names its alarm, which the
        // notification opens.
        if (!active && !paused) {
            alarmName = intent.getStringExtra(EXTRA_NAME);
            startForegroundNotification();
        }
        final String action = intent.getAction();
        // Message encoding for ServiceHandler: a non-null obj means start with that name, arg1 1
        // means pause, arg1 2 means stop and arg1 3 means send info. A start while counting, or a
        // pause while not, changes nothing.
        Message message = handler.obtainMessage();
        if (ACTION_START.equals(action)) {
            if (!active) {
                message.obj = intent.getStringExtra(EXTRA_NAME);
                handler.sendMessage(message);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (active) {
                message.arg1 = 1;
                handler.sendMessage(message);
            }
        } else if (ACTION_STOP.equals(action)) {
            // Stop goes through the handler too, so it runs after a start sent before it.
            message.arg1 = 2;
            handler.sendMessage(message);
        } else if (ACTION_REQUEST_INFO.equals(action)){
            message.arg1 = 3;
            handler.sendMessage(message);
        } else {
            // Callers must use one of the four actions the send helpers set; anything else throws.
            throw new UnsupportedOperationException("invalid action"
                    + SystemClock.elapsedRealtime());
        }
        return START_STICKY;
    }

    /**
     * Pause only changes the state flags: the scheduled alarm and the countdown keep going. If the
     * cycle ends while paused, advanceCycle holds the next cycle until a start arrives.
     */
    private void pause() {
        markPaused();
    }

    /**
     * Three cases, checked in order. If a cycle ended during a pause, the next one is counted down
     * now. If there was a pause with no ended cycle, the flags are restored and the running
     * countdown continues. Otherwise the named alarm is loaded fresh and its first cycle starts.
     */
    private void startAlarm(String name) {
        if (advancePending) {
            startCountdown(cycleSeconds[cycleIndex] * 1000);
            return;
        } else if (paused) {
            active = true;
            paused = false;
            return;
        }
        // The query must yield exactly one row; a null cursor, no row or several rows leave the
        // service idle with nothing scheduled.
        Cursor cursor = getContentResolver().query(CtContract.Timers.buildUri(name),
                null, null, null, null);
        if (cursor == null) {
            return;
        }
        if (!cursor.moveToFirst() || cursor.getCount() != 1) {
            cursor.close();
            return;
        }
        // Columns are read by position: 1 name, 2 cycle list text, 3 repeat total, 4 music flag, 5
        // vibrate flag, 6 music text.
        repeatCount = 0;
        cycleIndex = 0;
        running = true;
        alarmName = cursor.getString(1);
        cycleSeconds = AlarmTimeUtil.parseCycles(cursor.getString(2));
        totalCycles = cursor.getInt(3);
        // Only the part before the first '&' is used as the music URI; a text without '&' is used
        // whole.
        String musicUri = cursor.getString(6).split("&")[0];
        boolean playMusic = cursor.getInt(4) == 1;
        boolean vibrateScreen = cursor.getInt(5) == 1;
        cursor.close();
        alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        Intent alarmServiceIntent = new Intent(this, BulletService.class)
                .setAction(ACTION_PLAY);
        alarmServiceIntent.putExtra(EXTRA_MUSIC_ID, musicUri);
        alarmServiceIntent.putExtra(EXTRA_MUSIC, playMusic);
        alarmServiceIntent.putExtra(EXTRA_VIBRATE_SCREEN, vibrateScreen);
        // Request code 1 with FLAG_UPDATE_CURRENT means a later start replaces the extras of the
        // same pending intent rather than adding a second one.
        alarmIntent = PendingIntent.getService(this, 1, alarmServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Cycle lengths are stored in seconds, so 90 becomes a 90000 ms countdown.
        startCountdown(cycleSeconds[cycleIndex] * 1000);
        broadcastUpdate(ACTION_SHOW_AD, "");
        broadcastInfo();
    }

    /**
     * Ends the whole run: it cancels the pending BulletService alarm and the countdown, clears the
     * static running flag, removes the foreground notification and stops the service, which then
     * runs onDestroy.
     */
    private void stopAlarm() {
        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        }
        if (timer != null) {
            timer.cancel();
        }
        running = false;
        stopForeground(true);
        stopSelf();
    }

    /**
     * Records the window in startTime and endTime, which startTimer reads, so this must run first.
     * Elapsed time keeps the alarm independent of wall-clock changes. On M and later it may fire
     * in Doze, and from KitKat setExact is used because plain set may be deferred there.
     */
    private void scheduleAlarm(long duration) {
        startTime = SystemClock.elapsedRealtime();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    startTime + duration,
                    alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    startTime + duration,
                    alarmIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    startTime + duration,
                    alarmIntent);
        }
        endTime = startTime + duration;
    }

    /**
     * Runs the visible countdown alongside the AlarmManager alarm, ticking every 500 ms. For a
     * 60000 ms cycle the first tick reports about 60 s left. It only reports time: the next cycle
     * comes from the alarm through BulletService, not from onFinish.
     */
    private void startTimer() {
        timer = new CountDownTimer(endTime - startTime, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                broadcastUpdate(ACTION_UPDATE_TIME,
                        AlarmTimeUtil.formatMillis(millisUntilFinished));
                notificationBuilder.setContentText(AlarmTimeUtil.formatMillis(millisUntilFinished));
                // Id 1 matches startForeground, so this replaces the foreground notification's
                // text instead of posting a new one.
                notificationManager.notify(1, notificationBuilder.build());
            }

            @Override
            public void onFinish() {
                notificationBuilder.setContentText(getString(R.string.text_notification_notify));
                notificationManager.notify(1, notificationBuilder.build());
                broadcastUpdate(ACTION_UPDATE_TIME, getString(
                        R.string.text_notification_notify));
            }
        };
        timer.start();
    }

    /**
     * Every UI message travels as one local broadcast with ACTION_SEND_RESULT, carrying the real
     * action and its text as extras; an empty text is replaced by a fixed non-empty string.
     */
    private void broadcastUpdate(String action, String message) {
        final Intent broadcastIntent = new Intent(ACTION_SEND_RESULT);
        broadcastIntent.putExtra(ACTION_SEND_ACTION, action);
        broadcastIntent.putExtra(ACTION_SEND_MESSAGE,
                message.equals("") ? "CalroDor" : message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends five fields joined by ';': name, repeat+1/total, formatted cycle list, current cycle
     * seconds, and 1 if counting or 0 if paused or stopped. For example, Run with repeatCount 0,
     * totalCycles 3, cycleIndex 1 and cycles {60, 30} gives Run;1/3;<list>;30;1. The index guard
     * sends 0 past the last cycle.
     */
    private void broadcastInfo() {
        broadcastUpdate(ACTION_UPDATE_INFO, alarmName + ";" +
                (repeatCount + 1) + "/" + totalCycles + ";" +
                AlarmTimeUtil.formatCycles(cycleSeconds) + ";" +
                (cycleIndex < cycleSeconds.length ? cycleSeconds[cycleIndex] : "0") + ";" +
                (running && !paused ? "1" : "0"));
    }

    /**
     * Moves one cycle on, counting a repeat and wrapping when the list runs out. With two cycles
     * and totalCycles 3, index 1 becomes 2, which ends the list, so repeatCount becomes 1 and the
     * index goes back to 0. At the third wrap repeatCount equals 3 and the run stops. With
     * totalCycles 0 or less the count never matches, so the run repeats until stopped.
     */
    private void advanceCycle() {
        if (++cycleIndex == cycleSeconds.length) {
            if (++repeatCount == totalCycles) {
                broadcastUpdate(ACTION_RESET_INFO, "");
                stopAlarm();
                return;
            }
            cycleIndex = 0;
            // Integer division: with totalCycles 3, the ad is hidden from repeatCount 1 on.
            if (repeatCount >= totalCycles / 2) {
                broadcastUpdate(ACTION_HIDE_AD, "");
            }
        }
        broadcastInfo();
        // While paused the next cycle is not scheduled; advancePending lets the next start pick it
        // up.
        if (active) {
            startCountdown(cycleSeconds[cycleIndex] * 1000);
        } else {
            advancePending = true;
        }
    }

    private void markPaused() {
        active = false;
        paused = true;
        advancePending = false;
    }

    /**
     * Each countdown start marks the alarm as counting and clears any held advance.
     */
    private void startCountdown(long duration) {
        scheduleAlarm(duration);
        startTimer();
        active = true;
        paused = false;
        advancePending = false;
    }

    /**
     * Also sets notificationManager, which onTick and onFinish use. In two-pane layouts the
     * notification opens CtActivity; otherwise it opens AlarmActivity on this alarm's URI. Either
     * way it builds the parent stack for back navigation.
     */
    private void startForegroundNotification() {
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.text_notification_content));
        Intent targetIntent;
        TaskStackBuilder stackBuilder;
        if (AlarmTimeUtil.isTwoPane(this)) {
            targetIntent = new Intent(this, CtActivity.class);
            stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(CtActivity.class);
        } else {
            targetIntent = new Intent(this, AlarmActivity.class).setData(CtContract.Timers.buildUri(alarmName));
            stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(AlarmActivity.class);
        }
        stackBuilder.addNextIntent(targetIntent);
        PendingIntent intent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(intent);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        startForeground(1, notificationBuilder.build());
    }

    /**
     * Runs start, pause, stop and info requests in order on the background HandlerThread created
     * in onCreate.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                startAlarm((String) msg.obj);
            } else if (msg.arg1 == 1) {
                pause();
            } else if (msg.arg1 == 2) {
                stopAlarm();
            } else if (msg.arg1 == 3 && cycleSeconds != null) {
                // Only an alarm started in this service has info to send.
                broadcastInfo();
            }
        }
    }

    public static final String ACTION_START
            = "com.calrodor.android.cyclestimer.arsenal.action.START";
    public static final String ACTION_PAUSE
            = "com.calrodor.android.cyclestimer.arsenal.action.PAUSE";
    public static final String ACTION_STOP
            = "com.calrodor.android.cyclestimer.arsenal.action.STOP";
    public static final String ACTION_UPDATE_INFO
            = "com.calrodor.android.cyclestimer.activityfragment.alarmfragment.action.UPDATE_INFO";
    public static final String ACTION_UPDATE_TIME
            = "com.calrodor.android.cyclestimer.activityfragment.alarmfragment.action.UPDATE_TIME";
    public static final String ACTION_RESET_INFO
            = "com.calrodor.android.cyclestimer.activityfragment.alarmfragment.action.RESET_INFO";
    public static final String ACTION_REQUEST_INFO
            = "com.calrodor.android.cyclestimer.arsenal.action.REQUEST_INFO";
    public static final String ACTION_SHOW_AD
            = "com.calrodor.android.cyclestimer.activityfragment.alarmfragment.action.SHOW_AD";
    public static final String ACTION_HIDE_AD
            = "com.calrodor.android.cyclestimer.activityfragment.alarmfragment.action.HIDE_AD";
    public static final String EXTRA_NAME
            = "com.calrodor.android.cyclestimer.arsenal.extra.NAME";
    public static final String ACTION_PLAY
            = "com.calrodor.android.cyclestimer.arsenal.action.PLAY";
    public static final String EXTRA_MUSIC_ID
            = "com.calrodor.android.cyclestimer.arsenal.extra.MUSIC_ID";
    public static final String EXTRA_MUSIC
            = "com.calrodor.android.cyclestimer.arsenal.extra.MUSIC";
    public static final String EXTRA_VIBRATE_SCREEN
            = "com.calrodor.android.cyclestimer.arsenal.extra.VIBRATE_SCREEN";
    public static final String ACTION_SEND_RESULT
            = "com.calrodor.android.cyclestimer.arsenel.send.RESULT";
    public static final String ACTION_SEND_ACTION
            = "com.calrodor.android.cyclestimer.arsenel.send.ACTION";
    public static final String ACTION_SEND_MESSAGE
            = "com.calrodor.android.cyclestimer.arsenel.send.MESSAGE";

    /**
     * Public and static so other classes can see whether a run is in progress; set by startAlarm
     * and cleared by stopAlarm.
     */
    public static boolean running = false;
    /**
     * True while a countdown runs and is not paused.
     */
    private boolean active = false;
    /**
     * Set when a pause arrives while counting; cleared by a start.
     */
    private boolean paused = false;
    /**
     * Set when a cycle ends while paused, so the next start begins the following cycle.
     */
    private boolean advancePending = false;
    /**
     * Bounds of the current cycle in elapsedRealtime milliseconds.
     */
    private long startTime, endTime;
    /**
     * repeatCount counts finished passes through cycleSeconds; totalCycles is how many passes the
     * alarm asks for.
     */
    private int repeatCount, totalCycles;
    /**
     * Index into cycleSeconds of the cycle being counted.
     */
    private int cycleIndex;
    private int[] cycleSeconds;
    private String alarmName;
}
