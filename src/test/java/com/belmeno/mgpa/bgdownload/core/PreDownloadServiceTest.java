/*
 * End-to-end tests of PreDownloadService through its binder interface against a local server that
 * serves file info, file bytes, engine files and reports. Setup points the service at the server
 * through manifest metadata and system properties, gives it plenty of disk space and Wi-Fi, and
 * sets up Reporter. Each test binds, calls binder methods, and waits for callback events. Events
 * arrive on other threads into a list guarded by its own lock. A cursor consumes them in order
 * while the main looper is idled so that posted work runs. Teardown deletes every job file, drains
 * the executor and destroys the service, so no test sees another's download.
 */
package com.belmeno.mgpa.bgdownload.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.belmeno.mgpa.bgdownload.env.DownloadEnv;
import com.belmeno.mgpa.bgdownload.strategy.dolphin.DolphinEngine;
import com.belmeno.mgpa.bgdownload.strategy.peace.PeaceLoader;
import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.report.entity.EventReportConfig;
import com.belmeno.tgpa.bgdownload.IBgPreDownloadServer;
import com.belmeno.tgpa.bgdownload.IPreDownloadCallback;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.ITkdDownloader;
import com.tencent.tkd.downloader.TkdDownload;
import com.tencent.tkd.downloader.TkdDownloaderConfig;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.MgpaServer;
import stubserver.PreDownloadServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PreDownloadServiceTest {
    /**
     * The start argument: downloads on mobile networks are not allowed, which is why the test at
     * Wi-Fi passes and at TYPE_MOBILE fails.
     */
    private static final String START = "{\"canDownloadMobile\":false,\"limitedSpeed\":0,\"token\":\"tk\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every callback as (method, info), in arrival order; written from binder threads, so all
     * access locks the list.
     */
    private final List<String[]> events = new ArrayList<>();
    /**
     * Index of the first event not yet consumed by await.
     */
    private int seen = 0;
    private StubServer server;
    private PreDownloadServer predown;
    private MgpaServer mgpa;
    private File served;
    private ServiceController<PreDownloadService> service;
    private IBgPreDownloadServer binder;

    @Before
    public void setUp() throws Exception {
        served = tmp.newFolder("served");
        server = StubServer.start(true, 0);
        predown = PreDownloadServer.on(server, served);
        mgpa = MgpaServer.on(server);
        // The service reads its server URL from the app's manifest metadata, so the URL must be in
        // place before the service is created.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(DownloadEnv.META_SERVER_URL, server.baseUrl());
        // Both engines take their update URL from system properties, which teardown clears again.
        System.setProperty(DolphinEngine.UPDATE_URL, server.baseUrl() + "/engine/files");
        System.setProperty(PeaceLoader.UPDATE_URL, server.baseUrl() + "/engine/files");
        // 1 << 20 = 1,048,576 blocks registered as total, free and available for the external
        // files dir.
        space(1 << 20);
        // Wi-Fi, so START's ban on mobile downloads does not apply.
        network(ConnectivityManager.TYPE_WIFI);
        // the service sets Reporter up only when nothing in its process has (hadInit); here
        // earlier tests of this JVM may have, so the test points it at this server itself
        EventReportConfig config = EventReportConfig.getDefault();
        config.parse(new JSONObject("{\"key2Engine\":{\"TGPA_IN_GAME_PREDOWNLOAD\":\"1\"}}"));
        Reporter.init(server.baseUrl() + Reporter.URL_DEFAULT_REPORT, config, false, "");
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            // one process serves one test: its job and files go, as when the process ends
            binder.deletePreDownloadFiles(new String[0]);
            drain();
            service.destroy();
            // Idling the main looper lets work posted during destruction run before the next test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // Releases any transfer still held so the server can stop.
        predown.files.release();
        server.stop();
        System.clearProperty(DolphinEngine.UPDATE_URL);
        System.clearProperty(PeaceLoader.UPDATE_URL);
    }

    /** Waits until the service's executor has run what it was given. */
    private static void drain() throws Exception {
        // Queues a latch task on the shared executor behind earlier work and fails if it has not
        // run within 10 s.
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the name's hash gives each file fixed, distinct content; the returned bytes
        // are compared with the downloaded file.
        new Random(name.hashCode()).nextBytes(bytes);
        Files.write(new File(served, name).toPath(), bytes);
        return bytes;
    }

    private void space(int blocks) {
        // Registers stats for exactly the dir the tests check; total, free and available blocks
        // are all set to the same count.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), blocks, blocks, blocks);
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A client binds the service and registers its callback. */
    private void bind() throws Exception {
        // create() runs only onCreate, and onBind is called directly, so the binder is the local
        // stub object.
        service = Robolectric.buildService(PreDownloadService.class).create();
        binder = IBgPreDownloadServer.Stub.asInterface(service.get().onBind(new Intent()));
        binder.registerPreDownloadEventCallback(new IPreDownloadCallback.Stub() {
            @Override
            public void onEvent(String method, String info) {
                synchronized (events) {
                    events.add(new String[] {method, info});
                }
            }
        });
    }

    /** The info of the next event of that method, running the main looper meanwhile. */
    private String await(String method) throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < end) {
            synchronized (events) {
                // Scanning starts at seen, and seen moves past the match, so events of other
                // methods before it are dropped as well. With events [onStart, onFileInfo,
                // onComplete], await("onFileInfo") returns index 1 and sets seen to 2, after which
                // await("onStart") can no longer find index 0.
                for (int i = seen; i < events.size(); i++) {
                    if (events.get(i)[0].equals(method)) {
                        seen = i + 1;
                        return events.get(i)[1];
                    }
                }
            }
            // Callbacks may be posted to the main looper, which Robolectric runs only when idled;
            // the sleep gives background threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        List<String> names = new ArrayList<>();
        synchronized (events) {
            for (String[] event : events) {
                names.add(event[0]);
            }
        }
        // The failure lists every method received, to show what arrived instead.
        throw new AssertionError("no " + method + " after " + names);
    }

    /** The count of pre-download reports the report server took, once it is at least n. */
    private int awaitReports(int n) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        // Only TGPA_IN_GAME_PREDOWNLOAD entries count; other reports on the same server are
        // ignored.
        while (count(mgpa.reports()) < n && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertTrue(mgpa.reports().toString(), count(mgpa.reports()) >= n);
        // Returns the count seen, so callers can wait for n + 1 after the next step.
        return count(mgpa.reports());
    }

    private static int count(List<String> reports) {
        return Collections.frequency(reports, "TGPA_IN_GAME_PREDOWNLOAD");
    }

    /** Asks for the files info until the first file shows progress (onStart may come before). */
    private void awaitProgress() throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        // Each pass requests info and consumes the next onFileInfo; it repeats while the first
        // file's progress is 0, for up to 10 s.
        do {
            Thread.sleep(20);
            binder.getPreDownloadFilesInfo();
        } while (new JSONObject(await("onFileInfo")).getJSONArray("fileList").getJSONObject(0).getInt("progress") == 0
                && System.nanoTime() < end);
    }

    private File downloaded(String name) {
        return new File(DownloadEnv.getDownloadDir(), name);
    }

    @Test
    public void boundClientStartsTheDownloadAndHearsStartProgressAndCompletion() throws Exception {
        // 300,000 + 100,000 = 400,000, the totalSize the files info must report.
        byte[] a = serve("a1.pak", 300_000);
        byte[] b = serve("b1.pak", 100_000);
        bind();
        binder.startPreDownload(START);
        assertEquals(2, new JSONObject(await("onStart")).getJSONArray("fileList").length());
        binder.getPreDownloadFilesInfo();
        JSONObject info = new JSONObject(await("onFileInfo"));
        assertEquals(400_000, info.getLong("totalSize"));
        assertEquals("{\"state\":\"1\"}", await("onComplete"));
        assertArrayEquals(a, Files.readAllBytes(downloaded("a1.pak").toPath()));
        assertArrayEquals(b, Files.readAllBytes(downloaded("b1.pak").toPath()));
    }

    @Test
    public void badFilesConfigsSpaceAndNetworkAreRefusedWithTheirErrorCodes() throws Exception {
        serve("bad2.pak", 60_000);
        // bad2.pak is served with a wrong MD5 so that its download fails verification.
        predown.wrongMd5("bad2.pak");
        bind();
        // Unparsable start JSON is expected to fail with code 1; a valid start with the bad file
        // fails with code 6 and leaves no file.
        binder.startPreDownload("not json");
        assertEquals("{\"errorCode\":\"1\"}", await("onFail"));
        binder.startPreDownload(START);
        assertEquals("{\"errorCode\":\"6\"}", await("onFail"));
        assertFalse(downloaded("bad2.pak").exists());

        serve("big2.pak", 60_000);
        // With one block registered the start must fail with code 2; on a mobile network with
        // START it must fail with code 4.
        space(1);
        binder.startPreDownload(START);
        assertEquals("{\"errorCode\":\"2\"}", await("onFail"));
        space(1 << 20);
        network(ConnectivityManager.TYPE_MOBILE);
        binder.startPreDownload(START);
        assertEquals("{\"errorCode\":\"4\"}", await("onFail"));
        assertFalse(downloaded("big2.pak").exists());
    }

    @Test
    public void pauseStopsTheTransferAndANewStartResumesIt() throws Exception {
        byte[] a = serve("p3.pak", 400_000);
        // The transfer is held at 100,000 of 400,000 bytes, so the pause arrives while the file is
        // part-way through.
        predown.files.holdAt(100_000);
        bind();
        binder.startPreDownload(START);
        await("onStart");
        awaitProgress();
        binder.pausePreDownload();
        predown.files.release();
        assertEquals("{\"state\":\"1\"}", await("onPause"));
        // While paused, the partial file is not in the download dir.
        assertFalse(downloaded("p3.pak").exists());
        binder.startPreDownload(START);
        assertEquals("{\"state\":\"1\"}", await("onComplete"));
        assertArrayEquals(a, Files.readAllBytes(downloaded("p3.pak").toPath()));
        List<String> ranges = predown.files.ranges;
        // The resumed request must start at a non-zero offset and end at byte 399,999, the last of
        // 400,000, so the download resumed rather than restarted.
        assertTrue(ranges.toString(), ranges.get(ranges.size() - 1).matches("bytes=[1-9][0-9]*-399999"));
    }

    @Test
    public void filesInfoAnswersTheJobAndDeleteRemovesFilesAndTasks() throws Exception {
        serve("a4.pak", 50_000);
        bind();
        binder.startPreDownload(START);
        await("onComplete");
        binder.getPreDownloadFilesInfo();
        JSONObject info = new JSONObject(await("onFileInfo"));
        assertEquals(0, info.getInt("needBgPreDownload"));
        assertEquals("COMPLETE", info.getJSONArray("fileList").getJSONObject(0).getString("downloadStatus"));
        // A separate downloader client with the default config, used to look up the service's task
        // for a URL.
        ITkdDownloader tasks = TkdDownload.downloader(app, new TkdDownloaderConfig.Builder().build());
        binder.deletePreDownloadFiles(new String[] {"a4.pak"});
        drain();
        assertFalse(downloaded("a4.pak").exists());
        // Deleting a file also removes its task, so the lookup by URL returns null.
        assertEquals(null, tasks.getDownload(server.baseUrl() + "/predown/files/a4.pak"));

        // deleting all while a file downloads stops that download too
        new File(served, "a4.pak").delete();
        serve("b4.pak", 400_000);
        predown.files.holdAt(100_000);
        binder.startPreDownload(START);
        await("onStart");
        binder.deletePreDownloadFiles(new String[0]);
        drain();
        predown.files.release();
        String url = server.baseUrl() + "/predown/files/b4.pak";
        long end = System.nanoTime() + 10_000_000_000L;
        // Polls until the task reaches PAUSE or later in the enum's order, for up to 10 s.
        while (tasks.getDownload(url).downloadStatus.ordinal() < DownloadStatus.PAUSE.ordinal() && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertEquals(DownloadStatus.PAUSE, tasks.getDownload(url).downloadStatus);
        assertFalse(downloaded("b4.pak").exists());
    }

    @Test
    public void closeBroadcastStopsTheWorkAndUnbindingTheLastClientStopsTheService() throws Exception {
        serve("c5.pak", 400_000);
        predown.files.holdAt(100_000);
        bind();
        binder.startPreDownload(START);
        await("onStart");
        // The close broadcast is expected to pause with state "2", unlike state "1" from
        // pausePreDownload, and to send onUnbind with empty info.
        app.sendBroadcast(new Intent("intent.ACTION_CLOSE_PRE_DOWNLOAD"));
        predown.files.release();
        assertEquals("{\"state\":\"2\"}", await("onPause"));
        assertEquals("", await("onUnbind"));
        assertFalse(downloaded("c5.pak").exists());
        // With a second onBind added to the first, one onUnbind must not stop the service, and the
        // next, for the last client, must.
        service.get().onBind(new Intent());
        service.get().onUnbind(new Intent());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        service.get().onUnbind(new Intent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void cloudChosenKogAndPeaceCoresRunTheirEnginesToTheSameEvents() throws Exception {
        byte[] a = serve("k6.pak", 200_000);
        for (String lib : new String[] {"kog", "peace"}) {
            // Makes the cloud choose this library for the next service; each pass binds a fresh
            // service and destroys it at the end.
            predown.libs(lib);
            bind();
            binder.startPreDownload(START);
            await("onStart");
            assertEquals(lib, "{\"state\":\"1\"}", await("onComplete"));
            // kog downloads into files/dolphin and peace into files/peace.
            File engineDir = new File(app.getFilesDir(), lib.equals("kog") ? "dolphin" : "peace");
            assertArrayEquals(a, Files.readAllBytes(new File(engineDir, "k6.pak").toPath()));
            service.destroy();
        }
        // The service is already destroyed, so teardown skips its delete and destroy.
        service = null;
    }

    @Test
    public void startProgressFileAndSpeedReportsReachTheReportServer() throws Exception {
        serve("r7.pak", 50_000);
        bind();
        // Counts chain: binding yields at least one report, completion at least two more, a delete
        // one more, and destruction one more.
        int start = awaitReports(1);
        binder.startPreDownload(START);
        await("onComplete");
        int progress = awaitReports(start + 2);
        binder.deletePreDownloadFiles(new String[] {"r7.pak"});
        int file = awaitReports(progress + 1);
        service.destroy();
        service = null;
        awaitReports(file + 1);
    }
}
