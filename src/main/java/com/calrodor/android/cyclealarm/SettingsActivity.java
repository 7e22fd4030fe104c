package com.calrodor.android.cyclealarm;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

/**
 * Presents the application settings. On extra-large screens the settings are
 * shown in multi-pane mode.
 */
public class SettingsActivity extends AppCompatBaseActivity {
	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
		// Always returns true, so every change is accepted and stored; the summary only mirrors
		// the new value.
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				// List preferences show the readable entry for the stored value; a value not among
				// the entry values gives index -1 and clears the summary.
				int prefIndex = listPreference.findIndexOfValue(stringValue);
				preference.setSummary(prefIndex >= 0
						? listPreference.getEntries()[prefIndex] : null);
			} else {
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 *
	 * @see #summaryListener
	 */
	private static void bindPreferenceSummary(Preference preference) {
		preference.setOnPreferenceChangeListener(summaryListener);

		// Runs the listener once with the stored value so the summary is right before any change.
		// An unset key reads as "", and a non-string stored value makes getString throw.
		summaryListener.onPreferenceChange(preference, PreferenceManager
				.getDefaultSharedPreferences(preference.getContext())
				.getString(preference.getKey(), ""));
	}

	private static boolean isXLargeTablet(Context context) {
		// Size classes rise from small through normal and large to xlarge, so only xlarge screens
		// get multi-pane; large returns false.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Sets up the action bar, if there is one.
	 */
	private void setupActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only the exact PreferenceFragment class name passes; subclasses are rejected.
		return (PreferenceFragment.class.getName().equals(fragmentName));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();

		addPreferencesFromResource(R.xml.pref);

		// Must follow addPreferencesFromResource, since before it findPreference returns null.
		bindPreferenceSummary(findPreference(getString(R.string.pref_last_time_key)));
	}

	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this);
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			if (!super.onMenuItemSelected(featureId, item)) {
				// the superclass did not handle the Up button
				NavUtils.navigateUpFromSameTask(this);
			}
			// Home is reported as handled whether or not the superclass took it.
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

}
