/*
 * Lists each expired timer set on its own line and offers one button that calls
 * TimerManager.dismissExpired. The activity listens to the manager's timer set events from
 * onCreate to onDestroy and rebuilds the text on every change or removal. It closes as soon as the
 * manager reports no expired set, including on the first display.
 */
package com.calrodor.android.cycletimer.timer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calrodor.android.cyclealarm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the expired timer sets, also over the lock screen, with a button that stops their alert;
 * it closes once none is expired.
 */
public class ExpiredTimersActivity2 extends AppCompatActivity implements TimerSetListener {
    private TextView expiredText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window show over the lock screen, turn the display on, and keep it
        // on while the screen is up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_expired_timers);
        expiredText = findViewById(R.id.text_expired);
        findViewById(R.id.btn_stop_expired).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimerManager.getInstance().dismissExpired();
            }
        });
        // Registered only after expiredText is found, because each change or removal event calls
        // showExpired, which writes to it.
        TimerManager.getInstance().addTimerSetListener(this);
        showExpired();
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops the manager from holding and calling back a destroyed activity.
        TimerManager.getInstance().removeTimerSetListener(this);
        super.onDestroy();
    }

    private void showExpired() {
        List<String> lines = new ArrayList<>();
        for (TimerSet timerSet : TimerManager.getInstance().getExpiredTimerSets()) {
            lines.add(TimerUtils.describeTimer(timerSet, getString(R.string.text_timer_times_up)));
        }
        if (lines.isEmpty()) {
            // This is also reached from onCreate when nothing is expired by the time the screen
            // opens.
            finish();
        } else {
            expiredText.setText(TextUtils.join("\n", lines));
        }
    }

    /**
     * Adding or selecting a set leaves the text as it is.
     */
    @Override
    public void onTimerAdded(TimerSet timerSet) {
    }

    @Override
    public void onTimerChanged(TimerSet oldTimerSet, TimerSet newTimerSet) {
        showExpired();
    }

    @Override
    public void onTimerRemoved(TimerSet timerSetRemoved) {
        showExpired();
    }

    @Override
    public void onTimerSelected(TimerSet newCurrentSet) {
    }
}
