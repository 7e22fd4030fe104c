package com.calrodor.android.cyclealarm.activityfragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.calrodor.android.cyclealarm.R;

/**
 * The Activity of AlarmFragment.
 * <p/>
 * Started by {@link CtActivity#onUriSelected} when there is no detail pane.
 */
public class AlarmActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		//configure the action bar
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setElevation(0.0F);
		}

		// On recreation the fragment added earlier is restored, so adding it again would stack a
		// second copy.
		if (savedInstanceState == null) {
			//if savedInstanceState's empty, so we know this Activity is launched at the first time.
			//add the Fragment to the layout-alarm_container.
			Bundle arguments = new Bundle();
			// Same key CtActivity uses for the detail pane; keep the two in step. The value is
			// null when the intent carries no data URI.
			arguments.putParcelable("AU", getIntent().getData());
			AlarmFragment fragment = new AlarmFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.alarm_container, fragment).commit();
		}
	}
}
