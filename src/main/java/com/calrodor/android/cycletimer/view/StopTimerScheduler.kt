/*
 * Keeps a daily stop time in shared preferences and schedules a repeating wake-up alarm that sends
 * a reset-all-timer-sets action to TimerService2. showStopTimeDialog opens a time picker. OK saves
 * the hour and minute and then reschedules the alarm, and Cancel cancels it. scheduleStopAlarm and
 * cancelStopAlarm both get their PendingIntent from buildResetPendingIntent, so they refer to the
 * same service intent. A one-time warning dialog is also shown the first time the picker opens.
 */
package com.calrodor.android.cycletimer.view

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.TimePicker
import android.widget.Toast
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.calrodor.android.cyclealarm.R
import com.calrodor.android.cycletimer.arsenal.AppUtils
import com.calrodor.android.cycletimer.timer.TimerService2
import java.util.Calendar

class StopTimerScheduler(private val context: Context) {

    private val prefs: SharedPreferences
    private val alarmManager: AlarmManager

    /**
     * Hour of day (0–23) as the TimePicker returns it. It defaults to 0, which is midnight, when
     * nothing has been saved.
     */
    var stopHour: Int
        get() = prefs.getInt("pref_stop_hour", 0)
        set(value) {
            prefs.edit().putInt("pref_stop_hour", value).apply()
        }

    /**
     * Minute (0–59), defaulting to 0. Together with stopHour it gives the time of day the alarm
     * fires.
     */
    var stopMinute: Int
        get() = prefs.getInt("pref_stop_minute", 0)
        set(value) {
            prefs.edit().putInt("pref_stop_minute", value).apply()
        }

    companion object {

        /**
         * A new instance is built on each call. cancelStopAlarm relies on AlarmManager matching
         * PendingIntents by their intent (action and component), not by object identity.
         */
        private fun buildResetPendingIntent(context: Context): PendingIntent {
            return AppUtils.getServicePendingIntent(context,
                    Intent(context, TimerService2::class.java).setAction("action.RESET_ALL_TIMER_SETS"))
        }
    }


    init {
        this.prefs = AppUtils.getPreferences(context)
        this.alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    /**
     * Schedules a daily alarm that sends the reset-all-timer-sets action to TimerService2,
     * starting at the next occurrence of the stop time
     */
    fun scheduleStopAlarm() {
        val now = Calendar.getInstance()
        // Starts from the current moment. Today's date is copied in, the time fields are replaced
        // by the stored stop time, and seconds and milliseconds are zeroed so the alarm falls
        // exactly on the minute.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, now.get(Calendar.YEAR))
        calendar.set(Calendar.MONTH, now.get(Calendar.MONTH))
        calendar.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))
        calendar.set(Calendar.HOUR_OF_DAY, stopHour)
        calendar.set(Calendar.MINUTE, stopMinute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        val alarmTime = calendar.timeInMillis
        val nowTime = now.timeInMillis

        // already passed?
        if (alarmTime <= nowTime) {
            // Example: it is now 22:30 and the stop time is 07:00. Today's 07:00 has already
            // passed, so the first alarm moves to 07:00 tomorrow. A stop time equal to the current
            // moment is also pushed to tomorrow.
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        // repeat every 24 hours from the point
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, AlarmManager.INTERVAL_DAY,
                buildResetPendingIntent(context))
        // setRepeating replaces any earlier alarm with a matching PendingIntent, so rescheduling
        // after changing the time does not stack alarms.
        Toast.makeText(context, R.string.stop_time_set, Toast.LENGTH_LONG).show()
    }

    fun cancelStopAlarm() {
        Toast.makeText(context, R.string.stop_time_unset, Toast.LENGTH_LONG).show()
        alarmManager.cancel(buildResetPendingIntent(context))
    }

    fun showStopTimeDialog() {
        val picker = TimePicker(context)
        val hour = stopHour
        val minute = stopMinute
        // The hour and minute properties need API 23. Older versions use the deprecated
        // currentHour and currentMinute.
        if (AppUtils.isAtLeastMarshmallow()) {
            picker.hour = hour
            picker.minute = minute
        } else {
            picker.currentHour = hour
            picker.currentMinute = minute
        }

        MaterialDialog.Builder(context)
                .title(R.string.stop_time_title)
                .customView(picker, false)
                .positiveText(android.R.string.ok)
                .onPositive { dialog: MaterialDialog, which: DialogAction ->
                    val hour: Int
                    val minute: Int
                    if (AppUtils.isAtLeastMarshmallow()) {
                        hour = picker.hour
                        minute = picker.minute
                    } else {
                        hour = picker.currentHour
                        minute = picker.currentMinute
                    }
                    // Saved before scheduleStopAlarm because it reads stopHour and stopMinute back
                    // from the preferences. apply updates the in-memory values immediately, so
                    // that read sees the new time.
                    stopHour = hour
                    stopMinute = minute
                    // restart the alarm timer
                    scheduleStopAlarm()
                }
                .negativeText(android.R.string.cancel).onNegative { dialog: MaterialDialog, which: DialogAction ->
            // unset the alarm
            cancelStopAlarm()
        }
                .show()


        // The default of true means the warning has not been shown yet. The flag is cleared before
        // the dialog opens, so the warning appears only once.
        val warnedAlready = prefs.getBoolean("pref_stop_timer_warning", true)
        if (warnedAlready) {
            prefs.edit().putBoolean("pref_stop_timer_warning", false).apply()
            MaterialDialog.Builder(context)
                    .autoDismiss(false)
                    .cancelable(false)
                    .content(R.string.stop_time_warning)
                    .positiveText(android.R.string.ok)
                    .onPositive(DismissListener)
                    .show()
        }
    }

    /**
     * This listener is needed because the warning dialog uses autoDismiss(false) and cannot be
     * cancelled, so pressing OK is the only way to close it.
     */
    private object DismissListener : MaterialDialog.SingleButtonCallback {
        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
            dialog.dismiss()
        }
    }
}
