/*
 * Plays one alert each time AlarmService's alarm fires with ACTION_PLAY. onStartCommand stores the
 * music URI and flags and queues the start id to a worker thread. The worker plays the music for
 * the user's alert seconds, opens BulletActivity, or both. When the alert ends, a shared runnable
 * broadcasts the action AlarmService listens for to start its next cycle, sends a local result and
 * stops this start.
 */
package com.calrodor.android.cyclealarm.arsenal;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.calrodor.android.cyclealarm.activityfragment.BulletActivity;

import java.io.IOException;

public class BulletService extends Service implements AudioManager.OnAudioFocusChangeListener {

    public BulletService() {
    }

    /**
     * The first four strings match AlarmService's constants of the same names, which build the
     * intent this service receives.
     */
    public static final String ACTION_PLAY = "com.calrodor.android.cyclestimer.arsenal.action.PLAY";
    public static final String EXTRA_MUSIC_ID = "com.calrodor.android.cyclestimer.arsenal.extra.MUSIC_ID";
    public static final String EXTRA_MUSIC = "com.calrodor.android.cyclestimer.arsenal.extra.MUSIC";
    public static final String EXTRA_VIBRATE_SCREEN = "com.calrodor.android.cyclestimer.arsenal.extra.VIBRATE_SCREEN";
    /**
     * This is a different action from AlarmService.ACTION_SEND_RESULT.
     */
    public static final String ACTION_SEND_RESULT = "com.calrodor.android.cyclestimer.arsenel.bullet.send.RESULT";

    /**
     * Set on the main thread in onStartCommand and read later on the worker thread by
     * handleMessage.
     */
    private String musicUri;
    private boolean playMusic;
    private boolean vibrateScreen;
    private BulletHandler handler;
    private Looper looper;
    private LocalBroadcastManager broadcastManager;
    /**
     * Guards the shared end-of-alert runnable so its work runs once per alert, even when both the
     * music and vibration paths post it.
     */
    private boolean finished = false;
    /**
     * Last player created; onDestroy releases it.
     */
    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Uses audio priority so playback setup is not delayed behind other background work.
        HandlerThread thread = new HandlerThread("BulletServiceStartArguments",
                Process.THREAD_PRIORITY_URGENT_AUDIO);
        thread.start();
        looper = thread.getLooper();
        handler = new BulletHandler(looper);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The worker releases a player whose delayed stop has not run yet, then its thread ends.
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.release();
                    ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(BulletService.this);
                }
                // Quitting discards any delayed end runnables still queued.
                looper.quit();
            }
        });
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent from a sticky restart starts nothing.
        if (intent != null && intent.getAction().equals(ACTION_PLAY)) {
            musicUri = intent.getStringExtra(EXTRA_MUSIC_ID);
            // Missing flags default to true.
            playMusic = intent.getBooleanExtra(EXTRA_MUSIC, true);
            vibrateScreen = intent.getBooleanExtra(EXTRA_VIBRATE_SCREEN, true);
            Message message = handler.obtainMessage();
            // With this start id, stopSelf stops the service only if no later play request has
            // arrived.
            message.arg1 = startId;
            handler.sendMessage(message);
        }
        return START_STICKY;
    }

    private void sendResultBroadcast() {
        Intent broadcastIntent = new Intent(ACTION_SEND_RESULT);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private final class BulletHandler extends Handler {
        public BulletHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message message) {
            // Each alert resets finished and ends after the user's alert seconds; handlers made
            // here post to this worker thread.
            finished = false;
            int alertSeconds = AlarmTimeUtil.getAlertSeconds(BulletService.this);
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!finished) {
                        Intent intent = new Intent("com.calrodor.android.cyclestimer.arsenal.receiver");
                        sendBroadcast(intent);
                        sendResultBroadcast();
                        stopSelf(message.arg1); // finish service
                        finished = true;
                    }
                }
            };
            if (playMusic) {
                final MediaPlayer mediaPlayer = player = new MediaPlayer();
                mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mediaPlayer.setDataSource(getApplicationContext(), Uri.parse(musicUri));
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing plays, but the alert still ends after its seconds.
                    mediaPlayer.release();
                    new Handler().postDelayed(runnable, alertSeconds * 1000);
                }
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        final AudioManager audioManager = (AudioManager)
                                getSystemService(AUDIO_SERVICE);
                        // Playback needs transient focus. If it is refused nothing plays, but the
                        // timed stop still runs and ends the alert.
                        if (audioManager.requestAudioFocus(BulletService.this,
                                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            mp.start();
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mp.stop();
                                mp.release();
                                audioManager.abandonAudioFocus(BulletService.this);
                                // The end work runs only after the player is stopped, released and
                                // focus given back.
                                new Handler().post(runnable);
                            }
                        }, alertSeconds * 1000);
                    }
                });
            }
            // Starting an activity from a service needs a new task. The same end runnable is
            // scheduled, and if music also plays, whichever runs first does the work.
            if (vibrateScreen) {
                Intent intent = new Intent(BulletService.this, BulletActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                new Handler().postDelayed(runnable, alertSeconds * 1000);
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }
}
