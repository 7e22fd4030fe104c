package com.calrodor.android.cycletimer.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.view.colorful.ColorfulActivity;

/**
 * Names the app and its version; opened from the settings' "more" row.
 */
public class AboutActivity extends ColorfulActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.text_about_version)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed
        }
    }
}
