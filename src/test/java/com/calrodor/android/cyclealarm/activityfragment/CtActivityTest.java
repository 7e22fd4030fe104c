/*
 * Tests CtActivity with rows inserted through SetTimerActivityTest.store, checking each started
 * activity's class through next. The first test lists two timers, opens the second, uses the FAB
 * and the settings menu, then swipes rows away with TimerAnimationHelper until the empty view
 * shows. The second runs under a large-screen qualifier, where the first timer's name appears in
 * the activity itself and nothing starts after the intro.
 */
package com.calrodor.android.cyclealarm.activityfragment;

import static com.calrodor.android.cyclealarm.activityfragment.SetTimerActivityTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cyclealarm.SettingsActivity;
import com.calrodor.android.cyclealarm.adapter.TimerAnimationHelper;
import com.calrodor.android.cyclealarm.arsenal.Loopers;
import com.calrodor.android.cycletimer.data.CtContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** CtActivity's timer list, its row click, swipe, FAB, menu and first launch. */
@RunWith(RobolectricTestRunner.class)
public class CtActivityTest {

    @Test
    public void listsTheTimersAndOpensTheOneClicked() {
        store("Tea", "60", 1);
        store("Run", "2 3", 2);
        CtActivity activity = Robolectric.buildActivity(CtActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // A launch here starts IntroActivity first, so it is taken off the queue before the other
        // checks.
        assertEquals(IntroActivity.class.getName(), next(shadow));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The rows are not there right after setup, so the test waits until both are bound.
        Loopers.await(() -> list.getChildCount() == 2);
        assertEquals("Tea", ((TextView) list.getChildAt(0)).getText().toString());

        list.getChildAt(1).performClick();
        Intent open = shadow.getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), open.getComponent().getClassName());
        // Clicking a row starts AlarmActivity with the timer's uri as its data.
        assertEquals(CtContract.Timers.buildUri("Run"), open.getData());
        activity.findViewById(R.id.fab).performClick();
        assertEquals(SetTimerActivity.class.getName(), next(shadow));
        shadow.clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), next(shadow));

        // A swipe deletes the row's timer; the empty view shows once none is left.
        View empty = activity.findViewById(R.id.empty_view);
        assertEquals(View.GONE, empty.getVisibility());
        // left is the row count expected after each swipe, 1 then 0; position 0 is swiped each
        // time, and rows is a final copy for the lambda.
        for (int left = 1; left >= 0; left--) {
            new TimerAnimationHelper().onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
            final int rows = left;
            Loopers.await(() -> list.getChildCount() == rows);
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void twoPaneShowsTheFirstTimerInTheDetailPane() {
        store("Tea", "60", 1);
        CtActivity activity = Robolectric.buildActivity(CtActivity.class).setup().get();
        // In two panes the timer's name shows in a view of CtActivity itself.
        Loopers.await(() -> "Tea".equals(((TextView) activity.findViewById(R.id.alarm_name)).getText().toString()));
        assertEquals(IntroActivity.class.getName(), next(shadowOf(activity)));
        // Apart from the intro, no activity is started, since the timer opens in place.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static String next(ShadowActivity shadow) {
        return shadow.getNextStartedActivity().getComponent().getClassName();
    }
}
