package com.calrodor.android.cycletimer.view.colorful;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calrodor.android.cyclealarm.R;
import com.calrodor.android.cycletimer.arsenal.AppUtils;

import java.util.Arrays;

/**
 * Base activity that applies the colours of the "theme" setting (R.array.pref_theme_values, the
 * first being the default) over the activity's own theme before its content is set, and is
 * recreated when it comes back after the setting changed.
 */
public class ColorfulActivity extends AppCompatActivity {
    private String theme;

    private String readTheme() {
        String[] values = getResources().getStringArray(R.array.pref_theme_values);
        return AppUtils.getPreferences(this).getString("theme", values[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        theme = readTheme();
        int index = Arrays.asList(getResources().getStringArray(R.array.pref_theme_values)).indexOf(theme);
        TypedArray styles = getResources().obtainTypedArray(R.array.pref_theme_styles);
        getTheme().applyStyle(styles.getResourceId(Math.max(index, 0), 0), true);
        styles.recycle();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!theme.equals(readTheme())) {
            recreate();
        }
    }
}
