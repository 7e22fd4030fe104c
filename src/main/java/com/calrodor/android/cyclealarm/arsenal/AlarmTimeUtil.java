package com.calrodor.android.cyclealarm.arsenal;

import android.content.Context;
import android.preference.PreferenceManager;

import com.calrodor.android.cyclealarm.R;

import java.util.Locale;

/**
 * Time and settings helpers of the cycle alarm. A timer's overview holds its step durations in
 * seconds, separated by spaces, e.g. "60 3725".
 */
public final class AlarmTimeUtil {

    private static final String KEY_TWO_PANE = "two_pane";

    private AlarmTimeUtil() {
    }

    public static int[] parseCycles(String overview) {
        String[] parts = overview.trim().split("\\s+");
        int[] seconds = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            seconds[i] = Integer.parseInt(parts[i]);
        }
        return seconds;
    }

    /**
     * The steps as shown to the user, e.g. {60, 3725} gives "01:00, 1:02:05".
     */
    public static String formatCycles(int[] seconds) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < seconds.length; i++) {
            text.append(i == 0 ? "" : ", ").append(formatMillis(seconds[i] * 1000L));
        }
        return text.toString();
    }

    /**
     * Whole seconds rounded up, so a countdown shows its full length first and never 00:00.
     */
    public static String formatMillis(long millis) {
        long seconds = (millis + 999) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isTwoPane(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_TWO_PANE, false);
    }

    public static void setTwoPane(Context context, boolean twoPane) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_TWO_PANE, twoPane).apply();
    }

    /**
     * How long the end-of-step alert lasts: the "last time" setting, in seconds.
     */
    public static int getAlertSeconds(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.pref_last_time_key), context.getString(R.string.pref_last_time_default)));
    }
}
