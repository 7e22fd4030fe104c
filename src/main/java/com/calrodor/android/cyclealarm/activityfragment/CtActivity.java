package com.calrodor.android.cyclealarm.activityfragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cyclealarm.SettingsActivity;
import com.calrodor.android.cyclealarm.arsenal.AlarmTimeUtil;

/**
 * A CtActivity shows the list of timers. The Activity
 * has different behavior during the different screen size.
 */
public class CtActivity extends AppCompatActivity implements CtFragment.UriSelectionListener {

	/**
	 * Used to check the detail pane exists
	 * or not
	 */
	private boolean twoPane;

	/**
	 * Be called by CtFragment
	 * <p/>
	 * If the Layout-type is twoPane,
	 * new {@link AlarmFragment} and add to right pane(timer_detail_container)
	 * <p/>
	 * Otherwise, launch {@link AlarmActivity}
	 */
	@Override
	public void onUriSelected(Uri uri) {

		// twoPane comes from the inflated layout: true only when it contains
		// timer_detail_container.
		if (twoPane) {
			//show the AlarmFragment in the detail pane
			Bundle arguments = new Bundle();
			arguments.putParcelable("AU", uri);
			AlarmFragment fragment = new AlarmFragment();
			fragment.setArguments(arguments);
			// Same container and tag "AFT" as in onCreate; keep them in step.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.timer_detail_container, fragment, "AFT")
					.commit();

		} else {
			//no detail pane, open the AlarmActivity
			Intent intent = new Intent(this, AlarmActivity.class)
					.setData(uri);
			startActivity(intent);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//set toolbar first
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		//use Floating action button to launch the SetTimerActivity
		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onClick(View view) {

				Intent timerIntent = new Intent(CtActivity.this, SetTimerActivity.class);

				startActivity(timerIntent);
			}
		});

		//show the Alarm Fragment if the detail pane exists
		//not exist--->only the timer list(twoPane=false)
		//exist--->timer list && alarm pane(twoPane=true)
		if(findViewById(R.id.timer_detail_container)!=null){
			android.support.v7.app.ActionBar actionBar=getSupportActionBar();
			if(actionBar!=null){
				actionBar.setDisplayShowTitleEnabled(false);
			}
			// A layout without the detail container means single pane.
			twoPane=true;

			AlarmTimeUtil.setTwoPane(this, true);

			//load the Alarm Fragment
			if(savedInstanceState==null){
				//at the first time,add the AlarmFragment for the right panel.
				AlarmFragment fragment = new AlarmFragment();
				// Skipped on recreation, where the fragment tagged "AFT" is restored instead.
				getSupportFragmentManager().beginTransaction().replace(R.id.timer_detail_container, fragment,"AFT").commit();
			}
		}else{
			twoPane=false;
		}



		//check for the very first launch
		SharedPreferences prefSetting = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key reads as false, so a fresh install counts as the first launch.
		boolean firstTimeLaunch = prefSetting.getBoolean("PFTL", false);
		if (!firstTimeLaunch) {
			//When the app is open first time
			//start IntroActivity
			prefSetting.edit()
					.putBoolean("PFTL", true)
					.apply();
			// The flag is written before IntroActivity starts, so the intro shows once even if
			// left early; apply() writes in the background.
			startActivity(new Intent(this, IntroActivity.class));
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}

		// Any other item falls through to the superclass.
		return super.onOptionsItemSelected(item);
	}
}
