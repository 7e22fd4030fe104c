package com.calrodor.android.cycletimer.timer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.calrodor.android.cycletimer.data.CtContract;

/**
 * Reads and writes timer sets through CtProvider, and keeps an opened copy in TimerManager in step
 * with its stored row.
 */
public final class TimerSetLoader {

    private TimerSetLoader() {
    }

    /**
     * The cursor is on a row of CtContract.PROJECTION.
     */
    public static TimerSet fromCursor(Cursor cursor) {
        String musicUri = cursor.getString(6);
        return new TimerSet(cursor.getInt(0), cursor.getString(1),
                TimerUtils.parseTimers(cursor.getString(2)), cursor.getInt(3),
                cursor.getInt(4) == 1, cursor.getInt(5) == 1,
                musicUri == null ? Uri.EMPTY : Uri.parse(musicUri), cursor.getString(7));
    }

    /**
     * Null when no row has the id.
     */
    public static TimerSet load(Context context, long id) {
        Cursor cursor = context.getContentResolver().query(CtContract.Timers.buildUri(id),
                CtContract.PROJECTION, null, null, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the new row's id.
     */
    public static int insertTimerSet(Context context, ContentValues values) {
        Uri uri = context.getContentResolver().insert(CtContract.Timers.CONTENT_URI, values);
        return CtContract.Timers.getTimerId(uri);
    }

    /**
     * Updates the row of values' _id; an opened copy takes the stored values and keeps running.
     */
    public static int updateTimerSet(Context context, ContentValues values) {
        int id = values.getAsInteger("_id");
        int rows = context.getContentResolver().update(CtContract.Timers.buildUri(id), values,
                null, null);
        TimerManager manager = TimerManager.getInstance();
        TimerSet opened = manager.getTimerSetById(id);
        TimerSet stored = load(context, id);
        if (opened != null && stored != null) {
            manager.saveTimerSet(stored.withRunStateOf(opened));
        }
        return rows;
    }

    /**
     * Deletes the row and closes an opened copy.
     */
    public static int deleteTimerSet(Context context, int id) {
        int rows = context.getContentResolver().delete(CtContract.Timers.buildUri(id), null, null);
        TimerManager.getInstance().removeTimerSet(id);
        return rows;
    }

    static ContentValues toContentValues(TimerSet timerSet) {
        ContentValues values = new ContentValues();
        values.put("_id", timerSet.getId());
        values.put("timer_name", timerSet.getName());
        values.put("overview", TimerUtils.encodeEntries(TimerUtils.toEntries(timerSet.getOverview())));
        values.put("cycle_time", timerSet.getCycleCount());
        values.put("enable_music", timerSet.isMusicEnabled() ? 1 : 0);
        values.put("enable_vibrate_and_screen", timerSet.isVibrateEnabled() ? 1 : 0);
        values.put("music_uri", timerSet.getMusicUri().toString());
        values.put("music_name", timerSet.getMusicName());
        return values;
    }
}
