/*
 * A preference row whose seek bar shows and sets the volume of one audio stream, taken from
 * TimerManager at construction and changeable later by setStreamByName. onBindViewHolder looks up
 * the slider and icon, loads the stream's maximum and current volume, updates the enabled state
 * and icon, and registers an observer on system settings so volume changes made elsewhere move the
 * slider. Dragging writes the level back through AudioManager, and releasing on a nonzero level
 * plays a two-second preview. setStreamByName and the helpers use the views found in
 * onBindViewHolder, so they need a bind to have happened first.
 */
package com.calrodor.android.cycletimer.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.arsenal.AppUtils;
import com.calrodor.android.cycletimer.timer.Alerter;
import com.calrodor.android.cycletimer.timer.TimerManager;

public class AudioVolumePreference extends Preference {
    /**
     * AudioManager stream type that every volume read and write here targets, including the
     * observer's callback, so reassigning it retargets all of them at once.
     */
    private int audioStream;
    private SeekBar volumeSlider;
    private ImageView alarmIcon;
    private ContentObserver volumeObserver;
    /**
     * True from the start of a preview sound until the delayed stop 2000 ms later, which keeps
     * releases from stacking previews.
     */
    private boolean isPreviewing;
    /**
     * Kept in a field so the next registerVolumeObserver call can remove it before adding its
     * replacement.
     */
    private View.OnAttachStateChangeListener attachListener;

    public AudioVolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioStream = TimerManager.getInstance().getAudioType();
    }

    /**
     * The maximum is set before the progress, because SeekBar clamps progress to the current
     * maximum and a volume above an older, smaller maximum would otherwise be cut down.
     */
    private void updateSliderFromVolume(AudioManager audioManager) {
        volumeSlider.setMax(audioManager.getStreamMaxVolume(audioStream));
        volumeSlider.setProgress(audioManager.getStreamVolume(audioStream));
    }

    /**
     * Called on bind and after every progress change, including changes pushed by the observer, so
     * the icon always follows the slider's current level.
     */
    private void refreshState() {
        volumeSlider.setEnabled(isSliderEnabled());
        alarmIcon.setImageResource(volumeSlider.getProgress() == 0
                ? R.drawable.vector_alarm_off : R.drawable.vector_alarm);
    }

    /**
     * Drops any earlier observer and attach listener first, so a rebind or stream change leaves at
     * most one of each tied to the slider. The observer is registered only while the slider is
     * attached, from now if it already is, and unregistered on detach.
     */
    private void registerVolumeObserver(final AudioManager audioManager) {
        final Context context = getContext();
        if(volumeObserver != null) {
            context.getContentResolver().unregisterContentObserver(volumeObserver);
        }

        volumeSlider.removeOnAttachStateChangeListener(attachListener);
        volumeObserver = new ContentObserver(volumeSlider.getHandler()) {
            @Override
            public void onChange(boolean selfChange) {
                // A programmatic setProgress reaches onProgressChanged with fromUser false, so
                // this refreshes the icon without writing the volume back.
                volumeSlider.setProgress(audioManager.getStreamVolume(audioStream));
            }
        };

        attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Watches the whole Settings.System tree with descendants, so any change there,
                // not only a volume change, makes the slider re-read the stream volume.
                context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
                        true, volumeObserver);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                context.getContentResolver().unregisterContentObserver(volumeObserver);
            }
        };

        volumeSlider.addOnAttachStateChangeListener(attachListener);
        // A slider already on screen gets no attach call, so the new observer is registered now.
        if (ViewCompat.isAttachedToWindow(volumeSlider)) {
            attachListener.onViewAttachedToWindow(volumeSlider);
        }
    }

    /**
     * Before Nougat the slider is always enabled; from Nougat on, it is disabled only while Do Not
     * Disturb is at total silence.
     */
    private boolean isSliderEnabled() {
        return !AppUtils.isNougatOrLater() || isDndOff();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private boolean isDndOff() {
        final NotificationManager notificationManager = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager is treated as Do Not Disturb being off, which leaves the
        // slider enabled.
        return notificationManager == null || notificationManager.getCurrentInterruptionFilter()
                != NotificationManager.INTERRUPTION_FILTER_NONE;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final Context context = getContext();

        // Local audio manager reference
        final AudioManager audioManager = (AudioManager)
                context.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the views are not looked up, so the fields keep whatever an
        // earlier bind left in them.
        if(audioManager == null) {
            return;
        }

        // Prevent the entire view from being clickable
        holder.itemView.setClickable(false);

        //get a reference to the views
        volumeSlider = (SeekBar) holder.findViewById(R.id.alarm_volume_slider);
        // The slider must hold its level before refreshState runs, because the icon choice reads
        // the slider's progress.
        updateSliderFromVolume(audioManager);

        alarmIcon = (ImageView) holder.findViewById(R.id.alarm_icon);
        refreshState();
        // Runs after the slider field is set, since the observer and attach listener both use it.
        registerVolumeObserver(audioManager);

        // Update the icon whenever they move the slider
        volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Flags of 0 change the volume without showing the system volume UI or playing
                    // a sound.
                    audioManager.setStreamVolume(audioStream, progress, 0);
                }

                refreshState();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @SuppressLint("PrivateResource")
            public void onStopTrackingTouch(SeekBar seekBar) {
                // No preview while one is already playing or when the level is 0 and nothing would
                // be heard.
                if(isPreviewing || seekBar.getProgress() == 0) {
                    return;
                }

                Alerter.playSound(context, AppUtils.getRawUri(context,
                        R.raw.default_ringtone), false);
                isPreviewing = true;

                // The stop is posted on the seek bar after 2000 ms and clears the flag so the next
                // release can preview again.
                seekBar.postDelayed(new Runnable() {
                    public void run() {
                        Alerter.stop(context);
                        isPreviewing = false;
                    }
                }, 2000);
            }
        });
    }

    /**
     * Set the audio stream from a string indicating the stream type.
     * @param streamName The name of the AudioManager stream to alter
     */
    public void setStreamByName(String streamName) {
        Context context = getContext();
        final AudioManager audioManager = (AudioManager)
                context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager == null) {
            return;
        }

        // The stream is resolved by name, then the slider is reloaded for it and the observer is
        // rebuilt.
        audioStream = AppUtils.getStreamType(context, streamName);
        updateSliderFromVolume(audioManager);
        registerVolumeObserver(audioManager);
    }
}
