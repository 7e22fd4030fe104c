/*
 * Wakes and alerts the user from the lock screen until dismissed. Each onResume checks whether the
 * screen is interactive; if not, it adds window flags to turn the screen on, keep it on and show
 * over the lock screen, and holds a full wake lock that forces wakeup. It then starts a repeating
 * vibration. The back key, the floating button, and a local broadcast all lead to dismiss, which
 * stops vibration, releases the wake lock, clears the flags and finishes. The receiver is
 * registered only between onStart and onStop.
 */
package com.calrodor.android.cyclealarm.activityfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.calrodor.android.cyclealarm.R;

/**
 * Shown over the lock screen: turns the screen on, vibrates and can be dismissed.
 */
public class BulletActivity extends AppCompatActivity {
	/**
	 * Set again on every onResume; dismiss clears the window flags only when this is false, since
	 * only then were they added.
	 */
	private boolean screenInteractive;
	private PowerManager.WakeLock wakeLock;
	private Vibrator vibrator;

	private BroadcastReceiver dismissReceiver;

	@Override
	public void onBackPressed() {
		dismiss();
	}

	private void dismiss() {
		if (vibrator != null) {
			vibrator.cancel();
		}
		synchronized ("Lock") {
			if (wakeLock != null) {
				// Release errors are swallowed so that dismiss still clears the flags and
				// finishes.
				try {
					wakeLock.release();
				} catch (Throwable th) {
					// ignored
				}
			}
		}
		if (!screenInteractive) {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bullet);

		FloatingActionButton dismissFAB = findViewById(R.id.dismiss_action_fab);
		dismissFAB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Created in onCreate so the receiver already exists when onStart registers it.
		dismissReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dismiss();
			}
		};
	}

	@Override
	protected void onPause() {
		// Vibration and the wake lock stop whenever the activity leaves the foreground; onResume
		// starts them again.
		if (vibrator != null) {
			vibrator.cancel();
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// isInteractive exists from API 20 (KITKAT_WATCH); older versions fall back to isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			screenInteractive = powerManager.isInteractive();
		} else {
			screenInteractive = powerManager.isScreenOn();
		}
		if (!screenInteractive) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

			// The wake lock is built once and reused across resumes; onPause releases it, so it is
			// acquired again only when not held.
			if (wakeLock == null) {
				wakeLock = powerManager.newWakeLock(
						PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP,
						BulletActivity.class.getSimpleName());
			}
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// 0 ms delay, 500 ms on, 500 ms off; repeat index 1 loops back to the 500 ms on entry,
		// giving on/off pulses until cancel is called.
		long pattern[] = {0, 500, 500};

		vibrator.vibrate(pattern, 1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only intents whose action matches this exact string trigger dismiss.
		LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, new IntentFilter(
				"com.calrodor.android.cyclestimer.arsenel.bullet.send.RESULT"));
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
		super.onStop();
	}
}
