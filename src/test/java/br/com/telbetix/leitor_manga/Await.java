/*
 * Test helper that alternates idling the Robolectric main looper with 10 ms sleeps until the
 * condition holds, and fails after 15 seconds.
 */
package br.com.telbetix.leitor_manga;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until the condition holds, while background threads work. */
public final class Await {

    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                // Idles once more after success, so main-thread work queued by the final step also
                // runs before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
