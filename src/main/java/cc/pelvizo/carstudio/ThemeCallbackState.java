/*
 * Counts theme-change callbacks and lets one thread wait until an armed callback for the expected
 * mode reports finished with error 0.
 */
package cc.pelvizo.carstudio;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class ThemeCallbackState {
    private final String expected;
    private CountDownLatch ready = new CountDownLatch(1);
    private boolean armed;
    int totalReceived;
    int beforeArm;
    int observed;
    int matching;
    int error;
    boolean success;
    boolean lastReady;

    ThemeCallbackState(String expected) {
        this.expected = expected;
    }

    /**
     * Resets per-attempt results and replaces the latch; totalReceived and beforeArm keep counting
     * across arms.
     */
    synchronized void arm() {
        armed = true;
        error = 0;
        matching = 0;
        observed = 0;
        success = false;
        lastReady = false;
        ready = new CountDownLatch(1);
    }

    synchronized void receive(String mode, boolean finished, int businessError) {
        // Lifetime counters saturate at 100000 instead of growing without bound.
        totalReceived = Math.min(100000, totalReceived + 1);
        if (!armed) {
            beforeArm = Math.min(100000, beforeArm + 1);
            return;
        }
        observed++;
        if (!expected.equals(mode)) {
            return;
        }
        matching++;
        lastReady = finished;
        error = businessError;
        if (finished && businessError == 0) {
            success = true;
            ready.countDown();
        }
    }

    boolean await(long timeoutMillis) throws InterruptedException {
        CountDownLatch current;
        synchronized (this) {
            // The latch is read under the lock but awaited outside it, so receive can still take
            // the lock and count it down.
            current = ready;
        }
        return current.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
