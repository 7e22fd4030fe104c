/*
 * Hosts the settings screen. The activity shows its layout and the up arrow, and on first creation
 * places a preference fragment whose arguments carry the optional "PREF_POSITION" extra, so the
 * list opens scrolled to that key. The nested fragment inflates preferences from XML and binds
 * list summaries and listeners on each resume. It sets RESULT_CANCELED once created and RESULT_OK
 * after any change, so the caller can tell whether something changed. Choosing a theme restarts
 * this activity at the "theme" entry, and a successful support dialog calls back into the
 * activity, which bursts confetti.
 */
package com.calrodor.android.cycletimer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.arsenal.AppUtils;
import com.calrodor.android.cycletimer.data.SupportDialog;
import com.calrodor.android.cycletimer.timer.TimerManager;
import com.calrodor.android.cycletimer.view.AudioVolumePreference;
import com.calrodor.android.cycletimer.view.StopTimerScheduler;
import com.calrodor.android.cycletimer.view.colorful.ColorfulActivity;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

/**
 * Implements the support-success callback because the fragment casts its host activity to that
 * listener and passes it to SupportDialog.
 */
public class SettingsActivity2 extends ColorfulActivity implements SupportDialog.OnSupportSuccessListener {

    /**
     * Looked up in onCreate and used only by onSuccess, so onSuccess relies on onCreate having
     * run.
     */
    private KonfettiView confettiView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        confettiView = findViewById(R.id.view_konfetti);

        // Skipped when restoring from saved state, since the fragment manager brings back the
        // fragment it already holds.
        if (savedInstanceState == null) {
            final Fragment fragment = new SettingsFragment();
            Intent intent = getIntent();
            Bundle bundle = new Bundle();
            if (intent != null) {
                // The extra is copied even when absent; getStringExtra then yields null and the
                // fragment skips scrolling.
                bundle.putString("PREF_POSITION", intent.getStringExtra("PREF_POSITION"));
            }
            fragment.setArguments(bundle);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentSetting, fragment, "prefs_fragment")
                    .disallowAddToBackStack()
                    .commit();
        }
    }

    @Override
    public void onSuccess() {
        // Streams confetti from a band 50 px wider than the view on each side, at y = -50 just
        // above its top, in all directions. It emits 300 particles per second for 900 ms, and each
        // particle fades out over 2 seconds.
        confettiView.build()
                .addColors(new int[]{AppUtils.getColor(this, R.color.lt_yellow),
                        AppUtils.getColor(this, R.color.lt_orange),
                        AppUtils.getColor(this, R.color.lt_purple),
                        AppUtils.getColor(this, R.color.lt_pink),
                        AppUtils.getColor(this, R.color.dk_blue),
                        AppUtils.getColor(this, R.color.dk_cyan),
                        AppUtils.getColor(this, R.color.dk_green),
                        AppUtils.getColor(this, R.color.dk_red)})
                .setDirection(0.0D, 359.0D)
                .setSpeed(4f, 7f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(new Shape[]{Shape.RECT, Shape.CIRCLE})
                .addSizes(new Size[]{new Size(12, 5f),
                        new Size(16, 6f)})
                .setPosition(-50f, confettiView.getWidth() + 50f, -50f, -50f)
                .streamFor(300, 900L);
    }

    /**
     * Acts as both the change and the click listener for its preferences and dispatches on the
     * preference key in each callback.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements
            Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        /**
         * Shows the currently selected entry as the summary and routes later changes to
         * onPreferenceChange, which keeps that summary current.
         */
        private void bindListPreference(ListPreference preference) {
            preference.setSummary(preference.getEntry());
            preference.setOnPreferenceChangeListener(this);
        }

        private void showPickerDialog(PreferenceDialogFragmentCompat dialogFragment) {
            FragmentManager fragmentManager = getFragmentManager();
            // Returns early when a dialog tagged "preference_dialog" is already showing, so a
            // quick double tap does not open two pickers.
            if (fragmentManager != null &&
                    fragmentManager.findFragmentByTag("preference_dialog") != null) {
                return;
            }
            // The target fragment lets the dialog write the chosen value back through this
            // fragment's preference.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), "preference_dialog");
        }

        /**
         * Called from onResume, so listeners and summaries are applied again each time the screen
         * comes back, for example after the music picker or the tips screen.
         */
        private void bindPreferences() {
            bindListPreference((ListPreference) findPreference("screen_key"));
            bindListPreference((ListPreference) findPreference("time_picker_key"));
            bindListPreference((ListPreference) findPreference("last_time_key"));
            bindListPreference((ListPreference) findPreference("notification_key"));
            findPreference("stop_time_key").setOnPreferenceClickListener(this);
            // page switches: a change is reported to the caller like any other
            findPreference("quickly_change_key").setOnPreferenceChangeListener(this);
            findPreference("swipe_to_delete_key").setOnPreferenceChangeListener(this);
            findPreference("timing_bar_key").setOnPreferenceChangeListener(this);
            // expired
            findPreference("expire_key").setOnPreferenceChangeListener(this);
            // audio type
            bindListPreference((ListPreference) findPreference("audio_type_key"));

            // music chooser
            Preference finishingSound = findPreference("finishing_sound_key");
            // The summary is read from TimerManager's stored finishing sound, not from the
            // preference storage.
            finishingSound.setSummary(TimerManager.getInstance().getFinishingSound().title);
            finishingSound.setOnPreferenceClickListener(this);

            // theme
            findPreference("theme").setOnPreferenceChangeListener(this);

            // tips
            findPreference("tips_key").setOnPreferenceClickListener(this);

            // support
            Preference supportPref = findPreference("support_key");
            supportPref.setOnPreferenceClickListener(this);
            Context context = getContext();
            // The summary changes only when SupportDialog reports support; otherwise the summary
            // from the XML stays.
            if (context != null && SupportDialog.isSupported(context)) {
                supportPref.setSummary(R.string.pref_support_summary_supported);
            }

            // more
            findPreference("more_key").setOnPreferenceClickListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            // Selects the default storage for preference values before the XML is inflated and
            // read.
            getPreferenceManager().setStorageDefault();
            addPreferencesFromResource(R.xml.setting);

            Bundle args = getArguments();
            if (args != null) {
                String pref = args.getString("PREF_POSITION");
                // Scrolls to the key the activity passed in, for example "theme" after a theme
                // restart.
                if (pref != null) scrollToPreference(pref);
            }

            // When expiring is unavailable, the expire switch is disabled and gets an explanatory
            // summary; bindPreferences still attaches its change listener.
            if (AppUtils.isExpireUnavailable()) {
                Preference expire = findPreference("expire_key");
                expire.setEnabled(false);
                expire.setSelectable(false);
                expire.setSummary(R.string.pref_expire_not_available_summary);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only selected keys update summaries or trigger side effects; every key, handled or
            // not, falls through to the result step and returns true, so the new value is stored.
            switch (preference.getKey()) {
                case "screen_key":
                case "time_picker_key":
                case "last_time_key":
                case "notification_key":
                case "audio_type_key":
                    ListPreference listPreference = (ListPreference) preference;
                    String stringValue = (String) newValue;
                    // The summary shows the entry label that matches the new value. If the values
                    // are "a","b" and the entries "A","B", picking "b" gives index 1 and the
                    // summary "B".
                    int index = listPreference.findIndexOfValue(stringValue);
                    preference.setSummary(listPreference.getEntries()[index]);

                    // Changing the audio type also points the volume slider at the stream named by
                    // the new value.
                    if (preference.getKey().equals("audio_type_key")) {
                        ((AudioVolumePreference) findPreference("volume_setting_key"))
                                .setStreamByName(stringValue);
                    }
                    break;
                case "theme":
                    Activity activity = getActivity();
                    if (activity != null) {
                        // The theme is applied by restarting this activity with "PREF_POSITION"
                        // set to "theme", so the new screen opens at the same entry; the fade
                        // transition smooths the swap.
                        Intent intent = new Intent(activity, SettingsActivity2.class)
                                .putExtra("PREF_POSITION", "theme");
                        startActivity(intent);
                        activity.finish();
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else {
                        Toast.makeText(preference.getContext(), "?", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            // Reached after every change, overriding the RESULT_CANCELED set in onActivityCreated.
            Activity activity = getActivity();
            if (activity != null) {
                activity.setResult(RESULT_OK);
            }
            return true;
        }

        // For dialog preference
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            ListPreferenceDialogFragmentCompat dialogFragment;
            // Only list preferences get a dialog here; any other dialog preference type throws
            // IllegalArgumentException.
            if (preference instanceof ListPreference) {
                dialogFragment = ListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
            } else {
                throw new IllegalArgumentException("Unsupported DialogPreference type");
            }
            showPickerDialog(dialogFragment);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            final FragmentActivity activity = getActivity();
            // Does nothing and reports the click as unhandled while detached from an activity.
            if (activity == null) return false;

            switch (preference.getKey()) {
                case "stop_time_key":
                    new StopTimerScheduler(activity).showStopTimeDialog();
                    return false;

                case "finishing_sound_key":
                    // Builds the picker with a default sound from a raw resource, the timer's
                    // current audio stream and four sound categories. It then launches the picker
                    // for a result with request code 0, which arrives in onActivityResult below.
                    xyz.aprildown.ringtone.UltimateMusicPicker ringtonePicker = new xyz.aprildown.ringtone.UltimateMusicPicker()
                            .windowTitle(getString(R.string.pref_finishing_sound))
                            .defaultTitleAndUri("Timer end",
                                    AppUtils.getRawUri(activity, R.raw.timer_end))
                            .streamType(TimerManager.getInstance().getAudioType())
                            .ringtone().alarm().notification().music();
                    // Preselect the current sound
                    Uri selectedUri = TimerManager.getInstance().getFinishingSound().uri;
                    if (selectedUri != null) {
                        ringtonePicker.selectUri(selectedUri);
                    }

                    ringtonePicker.goWithActivity(this, 0, MusicPickerActivity.class);
                    return false;

                case "tips_key":
                    Intent intent = new Intent(activity, TipsActivity.class);
                    startActivity(intent);

                    return false;

                case "support_key":
                    // The host activity is cast to the success listener; SettingsActivity2
                    // implements it, so a success fires onSuccess there.
                    SupportDialog dialog = new SupportDialog(activity, (SupportDialog.OnSupportSuccessListener) activity);
                    dialog.show();
                    return false;

                case "more_key":
                    intent = new Intent(activity, AboutActivity.class);
                    startActivity(intent);
                    // The only branch that returns true, marking the click as handled.
                    return true;
            }
            return false;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Runs before any preference can change, so the caller sees a cancelled result unless
            // onPreferenceChange later sets RESULT_OK.
            Activity activity = getActivity();
            if (activity != null) {
                // Cancelled unless a preference changes
                activity.setResult(RESULT_CANCELED);
            }
        }

        // Result from MusicPicker
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A cancelled or empty result goes to the default handling and leaves the stored sound
            // untouched.
            if (resultCode != Activity.RESULT_OK ||
                    data == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            String title = data.getStringExtra("ump_selected_title");
            Uri uri = data.getParcelableExtra("ump_selected_uri");

            // A result missing the title or the URI, or carrying the Uri.EMPTY constant, leaves
            // the current sound unchanged.
            if (uri == null || title == null || uri == Uri.EMPTY) {
                return;
            }

            // Stores the new sound in TimerManager and updates the summary at once;
            // bindPreferences reads it again from TimerManager on the next resume.
            TimerManager.getInstance().setFinishingSound(title, uri);
            findPreference("finishing_sound_key")
                    .setSummary(title);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Binding here rather than in onCreatePreferences refreshes summaries every time the
            // fragment resumes.
            bindPreferences();
        }
    }
}
