/*
 * Plays the alert for one finished step. On PLAY it stores the extras and hands a message to a
 * worker thread, which plays the chosen sound, opens BulletActivity, or both, and after
 * AlarmTimeUtil.getAlertSeconds sends the step-complete broadcast that AlarmService listens for
 * plus a local finished broadcast, then stops itself. STOP ends the alert early, releasing the
 * player and the worker and sending the same step-complete broadcast.
 */
package com.calrodor.android.cycletimer.arsenal;

import android.app.Service;
import android.content.Context;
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
import com.calrodor.android.cyclealarm.arsenal.AlarmTimeUtil;

import java.io.IOException;

public class BulletService extends Service implements AudioManager.OnAudioFocusChangeListener {

    private String musicUri;
    private boolean playMusic;
    private boolean vibrateScreen;
    private HandlerThread workerThread;
    private Looper workerLooper;
    private PlaybackHandler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    /**
     * Reset for each PLAY and set once the completion runnable first runs, so when both the sound
     * and the activity schedule it, only one step-complete broadcast goes out.
     */
    private boolean finished = false;

    private void sendFinished() {
        // Local broadcast with no extras, sent together with the global step-complete broadcast.
        Intent intent = new Intent("com.calrodor.android.cyclestimer.arsenel.bullet.send.RESULT");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Urgent-audio priority for the thread that prepares and controls playback.
        workerThread = new HandlerThread("BulletServiceStartArguments", Process.THREAD_PRIORITY_URGENT_AUDIO);
        workerThread.start();

        workerLooper = workerThread.getLooper();
        handler = new PlaybackHandler(workerLooper);

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The worker releases a player whose delayed stop has not run yet, then its thread ends.
        // After STOP the worker has already quit and this does nothing.
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.release();
                    ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(BulletService.this);
                }
                workerLooper.quit();
            }
        });
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return START_STICKY;

        String action = intent.getAction();

        if (action.equals("com.calrodor.android.cyclestimer.arsenal.action.PLAY")) {
            musicUri = intent.getStringExtra("com.calrodor.android.cyclestimer.arsenal.extra.MUSIC_ID");
            // Missing flags default to true.
            playMusic = intent.getBooleanExtra("com.calrodor.android.cyclestimer.arsenal.extra.MUSIC", true);
            vibrateScreen = intent.getBooleanExtra("com.calrodor.android.cyclestimer.arsenal.extra.VIBRATE_SCREEN", true);

            Message message = handler.obtainMessage();
            // The startId rides in arg1 so completion can pass it to stopSelf, which stops only if
            // no later start has arrived.
            message.arg1 = startId;

            handler.sendMessage(message);
        } else if (action.equals("com.calrodor.android.cyclestimer.arsenal.action.STOP")) {
            // release audio focus and the player, whose delayed stop dies with the worker, stop
            // the worker and let the alarm service advance
            if (audioManager != null)
                audioManager.abandonAudioFocus(this);
            if (player != null)
                player.release();

            workerThread.interrupt();
            workerThread.quit();

            // Sent globally rather than locally because AlarmService registered its receiver on
            // the context.
            sendBroadcast(new Intent("com.calrodor.android.cyclestimer.arsenal.receiver"));
            stopSelf(startId);
        }
        return START_STICKY;
    }

    /**
     * Focus changes are ignored; playback goes on until the timed stop.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    private final class PlaybackHandler extends Handler {
        PlaybackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message message) {
            // Init
            finished = false;

            // Alert length in seconds, the same delay for the sound path and the activity path.
            final int snoozeSeconds = AlarmTimeUtil.getAlertSeconds(BulletService.this);
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!finished) {
                        Intent intent = new Intent("com.calrodor.android.cyclestimer.arsenal.receiver");
                        sendBroadcast(intent);
                        sendFinished();

                        stopSelf(message.arg1);
                        finished = true;
                    }
                }
            };

            if (playMusic) {
                // Kept in the field so STOP and onDestroy can release it.
                final MediaPlayer player = BulletService.this.player = new MediaPlayer();
                player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Prepare and play

                try {
                    player.setDataSource(getApplicationContext(), Uri.parse(musicUri));
                    // Preparation is asynchronous; playback starts in the prepared listener below.
                    player.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing plays, but the step still completes after snoozeSeconds.
                    player.release();
                    new Handler().postDelayed(runnable, snoozeSeconds * 1000);
                }

                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        // Transient focus; if it is refused the sound stays silent, but the timed
                        // stop and completion still run.
                        if (audioManager.requestAudioFocus(BulletService.this,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            mp.start();
                        }

                        // After snoozeSeconds the sound stops and the completion runnable is
                        // posted, which does nothing if the activity path already ran it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mp.stop();
                                mp.release();
                                audioManager.abandonAudioFocus(BulletService.this);

                                new Handler().post(runnable);
                            }
                        }, snoozeSeconds * 1000);
                    }
                });
            }

            if (vibrateScreen) {
                Intent intent = new Intent(BulletService.this, BulletActivity.class);
                // NEW_TASK is required to start an activity from a service context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            // Same delay and runnable as the sound path, so the finished flag keeps it to one
            // completion.
            new Handler().postDelayed(runnable, snoozeSeconds * 1000);
            }
        }
    }
}
