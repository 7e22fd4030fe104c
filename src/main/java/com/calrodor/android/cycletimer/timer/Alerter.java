package com.calrodor.android.cycletimer.timer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import java.io.IOException;

/**
 * Plays one sound at a time on the audio type's stream, and vibrates, for an expired step; the
 * volume setting previews sounds through it too.
 */
public final class Alerter {
    private static final long[] VIBRATE_PATTERN = {0, 600, 400};
    private static MediaPlayer player;
    private static boolean vibrating;

    private Alerter() {
    }

    /**
     * The set's sound, or the finishing sound when the set names none, loops; the vibration
     * repeats; each as the set says.
     */
    static void alert(Context context, TimerSet timerSet) {
        stop(context);
        if (timerSet.isMusicEnabled()) {
            Uri uri = timerSet.getMusicUri();
            if (uri == null || uri.toString().isEmpty()) {
                uri = TimerManager.getInstance().getFinishingSound().uri;
            }
            playSound(context, uri, true);
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (timerSet.isVibrateEnabled() && vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VIBRATE_PATTERN, 1);
            vibrating = true;
        }
    }

    /**
     * A sound that cannot be played (a removed file, say) is skipped.
     */
    public static void playSound(Context context, Uri uri, boolean loop) {
        stopSound();
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(TimerManager.getInstance().getAudioType());
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.setLooping(loop);
            mediaPlayer.prepare();
            mediaPlayer.start();
            player = mediaPlayer;
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
        }
    }

    public static void stop(Context context) {
        stopSound();
        if (vibrating) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
            vibrating = false;
        }
    }

    private static void stopSound() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
