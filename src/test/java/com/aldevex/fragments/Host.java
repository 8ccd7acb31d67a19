/*
 * Test helpers for the screens under test. idle runs everything queued on the main looper. waitFor
 * checks a condition every 10 ms for up to 1500 rounds, about 15 seconds, running the looper
 * between checks so results posted back to the main thread can land.
 */
package com.aldevex.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main thread's work and waits for background work of the screens under test. */
final class Host {

    private Host() { }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // A final check after the loop lets a condition met in the last round still pass.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
