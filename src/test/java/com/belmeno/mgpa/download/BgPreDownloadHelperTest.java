/*
 * Runs BgPreDownloadHelper end to end under Robolectric against one StubServer, which serves files
 * from a temporary folder through PreDownloadServer and takes event reports through MgpaServer.
 * startGame points both the manifest meta-data and the SDK's INI file at that server, reports
 * Wi-Fi and free space, and brings the GL_Project activity up. Each test then feeds a cloud config
 * through ConfigParser, game commands through handleStrCommand and scene changes through
 * MessageDispatcher. It observes the result by polling the helper's JSON, the download directory,
 * GameNative's recorded calls and the server's reports. The helper is a singleton, so per-test
 * state is reset explicitly before each test and cleaned after it.
 */
package com.belmeno.mgpa.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.belmeno.mgpa.bgdownload.BgPreDownloadManager;
import com.belmeno.mgpa.bgdownload.core.TaskExecutor;
import com.belmeno.mgpa.bgdownload.env.DownloadEnv;
import com.belmeno.mgpa.bgdownload.notifier.BgDownloadNotifier;
import com.belmeno.mgpa.cloud.ConfigParser;
import com.belmeno.mgpa.common.define.DataKey;
import com.belmeno.mgpa.config.MessageDispatcher;
import com.belmeno.mgpa.report.ResultCode;
import com.belmeno.mgpa.toolkit.util.SdkUtil;
import com.tencent.Qfarm.GL_Project;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import gamenative.GameNative;
import stubserver.MgpaServer;
import stubserver.PreDownloadServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BgPreDownloadHelperTest {
    /**
     * Extra with whoCtrl "game": the game's own start command begins the download, unlike the
     * "tgpa" extra of the first test, which also waits for the background.
     */
    private static final String GAME = "{\"whoCtrl\":\"game\",\"token\":\"tk\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance for the whole JVM, so whatever a test leaves in it reaches the next test unless
     * setUp and tearDown reset it.
     */
    private final BgPreDownloadHelper helper = BgPreDownloadHelper.getInstance();
    private StubServer server;
    private PreDownloadServer predown;
    private MgpaServer mgpa;
    private File served;
    private ActivityController<GL_Project> game;

    /** The game starts with the SDK's server named in its INI config, on Wi-Fi, with space. */
    @Before
    public void startGame() throws Exception {
        served = tmp.newFolder("served");
        server = StubServer.start(true, 0);
        predown = PreDownloadServer.on(server, served);
        mgpa = MgpaServer.on(server);
        // The server's base URL goes into the manifest meta-data here and into the INI file below,
        // so whichever source the SDK reads leads to the same server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(DownloadEnv.META_SERVER_URL, server.baseUrl());
        File sdkDir = new File(app.getExternalFilesDir(null), "TGPA");
        sdkDir.mkdirs();
        Files.write(new File(sdkDir, "TGPAConfig.ini").toPath(), ("TGPA_DOMAIN=" + server.baseUrl() + "\n").getBytes());
        // Total, free and available are each 1 << 20 = 1,048,576 blocks, so no space check holds a
        // download back.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 20, 1 << 20);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network as the active one meets the download's network condition.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Zeroed so the three-hour fetch limit, which a previous test may have started, never
        // delays the first main-scene fetch.
        BgPreDownloadHelper.sLastBgPreDownloadUpdateTime = 0;
        GameNative.clear();
        // setup() takes the activity through create, start and resume, so the later game.pause()
        // is a real move to the background.
        game = Robolectric.buildActivity(GL_Project.class).setup();
    }

    @After
    public void stopServer() throws Exception {
        BgPreDownloadManager.getInstance().cleanPreDownloadFile(new String[0]);
        predown.files.release();
        server.stop();
    }

    /** The cloud config as the SDK takes it, with a pre-download config whose extra is given. */
    private void cloud(String switches, String extra) throws Exception {
        // minBattery 20 is why battery 10 keeps the first test's job waiting and 80 starts it;
        // fileOverdueHours 5 is the age limit the clean-up test relies on; both events are routed
        // to engine "1", so they reach MgpaServer.
        JSONObject config = new JSONObject()
                .put("preDownloadConfig", new JSONObject().put("enabled", true).put("minBattery", 20)
                        .put("fileOverdueHours", 5).put("extra", new JSONObject(extra)))
                .put("eventReportConfig", new JSONObject("{\"key2Engine\":{\"TGPA_IN_GAME_UPDATE\":\"1\","
                        + "\"TGPA_PRE_DOWNLOAD_FILE_CLEAN\":\"1\"}}"));
        // The wrapper {"ret":0,"data":{"switch":…,"config":…}} must parse to VMP_SUCCESS, or the
        // test stops here before anything else runs.
        assertEquals(ResultCode.VMP_SUCCESS, new ConfigParser().parse(new JSONObject().put("ret", 0)
                .put("data", new JSONObject().put("switch", new JSONObject(switches)).put("config", config)).toString()));
    }

    /**
     * Seeding Random with the name's hash gives the same bytes for the same name on every run; the
     * bytes are returned so a caller can compare sizes or content.
     */
    private byte[] serve(File folder, String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(name.hashCode()).nextBytes(bytes);
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), bytes);
        return bytes;
    }

    /**
     * Polls for at most 20 s; each round advances the main looper 50 ms, so posted main-thread
     * work runs, and sleeps 50 ms of real time, so background threads progress.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Waits until the pre-download's executor has run what it was given, and what that gave it. */
    private static void drain() throws Exception {
        // Each latch task joins the executor's queue; an await that passes 10 s fails the test
        // instead of hanging it.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            TaskExecutor.getInstance().execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    /**
     * True only when the file in the download directory has the expected length and "COMPLETE"
     * appears anywhere in the helper's JSON; an exception counts as not yet, so waitFor simply
     * tries again.
     */
    private boolean downloaded(String name, byte[] bytes) {
        try {
            File file = new File(DownloadEnv.getDownloadDir(), name);
            return file.length() == bytes.length && helper.getBgPreDownload().contains("COMPLETE");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the battery level before the pause so the background check reads it, then idles the
     * main looper for 1 s so work the pause posted has run.
     */
    private void toBackground(int battery) throws Exception {
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, battery);
        game.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void underTheSdksControlTheDownloadStartsInTheBackgroundWithBatteryWifiAndTheMainScene() throws Exception {
        final byte[] bytes = serve(served, "a.pak", 20000);
        cloud("{\"bgPreDownload\":true}", "{\"whoCtrl\":\"tgpa\",\"token\":\"tk\"}");
        waitFor(() -> helper.getBgPreDownload().contains("a.pak"));
        // the game is back on its main screen (taking the config sent the start scene)
        MessageDispatcher.getInstance().dispatch(DataKey.SCENE.getKey(), "2");
        helper.handleStrCommand("start");
        toBackground(10);
        // The CREATED check must see the state after the executor has handled the pause.
        drain();
        assertTrue(helper.getBgPreDownload().contains("\"downloadStatus\":\"CREATED\""));

        // Resuming first lets the next pause count as a new move to the background, now with
        // battery 80.
        game.resume();
        toBackground(80);
        waitFor(() -> downloaded("a.pak", bytes));
        // -75 carries the total progress, here 100; -74 carries the job's info JSON.
        waitFor(() -> GameNative.calls().contains("nativeOnSdkMessage[-75, 100]"));
        // the job's info is sent after the total progress
        waitFor(() -> GameNative.calls().toString().contains("nativeOnSdkMessage[-74, {\"needBgPreDownload\":0"));
    }

    @Test
    public void theGamesCommandsStartStopAndDestroyTheDownloadAndReportItsUpdate() throws Exception {
        final byte[] bytes = serve(served, "b.pak", 20000);
        cloud("{\"bgPreDownload\":true}", GAME);
        helper.handleStrCommand("start");
        waitFor(() -> downloaded("b.pak", bytes));
        helper.handleStrCommand("stop");
        helper.handleStrCommand("destroy");
        assertEquals(0, new JSONObject(helper.getBgPreDownload()).getJSONArray("fileList").length());

        // An unknown command type must send nothing; only reportUpdate reaches the server, as the
        // exact one-item list below shows.
        helper.handleStrCommand("{\"type\":\"other\"}");
        helper.handleStrCommand("{\"type\":\"reportUpdate\",\"version\":\"2\"}");
        waitFor(() -> mgpa.reports().contains("TGPA_IN_GAME_UPDATE"));
        // The pause gives any further report time to arrive before the list is compared.
        Thread.sleep(300);
        assertEquals(Collections.singletonList("TGPA_IN_GAME_UPDATE"), mgpa.reports());
    }

    @Test
    public void theGameIsShownProgressFromZeroTo99AndOneHideAfterwardsAndTheInfoOnlyWithTheSwitch() throws Exception {
        cloud("{}", GAME);
        BgDownloadNotifier notifier = BgDownloadNotifier.getInstance();
        // Of 100, 5, 100, -1, only 5 and the single 100 that follows it reach the game: a 100 with
        // no earlier progress is dropped, and so is -1.
        for (int progress : new int[] {100, 5, 100, -1}) {
            notifier.onTotalProgressChange(progress);
        }
        // The switches "{}" leave bgPreDownload off, so this info must not reach the game as a -74
        // message.
        notifier.notifyCurrentBgDownloadInfo("{}");
        waitFor(() -> GameNative.calls().contains("nativeOnSdkMessage[-75, 100]"));
        Thread.sleep(300);
        List<String> messages = new ArrayList<>();
        for (String call : GameNative.calls()) {
            // The prefix "nativeOnSdkMessage[-7" keeps both -74 and -75 messages, so a stray info
            // message would also break the comparison.
            if (call.startsWith("nativeOnSdkMessage[-7")) {
                messages.add(call);
            }
        }
        assertEquals(Arrays.asList("nativeOnSdkMessage[-75, 5]", "nativeOnSdkMessage[-75, 100]"), messages);
    }

    @Test
    public void newTasksAreFetchedOnTheMainSceneAtMostEveryThreeHours() throws Exception {
        final byte[] bytes = serve(served, "c.pak", 1000);
        cloud("{\"bgPreDownload\":true}", GAME);
        helper.handleStrCommand("start");
        waitFor(() -> downloaded("c.pak", bytes));
        MessageDispatcher.getInstance().dispatch(DataKey.SCENE.getKey(), "2");
        drain();

        // d.pak is served only after the first fetch, so the helper can list it only after a later
        // fetch.
        serve(served, "d.pak", 1000);
        MessageDispatcher.getInstance().dispatch(DataKey.SCENE.getKey(), "2");
        drain();
        assertFalse(helper.getBgPreDownload().contains("d.pak"));

        // The field counts seconds: 3 * 60 * 60 = 10,800 moves the last update exactly three hours
        // back, which is enough for the next main-scene dispatch to fetch again.
        BgPreDownloadHelper.sLastBgPreDownloadUpdateTime -= 3 * 60 * 60;
        MessageDispatcher.getInstance().dispatch(DataKey.SCENE.getKey(), "2");
        waitFor(() -> helper.getBgPreDownload().contains("d.pak"));
        // The cached info now shows a pending job (needBgPreDownload 1) holding both c.pak and
        // d.pak.
        JSONObject info = new JSONObject(helper.getBgPreDownloadFromCache());
        assertEquals(1, info.getInt("needBgPreDownload"));
        assertEquals(2, info.getJSONArray("fileList").length());
    }

    @Test
    public void oldFilesAndFilesOverTheSpaceLimitAreDeletedOldestFirstAndReported() throws Exception {
        File dir = new File(SdkUtil.getPreDownloadDir());
        long now = System.currentTimeMillis();
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            serve(dir, "f" + i, 100);
            files[i] = new File(dir, "f" + i);
            // i * 3 hours back: 0, 10,800,000 and 21,600,000 ms for f0, f1 and f2.
            files[i].setLastModified(now - i * 3 * 60 * 60 * 1000L);
        }
        // taking the cloud config deletes the files older than its 5 hours
        cloud("{}", GAME);
        assertFalse(files[2].exists());
        helper.cleanFilesBySpace(150);
        assertFalse(files[1].exists());
        helper.cleanFile();
        assertTrue(files[0].exists());
        // Two reports reach the server, and the clean-up event is the second.
        waitFor(() -> mgpa.reports().size() == 2);
        assertEquals("TGPA_PRE_DOWNLOAD_FILE_CLEAN", mgpa.reports().get(1));
    }

    @Test
    public void hotfixFilesOfTheGamesVersionAreDownloadedCheckedAndMovedToTheirDirectory() throws Exception {
        // the config's start finds no hotfix for the version yet
        cloud("{\"hotfix\":true}", "{\"token\":\"tk\"}");
        // The config's own hotfix start must finish before the task folder exists, so only
        // startHotfix sees the files.
        drain();
        File task = new File(served, "hotfix-1.0");
        byte[] bytes = serve(task, "patch.bin", 3000);
        serve(task, "bad.bin", 3000);
        predown.wrongMd5("bad.bin");

        helper.handleStrCommand("startHotfix");
        // the game's hotfix directory that the task names
        final File patch = new File(app.getExternalFilesDir(null), "hotfix-1.0/patch.bin");
        // The test creates the target directory itself, so the move only has to place the file.
        patch.getParentFile().mkdirs();
        // At least four reports must have reached PreDownloadServer; the first one is checked
        // below.
        waitFor(() -> patch.exists() && !new File(DownloadEnv.getDownloadDir(), "bad.bin").exists()
                && predown.reports().size() >= 4);
        assertArrayEquals(bytes, Files.readAllBytes(patch.toPath()));
        assertFalse(new File(patch.getParentFile(), "bad.bin").exists());
        assertEquals("TGPA_IN_GAME_HOTFIX", predown.reports().get(0));
    }
}
