package com.calrodor.android.cyclealarm.arsenal;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.calrodor.android.cycletimer.data.CtContract;

/**
 * Saves the timer that SetTimerActivity gathered, off the main thread: editMode 1 inserts a new
 * row; editMode 2 updates the row of the original name, which the values carry under "ON". The
 * provider's change notice then reloads the timer list.
 */
public class SaveTimerTask extends AsyncTask<ContentValues, Void, Void> {

    private final Context context;
    private final int editMode;

    public SaveTimerTask(Context context, int editMode) {
        this.context = context.getApplicationContext();
        this.editMode = editMode;
    }

    @Override
    protected Void doInBackground(ContentValues... params) {
        ContentValues values = params[0];
        String originalName = values.getAsString("ON");
        values.remove("ON");
        if (editMode == 2) {
            context.getContentResolver().update(CtContract.Timers.CONTENT_URI, values,
                    "timer_name=?", new String[]{originalName});
        } else {
            context.getContentResolver().insert(CtContract.Timers.CONTENT_URI, values);
        }
        return null;
    }
}
