package com.calrodor.android.cyclealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.widget.ListView;

import com.calrodor.android.cyclealarm.arsenal.AlarmTimeUtil;
import com.calrodor.android.cyclealarm.arsenal.Loopers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The old SettingsActivity's last-time list, with its summary, the alert length it sets, and Up. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void aNewLastTimeUpdatesItsSummary() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference lastTime = (ListPreference) activity.findPreference(activity.getString(R.string.pref_last_time_key));
        assertEquals("5 seconds", lastTime.getSummary());

        ListView list = activity.getListView();
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog.getListView()).performItemClick(2);
        // The list closes its dialog through a runnable on the dialog's window, which Robolectric leaves queued.
        dialog.dismiss();
        Loopers.settle();
        assertEquals("10 seconds", lastTime.getSummary());
        assertEquals(10, AlarmTimeUtil.getAlertSeconds(activity));

        // Up, on the AppCompat action bar, leaves the screen.
        assertNotNull(activity.getSupportActionBar());
        activity.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
