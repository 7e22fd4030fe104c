/*
 * Drives the set editor end to end under Robolectric. Each test starts from the main screen, built
 * over a database that already holds one stored set. It opens the editor either from the add
 * button or by tapping that set's row, and keeps the launching intent so the editor's result can
 * be handed back to the main screen. Helpers work the editor as a user would: the keypad helper
 * presses digit keys on the number-pad dialog, the menu helper taps a step's time and answers its
 * popup, and the memo helper goes through the rename dialog. Assertions then read what
 * TimerSetLoader stored, what TimerManager holds, and which toast or confirm dialog appeared.
 */
package com.calrodor.android.cycletimer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cyclealarm.arsenal.Loopers;
import com.calrodor.android.cycletimer.arsenal.AppUtils;
import com.calrodor.android.cycletimer.timer.TimerManager;
import com.calrodor.android.cycletimer.timer.TimerSet;
import com.calrodor.android.cycletimer.timer.TimerSetLoader;
import com.calrodor.android.cycletimer.view.StepLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A new set, an edit and delete-forever: SetTimerActivity2 as MainActivity2 starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetTimerActivity2Test {
    /**
     * Application context used for the database loader and for string lookups.
     */
    private Application app;
    private MainActivity2 main;
    /**
     * Intent the main screen started for result, set by fromFab and fromRow; receiveResult needs
     * this same request to hand the editor's result back to the main screen.
     */
    private Intent request;
    /**
     * Singleton timer manager; tests check that saving and deleting reach the copies it holds.
     */
    private TimerManager manager;
    /**
     * Row id of the set inserted in setUp, later compared with the editor's "EI" result and used
     * to reload or delete that row.
     */
    private int run;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = TimerManager.getInstance();
        // The row is inserted before the main screen is built, so its list opens with exactly one
        // set; the overview text holds a 60000 ms step and a 30000 ms step whose memo the edit
        // test reads as "Go", and cycle_time 3 shows as "3".
        ContentValues v = new ContentValues();
        v.put("timer_name", "Run");
        v.put("overview", "_60000->nope_30000->Go");
        v.put("cycle_time", 3);
        v.put("enable_music", 0);
        v.put("enable_vibrate_and_screen", 1);
        v.put("music_uri", "");
        run = TimerSetLoader.insertTimerSet(app, v);
        // setup() runs create, start and resume; settle then lets the main screen finish posted
        // work such as filling its list.
        main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        Loopers.settle();
    }

    /**
     * Opens a new, empty editor as the add button does; the click only records a started activity,
     * so the editor is built here from that recorded intent.
     */
    private ActivityController<SetTimerActivity2> fromFab() {
        main.findViewById(R.id.fab_add).performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        return start(request);
    }

    /**
     * Builds and resumes the editor, then advances the looper clock by 500 ms so delayed work
     * queued at startup runs before any view is read.
     */
    private static ActivityController<SetTimerActivity2> start(Intent intent) {
        ActivityController<SetTimerActivity2> screen =
                Robolectric.buildActivity(SetTimerActivity2.class, intent).setup();
        Loopers.advance(500);
        return screen;
    }

    /**
     * Also reads the name EditText, since EditText extends TextView.
     */
    private static String text(SetTimerActivity2 set, int id) {
        return ((TextView) set.findViewById(id)).getText().toString();
    }

    /**
     * Each child of this layout is one step, a ViewGroup whose first child shows the time and
     * whose second child shows the memo.
     */
    private static StepLayout steps(SetTimerActivity2 set) {
        return set.findViewById(R.id.flexbox_step);
    }

    /** Taps the time of a step, then picks an item of the popup menu it opens. */
    private static void menu(SetTimerActivity2 set, int step, int item) {
        ((ViewGroup) steps(set).getViewAt(step)).getChildAt(0).performClick();
        // The popup's own views are not used; the chosen item goes straight to the activity's
        // menu-item listener, then settle lets any dialog it opens appear.
        set.onMenuItemClick(new RoboMenuItem(item));
        Loopers.settle();
    }

    /** Types the digits on the shown betterpickers keypad (tag given) and presses done. */
    private static void type(SetTimerActivity2 set, String tag, String digits) {
        // Settles first so the dialog fragment committed by the previous click is attached and
        // findFragmentByTag can find it.
        Loopers.settle();
        View keys = ((DialogFragment) set.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        int[] rows = {R.id.first, R.id.second, R.id.third};
        int[] cols = {R.id.key_left, R.id.key_middle, R.id.key_right};
        // Keys follow a phone grid: digit d from 1 to 9 sits in row (d-1)/3 and column (d-1)%3, so
        // 5 is the second row's middle key and 9 the third row's right key; 0 is the middle key of
        // the fourth row.
        for (char c : digits.toCharArray()) {
            int d = c - '0';
            View row = keys.findViewById(d == 0 ? R.id.fourth : rows[(d - 1) / 3]);
            row.findViewById(d == 0 ? R.id.key_middle : cols[(d - 1) % 3]).performClick();
        }
        // Digits fill from the right, so "130" becomes 1:30 and "200" becomes 2:00, as the tests
        // then check.
        keys.findViewById(R.id.done_button).performClick();
        Loopers.settle();
    }

    private static MaterialDialog dialog() {
        // The cast assumes the latest shown dialog is a MaterialDialog, so callers use it right
        // after an action that opens one.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Memo through the rename dialog of the step's time menu. */
    private static void memo(SetTimerActivity2 set, int step, String memo) {
        menu(set, step, R.id.item_name);
        // The input text is set directly, not typed key by key.
        dialog().getInputEditText().setText(memo);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static String time(SetTimerActivity2 set, int step) {
        return ((TextView) ((ViewGroup) steps(set).getViewAt(step)).getChildAt(0)).getText().toString();
    }

    /** Steps 1:30 "Warm up" and 2:00 through the step menus, 3 cycles, on a screen from the FAB. */
    private SetTimerActivity2 createTwoStepSet() {
        SetTimerActivity2 set = fromFab().get();
        // one set is stored already
        assertEquals("Timer set 2", text(set, R.id.info_name));
        // Each tap on the detail row adds a step from the keypad: "130" makes step 0 at 1:30, then
        // "20" adds step 1 at 0:20.
        set.findViewById(R.id.detail_layout).performClick();
        type(set, "hms_dialog", "130");
        set.findViewById(R.id.detail_layout).performClick();
        type(set, "hms_dialog", "20");
        // Appending after step 0 inserts 0:45 at index 1 and pushes the 0:20 step to index 2; step
        // 1 is then changed to 2:00 and step 2, the 0:20 one, deleted, leaving 1:30 and 2:00.
        menu(set, 0, R.id.item_append_time);
        type(set, "hms_dialog", "45");
        assertEquals("0:45", time(set, 1));
        menu(set, 1, R.id.item_modify_time);
        type(set, "hms_dialog", "200");
        menu(set, 2, R.id.item_delete_time);
        memo(set, 0, "Warm up");
        // The cycle row opens its own number dialog, tagged "number_dialog".
        set.findViewById(R.id.cycle_times_layout).performClick();
        type(set, "number_dialog", "3");
        return set;
    }

    @Test
    public void newSetIsBuiltThroughTheScreenSavedAsARowAndOpened() {
        SetTimerActivity2 set = createTwoStepSet();
        assertEquals("2:00", time(set, 1));
        assertEquals("3", text(set, R.id.info_cycle_times));

        // The music row starts the picker for result; the picker is built from that intent, list
        // position 1 chosen, and its result handed back by hand, which the row then shows as
        // "Default".
        set.findViewById(R.id.music_layout).performClick();
        Intent pick = shadowOf(set).getNextStartedActivityForResult().intent;
        MusicPickerActivity picker = Robolectric.buildActivity(MusicPickerActivity.class, pick).setup().get();
        shadowOf((ListView) picker.findViewById(R.id.music_list)).performItemClick(1);
        picker.findViewById(R.id.btn_music_ok).performClick();
        shadowOf(set).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Default", text(set, R.id.info_enable_music));

        // The finish is checked after 1000 ms of clock time, and the result's "EI" extra gives the
        // new row's id.
        set.findViewById(R.id.fab_save).performClick();
        Loopers.advance(1000);
        assertTrue(set.isFinishing());
        Intent result = shadowOf(set).getResultIntent();
        int id = result.getIntExtra("EI", -1);
        TimerSet stored = TimerSetLoader.load(app, id);
        assertEquals("Timer set 2", stored.getName());
        assertEquals(2, stored.getOverview().size());
        // Durations are stored in milliseconds: 1:30 is 90000 and 2:00 is 120000.
        assertEquals(90000, stored.getOverview().get(0).getDuration());
        assertEquals("Warm up", stored.getOverview().get(0).getLabel());
        assertEquals(120000, stored.getOverview().get(1).getDuration());
        assertEquals(3, stored.getCycleCount());
        // Music is on after the picker choice, and vibrate is on although the test never touched
        // it.
        assertTrue(stored.isMusicEnabled() && stored.isVibrateEnabled());

        // the EI result opens the new set in the main screen's pager
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        Loopers.settle();
        // Two sets are stored, yet the pager shows one page, and the manager's first set is the
        // new one.
        assertEquals(id, manager.getTimerSets().get(0).getId());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    /**
     * Waits until the list shows its one row, which may fill after setup, then taps it; each call
     * takes the next started intent, so a test can call it again for a fresh editor.
     */
    private ActivityController<SetTimerActivity2> fromRow() {
        Loopers.await(() -> list().getChildCount() == 1);
        list().getChildAt(0).performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        return start(request);
    }

    private RecyclerView list() {
        return main.findViewById(R.id.recycler_view);
    }

    @Test
    public void editLoadsKeepsChangesAcrossRecreationAsksBeforeLeavingAndUpdates() {
        ActivityController<SetTimerActivity2> screen = fromRow();
        SetTimerActivity2 set = screen.get();
        assertEquals("Run", text(set, R.id.info_name));
        assertEquals("1:00", time(set, 0));
        assertEquals("3", text(set, R.id.info_cycle_times));
        set.findViewById(R.id.info_name).performClick();
        ((EditText) set.findViewById(R.id.info_name)).setText("Run fast");
        // Step 1 is the 30000 ms step; "15" makes it 0:15.
        menu(set, 1, R.id.item_modify_time);
        type(set, "hms_dialog", "15");

        // The activity is rebuilt; the asserts show that the new name, the changed time and the
        // untouched memo "Go" all carry over.
        set = screen.recreate().get();
        Loopers.advance(500);
        assertEquals("Run fast", text(set, R.id.info_name));
        assertEquals("0:15", time(set, 1));
        assertEquals("Go", ((TextView) ((ViewGroup) steps(set).getViewAt(1)).getChildAt(1)).getText().toString());

        // Back with unsaved changes asks first, and the negative button keeps the screen open.
        set.onBackPressed();
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        Loopers.advance(1000);
        assertFalse(set.isFinishing());
        set.findViewById(R.id.fab_save).performClick();
        Loopers.advance(1000);
        assertTrue(set.isFinishing());
        // The edit returns the stored row's own id and the list still has one row, so saving
        // updated that row and added none.
        assertEquals(run, shadowOf(set).getResultIntent().getIntExtra("EI", -1));
        TimerSet stored = TimerSetLoader.load(app, run);
        assertEquals("Run fast", stored.getName());
        assertEquals(15000, stored.getOverview().get(1).getDuration());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void aFocusingTapOnTheNameADroppedStepOrAChangedMemoAsksBeforeLeaving() {
        // Each of the four cases opens a fresh editor on the unchanged stored set, makes a single
        // change, and expects the confirm dialog.
        SetTimerActivity2 set = fromRow().get();
        EditText name = set.findViewById(R.id.info_name);
        // A real down and up touch at (10,10), 50 ms apart, is used in place of performClick so
        // the field takes focus as a finger tap gives it.
        name.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        name.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(name.isFocused());
        name.setText("Run fast");
        assertAsksBeforeLeaving(set);

        set = fromRow().get();
        menu(set, 1, R.id.item_delete_time);
        assertAsksBeforeLeaving(set);

        set = fromRow().get();
        memo(set, 0, "Warm up");
        assertAsksBeforeLeaving(set);

        set = fromRow().get();
        // Removes the memo "Go" from step 1.
        menu(set, 1, R.id.item_delete_memo);
        assertAsksBeforeLeaving(set);
    }

    private static void assertAsksBeforeLeaving(SetTimerActivity2 set) {
        set.onBackPressed();
        Loopers.advance(1000);
        assertFalse(set.isFinishing());
        // The message must be the give-up-changes text; dismissing the dialog lets the next case's
        // dialog() return its own new one.
        assertEquals(set.getString(R.string.text_give_up_changes), dialog().getContentView().getText().toString());
        dialog().dismiss();
    }

    @Test
    public void deleteForeverResetsTheOpenedCopyAndDeletesTheRow() {
        // Saving and starting the stored set makes the manager hold a running copy, which
        // delete-forever must also remove.
        manager.saveTimerSet(TimerSetLoader.load(app, run));
        manager.startTimer(manager.getTimerSetById(run));
        SetTimerActivity2 set = fromRow().get();
        shadowOf(set).clickMenuItem(R.id.action_delete_timer_forever);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Loopers.advance(1000);
        assertTrue(set.isFinishing());
        // Both the database row and the manager's copy are gone after the confirmed delete.
        assertNull(TimerSetLoader.load(app, run));
        assertNull(manager.getTimerSetById(run));
        // a new set has no row to delete
        assertFalse(((Toolbar) fromFab().get().findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_delete_timer_forever).isVisible());
    }

    @Test
    public void missingNameStepOrCyclesGivesTheToastAndSavesNothing() {
        // With no name, steps or cycles, save only shows the toast.
        SetTimerActivity2 set = fromFab().get();
        set.findViewById(R.id.fab_save).performClick();
        assertEquals(app.getString(R.string.text_insufficient_properties), ShadowToast.getTextOfLatestToast());
        set = createTwoStepSet();
        ((EditText) set.findViewById(R.id.info_name)).setText(" ");
        // Clears the earlier toast so the next assertion can only pass on a new one.
        ShadowToast.reset();
        set.findViewById(R.id.fab_save).performClick();
        Loopers.advance(1000);
        assertEquals(app.getString(R.string.text_insufficient_properties), ShadowToast.getTextOfLatestToast());
        assertFalse(set.isFinishing());
        // The list still shows only the set from setUp.
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void memoWithDelimiterTextIsRejectedAndTheScrollPickerServesItsSetting() {
        // Chooses the scroll-wheel picker through the same preference key the settings screen
        // writes.
        AppUtils.getPreferences(app).edit().putString("time_picker_key", "scroll").apply();
        // Without a vibrator the vibrate row is hidden.
        shadowOf(app.getSystemService(Vibrator.class)).setHasVibrator(false);
        SetTimerActivity2 set = fromFab().get();
        assertEquals(View.GONE, set.findViewById(R.id.vibrate_layout).getVisibility());
        set.findViewById(R.id.detail_layout).performClick();
        Loopers.settle();
        AlertDialog wheels = (AlertDialog) ((DialogFragment) set.getSupportFragmentManager()
                .findFragmentByTag("ScrollHmsPickerDialog")).getDialog();
        // The wheels are gathered depth-first from the dialog's views; in that order index 1 is
        // minutes and index 2 is seconds, so 2 and 5 give 2:05.
        List<NumberPicker> hms = new ArrayList<>();
        collect(wheels.getWindow().getDecorView(), hms);
        hms.get(1).setValue(2);
        hms.get(2).setValue(5);
        wheels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Loopers.settle();
        assertEquals("2:05", time(set, 0));

        menu(set, 0, R.id.item_name);
        // Text containing "->" is checked as soon as it is set: a toast lists "_", "->" and
        // "nope", the same pieces seen in the overview text stored in setUp, and the field is
        // emptied.
        dialog().getInputEditText().setText("a->b");
        assertEquals("×××   \"_\"  \"->\"  \"nope\"", ShadowToast.getTextOfLatestToast());
        assertEquals("", dialog().getInputEditText().getText().toString());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the emptied field leaves step 0 with its two child views.
        assertEquals(2, ((ViewGroup) steps(set).getViewAt(0)).getChildCount());
    }

    /**
     * Depth-first search; a NumberPicker is collected but not searched inside.
     */
    private static void collect(View view, List<NumberPicker> found) {
        if (view instanceof NumberPicker) {
            found.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
