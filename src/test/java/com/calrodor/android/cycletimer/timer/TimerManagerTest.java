/*
 * Runs timer sets stored through TimerSetLoader and opened in the TimerManager singleton, moving
 * the main looper's clock and sending intents to TimerService2 as notification buttons and other
 * senders would. Each check reads the set back by id through current, since a set object held by
 * the test may be stale; assertAt checks state, cycle and step together. MediaPlayer creation is
 * recorded so soundPlaying can inspect the newest player, while the vibrator and notification
 * shadows show the rest of the alert. The tests cover a full two-cycle run, pause and +1 minute,
 * resetting one or all sets, the notification setting that blocks actions, and ids of deleted
 * sets.
 */
package com.calrodor.android.cycletimer.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.arsenal.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A stored timer set run through TimerManager and TimerService2, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TimerManagerTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;
    private TimerManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = TimerManager.getInstance();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Every data source reports 60000 ms, so any alert sound prepares and keeps playing
        // through the checks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Stores a set (10 s "Run", 5 s without memo), opens it and returns the opened copy. */
    private TimerSet open(String name, int cycles) {
        ContentValues v = new ContentValues();
        v.put("timer_name", name);
        v.put("overview", "_10000->Run_5000->nope");
        v.put("cycle_time", cycles);
        v.put("enable_music", 1);
        v.put("enable_vibrate_and_screen", 1);
        v.put("music_uri", "");
        // insertTimerSet returns the new row id; load reads the row back and saveTimerSet puts it
        // in the manager, whose copy is returned.
        int id = TimerSetLoader.insertTimerSet(app, v);
        manager.saveTimerSet(TimerSetLoader.load(app, id));
        return manager.getTimerSetById(id);
    }

    private TimerSet current(TimerSet timerSet) {
        return manager.getTimerSetById(timerSet.getId());
    }

    private static void advance(long seconds) {
        // idleFor runs every main-looper task that falls due within the given seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void send(Intent intent) {
        // Each call builds a new TimerService2 and delivers a single command, as the system would
        // for a started service.
        Robolectric.buildService(TimerService2.class, intent).create().startCommand(0, 1);
    }

    private void send(String action, TimerSet timerSet) {
        send(new Intent(app, TimerService2.class).setAction(action)
                .putExtra("com.calrodor.cycletimer.extra.TIMER_SET_ID", timerSet.getId()));
    }

    private Notification running() {
        // Both notifications use id 1 and are told apart only by their TimerFlags tag.
        return notifications.getNotification(TimerFlags.getTimingTag(), 1);
    }

    private Notification expired() {
        return notifications.getNotification(TimerFlags.getExpireTag(), 1);
    }

    private boolean soundPlaying() {
        // False when no player was ever created; only the latest player counts, so an older one
        // still playing is not seen.
        return !players.isEmpty()
                && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private void assertAt(TimerSet timerSet, int state, int cycle, int step) {
        TimerSet now = current(timerSet);
        assertEquals("state", state, now.getState());
        assertEquals("cycle", cycle, now.getCurrentCycle());
        assertEquals("step", step, now.getCurrentStep());
    }

    @Test
    public void runsEveryStepOfEveryCycleWithAlertsAndNotifications() {
        TimerSet set = open("Workout", 2);
        // startTimer also starts TimerService2; the running notification carries two actions,
        // Pause first.
        manager.startTimer(set);
        assertAt(set, TimerSet.RUNNING, 0, 0);
        assertEquals(TimerService2.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Notification notification = running();
        assertEquals(2, notification.actions.length);
        assertEquals("Pause", notification.actions[0].title.toString());
        assertNull(expired());

        // The first step lasts 10 s, so after 10 s the set is EXPIRED at cycle 0, step 0, with
        // sound, vibration and an expired notification whose full-screen intent opens
        // ExpiredTimersActivity2.
        advance(10);
        assertAt(set, TimerSet.EXPIRED, 0, 0);
        assertTrue(soundPlaying());
        assertTrue(vibrating());
        assertNull(running());
        notification = expired();
        assertEquals(ExpiredTimersActivity2.class.getName(), shadowOf(notification.fullScreenIntent)
                .getSavedIntent().getComponent().getClassName());
        assertEquals("OK", notification.actions[0].title.toString());
        // While expired, describeTimer adds the step's memo "Run"; on step 1, whose memo is
        // "nope", it gives only the name.
        assertEquals("Workout: Run", TimerUtils.describeTimer(current(set), ""));

        // The alert lasts 5 s (last_time_key's default), then the next step runs.
        advance(5);
        assertAt(set, TimerSet.RUNNING, 0, 1);
        assertFalse(soundPlaying());
        assertFalse(vibrating());
        assertNull(expired());
        assertNotNull(running());
        assertEquals("Workout", TimerUtils.describeTimer(current(set), ""));

        // The expired notification's OK moves on at once.
        advance(5);
        assertAt(set, TimerSet.EXPIRED, 0, 1);
        // The dismiss intent ends the 5 s step at once; as the last step it starts cycle 1 at step
        // 0, without sound.
        send(TimerService2.createDismissExpiredIntent(app));
        assertAt(set, TimerSet.RUNNING, 1, 0);
        assertFalse(soundPlaying());

        // 15 s covers the 10 s step plus its 5 s alert, so cycle 1 step 1 runs; 5 s more expires
        // it.
        advance(15);
        assertAt(set, TimerSet.RUNNING, 1, 1);
        advance(5);
        assertAt(set, TimerSet.EXPIRED, 1, 1);
        assertTrue(soundPlaying());
        // The expired screen lists the set; its Stop ends the last step, and so the set.
        ExpiredTimersActivity2 screen = Robolectric.buildActivity(ExpiredTimersActivity2.class).setup().get();
        assertEquals("Workout", ((TextView) screen.findViewById(R.id.text_expired)).getText().toString());
        screen.findViewById(R.id.btn_stop_expired).performClick();
        assertTrue(screen.isFinishing());
        // Stop on the last step of the last cycle makes the set IDLE, stops TimerService2 and
        // leaves 0 ms remaining.
        assertAt(set, TimerSet.IDLE, 1, 1);
        assertFalse(soundPlaying());
        assertNull(running());
        assertNull(expired());
        assertEquals(TimerService2.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, current(set).getRemainingMillis());

        // A finished set starts again from its first step.
        manager.startTimer(current(set));
        assertAt(set, TimerSet.RUNNING, 0, 0);
    }

    @Test
    public void pauseKeepsTheRemainingTimeAndPlusOneAddsAMinute() {
        TimerSet set = open("Plank", 1);
        manager.startTimer(set);
        // 4 s into the 10 s step, pausing leaves 6000 ms, and 30 s of paused clock do not change
        // it.
        advance(4);
        send("action.PAUSE_TIMER_SET", set);
        assertTrue(current(set).isPaused());
        assertEquals("Start", running().actions[0].title.toString());
        advance(30);
        assertEquals(6000, current(set).getRemainingMillis());

        send("action.START_TIMER_SET", set);
        advance(1);
        assertEquals(5000, current(set).getRemainingMillis());
        // 1 s after resuming 5000 ms remain; +1 adds 60000 ms to both the remaining time (65000)
        // and the step's duration (10000 to 70000).
        send("action.ADD_MINUTE_TIMER_SET", set);
        assertEquals(65000, current(set).getRemainingMillis());
        assertEquals(70000, current(set).getDurationMillis());

        // +1 on an expired step stops the alert and counts down one more minute.
        advance(66);
        // 66 s covers the 65 s left, so the step has expired; the add-minute intent sets 60000 ms
        // on the same step and silences the sound.
        assertTrue(current(set).isExpired());
        send(TimerService2.createAddMinuteIntent(app, set.getId()));
        assertTrue(current(set).isRunning());
        assertEquals(60000, current(set).getRemainingMillis());
        assertEquals(0, current(set).getCurrentStep());
        assertFalse(soundPlaying());
    }

    @Test
    public void resetAndResetAll() {
        TimerSet first = open("First", 1);
        TimerSet second = open("Second", 1);
        manager.startTimer(first);
        manager.startTimer(second);
        advance(3);
        // With two sets running, the running notification holds one action instead of the two a
        // single set gets.
        assertEquals(1, running().actions.length);

        send("action.RESET_TIMER_SET", first);
        // Reset puts the set in RESET with its first step's full 10000 ms and leaves the other set
        // running.
        assertEquals(TimerSet.RESET, current(first).getState());
        assertEquals(10000, current(first).getRemainingMillis());
        assertTrue(current(second).isRunning());

        manager.startTimer(first);
        advance(10);
        // second has now run 13 s: past its 10 s step and inside the 5 s alert, so it is expired
        // when reset-all arrives.
        assertTrue(current(second).isExpired());
        // The daily stop time sends the reset-all intent.
        send(new Intent(app, TimerService2.class).setAction("action.RESET_ALL_TIMER_SETS"));
        assertEquals(TimerSet.RESET, current(first).getState());
        assertEquals(TimerSet.RESET, current(second).getState());
        assertFalse(soundPlaying());
        assertNull(running());
        assertNull(expired());
    }

    @Test
    public void notificationSettingRefusesActionsButNotTheStopTime() {
        TimerSet set = open("Quiet", 1);
        // notification_key "1" keeps the running notification from being posted and makes
        // TimerService2 ignore the pause action, while reset-all still resets the set.
        AppUtils.getPreferences(app).edit().putString("notification_key", "1").apply();
        manager.startTimer(set);
        assertNull(running());
        send("action.PAUSE_TIMER_SET", set);
        assertTrue(current(set).isRunning());
        send(TimerService2.createResetAllIntent(app));
        assertEquals(TimerSet.RESET, current(set).getState());
    }

    @Test
    public void unknownSetIdChangesNothing() {
        TimerSet set = open("Known", 1);
        manager.startTimer(set);
        TimerSet unopened = open("Unopened", 1);
        // Deleting the stored row also drops the set from the manager: both lookups return null.
        TimerSetLoader.deleteTimerSet(app, unopened.getId());
        assertNull(manager.getTimerSetById(unopened.getId()));
        assertNull(TimerSetLoader.load(app, unopened.getId()));

        // Starting or pausing a deleted id brings nothing back, the manager holds only Known, and
        // that set keeps running.
        manager.startTimer(unopened);
        send("action.PAUSE_TIMER_SET", unopened);
        assertNull(manager.getTimerSetById(unopened.getId()));
        assertEquals(1, manager.getTimerSets().size());
        assertTrue(current(set).isRunning());
    }
}
