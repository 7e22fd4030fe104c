package com.calrodor.android.cyclealarm.arsenal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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

    /** The looper of a service's own worker thread. */
    public static Looper worker(Object service) {
        try {
            java.lang.reflect.Field field = service.getClass().getDeclaredField("looper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the clock until done holds, while loaders and tasks work on their own threads. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            advance(20);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
