/*
 * Walks the main screen from SplashActivity to MainActivity2 with two stored sets, "Run" (60 s and
 * 30 s steps, 3 cycles) and "Rest" (one 90 s step, 2 cycles). It checks the stored-set list, the
 * pager of opened sets, swipe-to-delete with its confirm dialog, pinned shortcuts run through
 * PhantomActivity, taps and drags on a page, and how settings change the page and the running
 * notification. Loaders answer on their own threads, so idle both runs the main looper and sleeps.
 * openFromRow answers the edit screen with the row's id, and current reads opened sets from the
 * TimerManager singleton. Native graphics at fixed qualifiers give real layout at a known size.
 */
package com.calrodor.android.cycletimer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.arsenal.AppUtils;
import com.calrodor.android.cycletimer.timer.TimerManager;
import com.calrodor.android.cycletimer.timer.TimerSet;
import com.calrodor.android.cycletimer.timer.TimerSetLoader;
import com.calrodor.android.cycletimer.view.StepLayout;
import com.calrodor.android.cycletimer.view.TimerListAdapter;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;

/** The start, the list's delete, an opened set's page and shortcuts: from SplashActivity on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivity2Test {
    private Application app;
    private TimerManager manager;
    private ActivityController<MainActivity2> controller;
    /**
     * Row ids of the two sets stored in setUp, as insertTimerSet returned them.
     */
    private int run, rest;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = TimerManager.getInstance();
        run = store("Run", "_60000->Go_30000->nope", 3);
        rest = store("Rest", "_90000->nope", 2);
    }

    private int store(String name, String steps, int cycles) {
        ContentValues v = new ContentValues();
        v.put("timer_name", name);
        v.put("overview", steps);
        v.put("cycle_time", cycles);
        v.put("enable_music", 1);
        v.put("enable_vibrate_and_screen", 0);
        v.put("music_uri", "");
        return TimerSetLoader.insertTimerSet(app, v);
    }

    /** Runs the main looper for the time given, letting the loaders' threads answer. */
    private static void idle(long millis) {
        // The time is split into five equal slices of main-looper time (integer division), each
        // followed by 20 ms of real sleep for the loader threads.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 5));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The README's start: the launcher, then the screen it starts. */
    private MainActivity2 start() {
        // It finishes in onCreate, so the system never starts it
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // The intent SplashActivity tried to start is taken from its shadow and used to build
        // MainActivity2, made visible so its views are laid out.
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity2.class, next).setup().visible();
        // 200 ms lets the list loader deliver the stored sets before the rows are read.
        idle(200);
        return controller.get();
    }

    private static RecyclerView list(MainActivity2 main) {
        return main.findViewById(R.id.recycler_view);
    }

    /** A row click opens the set for editing; its saved id (EI) comes back and opens in the pager. */
    private void openFromRow(MainActivity2 main, int position, int id) {
        list(main).getChildAt(position).performClick();
        // The click starts SetTimerActivity2 for a result with the row's id in EI; receiveResult
        // then answers as if the edit screen saved it.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SetTimerActivity2.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getIntExtra("EI", 0));
        // RESULT_OK with EI makes MainActivity2 open that id in the pager.
        shadowOf(main).receiveResult(edit, MainActivity2.RESULT_OK, new Intent().putExtra("EI", id));
        idle(200);
    }

    private TimerSet current(int id) {
        return manager.getTimerSetById(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheStoredSetsAndThePagerOfOpenedOnes() throws Exception {
        MainActivity2 main = start();
        RecyclerView list = list(main);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Run", text(list.getChildAt(0), R.id.list_item_name));
        // Each step shows as m:ss, so 60000 ms reads 1:00 and 30000 ms reads 0:30, joined by ->.
        assertEquals("1:00->0:30", text(list.getChildAt(0), R.id.list_item_preview_text));
        assertEquals("Rest", text(list.getChildAt(1), R.id.list_item_name));
        // The ad stand-in shows for a user who has not supported
        assertTrue(((ViewGroup) main.findViewById(R.id.ad_container)).getChildAt(0) instanceof AdView);

        // Rest opens first and Run second, so Run is page 1 and becomes the current page.
        openFromRow(main, 1, rest);
        openFromRow(main, 0, run);
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Saving an opened set again keeps its one page.
        openFromRow(main, 0, run);
        assertEquals(2, pager.getAdapter().getCount());
        manager.startTimer(current(run));
        // 4.5 s of running leaves 55.5 s of Run's 60 s step, shown as 0:55 with the fraction
        // dropped; Rest, not started, still shows 1:30.
        idle(4500);
        // The pages in the order opened, the running one counting down
        assertEquals("Rest", text(pager.getChildAt(0), R.id.text_title));
        assertEquals("Run", text(pager.getChildAt(1), R.id.text_title));
        // 1/3 is the first of Run's three cycles.
        assertEquals("1/3", text(pager.getChildAt(1), R.id.text_cycle_time));
        assertEquals("0:55", text(pager.getChildAt(1), R.id.text_timer));
        assertEquals("1:30", text(pager.getChildAt(0), R.id.text_timer));

        main.findViewById(R.id.fab_add).performClick();
        Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        // The add button starts the edit screen with EI -1, for a new set.
        assertEquals(-1, create.getIntExtra("EI", 0));

        View root = main.getWindow().getDecorView();
        // 720x1280 is w360dp-h640dp at xhdpi's factor of two; the drawn bitmap is written to
        // target/main-screen.png.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void swipedRowAsksThenDeletesItsSetAndShortcutOrStays() {
        MainActivity2 main = start();
        // The long press pins a shortcut for Run, used at the end of the test.
        list(main).getChildAt(0).performLongClick();
        openFromRow(main, 0, run);
        // Run is opened and running, so a delete must also clear it from the pager and the
        // manager.
        manager.startTimer(current(run));
        TimerListAdapter adapter = (TimerListAdapter) list(main).getAdapter();

        // swipeFirstRow drags row 0 500 px to the left, which brings up the confirm dialog.
        swipeFirstRow(main);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        idle(500);
        // NEGATIVE keeps the row, moves it back to translation 0 and leaves Run running.
        assertEquals(2, adapter.getItemCount());
        assertEquals(0f, list(main).getChildAt(0).getTranslationX(), 0f);
        assertTrue(current(run).isRunning());

        swipeFirstRow(main);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle(500);
        // POSITIVE removes Run from the list, the database, the manager and the pager.
        assertEquals(1, adapter.getItemCount());
        assertEquals("Rest", text(list(main).getChildAt(0), R.id.list_item_name));
        assertNull(TimerSetLoader.load(app, run));
        assertNull(current(run));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
        // Its shortcut, if still used, starts nothing.
        Robolectric.buildActivity(PhantomActivity.class, pinnedIntent()).setup();
        assertTrue(manager.getTimerSets().isEmpty());
    }

    private Intent pinnedIntent() {
        // The intent of the first pinned shortcut, the one pinned for Run.
        return app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
    }

    /** A finger moved in ten steps from (x, y) by (dx, dy) on the view given. */
    private static void drag(View view, float x, float y, float dx, float dy) {
        // All events share down time 0 with event times 10 ms apart; the last move lands on the
        // ACTION_UP point, and 1 s of idle lets animations and dialogs settle.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(1000);
    }

    private static void swipeFirstRow(MainActivity2 main) {
        // The drag starts at x 600 and half the first row's height, inside row 0.
        drag(list(main), 600, list(main).getChildAt(0).getHeight() / 2f, -500, 0);
    }

    @Test
    public void longPressPinsAShortcutThatStartsItsSet() {
        MainActivity2 main = start();
        list(main).getChildAt(1).performLongClick();
        ShortcutInfo pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        // The shortcut's short label is the set's name.
        assertEquals("Rest", pinned.getShortLabel().toString());

        // Not opened yet: PhantomActivity loads the stored set by the shortcut's id and starts it.
        Robolectric.buildActivity(PhantomActivity.class, pinned.getIntent()).setup();
        // PhantomActivity started Rest and toasted, and Rest appears as the only page though it
        // was never opened from a row.
        assertTrue(current(rest).isRunning());
        assertEquals("Timer set started", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void pageTapsStartPauseAddDropAndPickCycles() {
        MainActivity2 main = start();
        openFromRow(main, 0, run);
        View page = ((ViewPager) main.findViewById(R.id.view_pager)).getChildAt(0);
        // A tap on the time starts the set and a second tap pauses it; +1 raises the current 60000
        // ms step to 120000 ms.
        page.findViewById(R.id.text_timer).performClick();
        assertTrue(current(run).isRunning());
        page.findViewById(R.id.btn_add_min).performClick();
        assertEquals(120000, current(run).getDurationMillis());
        page.findViewById(R.id.text_timer).performClick();
        assertTrue(current(run).isPaused());

        StepLayout steps = page.findViewById(R.id.flexbox_view);
        ((ViewGroup) steps.getViewAt(0)).getChildAt(0).performClick();
        idle(200);
        assertEquals(1, current(run).getOverview().size());
        assertEquals(30000, TimerSetLoader.load(app, run).getOverview().get(0).getDuration());
        assertEquals(1, steps.getChildCount());

        // Tapping the cycle count opens the number picker tagged number_dialog; its answer is
        // handed directly to the target TimerSetFragment.
        page.findViewById(R.id.text_cycle_time).performClick();
        idle(200);
        NumberPickerDialogFragment picker = (NumberPickerDialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("number_dialog");
        // Picking 5 gives 5 cycles
        ((TimerSetFragment) picker.getTargetFragment()).onDialogNumberSet(0, BigInteger.valueOf(5),
                5, false, BigDecimal.valueOf(5));
        idle(200);
        assertEquals(5, TimerSetLoader.load(app, run).getCycleCount());
        assertEquals("1/5", text(page, R.id.text_cycle_time));

        // A fast downward fling leaves the set as it is
        drag(page, 300, 50, 0, 300);
        // A downward 300 px drag leaves the paused set as it is and the page back at y 0.
        assertTrue(current(run).isPaused());
        assertEquals(0f, page.getY(), 0f);

        // Swipe up: the set is reset
        drag(page, 300, 400, 0, -300);
        assertEquals(3, current(run).getState());
        assertEquals(0f, page.getY(), 0f);

        // A step tap or a picked count that comes once the set is deleted changes nothing
        View step = ((ViewGroup) steps.getViewAt(0)).getChildAt(0);
        // The step view is fetched before the row is deleted, so the click lands on a step whose
        // set no longer exists.
        TimerSetLoader.deleteTimerSet(app, run);
        step.performClick();
        ((TimerSetFragment) picker.getTargetFragment()).onDialogNumberSet(0, BigInteger.valueOf(2),
                2, false, BigDecimal.valueOf(2));
        assertNull(current(run));
        assertNull(TimerSetLoader.load(app, run));
    }

    @Test
    public void pageFollowsTheQuickChangeSwipeTimingBarAndTimeSizeSettings() {
        // Quick change and swipe to delete are off and the time text is set to 40 sp before
        // MainActivity2 starts.
        AppUtils.getPreferences(app).edit().putBoolean("quickly_change_key", false)
                .putBoolean("swipe_to_delete_key", false).putString("screen_key", "40").apply();
        MainActivity2 main = start();
        openFromRow(main, 0, run);
        assertNotNull(main.findViewById(R.id.progressTimingBar));
        // The timing bar turned off in Settings: its OK result rebuilds the page without it
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Settings is built from the intent MainActivity2 started; clicking timing_bar_key turns
        // the bar off, and the result code and intent are handed back.
        SettingsActivity2 settings = Robolectric.buildActivity(SettingsActivity2.class, intent).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("prefs_fragment"))
                .findPreference("timing_bar_key").performClick();
        shadowOf(main).receiveResult(intent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        idle(200);
        // The activity and its page are fetched again after the result is delivered.
        main = controller.get();
        View page = ((ViewPager) main.findViewById(R.id.view_pager)).getChildAt(0);
        page.findViewById(R.id.text_timer).performClick();
        page.findViewById(R.id.text_cycle_time).performClick();
        idle(200);
        // With quick change off, taps on the time and the cycle count do nothing: the set keeps
        // the state it was opened in and no picker is shown.
        assertEquals(3, current(run).getState());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("number_dialog"));
        assertNull(page.findViewById(R.id.progressTimingBar));
        TextView time = page.findViewById(R.id.text_timer);
        // 40 sp with the display metrics is 80 px at xhdpi, matched within half a pixel.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40,
                main.getResources().getDisplayMetrics()), time.getTextSize(), 0.5f);

        manager.startTimer(current(run));
        // With swipe off, an upward drag leaves the running set running.
        drag(page, 300, 400, 0, -300);
        assertTrue(current(run).isRunning());
        // +1 minute is not a quick change
        page.findViewById(R.id.btn_add_min).performClick();
        assertEquals(120000, current(run).getDurationMillis());
    }

    @Test
    public void onlyInTheBackgroundTheRunningNotificationFollowsTheAppOutAndBack() {
        // With notification_key "2" no notification is posted while the screen is in front, even
        // for a running set.
        AppUtils.getPreferences(app).edit().putString("notification_key", "2").apply();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        MainActivity2 main = start();
        openFromRow(main, 0, run);
        // Found from the activity, this is the time view of the only open page.
        main.findViewById(R.id.text_timer).performClick();
        assertTrue(current(run).isRunning());
        assertEquals(0, notifications.size());

        controller.pause().stop();
        // Stopping the activity posts the running notification with Pause first; restart and
        // resume remove it again.
        assertEquals(1, notifications.size());
        assertEquals("Pause", notifications.getAllNotifications().get(0).actions[0].title.toString());
        controller.restart().resume();
        assertEquals(0, notifications.size());
    }
}
