/*
 * Runs TuringSMIImpl against a Robolectric activity, feeding it synthetic touch sequences through
 * the window's decor view, a monitored view or a touch wrapper. The IDataCallBack from callBack
 * pushes each canUpload flag and each UploadResult onto the heard queue, and its return value
 * tells the SDK whether to upload; tests read outcomes in order by polling that queue. Uploads go
 * to a StubServer whose TuringSmiServer handler records what arrives. The module's Storage is then
 * inspected for cached samples, crash reports and key-value entries. Each test builds its own
 * instance with two numeric limits, and tearDown stops it and any server.
 */
package com.tencent.turingsmi.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.turing.Storage;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.TuringSmiServer;

@RunWith(RobolectricTestRunner.class)
public class TuringSMIImplTest {

    /**
     * Unbounded. Tests poll with a timeout, so a missing callback shows as null instead of a hang.
     */
    private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
    /**
     * JUnit builds a new instance per test, so each test gets its own resumed activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Dispatching on the decor view sends events down the window's view tree, as real input would.
     */
    private final Consumer<MotionEvent> onActivity = e -> activity.getWindow().getDecorView().dispatchTouchEvent(e);
    private TuringSMIImpl sdk;
    private StubServer server;

    @After
    public void tearDown() {
        sdk.stop(StopConfig.build());
        // Only the upload tests start a server.
        if (server != null) {
            server.stop();
        }
    }

    private TuringSMIImpl sdk(int perRun, int daily) {
        sdk = new TuringSMIImpl(activity, new TuringSMIJob.Builder().setTuringSMIConfig(new TuringSMIConfig(perRun, daily)).build());
        return sdk;
    }

    private TuringSmiServer serve() throws Exception {
        TuringSmiServer handler = new TuringSmiServer();
        // A new server on each call; after the restart in the upload test this field holds the
        // newer one, which tearDown stops.
        server = StubServer.start(true, 443);
        server.handle("/", handler);
        return handler;
    }

    private IDataCallBack callBack(final boolean upload) {
        return new IDataCallBack() {
            public boolean onDataCallBack(boolean canUpload) {
                heard.add(canUpload);
                // True asks the SDK to upload the sample; the upload outcome then arrives through
                // onUploadResult.
                return upload;
            }

            public void onUploadResult(UploadResult result) {
                heard.add(result);
            }
        };
    }

    private static void gesture(Consumer<MotionEvent> target) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            long t = SystemClock.uptimeMillis();
            // Down, move and up share one y and step x through 10, 15 and 20, so the gesture has
            // three raw points. Each event is recycled right after dispatch.
            MotionEvent event = MotionEvent.obtain(t, t, actions[i], 10f + 5 * i, 100f, 0);
            target.accept(event);
            event.recycle();
        }
    }

    /** Two fingers go down, then the gesture is cancelled (as when a parent view takes it over). */
    private static void cancelledTwoFingerGesture(Consumer<MotionEvent> target) {
        // The middle action is a pointer-down for pointer index 1, the second finger, and the
        // cancel arrives while both fingers are down.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_CANCEL};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            // The first event has one pointer; the rest have two, with ids 0 and 1 at x 10 and 60.
            int pointers = i == 0 ? 1 : 2;
            MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[pointers];
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[pointers];
            for (int p = 0; p < pointers; p++) {
                ids[p] = new MotionEvent.PointerProperties();
                ids[p].id = p;
                at[p] = new MotionEvent.PointerCoords();
                at[p].x = 10f + 50 * p;
                at[p].y = 100f;
            }
            MotionEvent event = MotionEvent.obtain(t, t, actions[i], pointers, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0);
            target.accept(event);
            event.recycle();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms, at most 200 times (about 10 s), then asserts the condition once more.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Storage storage() {
        return sdk.getModuleContext().getStorage();
    }

    @Test
    public void activityTouchesBecomeSamplesForSingleAndMultiGestures() throws Exception {
        sdk(10, 100);
        assertTrue(sdk.start(StartConfig.build().setMonitorActivity(activity), callBack(false)));
        gesture(onActivity);
        // One completed gesture yields one callback with canUpload true.
        assertEquals(true, heard.poll(5, TimeUnit.SECONDS));
        assertTrue(sdk.stop(StopConfig.build()));

        assertTrue(sdk.start(StartConfig.build().setMonitorActivity(activity).setGestureType(GestureType.GESTURETYPE_MULTI), callBack(false)));
        gesture(onActivity);
        // the multi-gesture window closes 500 ms after the last pointer is up
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
        // Advances the main looper's clock past the delay so the pending window-close runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(true, heard.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void gestureCancelledWithTwoFingersDownEndsItsSampleAndFreesItsPointers() throws Exception {
        sdk(10, 100);
        assertTrue(sdk.start(StartConfig.build().setMonitorActivity(activity), callBack(false)));
        cancelledTwoFingerGesture(onActivity);
        // A cancel with two fingers down must still end a sample, and the plain gesture after it
        // must yield its own sample.
        assertEquals(true, heard.poll(5, TimeUnit.SECONDS));
        gesture(onActivity);
        assertEquals(true, heard.poll(5, TimeUnit.SECONDS));
        assertTrue(sdk.stop(StopConfig.build()));

        assertTrue(sdk.start(StartConfig.build().setMonitorActivity(activity).setGestureType(GestureType.GESTURETYPE_MULTI), callBack(false)));
        cancelledTwoFingerGesture(onActivity);
        // In multi mode the cancelled gesture also closes only after the delay.
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(true, heard.poll(5, TimeUnit.SECONDS));
        // the next gesture's window closes 500 ms after its last pointer is up, as after any other
        gesture(onActivity);
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(true, heard.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void perRunAndDailyCapsStopSamplingUntilTheNextDay() throws Exception {
        // Limits 1 and 2: each run stops itself after its first sample, and the stored sample
        // count grows by one per run.
        sdk(1, 2);
        for (int run = 1; run <= 2; run++) {
            assertTrue(sdk.start(StartConfig.build().setMonitorActivity(activity), callBack(false)));
            gesture(onActivity);
            assertEquals(true, heard.poll(5, TimeUnit.SECONDS));
            final int stored = run;
            await(() -> storage().getSamples().keys("").size() == stored);
            assertFalse(sdk.isRunning());
        }
        // After two samples start still returns true, but the instance is expected not to be
        // running.
        assertTrue(sdk.start(StartConfig.build().setMonitorActivity(activity), callBack(false)));
        assertFalse(sdk.isRunning());

        // With k_d_s set to a time 86400000 ms ago, the next start is expected to run again.
        storage().getKeyValueStore().put("k_d_s", String.valueOf(System.currentTimeMillis() - 86400000L));
        assertTrue(sdk.start(StartConfig.build().setMonitorActivity(activity), callBack(false)));
        assertTrue(sdk.isRunning());
    }

    @Test
    public void acceptedSampleIsUploadedAndAFailedOneCachedForALaterUpload() throws Exception {
        TuringSmiServer handler = serve();
        sdk(10, 100);
        // Scenes are set to 7 and callBack(true) asks for an upload.
        assertTrue(sdk.start(StartConfig.build().setMonitorActivity(activity).setScenes(7), callBack(true)));
        gesture(onActivity);
        assertEquals(true, heard.poll(5, TimeUnit.SECONDS));
        assertTrue(((UploadResult) heard.poll(20, TimeUnit.SECONDS)).isSuccess());
        // The first upload's first sequence must carry the gesture's three points.
        assertEquals(3, handler.uploads().get(0).sequences.get(0).rawPoints.size());

        // With the server down, the upload must fail with an error code at or below -1000, and the
        // sample must stay cached under the "7_" key prefix.
        server.stop();
        gesture(onActivity);
        assertEquals(true, heard.poll(5, TimeUnit.SECONDS));
        UploadResult failed = (UploadResult) heard.poll(40, TimeUnit.SECONDS);
        assertFalse(failed.isSuccess());
        assertTrue(failed.getErrorCode() <= -1000);
        await(() -> storage().getSamples().keys("7_").size() == 1);

        TuringSmiServer restarted = serve();
        // Uploading scene 7 to the new server must send the cached sample once and leave no
        // samples stored.
        assertTrue(sdk.upload(UploadConfig.build().setScenes(7)));
        await(() -> restarted.uploads().size() == 1 && storage().getSamples().keys("").isEmpty());
    }

    @Test
    public void engineCrashIsStoredAndSentWithTheNextUpload() throws Exception {
        TuringSmiServer handler = serve();
        sdk(10, 100);
        // A one-element array lets the anonymous callback flip the flag. The first call throws,
        // and the failure is expected as one report under getKeys(1).
        final boolean[] crashed = {false};
        assertTrue(sdk.start(StartConfig.build().setMonitorActivity(activity), new IDataCallBack() {
            public boolean onDataCallBack(boolean canUpload) {
                if (!crashed[0]) {
                    crashed[0] = true;
                    throw new IllegalStateException("caller failed");
                }
                return true;
            }

            public void onUploadResult(UploadResult result) {
                heard.add(result);
            }
        }));
        gesture(onActivity);
        await(() -> storage().getReports().getKeys(1).size() == 1);

        gesture(onActivity);
        // The next gesture's upload must succeed, carry the stored crash, and empty the reports.
        assertTrue(((UploadResult) heard.poll(20, TimeUnit.SECONDS)).isSuccess());
        assertNotNull(handler.uploads().get(0).crash);
        await(() -> storage().getReports().getKeys(1).isEmpty());
    }

    @Test
    public void viewAndTouchWrapperAreSampledUntilStopAndClearCacheEmptiesTheStores() throws Exception {
        sdk(10, 100);
        // a view that takes touches, below the screen's top; touches reach it through the window
        View view = activity.findViewById(android.R.id.content);
        view.setClickable(true);
        // Touches dispatched to the decor view reach the clickable content view, so it produces
        // samples.
        assertTrue(sdk.start(StartConfig.build().setMonitorView(view), callBack(false)));
        gesture(onActivity);
        assertEquals(true, heard.poll(5, TimeUnit.SECONDS));
        assertTrue(sdk.stop(StopConfig.build()));
        gesture(onActivity);
        // After stop, a gesture must produce no callback within 300 ms.
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));

        final ITuringTouchListener[] hooked = new ITuringTouchListener[1];
        // The wrapper stores the listener it is given and returns true for a non-null one. Events
        // are then fed straight to that listener with a null view.
        final ITuringTouchWrapper wrapper = listener -> (hooked[0] = listener) != null;
        assertTrue(sdk.start(StartConfig.build().setMonitorTouchWrapper(wrapper), callBack(false)));
        gesture(e -> hooked[0].onTouch(wrapper, null, e));
        assertEquals(true, heard.poll(5, TimeUnit.SECONDS));
        assertTrue(sdk.stop(StopConfig.build()));
        gesture(e -> hooked[0].onTouch(wrapper, null, e));
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));

        // Two samples are expected in storage, one from each monitored source, since
        // callBack(false) keeps them unsent.
        await(() -> storage().getSamples().keys("").size() == 2);
        sdk.clearCache();
        // clearCache must empty the samples and leave no value under k_m_c_d.
        await(() -> storage().getSamples().keys("").isEmpty() && storage().getKeyValueStore().getValue("k_m_c_d") == null);
    }
}
