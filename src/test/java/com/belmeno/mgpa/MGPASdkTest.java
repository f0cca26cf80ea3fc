/*
 * Robolectric tests that start the game activity with an INI config aimed at a local test server
 * and check what the SDK does afterwards. The before-method writes the config and an older debug
 * log before it builds the activity, because the activity's creation starts the SDK, which reads
 * them. The tests then cover log rotation, cloud config download and parsing into ConfigManager,
 * the once-a-day download limit, routing of dispatched data to scene, FPS and forward observers,
 * the thread-name watcher, and SDK messages reaching GameNative. Asynchronous results are checked
 * by polling with a 10 s deadline or by blocking on a queue.
 */
package com.belmeno.mgpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belmeno.mgpa.cloud.CloudConfigRequest;
import com.belmeno.mgpa.cloud.ConfigParser;
import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.common.constant.ActionState;
import com.belmeno.mgpa.common.constant.MessageType;
import com.belmeno.mgpa.common.define.DataKey;
import com.belmeno.mgpa.config.DispatchMessage;
import com.belmeno.mgpa.config.MessageDispatcher;
import com.belmeno.mgpa.config2.ConfigManager;
import com.belmeno.mgpa.haptic.FpsManager;
import com.belmeno.mgpa.haptic.SceneManager;
import com.belmeno.mgpa.haptic.ThreadNameWatcher;
import com.belmeno.mgpa.observer.CloudConfigObserver;
import com.belmeno.mgpa.observer.DataObserver;
import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.report.ResultCode;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.tencent.Qfarm.GL_Project;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import gamenative.GameNative;
import stubserver.MgpaServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MGPASdkTest {
    private StubServer server;
    private MgpaServer mgpa;
    private File sdkDir;

    /** The game starts on an INI config (cached under the app's files) that names the stand-in. */
    @Before
    public void startGame() throws Exception {
        server = StubServer.start(true, 0);
        mgpa = MgpaServer.on(server);
        Application app = RuntimeEnvironment.getApplication();
        // The SDK's directory sits under the app's external files dir; its Log subfolder must
        // exist before the old log is written.
        sdkDir = new File(app.getExternalFilesDir(null), "TGPA");
        new File(sdkDir, "Log").mkdirs();
        // Debug is switched on and the domain is set to the local server's base URL; the first
        // test checks both through LogUtil and the log line.
        write(new File(sdkDir, "TGPAConfig.ini"), "TGPA_DEBUG=1\nTGPA_DOMAIN=" + server.baseUrl() + "\n");
        // Pre-existing log content; startup is expected to move it to vmpdebug-1.log and start a
        // fresh vmpdebug.log.
        write(new File(sdkDir, "Log/vmpdebug.log"), "earlier run\n");
        // Clears GameNative's recorded calls so the message test sees only calls made after this
        // setup.
        GameNative.clear();
        // setup() runs create, start and resume, so the SDK starts here, before each test body.
        Robolectric.buildActivity(GL_Project.class).setup();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void gameCreationStartsTheSdkWithItsIniConfigAndDebugLog() throws Exception {
        assertTrue(LogUtil.isDebugLogOpen());
        assertEquals("earlier run\n", read(new File(sdkDir, "Log/vmpdebug-1.log")));
        assertTrue(read(new File(sdkDir, "Log/vmpdebug.log")).contains("started, server: " + server.baseUrl()));
        assertTrue(Reporter.hadInit());
    }

    @Test
    public void cloudConfigIsDownloadedAndFillsTheHolderARefusedOneIsRejected() throws Exception {
        // No cloud config is registered for this package yet, so the download or its parse fails
        // and the helper returns false.
        assertFalse(download());

        // The config is registered under the app's package name, which is the key the download is
        // expected to use.
        mgpa.cloudConfig(RuntimeEnvironment.getApplication().getPackageName(), cloudConfig());
        assertTrue(download());
        ConfigManager holder = ConfigManager.getInstance();
        // Each assertion checks that a section of the parsed JSON reached the ConfigManager
        // singleton: start scene "4", USERS_COUNT as a forward key, the thermal switch and the
        // scene-report permission.
        assertEquals("4", holder.configs.sceneConfig.getStartScene());
        assertTrue(holder.config.dataForwardConfig.isForwardKey(DataKey.USERS_COUNT.getKey()));
        assertTrue(holder.featureSwitches.thermalMonitorEnabled);
        assertTrue(CloudCtrl.isSceneReportAllowed());
    }

    @Test
    public void theGamesMainScreenDownloadsTheCloudConfigAtMostOnceADay() throws Exception {
        JSONObject config = cloudConfig();
        // watchInterval 1234 is a marker: seeing it in ConfigManager proves that this launch
        // downloaded the config.
        config.getJSONObject("config").put("watchInterval", 1234);
        mgpa.cloudConfig(RuntimeEnvironment.getApplication().getPackageName(), config);
        // Resetting the static last-download time makes this launch count as the first download of
        // the day.
        CloudConfigObserver.lastConfigDownloadTime = 0;
        Robolectric.buildActivity(GL_Project.class).setup();
        long end = System.currentTimeMillis() + 10000;
        // The download runs in the background, so the test polls every 50 ms for up to 10 s.
        while (ConfigManager.getInstance().watchInterval != 1234 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1234, ConfigManager.getInstance().watchInterval);

        // This changes the object the server was given. If a second download happened, it would be
        // expected to bring 4321, so an unchanged 1234 after the scene-load event shows that no
        // second download ran within the day.
        config.getJSONObject("config").put("watchInterval", 4321);
        MessageDispatcher.getInstance().dispatch(DataKey.SCENE.getKey(), ActionState.SCENE_LOAD.getValue());
        Thread.sleep(500);
        assertEquals(1234, ConfigManager.getInstance().watchInterval);
    }

    @Test
    public void gameDataReachesTheObservers() throws Exception {
        // Parsing a ret-0 envelope directly fills the config holder synchronously, without a
        // network round trip.
        assertEquals(ResultCode.VMP_SUCCESS, new ConfigParser().parse(
                new JSONObject().put("ret", 0).put("data", cloudConfig()).toString()));
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();

        // Scene "4" equals the config's start scene, so SceneManager starts; scene "2" in the map
        // stops it.
        dispatcher.dispatch(DataKey.SCENE.getKey(), "4");
        assertTrue(SceneManager.getInstance().isStarted());
        HashMap<String, String> map = new HashMap<>();
        map.put(String.valueOf(DataKey.SCENE.getKey()), "2");
        dispatcher.dispatch(map);
        assertFalse(SceneManager.getInstance().isStarted());
        map.put("mode", "ranked"); // no data key, and ahead of the scene's in the map
        map.put(String.valueOf(DataKey.SCENE.getKey()), "4");
        dispatcher.dispatch(map);
        assertTrue(SceneManager.getInstance().isStarted());

        // One dispatched FPS sample must raise the update count by exactly one.
        long fps = FpsManager.getInstance().getUpdateCount();
        dispatcher.dispatch(DataKey.FPS.getKey(), new float[] {59.5f});
        assertEquals(fps + 1, FpsManager.getInstance().getUpdateCount());

        // the game's activity is re-created (a rotation): the cloud's report config stays
        Robolectric.buildActivity(GL_Project.class).setup();
        // USERS_COUNT is a forward key in the config, so its dispatch is expected to produce a
        // TGPA_DATA_FORWARD report on the server, asynchronously.
        dispatcher.dispatch(DataKey.USERS_COUNT.getKey(), "3");
        long end = System.currentTimeMillis() + 10000;
        while (mgpa.reports().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("TGPA_DATA_FORWARD", mgpa.reports().get(0));
    }

    @Test
    public void threadMatchRulesRestartTheThreadNameWatcher() throws Exception {
        // The shadow pid is set to the real JVM pid, so the watcher scans this process's real
        // /proc task list.
        int pid = (int) ProcessHandle.current().pid();
        ShadowProcess.setPid(pid);
        // The name has 14 characters, within the kernel's 15-character limit for comm, so /proc
        // shows it in full.
        Thread worker = new Thread(() -> sleep(10000), "MatchMe-worker");
        // A daemon thread so its 10 s sleep never keeps the JVM alive.
        worker.setDaemon(true);
        worker.start();
        final BlockingQueue<String> tids = new LinkedBlockingQueue<>();
        // The observer keeps only LIGHT_THREAD_TID messages; the other callbacks ignore their
        // data.
        MessageDispatcher.getInstance().addObserver(new DataObserver() {
            public void onStringData(int key, String message) {
                if (key == DataKey.LIGHT_THREAD_TID.getKey()) {
                    tids.add(message);
                }
            }

            public void onFloatData(int key, float[] data) {
            }

            public void onMapData(HashMap<String, String> entries) {
            }
        });

        // The rule is a regular expression matching any thread whose name starts with "MatchMe-".
        MessageDispatcher.getInstance().dispatch(DataKey.THREAD_MATCH_RULES.getKey(), "^MatchMe-");
        // Waits up to 10 s; on timeout tid is null and the /proc read below fails.
        String tid = tids.poll(10, TimeUnit.SECONDS);
        // The watcher is stopped before asserting so it does not keep running into later tests.
        ThreadNameWatcher.getInstance().stop();
        // The reported tid must point to a task whose comm is the worker's name.
        assertEquals("MatchMe-worker", read(new File("/proc/" + pid + "/task/" + tid + "/comm")).trim());
    }

    @Test
    public void messagesReachTheGameWithTheirTypeAndJson() throws Exception {
        MessageDispatcher.getInstance().dispatchMessage(new DispatchMessage(MessageType.VENDOR, "{\"2\":\"2\"}"));
        // Recorded calls have the form method[type, json]; delivery is asynchronous, hence the
        // poll.
        String expected = "nativeOnSdkMessage[" + MessageType.VENDOR.getValue() + ", {\"2\":\"2\"}]";
        long end = System.currentTimeMillis() + 10000;
        while (!GameNative.calls().contains(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(GameNative.calls().contains(expected));
    }

    /**
     * Runs one CloudContrl download and blocks up to 10 s for the callback's verdict, which is
     * true only when both the download code and the parse are VMP_SUCCESS. On timeout poll returns
     * null and the unboxing to boolean throws, failing the test.
     */
    private static boolean download() throws InterruptedException {
        final BlockingQueue<Boolean> taken = new LinkedBlockingQueue<>();
        new CloudConfigRequest(CloudConfigRequest.ConfigType.CloudContrl).download((code, data) -> {
            boolean ok = code == ResultCode.VMP_SUCCESS && new ConfigParser().parse(data) == ResultCode.VMP_SUCCESS;
            taken.add(ok);
            return ok;
        });
        return taken.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Each call reads a fresh copy of the resource, so a test that edits its copy does not affect
     * the others.
     */
    private static JSONObject cloudConfig() throws Exception {
        return new JSONObject(new String(MGPASdkTest.class.getResourceAsStream("/mgpa/cloud_config.json").readAllBytes(),
                StandardCharsets.UTF_8));
    }

    /**
     * Sleeps for the worker thread; an interrupt only ends the sleep early.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignore) {
        }
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
