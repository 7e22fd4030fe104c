/*
 * Runs a timed sequence of steps, repeated for a number of cycles, as a foreground service that
 * sets an alarm at the end of each step. Static helpers send START, PAUSE, STOP and REQUEST_INFO
 * intents, and onStartCommand turns them into messages for a worker HandlerThread, whose handler
 * calls beginCycles, pauseTimer, shutdown or broadcastInfo. Each step's alarm starts
 * BulletService, and its completion broadcast comes back through resumeReceiver into advanceStep,
 * which moves to the next step or cycle and schedules it. Progress, remaining time and control
 * actions reach the UI as local broadcasts through sendResult, while a countdown keeps the
 * notification text current.
 */
package com.calrodor.android.cycletimer.arsenal;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cyclealarm.activityfragment.AlarmActivity;
import com.calrodor.android.cyclealarm.activityfragment.CtActivity;
import com.calrodor.android.cyclealarm.arsenal.AlarmTimeUtil;
import com.calrodor.android.cycletimer.data.CtContract;

public class AlarmService extends Service {

    private Looper workerLooper;
    private ServiceHandler handler;

    /**
     * timing means a finished step schedules the next one by itself; paused marks a user pause;
     * awaitingStep is set when a step ends during a pause, so the next step waits for START.
     */
    private boolean timing = false;
    private boolean paused = false;
    private boolean awaitingStep = false;
    private AlarmManager alarmManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private LocalBroadcastManager broadcastManager;
    private CountDownTimer tickTimer;
    private PowerManager.WakeLock wakeLock;

    /**
     * Elapsed-realtime milliseconds of the current step's start and alarm time; their difference
     * is the countdown length.
     */
    private long startTime;
    private long endTime;

    private PendingIntent alarmIntent;
    private String cycleName;
    /**
     * Step lengths in seconds, multiplied by 1000 when scheduled; stepIndex indexes this array and
     * cycleIndex counts cycles from zero up to cycleCount.
     */
    private int[] durations;
    private int cycleIndex, cycleCount;
    private int stepIndex;

    /**
     * Static and public so other code can check whether a cycle is active; set true when a cycle
     * is loaded and false in shutdown.
     */
    public static boolean running;


    /**
     * Pause service but keep notification on
     * @param context context
     */
    public static void pauseService(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction("com.calrodor.android.cyclestimer.arsenal.action.PAUSE");

        // Every request goes through startService, so it also creates the service when none is
        // running; onStartCommand then decides whether the action applies.
        context.startService(intent);
    }

    private void markPaused() {
        // Pausing only clears timing. The scheduled alarm and the countdown keep running, so the
        // current step still ends, and advanceStep then holds the next one by setting
        // awaitingStep.
        timing = false;
        paused = true;
        awaitingStep = false;
    }

    /**
     * Shutdown service
     * @param context context
     */
    public static void requestStop(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction("com.calrodor.android.cyclestimer.arsenal.action.STOP");

        context.startService(intent);
    }

    /**
     * Start up service
     * @param cycleName name of the cycle
     */
    public static void launch(Context context, String cycleName) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction("com.calrodor.android.cyclestimer.arsenal.action.START");
        intent.putExtra("com.calrodor.android.cyclestimer.arsenal.extra.NAME", cycleName);

        context.startService(intent);
    }



    /**
     * Get basic information of cycle
     * @param context context
     */
    public static void requestInfo(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction("com.calrodor.android.cyclestimer.arsenal.action.REQUEST_INFO");

        context.startService(intent);
    }

    /**
     * Parse database and start cycles
     *
     * @param name name of cycle
     */
    private void beginCycles(String name) {
        // A step that ended during a pause restarts here at its full length, at the index
        // advanceStep already moved to.
        if (awaitingStep) {
            scheduleStep(durations[stepIndex] * 1000);
            return;
        }

        // A pause before the step ended just resumes: the alarm was never cancelled, so restoring
        // timing lets advanceStep schedule the following step.
        if (paused) {
            timing = true;
            paused = false;
            return;
        }

        // Loads the cycle row by name; no cursor, or anything other than exactly one row, leaves
        // the service without a cycle.
        Cursor cursor = getContentResolver().query(CtContract.Timers.buildUri(name), null, null, null, null);

        if (cursor == null)
            return;

        if (!cursor.moveToFirst() || cursor.getCount() != 1) {
            cursor.close();
            return;
        }

        cycleIndex = 0;
        stepIndex = 0;

        running = true;

        // Column 1 is the name, 2 the encoded step list, 3 the cycle count, 4 and 5 flags stored
        // as 1 for true, and 6 an '&'-separated music list of which only the first entry is used.
        cycleName = cursor.getString(1);
        durations = AlarmTimeUtil.parseCycles(cursor.getString(2));
        cycleCount = cursor.getInt(3);

        String firstMusic = cursor.getString(6).split("&")[0];
        boolean playMusic = cursor.getInt(4) == 1;
        boolean vibrateScreen = cursor.getInt(5) == 1;
        cursor.close();

        alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(this, BulletService.class)
                .setAction("com.calrodor.android.cyclestimer.arsenal.action.PLAY");
        intent.putExtra("com.calrodor.android.cyclestimer.arsenal.extra.MUSIC_ID", firstMusic);
        intent.putExtra("com.calrodor.android.cyclestimer.arsenal.extra.MUSIC", playMusic);
        intent.putExtra("com.calrodor.android.cyclestimer.arsenal.extra.VIBRATE_SCREEN", vibrateScreen);

        // Request code 1 with FLAG_UPDATE_CURRENT gives one PendingIntent with refreshed extras;
        // the same object goes to every scheduleAlarm and to cancel in shutdown.
        alarmIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Durations are seconds, so a stored 45 becomes a 45000 ms alarm.
        scheduleStep(durations[stepIndex] * 1000);

        sendResult("com.calrodor.android.cyclestimer.activityfragment.alarmfragment.action.SHOW_AD", "");

        broadcastInfo();
    }

    /**
     * Start up alarm and countdown and update time
     *
     * @param delta duration for one step in mill-seconds
     */
    private void scheduleStep(long delta) {
        // The alarm is set first because startCountdown reads the startTime and endTime it
        // records.
        scheduleAlarm(delta);
        startCountdown();

        timing = true;
        paused = false;
        awaitingStep = false;
    }

    private void scheduleAlarm(long delta) {
        // Elapsed realtime with ELAPSED_REALTIME_WAKEUP means wall-clock changes do not move the
        // alarm, and the device wakes for it.
        startTime = SystemClock.elapsedRealtime();

        // From M the exact alarm also fires in Doze; from KitKat setExact is needed because set
        // became inexact there; older versions use set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    startTime + delta,
                    alarmIntent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    startTime + delta,
                    alarmIntent);
        else
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    startTime + delta,
                    alarmIntent);

        endTime = startTime + delta;
    }

    private void sendResult(String action, String message) {
        // All UI updates share one local action; the real action and the text travel as extras,
        // and an empty message is replaced with a fixed non-empty text.
        Intent intent = new Intent("com.calrodor.android.cyclestimer.arsenel.send.RESULT");
        intent.putExtra("com.calrodor.android.cyclestimer.arsenel.send.ACTION", action);
        intent.putExtra("com.calrodor.android.cyclestimer.arsenel.send.MESSAGE",
                message.equals("") ? "Example Studio" : message);
        broadcastManager.sendBroadcast(intent);
    }

    private void pauseTimer()  {
        markPaused();
    }

    /**
     * Clean and shut down
     */
    private void shutdown() {
        // The null checks cover a STOP that arrives before any cycle began, when no alarm or
        // countdown exists.
        if (alarmIntent != null)
            alarmManager.cancel(alarmIntent);

        if (tickTimer != null)
            tickTimer.cancel();

        running = false;

        // Dropping the foreground notification and stopping lead to onDestroy, which releases the
        // wake lock and ends the worker thread.
        stopForeground(true);
        stopSelf();
    }


    private void broadcastInfo() {
        // Semicolon-separated fields: name, one-based cycle over count, formatted step list,
        // current step length, and 1 when running and not paused. For example name Run, cycleIndex
        // 0 of 3 and stepIndex 1 of [30, 60] give Run;1/3;<formatted list>;60;1, with 0 in the
        // fourth field if stepIndex is past the end.
        sendResult("com.calrodor.android.cyclestimer.activityfragment.alarmfragment.action.UPDATE_INFO",
                cycleName + ";"
                + (cycleIndex + 1) + "/" + cycleCount + ";"
                + AlarmTimeUtil.formatCycles(durations) + ";"
                + (stepIndex < durations.length ? durations[stepIndex] : "0") + ";"
                + (running && !paused ? "1" : "0"));
    }

    /**
     * Start countdown that updates the notification and the shown time
     */
    private void startCountdown() {

        // Lasts exactly the step just scheduled, and ticks every 500 ms so the shown time is
        // refreshed at least once per second.
        tickTimer = new CountDownTimer(endTime - startTime, 500L) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendResult("com.calrodor.android.cyclestimer.activityfragment.alarmfragment.action.UPDATE_TIME",
                        AlarmTimeUtil.formatMillis(millisUntilFinished));
                notificationBuilder.setContentText(AlarmTimeUtil.formatMillis(millisUntilFinished));
                // Id 1 is the id given to startForeground, so this updates the foreground
                // notification instead of adding another.
                notificationManager.notify(1, notificationBuilder.build());
            }

            @Override
            public void onFinish() {
                // When the countdown ends the alarm is due, so the notification and the UI show
                // the notify text until the next step starts a new countdown.
                notificationBuilder.setContentText(getString(R.string.text_notification_notify));
                notificationManager.notify(1, notificationBuilder.build());

                sendResult("com.calrodor.android.cyclestimer.activityfragment.alarmfragment.action.UPDATE_TIME",
                        getString(R.string.text_notification_notify));
            }
        };

        tickTimer.start();
    }

    /**
     * Increment stepIndex and Schedule next Alarm
     *
     */
    private void advanceStep() {
        // Steps wrap into the next cycle, and the cycle count ends the run. With two steps and
        // cycleCount 2 the run goes (0,0), (0,1), (1,0), (1,1), and the advance after that sends
        // RESET_INFO and shuts down.
        if (++stepIndex == durations.length) {
            if (++cycleIndex == cycleCount) {
                sendResult("com.calrodor.android.cyclestimer.activityfragment.alarmfragment.action.RESET_INFO", "");

                shutdown();
                return;
            }

            stepIndex = 0;

            // Integer half: with cycleCount 5 the threshold is 2, so HIDE_AD is sent on entering
            // the third cycle and on each later one.
            if (cycleIndex >= cycleCount / 2)
                sendResult("com.calrodor.android.cyclestimer.activityfragment.alarmfragment.action.HIDE_AD", "");
        }

        broadcastInfo();

        // A pause during the step leaves the next step unscheduled until START reaches
        // beginCycles.
        if (timing)
            scheduleStep(durations[stepIndex] * 1000);
        else
            awaitingStep = true;
    }

    /**
     *
     * Do nothing
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Matches the action BulletService broadcasts when a step's alert is over.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calrodor.android.cyclestimer.arsenal.receiver");
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // START, PAUSE, STOP, REQUEST_INFO and step advances are all handled on this worker
        // thread, one after another.
        HandlerThread thread = new HandlerThread("AlarmServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        workerLooper = thread.getLooper();
        handler = new ServiceHandler(workerLooper);
        // The receiver is context-wide, because BulletService signals step completion with
        // sendBroadcast on this action, which only this app sends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(resumeReceiver, intentFilter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(resumeReceiver, intentFilter, null, handler);

        // A partial wake lock held from creation to onDestroy keeps the CPU running for the
        // countdown and message handling while the screen is off.
        PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmService");
        wakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate in turn: receiver, wake lock, then the worker looper, whose quit drops
        // any queued message.
        unregisterReceiver(resumeReceiver);

        wakeLock.release();
        workerLooper.quit();

        super.onDestroy();
    }

    private void showNotification() {
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.text_notification_content));

        Intent targetIntent;
        TaskStackBuilder builder;

        // On a two-pane layout the notification opens CtActivity; otherwise it opens AlarmActivity
        // on the cycle's URI, so cycleName must be set before this runs.
        if (AlarmTimeUtil.isTwoPane(this)) {
            targetIntent = new Intent(this, CtActivity.class);
            builder = TaskStackBuilder.create(this);

            builder.addParentStack(CtActivity.class);
        } else {
            targetIntent = new Intent(this, AlarmActivity.class).setData(CtContract.Timers.buildUri(cycleName));

            builder = TaskStackBuilder.create(this);
            builder.addParentStack(AlarmActivity.class);
        }

        builder.addNextIntent(targetIntent);
        PendingIntent launchAlarmActivity =
                builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(launchAlarmActivity);

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // Foreground status under id 1, the same id the countdown's notify calls update.
        startForeground(1, notificationBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent and no cycle, so the service stops and releases its
        // wake lock.
        if (intent == null) {
            stopSelf();
            return START_STICKY;
        }

        // The notification is built and moved to the foreground only when neither timing nor
        // paused. A start names the cycle that the notification opens.
        if (!timing && !paused) {
            cycleName = intent.getStringExtra("com.calrodor.android.cyclestimer.arsenal.extra.NAME");
            showNotification();
        }

        String action = intent.getAction();
        Message message = handler.obtainMessage();

        // START is dispatched only while not timing, and PAUSE only while timing; otherwise they
        // change nothing. The name travels in obj, PAUSE uses arg1 1, STOP arg1 2 and
        // REQUEST_INFO arg1 3.
        if ("com.calrodor.android.cyclestimer.arsenal.action.START".equals(action)) {
            if (!timing) {
                message.obj = intent.getStringExtra("com.calrodor.android.cyclestimer.arsenal.extra.NAME");
                handler.sendMessage(message);
            }
        } else if ("com.calrodor.android.cyclestimer.arsenal.action.PAUSE".equals(action)) {
            if (timing) {
                message.arg1 = 1;
                handler.sendMessage(message);
            }
        } else if ("com.calrodor.android.cyclestimer.arsenal.action.STOP".equals(action)) {
            message.arg1 = 2;
            handler.sendMessage(message);
        } else if ("com.calrodor.android.cyclestimer.arsenal.action.REQUEST_INFO".equals(action)) {
            message.arg1 = 3;
            handler.sendMessage(message);
        } else
            throw new UnsupportedOperationException("invalid action" +
                    SystemClock.elapsedRealtime());

        return START_STICKY;
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // obj is checked first because only START sets it; a START without a name has null obj
            // and arg1 0 and is ignored.
            if (msg.obj != null)
                beginCycles((String) msg.obj);
            else if (msg.arg1 == 1)
                pauseTimer();
            else if (msg.arg1 == 2)
                shutdown();
            else if (msg.arg1 == 3 && durations != null)
                // Only a cycle begun in this service has info to send.
                broadcastInfo();
        }
    }

    /**
     * Receivers
     */
    private final WakefulBroadcastReceiver resumeReceiver = new WakefulBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This runs on the worker thread, after the requests sent before it.
            if (intent.getAction().equals("com.calrodor.android.cyclestimer.arsenal.receiver"))
                advanceStep();
        }
    };
}
