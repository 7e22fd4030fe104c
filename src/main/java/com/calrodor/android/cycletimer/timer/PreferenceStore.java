package com.calrodor.android.cycletimer.timer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.arsenal.AppUtils;

/**
 * The settings that the timers and their screens read, under the keys of the settings screen
 * (R.xml.setting), with the defaults that hold while nothing is stored.
 */
class PreferenceStore {
    private final Context context;
    private final SharedPreferences prefs;

    PreferenceStore(Context context) {
        this.context = context;
        prefs = AppUtils.getPreferences(context);
    }

    /**
     * notification_key: 0 always show the timer notifications, 1 never, 2 only while the app is
     * in the background.
     */
    int getNotificationMode() {
        return Integer.parseInt(prefs.getString("notification_key", "0"));
    }

    /**
     * audio_type_key, as an AudioManager stream.
     */
    int getAudioType() {
        return AppUtils.getStreamType(context, prefs.getString("audio_type_key",
                context.getString(R.string.pref_audio_type_alarm_value)));
    }

    String getFinishingSoundTitle() {
        return prefs.getString("finishing_sound_title_key", context.getString(R.string.sound_timer_end));
    }

    Uri getFinishingSoundUri() {
        String uri = prefs.getString("finishing_sound_key", null);
        return uri == null ? AppUtils.getRawUri(context, R.raw.timer_end) : Uri.parse(uri);
    }

    void setFinishingSound(String title, Uri uri) {
        prefs.edit().putString("finishing_sound_title_key", title)
                .putString("finishing_sound_key", uri.toString()).apply();
    }

    String getTimePickerPanel() {
        return prefs.getString("time_picker_key", context.getString(R.string.pref_time_picker_panel_value));
    }

    /**
     * last_time_key: seconds that an expired step alerts before the next step starts; 0 keeps it
     * expired until it is dismissed.
     */
    long getAlertMillis() {
        return Long.parseLong(prefs.getString("last_time_key", "5")) * 1000;
    }

    /**
     * expire_key: open the expired screen when a step expires.
     */
    boolean isExpireEnabled() {
        return prefs.getBoolean("expire_key", true);
    }

    boolean isQuicklyChangeEnabled() {
        return prefs.getBoolean("quickly_change_key", true);
    }

    /**
     * screen_key: the size of the running time, in sp (a list value, so a string).
     */
    int getTimeSize() {
        return Integer.parseInt(prefs.getString("screen_key", "60"));
    }

    boolean isSwipeToDeleteEnabled() {
        return prefs.getBoolean("swipe_to_delete_key", true);
    }

    boolean isTimingBarEnabled() {
        return prefs.getBoolean("timing_bar_key", true);
    }

    boolean hasPreference(String key) {
        return prefs.contains(key);
    }

    void setPreference(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
