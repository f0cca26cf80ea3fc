package hostclock;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Not part of the product: a setting of the host. Robolectric's clock is a fake one, which
 * SystemClock.sleep only moves on, so a sleep takes no time; the network-diagnostics SDK's
 * measurements (TransceiverManager's detect methods, NetUtil's probe pacing) wait for their probes
 * with such sleeps on their own threads. Off the main thread a sleep here takes its time, as on a
 * device (interrupts do not cut it short, the interrupt flag is set again after it), and moves the
 * clock on as Robolectric's does; on the main thread, whose looper the test drives, it stays
 * Robolectric's.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        Looper main = Looper.getMainLooper();
        if (main != null && main.getThread() != Thread.currentThread()) {
            boolean interrupted = false;
            long end = System.nanoTime() + ms * 1000000L;
            // Time left comes from System.nanoTime, not the uptime clock that Android's
            // SystemClock.sleep counts, and a remainder under one millisecond ends the wait.
            for (long left = ms; left > 0; left = (end - System.nanoTime()) / 1000000L) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowPausedSystemClock.sleep(ms);
    }
}
