/*
 * Tests SetTimerActivity's create, edit and refusal paths against the timers provider. store
 * inserts a row and is shared with other tests; open starts the activity with the "EN" extra
 * holding the name to edit, or null to create one; pick opens the steps picker and answers it
 * through onDialogHmsSet. row reads a stored row back as one pipe-joined string, and saves are
 * awaited with Loopers.await until that row appears.
 */
package com.calrodor.android.cyclealarm.activityfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.widget.TextView;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cyclealarm.arsenal.Loopers;
import com.calrodor.android.cycletimer.data.CtContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The old SetTimerActivity creates and edits timers through SaveTimerTask, and refuses bad ones. */
@RunWith(RobolectricTestRunner.class)
public class SetTimerActivityTest {

    private SetTimerActivity activity;

    /**
     * Inserts a vibrate-only timer with music off and an empty music uri; overview holds the step
     * seconds separated by spaces.
     */
    static void store(String name, String overview, int cycles) {
        ContentValues v = new ContentValues();
        v.put("timer_name", name);
        v.put("overview", overview);
        v.put("cycle_time", cycles);
        v.put("enable_music", 0);
        v.put("enable_vibrate_and_screen", 1);
        v.put("music_uri", "");
        RuntimeEnvironment.getApplication().getContentResolver().insert(CtContract.Timers.CONTENT_URI, v);
    }

    @Test
    public void createsATimer() {
        open(null);
        fill("Tea", "2");
        // 0 h 1 min 0 s is 60 seconds and 1 h 2 min 5 s is 3600 + 120 + 5 = 3725, added in order
        // to the steps text.
        pick(0, 1, 0);
        // The first answer leaves the picker's dialog shown under the tag "hms_dialog".
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("hms_dialog"));
        pick(1, 2, 5);
        assertEquals("60 3725", text(R.id.info_detail));
        activity.findViewById(R.id.fab_save).performClick();
        assertTrue(activity.isFinishing());
        Loopers.await(() -> row("Tea") != null);
        // Name, steps, 2 cycles, music 0, vibrate 1 and an empty music uri.
        assertEquals("Tea|60 3725|2|0|1|", row("Tea"));
    }

    @Test
    public void editsTheTimerOfItsName() {
        store("Tea", "60", 3);
        open("Tea");
        Loopers.await(() -> "Tea".equals(text(R.id.info_name)));
        assertEquals("60", text(R.id.info_detail));
        assertEquals("3", text(R.id.info_cycle_times));
        ((TextView) activity.findViewById(R.id.info_name)).setText("Green tea");
        // Each row click flips its switch: vibrate turns off and music turns on with the default
        // notification sound.
        activity.findViewById(R.id.vibrate_layout).performClick();
        activity.findViewById(R.id.music_layout).performClick();
        activity.findViewById(R.id.fab_save).performClick();
        Loopers.await(() -> row("Green tea") != null);
        assertEquals("Green tea|60|3|1|0|" + RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                row("Green tea"));
        // Saving under a new name leaves no row under the old one.
        assertEquals(null, row("Tea"));
    }

    @Test
    public void refusesMissingFieldsNoAlertAndANameInUse() {
        store("Tea", "60", 3);
        open(null);
        // Nothing filled in gives the empty-fields toast, and the activity stays open.
        save(R.string.text_set_timer_empty);
        fill("Tea", "1");
        pick(0, 0, 30);
        // "Tea" is already stored, so the name is refused.
        save(R.string.text_timer_name_used);
        activity.findViewById(R.id.vibrate_layout).performClick();
        // With vibrate turned off and music off there is no alert, which is refused.
        save(R.string.text_music_and_vibrate_disabled);
    }

    private void open(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetTimerActivity.class).putExtra("EN", name);
        activity = Robolectric.buildActivity(SetTimerActivity.class, intent).setup().get();
    }

    private void fill(String name, String cycles) {
        ((TextView) activity.findViewById(R.id.info_name)).setText(name);
        ((TextView) activity.findViewById(R.id.info_cycle_times)).setText(cycles);
    }

    /** Opens the picker from the steps row and answers it as its Set button does. */
    private void pick(int hours, int minutes, int seconds) {
        activity.findViewById(R.id.detail_layout).performClick();
        Loopers.settle();
        // Answers the dialog directly with the given hours, minutes and seconds.
        activity.onDialogHmsSet(0, false, hours, minutes, seconds);
    }

    private void save(int toast) {
        activity.findViewById(R.id.fab_save).performClick();
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The stored row of name as "name|overview|cycles|music|vibrate|music uri", or null. */
    private static String row(String name) {
        // Columns 1 to 6 of CtContract.PROJECTION make up the row string.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(CtContract.Timers.buildUri(name), CtContract.PROJECTION, null, null, null);
        try {
            // No row for the name gives null.
            if (!c.moveToFirst()) {
                return null;
            }
            StringBuilder row = new StringBuilder(c.getString(1));
            for (int i = 2; i <= 6; i++) {
                row.append('|').append(c.getString(i));
            }
            return row.toString();
        } finally {
            // Closed in finally, so the cursor is released on the null return as well.
            c.close();
        }
    }
}
