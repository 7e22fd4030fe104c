/*
 * Builds the ongoing notifications for timer sets, one for sets that are running or paused and one
 * for sets that have expired, and returns the builders without posting them. Both builders take
 * their text, trigger time and per-timer intents from the first entry of the list, so callers must
 * pass a non-empty list. The entry count decides the text and the action buttons, which are
 * service PendingIntents for TimerService2. On Nougat and later the body is a RemoteViews
 * countdown chronometer anchored on the elapsed-realtime clock, and on older releases it is static
 * title and text.
 */
package com.calrodor.android.cycletimer.timer;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.arsenal.AppUtils;

import java.util.ArrayList;
import java.util.List;

class TimerNotifications {

    /**
     * Returns an absolute SystemClock.elapsedRealtime() value, the clock the notification
     * chronometer uses as its base, so the countdown keeps ticking on its own between rebuilds.
     * For example, 5000 ms remaining gives now + 6000. A negative remaining time is not padded, so
     * -3000 gives a base 3000 ms in the past.
     */
    private static long computeTriggerTime(TimerSet entry) {
        long ticks = entry.getRemainingMillis();
        if (ticks >= 0) {
            // Pad a non-negative remaining time by one second.
            ticks += 1000;
        }

        return SystemClock.elapsedRealtime() + ticks;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, because entries.get(0) runs first.
     * Running or paused state comes only from the first entry, even when several sets are listed.
     */
    public static NotificationCompat.Builder buildRunningNotification(Context context,
                                               List<TimerSet> entries) {
        TimerSet mainEntry = entries.get(0);
        int numEntries = entries.size();
        boolean isRunning = mainEntry.isRunning();

        Resources res = context.getResources();

        // Computed once here so that the chronometer base and the title, both taken from the same
        // entry, agree.
        long triggerTime = computeTriggerTime(mainEntry);

        String packageName = context.getPackageName();

        List<NotificationCompat.Action> actions = new ArrayList<>(2);

        String contentText;

        // A single set gets two set-specific buttons, pause and +1 minute while running or start
        // and reset while paused, each carrying the set id as an extra. Several sets get one
        // reset-all button and a count-based text.
        if (numEntries == 1) {
            if (isRunning) {
                contentText = TimerUtils.describeTimer(mainEntry,
                                                  res.getString(R.string.text_notif_single_running));
                Intent pauseIntent = new Intent(context, TimerService2.class)
                        .setAction("action.PAUSE_TIMER_SET")
                        .putExtra("com.calrodor.cycletimer.extra.TIMER_SET_ID", mainEntry.getId());
                actions.add(new NotificationCompat.Action.Builder(
                        R.drawable.ic_pause_24dp,
                        res.getText(R.string.text_pause_timer),
                        AppUtils.getServicePendingIntent(context, pauseIntent)).build());
                Intent addMinuteIntent = new Intent(context, TimerService2.class)
                        .setAction("action.ADD_MINUTE_TIMER_SET")
                        .putExtra("com.calrodor.cycletimer.extra.TIMER_SET_ID", mainEntry.getId());
                actions.add(new NotificationCompat.Action.Builder(
                        R.drawable.ic_add_24dp,
                        res.getText(R.string.timer_plus_one),
                        AppUtils.getServicePendingIntent(context, addMinuteIntent)
                ).build());
            } else {
                contentText = res.getString(R.string.text_pause_timer);
                Intent startIntent = new Intent(context, TimerService2.class)
                        .setAction("action.START_TIMER_SET")
                        .putExtra("com.calrodor.cycletimer.extra.TIMER_SET_ID", mainEntry.getId());
                actions.add(new NotificationCompat.Action.Builder(
                        R.drawable.ic_start_24dp,
                        res.getText(R.string.text_start_timer),
                        AppUtils.getServicePendingIntent(context, startIntent)
                ).build());
                Intent resetIntent = new Intent(context, TimerService2.class)
                        .setAction("action.RESET_TIMER_SET")
                        .putExtra("com.calrodor.cycletimer.extra.TIMER_SET_ID", mainEntry.getId());
                actions.add(new NotificationCompat.Action.Builder(
                        R.drawable.ic_reset_24dp,
                        res.getText(R.string.text_stop_timer),
                        AppUtils.getServicePendingIntent(context, resetIntent)
                ).build());
            }
        } else {
            if (isRunning) {
                // numEntries fills the format argument of the plural-style string, e.g. 3 gives
                // the text for three sets.
                contentText = res.getString(
                        R.string.text_notif_multiple_running, numEntries);
            } else {
                contentText = res.getString(
                        R.string.text_notif_multiple_paused, numEntries);
            }
            Intent intent = TimerService2.createResetAllIntent(context);
            actions.add(new NotificationCompat.Action.Builder(
                    R.drawable.ic_reset_24dp,
                    res.getText(R.string.text_stop_timer),
                    AppUtils.getServicePendingIntent(context, intent))
                                        .build());
        }

        // Click to show
        Intent showIntent = new Intent(context, TimerService2.class)
                .setAction("action.SHOW_TIMER_SET")
                .putExtra("com.calrodor.cycletimer.extra.TIMER_SET_ID", mainEntry.getId());
        // Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild reuse the same PendingIntent
        // and overwrite its extras, so the tap always targets the current first entry.
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent showPendingIntent = PendingIntent.getService(
                context,
                0,
                showIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // The channel, sort key and group all come from TimerFlags. Ongoing stops the user swiping
        // the notification away while timers exist, and setShowWhen(false) hides the timestamp
        // because the chronometer or title already shows time.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, TimerFlags.getTimingTag())
                        .setOngoing(true)
                        .setLocalOnly(true).setShowWhen(false)
                        .setContentIntent(showPendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                        .setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setSortKey(TimerFlags.getTimingSortKey())
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        for (NotificationCompat.Action action : actions) {
            builder.addAction(action);
        }

        // Before Nougat the countdown view cannot be used, so the title is a formatted remaining
        // time that changes only when the notification is rebuilt. The group is also set only on
        // the Nougat path.
        if (AppUtils.isNougatOrLater()) {
            RemoteViews contentView = buildChronometerViews(packageName, triggerTime, isRunning, contentText);
            builder.setCustomContentView(contentView);

            builder.setGroup(TimerFlags.getTimingGroup());
        } else {
            builder.setContentTitle(TimerUtils.formatDuration(mainEntry.getRemainingMillis()))
                   .setContentText(contentText);
        }

        return builder;
    }

    /**
     * setChronometerCountDown needs API 24, hence the target annotation. Callers reach this only
     * after the isNougatOrLater check. When running is false the chronometer is drawn frozen at
     * the value given by triggerTime, which is how paused timers show a fixed remaining time. The
     * null format uses the chronometer's default display.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static RemoteViews buildChronometerViews(String packageName,
                                                     long triggerTime,
                                                     boolean running,
                                                     CharSequence text) {
        RemoteViews contentView = new RemoteViews(packageName, R.layout.chronometer_notif_content);
        contentView.setChronometerCountDown(R.id.chronometer, true);
        contentView.setChronometer(R.id.chronometer, triggerTime, null, running);
        contentView.setTextViewText(R.id.state, text);

        return contentView;
    }

    /**
     * Like the running builder, this throws on an empty list and uses only the first entry for
     * text and trigger time. With one expired set it offers OK, which dismisses via the service,
     * and +1 minute for that set. With several sets it offers no action buttons, only the count
     * text.
     */
    static NotificationCompat.Builder buildExpiredNotification(Context context, List<TimerSet> entries) {
        TimerSet mainEntry = entries.get(0);
        int count = entries.size();
        List<NotificationCompat.Action> actions = new ArrayList<>(2);

        String contentText;
        if (count == 1) {
            contentText = TimerUtils.describeTimer(mainEntry,
                                              context.getString(R.string.text_timer_times_up));

            PendingIntent dismiss = AppUtils.getServicePendingIntent(context,
                    TimerService2.createDismissExpiredIntent(context));
            String cancelText = context.getString(android.R.string.ok);
            actions.add(new NotificationCompat.Action.Builder(
                    R.drawable.ic_check_24dp,
                    cancelText,
                    dismiss)
                                        .build());

            PendingIntent again = AppUtils.getServicePendingIntent(
                    context,
                    TimerService2.createAddMinuteIntent(context,
                                                        mainEntry.getId()));
            String timerPlusText = context.getString(R.string.timer_plus_one);
            actions.add(new NotificationCompat.Action.Builder(
                    R.drawable.ic_add_24dp,
                    timerPlusText,
                    again).build());
        } else {
            contentText =
                    context.getString(R.string.text_notif_multiple_up, count);
        }

        // For an expired timer the remaining time is usually negative, so the base lies in the
        // past.
        long triggerTime = computeTriggerTime(mainEntry);
        String packageName = context.getPackageName();

        PendingIntent showIntent = AppUtils.getActivityPendingIntent(context,
                                                 new Intent(context, ExpiredTimersActivity2.class));

        // The full-screen intent opens ExpiredTimersActivity2 in a new task.
        // FLAG_ACTIVITY_NO_USER_ACTION marks the launch as not caused by the user. Together with
        // PRIORITY_MAX this lets the expiry interrupt the user instead of only appearing in the
        // shade.
        PendingIntent fullScreenIntent = AppUtils.getActivityPendingIntent(context,
                                                 new Intent(context,
                                                                                    ExpiredTimersActivity2.class)
                                                 .setFlags(
                                                         Intent.FLAG_ACTIVITY_NEW_TASK |
                                                         Intent.FLAG_ACTIVITY_NO_USER_ACTION));

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context,
                        TimerFlags.getExpireTag())
                        .setOngoing(true)
                        .setLocalOnly(true).setShowWhen(false)
                        .setContentIntent(showIntent)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setFullScreenIntent(fullScreenIntent, true)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        for (NotificationCompat.Action action : actions) {
            builder.addAction(action);
        }

        // The chronometer is always started here, unlike the running builder, so it keeps moving
        // after expiry.
        if (AppUtils.isNougatOrLater()) {
            RemoteViews contentView = buildChronometerViews(packageName, triggerTime, true,
                                                   contentText
            );
            builder.setCustomContentView(contentView);
        } else {
            // On older releases the title repeats the times-up text for one set, or the count text
            // for several sets. The content text for one set is the described timer.
            builder.setContentTitle(
                    count == 1 ? context.getString(R.string.text_timer_times_up)
                               : context.getString(
                                       R.string.text_notif_multiple_up,
                                       count))
                    .setContentText(contentText);
        }

        return builder;
    }
}
