package com.elvalio.itelmobiledialer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds, for work that other threads finish. */
public class Await {

    public static void until(String what, BooleanSupplier condition) {
        // The 20 s limit is only checked between passes, so one slow condition can run past it.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first lets main-thread callbacks posted by other threads run before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
