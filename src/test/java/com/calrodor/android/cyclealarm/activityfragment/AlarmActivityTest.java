/*
 * Drives AlarmActivity through a stored timer with Robolectric while the test itself plays the
 * system's part for services and alarms. The @Before step inserts the "Run" row; open builds the
 * activity on that row's uri, click presses a view and then startServices delivers every service
 * start that the press queued, and fireAlarm runs the clock to the next scheduled alarm and sends
 * its PendingIntent. The services map keeps one controller per service class across these calls,
 * so later starts reach the same instance until it stops itself. Assertions read the activity's
 * views, the notification and the scheduled alarms after each step.
 */
package com.calrodor.android.cyclealarm.activityfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cyclealarm.arsenal.AlarmService;
import com.calrodor.android.cyclealarm.arsenal.BulletService;
import com.calrodor.android.cyclealarm.arsenal.Loopers;
import com.calrodor.android.cycletimer.data.CtContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

/** AlarmActivity's fragment runs a stored timer through AlarmService, BulletService and BulletActivity. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; a controller stays here until its service stops itself, and
     * startServices then builds a new one.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each startCommand, so every delivered start gets a new, higher id.
     */
    private int startId;
    private AlarmActivity activity;

    @Before
    public void storeTimer() {
        ContentValues v = new ContentValues();
        v.put("timer_name", "Run");
        // Two steps of 2 and 3 seconds, run for 2 cycles, which the screen shows as "00:02, 00:03"
        // and "Round 1/2".
        v.put("overview", "2 3");
        v.put("cycle_time", 2);
        v.put("enable_music", 0);
        v.put("enable_vibrate_and_screen", 1);
        v.put("music_uri", "");
        // Alert by vibration only, with music off and an empty music uri.
        app.getContentResolver().insert(CtContract.Timers.CONTENT_URI, v);
    }

    @Test
    public void runsEveryStepOfEveryCycleToTheEnd() {
        open("Run");
        assertEquals("Run", text(R.id.alarm_name));
        assertEquals("Round 1/2", text(R.id.alarm_round));
        assertEquals("00:02, 00:03", text(R.id.alarm_steps));
        assertEquals("00:02", text(R.id.alarm_time));

        click(R.id.alarm_start_pause);
        assertEquals("Pause", text(R.id.alarm_start_pause));
        assertTrue(AlarmService.running);
        assertEquals(View.VISIBLE, adView().getVisibility());
        // One second into the first 2-second step both the screen and notification id 1 show
        // 00:01.
        Loopers.advance(1000);
        assertEquals("00:01", text(R.id.alarm_time));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("00:01", notification.extras.getString("android.text"));
        // The notification's last saved intent carries the timer's uri, so tapping it opens this
        // timer.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(CtContract.Timers.buildUri("Run"), opened[opened.length - 1].getData());

        // Four alarms, one per step over both cycles; the first waits only 1000 ms because one
        // second already passed. After alarm i, rounds[i] and steps[i + 1] are the shown round and
        // time: 1/2 with 00:03, then 2/2 with 00:02, then 2/2 with 00:03.
        int[] steps = {2, 3, 2, 3};
        String[] rounds = {"1/2", "2/2", "2/2"};
        for (int i = 0; i < steps.length; i++) {
            fireAlarm(i == 0 ? 1000 : steps[i] * 1000);
            assertEquals("Time's up", text(R.id.alarm_time));
            // Each alarm starts BulletActivity, taken off the application's started-activity
            // queue.
            Intent bullet = shadowOf(app).getNextStartedActivity();
            assertEquals(BulletActivity.class.getName(), bullet.getComponent().getClassName());
            // Five seconds pass after each alarm before the following step's round and time are
            // checked.
            Loopers.advance(5000);
            // The fourth alarm ends the timer, so its state is checked after the loop instead.
            if (i < 3) {
                assertEquals("Round " + rounds[i], text(R.id.alarm_round));
                assertEquals("00:0" + steps[i + 1], text(R.id.alarm_time));
            }
        }
        // The second round hides the ad; the end resets the screen and stops the service.
        assertEquals(View.GONE, adView().getVisibility());
        assertFalse(AlarmService.running);
        // The instance kept in services is the one that stopped itself.
        assertTrue(shadowOf(services.get(AlarmService.class.getName()).get()).isStoppedBySelf());
        assertEquals("Round 1/2", text(R.id.alarm_round));
        assertEquals("Start", text(R.id.alarm_start_pause));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void pauseHoldsTheNextStepUntilStartResumes() {
        open("Run");
        click(R.id.alarm_start_pause);
        // Trigger time of the first step's alarm, compared after a pause and resume.
        long firstEnd = alarms().peekNextScheduledAlarm().triggerAtTime;
        click(R.id.alarm_start_pause);
        assertEquals("Start", text(R.id.alarm_start_pause));
        // Resuming within a step keeps its alarm.
        click(R.id.alarm_start_pause);
        assertEquals("Pause", text(R.id.alarm_start_pause));
        assertEquals(firstEnd, alarms().peekNextScheduledAlarm().triggerAtTime);

        // Pausing keeps the step's alarm: it still fires 2 s in, but the next step then waits with
        // no alarm scheduled and shows its full 00:03.
        click(R.id.alarm_start_pause);
        fireAlarm(2000);
        Loopers.advance(5000);
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals("00:03", text(R.id.alarm_time));

        click(R.id.alarm_start_pause);
        assertEquals("Pause", text(R.id.alarm_start_pause));
        // Starting again schedules the paused step's whole 3 seconds from now, within 100 ms.
        assertEquals(3000, alarms().peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime(), 100);
        click(R.id.alarm_stop);
        assertFalse(AlarmService.running);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void stopBeforeStartAndANameWithNoRowStartNothing() {
        open("Run");
        // A stop before any start still reaches the service, which stops itself.
        click(R.id.alarm_stop);
        assertTrue(shadowOf(services.get(AlarmService.class.getName()).get()).isStoppedBySelf());

        // A uri with no row shows an empty name, and Start then leaves the service idle and
        // schedules nothing.
        open("Nobody");
        assertEquals("", text(R.id.alarm_name));
        click(R.id.alarm_start_pause);
        assertFalse(AlarmService.running);
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals("Start", text(R.id.alarm_start_pause));
    }

    @Test
    public void requestsThatFitNoStateChangeNothing() {
        open("Run");
        // Info asked of a service that runs no alarm, then a second start and a second pause.
        AlarmService.sendRequestInfo(app);
        startServices();
        click(R.id.alarm_start_pause);
        // A second start while running and, below, a second pause while paused must leave the run
        // as it was.
        AlarmService.sendStart(app, "Run");
        startServices();
        click(R.id.alarm_start_pause);
        AlarmService.sendPause(app);
        startServices();
        click(R.id.alarm_start_pause);
        assertTrue(AlarmService.running);
        assertEquals("Pause", text(R.id.alarm_start_pause));
        fireAlarm(2000);
        assertEquals("Time's up", text(R.id.alarm_time));
    }

    @Test
    public void aStickyRestartStopsTheService() {
        AlarmService restarted = Robolectric.buildService(AlarmService.class).create().get();
        // A null intent stands for the system restarting a sticky service, which must then stop
        // itself.
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    private void open(String name) {
        Intent intent = new Intent(app, AlarmActivity.class).setData(CtContract.Timers.buildUri(name));
        activity = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View adView() {
        // The ad view is the first child of the ad container.
        return ((android.view.ViewGroup) activity.findViewById(R.id.ad_container)).getChildAt(0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Delivering the starts right after the press lets assertions see the service's response.
        startServices();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Runs the clock to the step's end, millis from now (give or take the frames drawn meanwhile),
     * and lets the alarm start BulletService, as the system does.
     */
    private void fireAlarm(long millis) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The 100 ms tolerance allows for frames drawn while the clock moved.
        assertEquals(millis, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 100);
        // Advances exactly to the trigger time before sending.
        Loopers.advance(alarm.triggerAtTime - SystemClock.elapsedRealtime());
        try {
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The sent PendingIntent only queues a service start, which this delivers.
        startServices();
    }

    /** Plays the system's part: each started service gets its intent; one that stopped itself is made anew. */
    @SuppressWarnings("unchecked")
    private void startServices() {
        // Settling first gives queued work the chance to record its service starts before the
        // queue is read.
        Loopers.settle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // A class seen for the first time, or whose instance stopped itself, gets a new
            // controller built and created with this intent.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            Loopers.settle();
        }
    }
}
