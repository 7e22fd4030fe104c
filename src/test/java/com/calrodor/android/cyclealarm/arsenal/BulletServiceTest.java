/*
 * Drives BulletService under Robolectric with a 3-second "last time" preference and checks the
 * alert it raises. The service starts BulletActivity, which vibrates, holds a wake lock and turns
 * the screen on while a MediaPlayer plays; after the last time all of these are released and one
 * broadcast goes out. The signals helper records each broadcast action on the service's filter, so
 * its size counts step-end signals. Time moves through Loopers, which idles the main looper and
 * every worker looper, so the service's own thread runs its delayed work as the clock advances.
 */
package com.calrodor.android.cyclealarm.arsenal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cyclealarm.activityfragment.BulletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The old alarm's alert: BulletService plays the music and wakes BulletActivity for the "last time" seconds, then ends both and signals AlarmService. */
@RunWith(RobolectricTestRunner.class)
public class BulletServiceTest {

    @Test
    public void alertLastsTheLastTimeThenDismissesBulletActivityAndSignalsTheNextStep() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The preference is stored as a string; "3" makes the alert last 3000 ms, which is why the
        // checks below sit at 2900 ms and past 3000 ms.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_last_time_key), "3").commit();
        Uri music = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The sound reports a 60000 ms length, far past the 3 s alert, so the END state below can
        // only come from the service stopping it, not from playback completing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, music), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // players.get(0) below is the first MediaPlayer created after this listener is set.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        List<String> signals = signals(app);
        // The screen starts off, as when an alarm fires on a sleeping device, so the wake lock and
        // FLAG_TURN_SCREEN_ON checks mean something.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);

        Intent play = new Intent(app, BulletService.class).setAction(BulletService.ACTION_PLAY)
                .putExtra(BulletService.EXTRA_MUSIC_ID, music.toString())
                .putExtra(BulletService.EXTRA_MUSIC, true)
                .putExtra(BulletService.EXTRA_VIBRATE_SCREEN, true);
        // startCommand delivers the play intent with start id 1; settle then runs what the command
        // posted on the worker and main loopers, including the activity start.
        ServiceController<BulletService> service = Robolectric.buildService(BulletService.class, play).create().startCommand(0, 1);
        Loopers.settle();

        // Robolectric only records the started activity, so the test builds BulletActivity itself
        // from that same intent.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(BulletActivity.class.getName(), shown.getComponent().getClassName());
        BulletActivity bullet = Robolectric.buildActivity(BulletActivity.class, shown).setup().get();
        Vibrator vibrator = (Vibrator) bullet.getSystemService(Context.VIBRATOR_SERVICE);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(wakeLock.isHeld());
        assertTrue((bullet.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // 2900 ms is still inside the 3000 ms alert: the player runs, no signal was sent and the
        // activity stays.
        Loopers.advance(2900);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(signals.isEmpty());
        assertFalse(bullet.isFinishing());

        // Another 200 ms crosses 3000 ms; advance idles in 100 ms slices, so the stop runs in that
        // slice and releases the player, vibrator, wake lock, screen flag, activity and service
        // together with exactly one signal.
        Loopers.advance(200);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(1, signals.size());
        assertTrue(bullet.isFinishing());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(wakeLock.isHeld());
        assertEquals(0, bullet.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The system destroys the stopped service: its worker thread ends.
        Looper worker = Loopers.worker(service.get());
        service.destroy();
        // The 1000 ms limit keeps the test from hanging if the thread never exits; isAlive then
        // tells whether it ended.
        worker.getThread().join(1000);
        assertFalse(worker.getThread().isAlive());
    }

    /** The step-end signals that AlarmService would receive. */
    private static List<String> signals(Application app) {
        final List<String> signals = new ArrayList<>();
        // Registered on the application before the service starts, so no broadcast in the test is
        // missed; the returned list fills as the loopers run.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                signals.add(intent.getAction());
            }
        }, new IntentFilter("com.calrodor.android.cyclestimer.arsenal.receiver"), Context.RECEIVER_NOT_EXPORTED);
        return signals;
    }

    @Test
    public void aSoundThatCannotBeOpenedStillEndsTheAlert() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_last_time_key), "3").commit();
        Uri music = Uri.parse("content://media/external/audio/media/404");
        // addException makes ShadowMediaPlayer throw IOException when this source is set, so no
        // sound ever plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, music), new IOException("gone"));
        List<String> signals = signals(app);

        Intent play = new Intent(app, BulletService.class).setAction(BulletService.ACTION_PLAY)
                .putExtra(BulletService.EXTRA_MUSIC_ID, music.toString())
                .putExtra(BulletService.EXTRA_MUSIC, true)
                .putExtra(BulletService.EXTRA_VIBRATE_SCREEN, false);
        ServiceController<BulletService> service = Robolectric.buildService(BulletService.class, play).create().startCommand(0, 1);
        // Past the 3000 ms last time, one signal and stopSelf show the alert timer still ran after
        // the sound failed to open.
        Loopers.advance(3100);
        assertEquals(1, signals.size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void leavingTheAlertWithHomeLetsTheScreenSleepUntilItIsBack() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // Built with no intent and no service, so only the activity's own wake lock handling is
        // exercised.
        ActivityController<BulletActivity> bullet = Robolectric.buildActivity(BulletActivity.class).setup();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Pause and stop, as Home does, release the lock; restart through resume takes the same
        // WakeLock again.
        bullet.pause().stop();
        assertFalse(wakeLock.isHeld());
        bullet.restart().start().resume();
        assertTrue(wakeLock.isHeld());
    }
}
