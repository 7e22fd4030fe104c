/*
 * Shows the tips screen by inflating its layout on the ColorfulActivity base; no other behavior
 * lives here.
 */
package com.calrodor.android.cycletimer.ui;

import android.os.Bundle;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.view.colorful.ColorfulActivity;

public class TipsActivity extends ColorfulActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
    }
}
