/*
 * Keeps an alarm screen in step with AlarmService. It reads the chosen timer from the content
 * provider to get its resting state, sends start, pause and stop requests, and listens for the
 * service's local broadcasts while resumed. The ticking flag decides both what the start/pause
 * button sends and its label. On resume it asks a running service for a full info update, which
 * resets the name, round, steps, time and button state; between such updates only the time text
 * changes.
 */
package com.calrodor.android.cyclealarm.activityfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cyclealarm.arsenal.AlarmService;
import com.calrodor.android.cyclealarm.arsenal.AlarmTimeUtil;
import com.calrodor.android.cycletimer.data.CtContract;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Shows the timer of the "AU" uri (by name) and the alarm state AlarmService broadcasts, and
 * starts, pauses and stops the alarm. Hosted by AlarmActivity or by CtActivity's detail pane.
 */
public class AlarmFragment extends Fragment {

	private Uri timerUri;

	private TextView nameView;
	private TextView roundView;
	private TextView stepsView;
	private TextView timeView;
	private Button startPauseButton;
	private AdView adView;

	/**
	 * True while the alarm counts down (not paused).
	 */
	private boolean ticking;

	/**
	 * Every broadcast carries an action extra and a message extra. The action picks which views
	 * change, and any action not matched below is ignored.
	 */
	private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra(AlarmService.ACTION_SEND_ACTION);
			String message = intent.getStringExtra(AlarmService.ACTION_SEND_MESSAGE);
			if (AlarmService.ACTION_UPDATE_INFO.equals(action)) {
				// "name;round/total;cycles;currentSeconds;state"
				String[] info = message.split(";");
				// For example "Run;2/5;01:00, 00:30;60;1" shows round 2/5 and time 01:00 from the
				// 60 seconds, and the final "1" sets ticking so the button offers pause. Any other
				// state value shows start.
				showInfo(info[0], info[1], info[2], Integer.parseInt(info[3]));
				showTicking("1".equals(info[4]));
			} else if (AlarmService.ACTION_UPDATE_TIME.equals(action)) {
				timeView.setText(message);
			} else if (AlarmService.ACTION_RESET_INFO.equals(action)) {
				showTimer();
			} else if (AlarmService.ACTION_SHOW_AD.equals(action)) {
				adView.setVisibility(View.VISIBLE);
			} else if (AlarmService.ACTION_HIDE_AD.equals(action)) {
				adView.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_alarm, container, false);
		// Null when the pane is shown before any timer is chosen.
		timerUri = getArguments() == null ? null : (Uri) getArguments().getParcelable("AU");

		nameView = rootView.findViewById(R.id.alarm_name);
		roundView = rootView.findViewById(R.id.alarm_round);
		stepsView = rootView.findViewById(R.id.alarm_steps);
		timeView = rootView.findViewById(R.id.alarm_time);

		startPauseButton = rootView.findViewById(R.id.alarm_start_pause);
		// Without a timer uri the button stays disabled, because the start branch below reads the
		// uri's last path segment.
		startPauseButton.setEnabled(timerUri != null);
		startPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pausing changes the label at once instead of waiting for a broadcast.
				if (ticking) {
					AlarmService.sendPause(getActivity());
					showTicking(false);
				} else {
					// The uri's last path segment is the timer key sent to the service. When the
					// service was not running, the label stays as it is until a broadcast changes
					// it.
					AlarmService.sendStart(getActivity(), timerUri.getLastPathSegment());
					// A paused alarm resumes without a new info broadcast.
					if (AlarmService.running) {
						showTicking(true);
					}
				}
			}
		});
		rootView.findViewById(R.id.alarm_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlarmService.sendStop(getActivity());
				// Resets the views to the stored timer straight away instead of waiting for a
				// reset broadcast.
				showTimer();
			}
		});

		// The banner starts hidden; the service's show-ad and hide-ad actions toggle it.
		adView = new AdView(getActivity());
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setVisibility(View.GONE);
		((ViewGroup) rootView.findViewById(R.id.ad_container)).addView(adView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		adView.loadAd(new AdRequest.Builder().build());

		// Fills the views from the provider before any broadcast can arrive.
		showTimer();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause, so broadcasts sent while
		// paused are missed. The info request below brings the views back up to date.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver,
				new IntentFilter(AlarmService.ACTION_SEND_RESULT));
		// The service can only tell about an alarm it runs.
		if (AlarmService.running) {
			AlarmService.sendRequestInfo(getActivity());
		}
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
		super.onPause();
	}

	/**
	 * Shows the stored timer as it stands before its first step.
	 */
	private void showTimer() {
		showTicking(false);
		if (timerUri == null) {
			return;
		}
		// Reads columns by index from CtContract.PROJECTION: 1 is the name, 2 the step seconds, 3
		// the round total.
		Cursor cursor = getActivity().getContentResolver().query(timerUri, CtContract.PROJECTION, null, null, null);
		if (cursor == null) {
			return;
		}
		if (cursor.moveToFirst()) {
			// For example, the overview "60 3725" gives the steps "01:00, 1:02:05", a time of
			// 01:00 from the first step, and the round "1/" followed by the total.
			int[] cycleSeconds = AlarmTimeUtil.parseCycles(cursor.getString(2));
			showInfo(cursor.getString(1), "1/" + cursor.getInt(3), AlarmTimeUtil.formatCycles(cycleSeconds),
					cycleSeconds[0]);
		}
		// The cursor is closed even when it has no row. In that case only the button is reset, and
		// the other views keep their text.
		cursor.close();
	}

	private void showInfo(String name, String round, String steps, int stepSeconds) {
		nameView.setText(name);
		roundView.setText(getString(R.string.text_alarm_round, round));
		stepsView.setText(steps);
		// Seconds are widened to long milliseconds before multiplying, and formatMillis rounds up,
		// so 59 shows as 00:59.
		timeView.setText(AlarmTimeUtil.formatMillis(stepSeconds * 1000L));
	}

	private void showTicking(boolean ticking) {
		// The only place in this fragment that sets ticking, so the flag and the button label are
		// always changed together.
		this.ticking = ticking;
		startPauseButton.setText(ticking ? R.string.text_alarm_pause : R.string.text_alarm_start);
	}
}
