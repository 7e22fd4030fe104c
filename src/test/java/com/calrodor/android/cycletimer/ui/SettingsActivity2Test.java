/*
 * Checks the settings screen as opened from the main screen's menu. Each test builds the settings
 * activity from the intent MainActivity2 started and finds rows by key in the fragment tagged
 * "prefs_fragment". List rows are answered through their preference dialog, and picker rows
 * through started intents whose results are handed back by hand. Effects are read from row
 * summaries, TimerManager getters, the activity result, and the Robolectric shadows of
 * AlarmManager, MediaPlayer, Dialog and Toast.
 */
package com.calrodor.android.cycletimer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cyclealarm.arsenal.Loopers;
import com.calrodor.android.cycletimer.data.SupportDialog;
import com.calrodor.android.cycletimer.timer.TimerManager;
import com.calrodor.android.cycletimer.timer.TimerService2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The settings screen from MainActivity2's menu, each row's job. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SettingsActivity2Test {
    /**
     * Every MediaPlayer created during a test, in creation order, so the sound preview can be
     * found as the last one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;
    private SettingsActivity2 settings;
    private PreferenceFragmentCompat fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 60000 ms duration and no preparation delay, so players
        // accept whatever sound the screen sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Settings is opened through the main screen's settings menu item, using the intent that
        // item started.
        open(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Also reopens the screen from the restart intent after a theme change.
     */
    private void open(Intent intent) {
        settings = Robolectric.buildActivity(SettingsActivity2.class, intent).setup().get();
        Loopers.settle();
        fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("prefs_fragment");
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into "null" rather than throwing.
        return String.valueOf(pref(key).getSummary());
    }

    /** Taps a list row and picks an entry in its dialog. */
    private void pick(String key, int position) {
        pref(key).performClick();
        Loopers.settle();
        // The list row's dialog fragment is tagged "preference_dialog"; clicking an item at the
        // given position chooses that entry.
        DialogFragment picker = (DialogFragment) fragment.getFragmentManager().findFragmentByTag("preference_dialog");
        shadowOf(((AlertDialog) picker.getDialog()).getListView()).performItemClick(position);
        Loopers.settle();
    }

    /**
     * Clicks a row that starts an activity and returns the intent it started.
     */
    private Intent clicked(String key) {
        pref(key).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void everyRowShowsItsSettingAndChangesWhatTheTimersRead() {
        assertEquals("Medium", summary("screen_key"));
        assertEquals("Number pad", summary("time_picker_key"));
        assertEquals("5 seconds", summary("last_time_key"));
        assertEquals("Always", summary("notification_key"));
        assertEquals("Alarm", summary("audio_type_key"));
        assertEquals("Timer end", summary("finishing_sound_key"));
        assertEquals("Indigo", summary("theme"));
        assertEquals("Support the development", summary("support_key"));
        // Robolectric runs API 35, where the expired screen is not available
        assertFalse(pref("expire_key").isEnabled());
        assertEquals(app.getString(R.string.pref_expire_not_available_summary), summary("expire_key"));
        assertEquals(16, fragment.getListView().getAdapter().getItemCount());

        TimerManager manager = TimerManager.getInstance();
        // Position 2 of the size list is "Large", which the manager reads as a time size of 72.
        pick("screen_key", 2);
        assertEquals("Large", summary("screen_key"));
        assertEquals(72, manager.getTimeSize());
        pick("time_picker_key", 1);
        assertEquals("Scroll wheels", summary("time_picker_key"));
        assertEquals("scroll", manager.getTimePickerPanel());
        // A changed setting sets the activity result to RESULT_OK.
        assertEquals(SettingsActivity2.RESULT_OK, shadowOf(settings).getResultCode());
        // Clicking the switch row turns quick change off in the manager.
        pref("quickly_change_key").performClick();
        assertFalse(manager.isQuicklyChangeEnabled());

        // The audio type retargets the volume slider; its release previews the sound for 2 s
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music volume is set before the switch, so the slider shows 3 once it follows the
        // music stream.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        pick("audio_type_key", 1);
        assertEquals("Music", summary("audio_type_key"));
        assertEquals(AudioManager.STREAM_MUSIC, manager.getAudioType());
        SeekBar slider = settings.findViewById(R.id.alarm_volume_slider);
        assertEquals(3, slider.getProgress());
        // and follows that stream's volume changed elsewhere
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The slider follows change notifications on the system volume setting's URI; settle
        // delivers this one, and the slider moves to 5.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        Loopers.settle();
        assertEquals(5, slider.getProgress());
        // Releasing the slider starts a preview on a newly created player; after 2100 ms, past the
        // 2-second preview, that player has been released and is in state END.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        MediaPlayer preview = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(preview).getState());
        Loopers.advance(2100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());

        // The finishing sound's picker lists "Timer end"; its pick is kept and shown
        Intent picker = clicked("finishing_sound_key");
        assertEquals(MusicPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("Timer end", picker.getStringExtra("ump_default_title"));
        Uri bell = Uri.parse("content://media/internal/audio/media/7");
        // The result carries the extras the picker returns, a title and a URI, which the row and
        // the manager then show.
        shadowOf(settings).receiveResult(picker, SettingsActivity2.RESULT_OK,
                new Intent().putExtra("ump_selected_title", "Bell").putExtra("ump_selected_uri", bell));
        assertEquals("Bell", summary("finishing_sound_key"));
        assertEquals(bell, manager.getFinishingSound().uri);

        assertEquals(TipsActivity.class.getName(), clicked("tips_key").getComponent().getClassName());
        Intent about = clicked("more_key");
        // The about screen is built from the intent the more row started, and its version line is
        // read.
        TextView version = Robolectric.buildActivity(AboutActivity.class, about).setup().get()
                .findViewById(R.id.text_about_version);
        assertEquals("Version 1.0", version.getText().toString());
    }

    @Test
    public void aNewThemeRestartsTheScreenOnTheThemeRowInItsColours() {
        // Position 1 of the theme list is Teal; choosing it finishes the screen and starts a new
        // one whose PREF_POSITION extra names the theme row.
        pick("theme", 1);
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals("theme", restart.getStringExtra("PREF_POSITION"));
        open(restart);
        assertEquals("Teal", summary("theme"));
        TypedValue primary = new TypedValue();
        settings.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The reopened screen's colorPrimary resolves to the teal primary colour.
        assertEquals(settings.getResources().getColor(R.color.tealPrimary), primary.data);
    }

    @Test
    public void stopTimeSetsTheDailyResetAllAlarmWarnsOnceAndCancels() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The first click shows the time picker and a warning over it, so the picker is the
        // second-to-last shown dialog.
        pref("stop_time_key").performClick();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        MaterialDialog picker = (MaterialDialog) shown.get(shown.size() - 2);
        MaterialDialog warning = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.stop_time_warning), warning.getContentView().getText().toString());
        // Accepting the warning closes only the warning; the picker stays open to take the hour.
        warning.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(warning.isShowing());

        ((TimePicker) picker.getCustomView()).setHour(7);
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(app.getString(R.string.stop_time_set), ShadowToast.getTextOfLatestToast());
        // Confirming hour 7 schedules a repeating alarm with a one-day interval, whose pending
        // intent targets TimerService2 with the reset-all action.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent reset = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TimerService2.class.getName(), reset.getComponent().getClassName());
        assertEquals("action.RESET_ALL_TIMER_SETS", reset.getAction());

        // Again: no second warning; cancel turns the alarm off
        int count = ShadowDialog.getShownDialogs().size();
        pref("stop_time_key").performClick();
        // The second click adds one dialog, the picker, so the warning is shown only once.
        assertEquals(count + 1, ShadowDialog.getShownDialogs().size());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(app.getString(R.string.stop_time_unset), ShadowToast.getTextOfLatestToast());
        // Cancelling the picker unsets the alarm and leaves nothing scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void supportOffersProductsAndRestoreAnswersUnpaid() {
        pref("support_key").performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Settle lets the dialog finish loading before its status text is read.
        Loopers.settle();
        assertEquals(app.getString(R.string.support_loaded),
                ((TextView) dialog.findViewById(R.id.textSupportLoading)).getText().toString());
        // The store stand-in ends a purchase unpurchased
        dialog.findViewById(R.id.btnSupportCoffee).performClick();
        // The dialog remains open after the coffee button.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.textSupportRestore).performClick();
        // Restore reports the unknown-error toast, and the app is still not marked as supported.
        assertEquals(app.getString(R.string.support_error_unknown), ShadowToast.getTextOfLatestToast());
        assertFalse(SupportDialog.isSupported(app));
    }
}
