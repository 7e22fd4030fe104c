/*
 * Starts MainActivity2 right away and finishes itself, so this screen leaves the back stack and
 * Back does not return to it.
 */
package com.calrodor.android.cycletimer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, MainActivity2.class);
        startActivity(intent);
        finish();
    }
}
