package com.calrodor.android.cycletimer.arsenal;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.preference.PreferenceManager;
import android.util.TypedValue;

import com.calrodor.android.cyclealarm.R;

/**
 * App-wide helpers: API level checks, pending intents, resources, theme colours, audio streams and
 * the default shared preferences (the ones the settings screen writes).
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * The expire setting opens the expired screen straight from the background, which Android 10
     * and later no longer allow; there the expired notification's full-screen intent shows it.
     */
    public static boolean isExpireUnavailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * The request code is taken from the whole intent, extras included, so intents that differ
     * only in their extras (the same action for two timer sets) get pending intents of their own.
     */
    public static PendingIntent getServicePendingIntent(Context context, Intent intent) {
        return PendingIntent.getService(context, intent.toUri(0).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getActivityPendingIntent(Context context, Intent intent) {
        return PendingIntent.getActivity(context, intent.toUri(0).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * For example android.resource://com.calrodor.android.cyclealarm/2131689472.
     */
    public static Uri getRawUri(Context context, int rawRes) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(String.valueOf(rawRes))
                .build();
    }

    /**
     * Maps a value of the audio type setting to its AudioManager stream; any other value is the
     * alarm stream.
     */
    public static int getStreamType(Context context, String streamName) {
        if (context.getString(R.string.pref_audio_type_music_value).equals(streamName)) {
            return AudioManager.STREAM_MUSIC;
        } else if (context.getString(R.string.pref_audio_type_ring_value).equals(streamName)) {
            return AudioManager.STREAM_RING;
        } else if (context.getString(R.string.pref_audio_type_notification_value).equals(streamName)) {
            return AudioManager.STREAM_NOTIFICATION;
        }
        return AudioManager.STREAM_ALARM;
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int colorRes) {
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean hasVibrator(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator != null && vibrator.hasVibrator();
    }
}
