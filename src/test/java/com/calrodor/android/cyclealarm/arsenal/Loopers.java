package com.calrodor.android.cyclealarm.arsenal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Moves the clock as a device would: the main looper and the services' worker threads run what falls due. */
public final class Loopers {

    private Loopers() {
    }

    public static void advance(long millis) {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            settle();
        }
    }

    public static void settle() {
        for (int pass = 0; pass < 3; pass++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
