/*
 * Runs as a screenless activity that acts on the intent it was launched with and then finishes at
 * once. A "shortcut created" action shows a toast, while a "start timer set" action reads a timer
 * set id and starts that set's timer, looking it up in the shared TimerManager or loading it from
 * storage first. IntentFactory builds both intents with the action strings and extra key that
 * onCreate checks, so the two must stay in step.
 */
package com.calrodor.android.cycletimer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.timer.TimerManager;
import com.calrodor.android.cycletimer.timer.TimerSet;
import com.calrodor.android.cycletimer.timer.TimerSetLoader;

/**
 * This activity is a no-view activity
 *
 * Two functions:
 * 1. Show the shortcut created message and exit
 * 2. Start timer and exit
 *
 * The target timer set is given by id in the intent extra
 */
public final class PhantomActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The finally block calls finish() on every path, including early returns and exceptions,
        // so the activity never stays open.
        try {
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();
            String action = intent == null ? null : intent.getAction();
            if (action == null) return;

            switch (action) {
                case "action_shortcut_created":
                    Toast.makeText(this, R.string.shortcut_created, Toast.LENGTH_SHORT).show();
                    break;
                case "action.START_TIMER_SET":
                    Integer id = intent == null ?
                            null :
                            intent.getIntExtra("com.calrodor.cycletimer.extra.TIMER_SET_ID", -1);
                    // A missing extra yields the default -1, which is treated as no id.
                    if (id == null || id == -1) {
                        return;
                    }
                    TimerSet startTimerSet = TimerManager.getInstance().getTimerSetById(id);
                    if (startTimerSet == null) {
                        // Not in memory yet, so it is loaded from storage by the same id.
                        TimerSet storedTimerSet = TimerSetLoader.load(this, id);
                        if (storedTimerSet == null) return;
                        // The loaded set is registered with the manager and then fetched again by
                        // id, so the timer is started on whatever the manager holds for that id.
                        TimerManager.getInstance().saveTimerSet(storedTimerSet);
                        startTimerSet = TimerManager.getInstance().getTimerSetById(id);
                        // If the manager still has no set for the id after saving, nothing is
                        // started and no toast is shown.
                        if (startTimerSet == null) return;
                        TimerManager.getInstance().startTimer(startTimerSet);
                        Toast.makeText(this, R.string.shortcut_started, Toast.LENGTH_SHORT).show();
                    } else {
                        TimerManager.getInstance().startTimer(startTimerSet);
                        Toast.makeText(this, R.string.shortcut_started, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } finally {
            finish();
        }
    }

    /**
     * The private constructor leaves this shared instance as the way other classes obtain a
     * factory.
     */
    public static final IntentFactory Factory = new IntentFactory();

    public static final class IntentFactory {

        private IntentFactory() {}

        /**
         * For example, an id of 5 produces an intent that onCreate resolves to timer set 5.
         */
        public Intent createStartTimerSetIntent(Context context, final int timerSetId) {
            return new Intent(context, PhantomActivity.class)
                    .setAction("action.START_TIMER_SET")
                    .putExtra("com.calrodor.cycletimer.extra.TIMER_SET_ID", timerSetId);
        }

        public Intent createShortcutIntent(Context context) {
            return new Intent(context, PhantomActivity.class)
                    .setAction("action_shortcut_created");
        }
    }
}
