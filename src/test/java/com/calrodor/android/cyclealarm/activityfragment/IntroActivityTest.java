/*
 * Walks IntroActivity's pager from its first slide to its last by pressing the button beside it,
 * checking each slide's title, then expects the activity to finish. The pager and button are found
 * by position, as the first and second children of the content root. shows searches a view tree
 * depth first for a TextView with exactly the given text.
 */
package com.calrodor.android.cyclealarm.activityfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cyclealarm.arsenal.Loopers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** IntroActivity's four slides, IntroSlide second, one after another to the end. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void showsItsSlidesInTurn() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewPager pager = (ViewPager) root.getChildAt(0);
        Button next = (Button) root.getChildAt(1);
        // Four slides, matching the four titles checked below.
        assertEquals(4, pager.getAdapter().getCount());
        int[] titles = {R.string.text_first_intro_title, R.string.text_second_intro_title,
                R.string.text_third_intro_title, R.string.text_fourth_intro_title};
        for (int title : titles) {
            Loopers.settle();
            // The pager holds the shown slide and its neighbours: first of them on the first slide, second after.
            assertTrue(shows(pager.getChildAt(pager.getCurrentItem() == 0 ? 0 : 1), activity.getString(title)));
            next.performClick();
        }
        // The press on the fourth slide finishes the activity.
        assertTrue(activity.isFinishing());
    }

    private static boolean shows(View view, String text) {
        // Only an exact match of the whole text counts.
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // Views that are neither text nor groups never match.
        return false;
    }
}
