/*
 * Robolectric tests that start each device feature of the SDK the way the SDK does. Each test
 * feeds a cloud config through ConfigParser, drives the feature through shadows, MessageDispatcher
 * or a bridge, and checks what reached the game, the stub server or the device. Every test gets a
 * fresh stub server, a TGPA config file that points at it, and a GL_Project activity already set
 * up, and the server is stopped afterwards. Results that arrive on other threads are polled with
 * await, which idles the main looper between tries.
 */
package com.belmeno.mgpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import com.belmeno.mgpa.cloud.ConfigParser;
import com.belmeno.mgpa.common.cloud.CloudCtrl;
import com.belmeno.mgpa.common.constant.MessageType;
import com.belmeno.mgpa.common.define.DataKey;
import com.belmeno.mgpa.config.MessageDispatcher;
import com.belmeno.mgpa.gradish.IdProvider;
import com.belmeno.mgpa.gradish.IdV8Provider;
import com.belmeno.mgpa.haptic.DeviceIds;
import com.belmeno.mgpa.haptic.GradishFacade;
import com.belmeno.mgpa.haptic.HapticManager;
import com.belmeno.mgpa.haptic.PreDownloadBridge;
import com.belmeno.mgpa.haptic.RomVersionHelper;
import com.belmeno.mgpa.haptic.ScreenRecordBridge;
import com.belmeno.mgpa.haptic.ThreadNameWatcher;
import com.belmeno.mgpa.haptic.VendorBridgeHelper;
import com.belmeno.mgpa.l.RouterManager;
import com.belmeno.mgpa.oaid.OaidHelper;
import com.belmeno.mgpa.report.ResultCode;
import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;
import com.belmeno.mgpa.vendor.VendorBridgeManager;
import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.tencent.Qfarm.GL_Project;
import com.tencent.tdm.TDataMaster;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import gamenative.GameNative;
import hapticengine.HapticEngine;
import stubserver.MgpaServer;
import stubserver.StubServer;
import stubserver.WifiRouter;
import vivogamecenter.PreDownloadProvider;

/** The SDK's device features, each started as the SDK starts it: by a cloud config it takes. */
@RunWith(RobolectricTestRunner.class)
public class MGPAFeaturesTest {
    /**
     * A two-event haptic pattern, used inline and as a file in the haptics test; it must reach
     * HapticEngine unchanged.
     */
    private static final String HE = "{\"Pattern\":[{\"Event\":{\"RelativeTime\":0,\"Duration\":80,"
            + "\"Parameters\":{\"Intensity\":50}}},{\"Event\":{\"RelativeTime\":120}}]}";
    private StubServer server;
    /**
     * Reads what the SDK reports to this test's stub server.
     */
    private MgpaServer mgpa;
    private Application app;
    /**
     * The activity built in startGame; the router test pauses and resumes it.
     */
    private ActivityController<GL_Project> game;

    @Before
    public void startGame() throws Exception {
        // A new server for each test, so each test sees only its own reports and traffic.
        server = StubServer.start(true, 0);
        mgpa = MgpaServer.on(server);
        app = RuntimeEnvironment.getApplication();
        File sdkDir = new File(app.getExternalFilesDir(null), "TGPA");
        sdkDir.mkdirs();
        // Written before the activity is built, so the file exists when the game starts;
        // TGPA_DOMAIN points at this test's stub server.
        Files.write(new File(sdkDir, "TGPAConfig.ini").toPath(),
                ("TGPA_DEBUG=1\nTGPA_DOMAIN=" + server.baseUrl() + "\n").getBytes(StandardCharsets.UTF_8));
        // Reset before the game starts, since messages and awaitGame search GameNative.calls for
        // this test's messages.
        GameNative.clear();
        game = Robolectric.buildActivity(GL_Project.class).setup();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Sets the manufacturer and turns on the scene, user-count and scene-transform switches. It
     * then checks the bridge type, the data the bridge received, and the thermal levels that reach
     * the game.
     */
    @Test
    public void vendorBridgeConnectsToThePhonesMakerAndPassesDataBothWays() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        // Received data accumulates, so only entries after this index belong to this test.
        int before = VendorBridgeManager.received().size();
        // limitKey filters key 10 at value 0, and sceneTransformer maps scene 4 to battle. The
        // asserts below expect 10=0 to be dropped, 10=3 to be kept, and scene 4 to be sent as
        // battle.
        cloud("{\"sceneReport\":true,\"usersCount\":true,\"transformScene\":true}", "{\"vendorChannel\":"
                + "[\"oppo\",\"xiaomi\",\"huawei\"],\"limitKey\":{\"10\":[\"filter\",\"0\"]},\"sceneTransformer\":{\"4\":\"battle\"}}");
        assertEquals(VendorBridgeType.XIAOMI, VendorBridgeHelper.getVendorType());
        MessageDispatcher.getInstance().dispatch(DataKey.SCENE.getKey(), "4");
        assertEquals("4", CloudCtrl.getCurrentScene());
        MessageDispatcher.getInstance().dispatch(DataKey.USERS_COUNT.getKey(), "0");
        MessageDispatcher.getInstance().dispatch(DataKey.USERS_COUNT.getKey(), "3");
        List<String> taken = VendorBridgeManager.received();
        taken = taken.subList(before, taken.size());
        // The first entry is expected to be 1=1, ahead of the scene and count entries.
        assertEquals("1=1", taken.get(0));
        assertTrue(taken.containsAll(Arrays.asList("1=battle", "10=3")));
        assertFalse(taken.contains("10=0"));
        assertEquals(VendorBridgeHelper.getUniqueId(), SharedPrefUtil.get("UNIQUE_ID", null));

        PowerManager power = app.getSystemService(PowerManager.class);
        // Severe status is expected to reach the game as a VENDOR message with 3 under key 4.
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        awaitGame(MessageType.VENDOR.getValue(), "{\"4\":\"3\",\"2\":\"2\",\"3\":\"2\"}");
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        // Critical is set, six seconds pass, then emergency follows. The game is expected to get 5
        // and never 4, so the critical step must not be forwarded.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_EMERGENCY);
        awaitGame(MessageType.VENDOR.getValue(), "{\"4\":\"5\",\"2\":\"2\",\"3\":\"2\"}");
        assertFalse(GameNative.calls().toString().contains("\"4\":\"4\""));
    }

    /**
     * On the first manufacturer the game centre package is asked through its content provider.
     * Once another manufacturer with a matching vendor channel is set, setState is sent to the
     * game as a PRE_DOWNLOAD_SERVICE message instead.
     */
    @Test
    public void preDownloadSwitchGoesThroughTheGameCentreOnVivoAndTheVendorElsewhere() throws Exception {
        ShadowBuild.setManufacturer("vivo");
        PackageInfo gameCentre = new PackageInfo();
        gameCentre.packageName = "com.vivo.game";
        gameCentre.applicationInfo = new android.content.pm.ApplicationInfo();
        gameCentre.applicationInfo.packageName = gameCentre.packageName;
        shadowOf(app.getPackageManager()).installPackage(gameCentre); // a game centre with no meta-data
        assertEquals("{\"state\":false}", PreDownloadBridge.handleRequest("{\"action\":\"isSupport\"}"));
        // Reinstalling with SUPPORT_TGPA_DOWNLOAD set to 1, together with the provider below, is
        // what turns isSupport true.
        gameCentre.applicationInfo.metaData = new Bundle();
        gameCentre.applicationInfo.metaData.putInt("SUPPORT_TGPA_DOWNLOAD", 1);
        shadowOf(app.getPackageManager()).installPackage(gameCentre);
        Robolectric.setupContentProvider(PreDownloadProvider.class, "com.vivo.game.idle.predownload");
        assertEquals("{\"state\":true}", PreDownloadBridge.handleRequest("{\"action\":\"isSupport\"}"));
        // The state starts false and then follows setState through the provider.
        assertEquals("{\"state\":false}", PreDownloadBridge.handleRequest("{\"action\":\"getState\"}"));
        assertEquals("{\"state\":true}", PreDownloadBridge.handleRequest("{\"action\":\"setState\",\"state\":true}"));
        assertEquals("{\"state\":true}", PreDownloadBridge.handleRequest("{\"action\":\"getState\"}"));

        ShadowBuild.setManufacturer("OPPO");
        // vendorChannel lists the new manufacturer, which sends the switch to the game rather than
        // to the game centre.
        cloud("{}", "{\"vendorChannel\":[\"oppo\"]}");
        assertEquals("{\"state\":true}", PreDownloadBridge.handleRequest("{\"action\":\"setState\",\"state\":true}"));
        awaitGame(MessageType.PRE_DOWNLOAD_SERVICE.getValue(), "{\"PreDownloadServiceSwitch\":\"1\"}");
        assertEquals("{\"state\":true}", PreDownloadBridge.handleRequest("{\"action\":\"getState\"}"));
    }

    /**
     * The standardHaptic switch is expected to select player type 1. A pattern plays on
     * HapticEngine until stop; a file played after selectPlayer(true) drives the system Vibrator
     * and ends by itself.
     */
    @Test
    public void hapticsPlayOnTheCloudsPlayer() throws Exception {
        cloud("{\"standardHaptic\":true}", "{}");
        HapticManager haptics = HapticManager.getInstance();
        assertEquals(1, haptics.getPlayerType());
        // playPattern takes a JSON wrapper holding the pattern text under json and a loop count.
        haptics.playPattern(new JSONObject().put("json", HE).put("loop", 2).toString());
        assertTrue(HapticEngine.played().contains(HE));
        assertEquals(1, haptics.getPlayState());
        haptics.stop();
        // 1 is the playing state and -1 the idle state.
        assertEquals(-1, haptics.getPlayState());

        File file = new File(app.getFilesDir(), "tap.he");
        Files.write(file.toPath(), HE.getBytes(StandardCharsets.UTF_8));
        haptics.selectPlayer(true);
        haptics.playFile(file.getPath(), 2, 100, 200);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(1, haptics.getPlayState());
        // After 400 ms of shadow clock, the file playback started above is expected to be over.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        assertEquals(-1, haptics.getPlayState());
    }

    /**
     * Four statuses are set in a row. The game is expected to receive exactly two VENDOR messages,
     * 1 and then 2 under key 3, and a report naming TGPA_THERMAL_STATE is expected to reach the
     * stub server.
     */
    @Test
    public void thermalStatusReachesTheGameOncePerLevelAndIsReported() throws Exception {
        cloud("{\"thermalMonitor\":true}",
                "{\"eventReportConfig\":{\"key2Engine\":{\"TGPA_THERMAL_STATE\":\"1\"}}}");
        PowerManager power = app.getSystemService(PowerManager.class);
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SHUTDOWN);
        // Waits for the second message before listing them all, because delivery is asynchronous.
        awaitGame(MessageType.VENDOR.getValue(), "{\"2\":\"2\",\"3\":\"2\"}");
        assertEquals("[{\"2\":\"2\",\"3\":\"1\"}, {\"2\":\"2\",\"3\":\"2\"}]", messages(MessageType.VENDOR.getValue()).toString());
        await(() -> mgpa.reports().contains("TGPA_THERMAL_STATE"));
    }

    /**
     * Reads this process's allowed CPUs and gives the cloud the first and last of them as light
     * and normal cores. It then checks through /proc that a real thread's affinity follows
     * THREAD_TID, RESET_THREAD_TID and the name-matching rule.
     */
    @Test
    public void threadIdsFromTheGameAndTheNameWatcherGetTheCloudsCores() throws Exception {
        int pid = (int) ProcessHandle.current().pid();
        ShadowProcess.setPid(pid);
        String allowed = status("self", "Cpus_allowed_list:");
        // Example: an allowed list of 0-7 gives first 0, last 7 and cpuCount 8; a list such as 2,5
        // gives 2 and 5.
        int first = Integer.parseInt(allowed.split("[-,]")[0]);
        String[] parts = allowed.split("[-,]");
        int last = Integer.parseInt(parts[parts.length - 1]);
        cloud("{}", "{\"watchInterval\":100,\"threadAffinityConfig\":{\"cpuCount\":" + (last + 1)
                + ",\"lightThreadCores\":[" + first + "],\"threadCores\":[" + last + "]}}");
        // A daemon that sleeps 10 s, so it stays alive through the checks without keeping the JVM
        // running.
        Thread worker = new Thread(() -> sleep(10000), "Affine-worker");
        worker.setDaemon(true);
        worker.start();
        // Polls /proc until the new thread's name appears, which yields its kernel tid as a
        // string.
        String tid = await(() -> tidOf("Affine-worker"));

        MessageDispatcher.getInstance().dispatch(DataKey.THREAD_TID.getKey(), tid);
        // Pinned to the last core only; resetting is expected to restore the full original list.
        assertEquals(String.valueOf(last), status(tid, "Cpus_allowed_list:"));
        MessageDispatcher.getInstance().dispatch(DataKey.RESET_THREAD_TID.getKey(), tid);
        assertEquals(allowed, status(tid, "Cpus_allowed_list:"));
        awaitGame(DataKey.RESET_THREAD_TID.getKey(), tid);

        // A rule that matches the worker's name is expected to make the watcher report it to the
        // game as a light thread and pin it to the first core, a pin that is still in place after
        // the watcher stops.
        MessageDispatcher.getInstance().dispatch(DataKey.THREAD_MATCH_RULES.getKey(), "^Affine-");
        awaitGame(DataKey.LIGHT_THREAD_TID.getKey(), tid);
        ThreadNameWatcher.getInstance().stop();
        assertEquals(String.valueOf(first), status(tid, "Cpus_allowed_list:"));
    }

    /**
     * Walks one recording cycle. The start and end commands are expected to reach the game as the
     * cloud's begin and finish strings, each recorder result that comes back through pandora is
     * answered in localTaskApi JSON, and the video path arrives with escaped slashes.
     */
    @Test
    public void screenRecordCommandsAreAnsweredAsLocalTaskApiJson() throws Exception {
        cloud("{\"screenRecord\":true}", "{\"recordConfig\":{\"startRecordString\":\"begin\","
                + "\"endRecordString\":\"finish\",\"registerCallbackKeys\":[\"onRecord\"]}}");
        awaitGame(MessageType.RECODE_SCREEN_JSON.getValue(), "\"action\":\"registerPandoraCallbackKey\",\"keys\":[\"onRecord\"]");
        ScreenRecordBridge.handleCommand("{\"param\":{\"action\":\"start\"}}");
        awaitGame(MessageType.RECODE_SCREEN_JSON.getValue(), "\"action\":\"TGPAToPandora\",\"content\":\"begin\"");
        // The game is expected to answer this recorder result with the success message checked
        // next.
        ScreenRecordBridge.handleCommand(pandora("{\"type\":\"PandoraStartRecorderResult\",\"content\":\"0\"}"));
        awaitGame(MessageType.RECODE_SCREEN_JSON.getValue(), "\"msg\":\"start screen record success.\"");
        ScreenRecordBridge.handleCommand("{\"param\":{\"action\":\"isRecording\"}}");
        awaitGame(MessageType.RECODE_SCREEN_JSON.getValue(), "\"isRecording\":true");
        ScreenRecordBridge.handleCommand("{\"param\":{\"action\":\"end\"}}");
        awaitGame(MessageType.RECODE_SCREEN_JSON.getValue(), "\"content\":\"finish\"");
        ScreenRecordBridge.handleCommand(pandora("{\"type\":\"PandoraStopRecorderResult\",\"content\":\"0\","
                + "\"videoinfo\":\"{\\\"localVideoPath\\\":\\\"/sdcard/v.mp4\\\"}\"}"));
        // JSONObject escapes forward slashes, hence the \/ in the expected text.
        awaitGame(MessageType.RECODE_SCREEN_JSON.getValue(), "\"videoPath\":\"\\/sdcard\\/v.mp4\"");
        assertTrue(messages(MessageType.RECODE_SCREEN_JSON.getValue()).get(0).startsWith("{\"localTaskApi\":{"));
    }

    /**
     * The ROM version is expected from the property the cloud names. The display id is expected
     * from ro.build.display.id, while the software property the cloud names is left unset.
     */
    @Test
    public void romVersionAndDisplayIdComeFromTheCloudsProperties() throws Exception {
        cloud("{}", "{\"versionProperty\":{\"rom\":\"ro.maker.rom.version\",\"software\":\"ro.maker.display\"}}");
        ShadowSystemProperties.override("ro.maker.rom.version", "MakerOS 14.1");
        ShadowSystemProperties.override("ro.build.display.id", "AP3A.241105");
        assertEquals("MakerOS 14.1", RomVersionHelper.getRomVersion());
        assertEquals("AP3A.241105", RomVersionHelper.getDisplayId());
    }

    /**
     * With xid and live switched on, the uid and debug calls are expected to return -13, and the
     * xid calls to return ids that are also stored; the version JSON flags which live apps are
     * installed.
     */
    @Test
    public void idsComeFromTheLibraryAndAreStoredUnlessTheCloudSwitchesThemOff() throws Exception {
        cloud("{\"xid\":true,\"live\":true}", "{}");
        assertEquals("-13", IdProvider.fetchUid());
        assertEquals("-13", IdV8Provider.fetchUidV8());
        assertEquals("-13", IdProvider.fetchDebugInfo());
        String xid = IdProvider.fetchXid();
        // The XID is 64 lowercase hex characters, stored under XID. The V8 form starts with 08,
        // and DeviceIds keeps it without those two characters.
        assertTrue(xid.matches("[0-9a-f]{64}"));
        assertEquals(xid, SharedPrefUtil.get("XID", null));
        String xidV8 = IdV8Provider.fetchXidV8Full();
        assertTrue(xidV8.startsWith("08"));
        assertEquals(xidV8.substring(2), DeviceIds.getXidV8());

        // Only one of the two live packages is installed, so its flag is 1 and the other's is 0.
        shadowOf(app.getPackageManager()).installPackage(packageInfo("tv.danmaku.bili"));
        JSONObject live = new JSONObject(GradishFacade.getGradishVersion());
        assertEquals("1", live.getString("bili_live_exist"));
        assertEquals("0", live.getString("dy_live_exist"));
    }

    /**
     * Sets up wifi with the gateway at loopback, where a local WifiRouter listens. It checks the
     * handshake, command and heartbeat traffic, a stop on pause and on loss of the network, and a
     * new handshake on resume.
     */
    @Test
    public void routerIsFoundAtTheGatewayOnWifiAndLetGoInBackgroundOrWithoutWifi() throws Exception {
        WifiRouter router = WifiRouter.start(0);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Marks the active network as wifi with internet, matching the wifi-only condition in the
        // test's name.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // The 2000 ms heartbeat interval and the background live time of 0 are what the later 2000
        // ms clock steps depend on; portList points at the local router's port.
        String config = "{\"reportConfig\":{\"config\":\"acc\",\"reportDomain\":\"report.local\","
                + "\"reportPort\":9000,\"checkTimeout\":1000,\"connectTimeout\":1000,\"heartbeatInterval\":2000,"
                + "\"liveTimeInBackground\":0,\"portList\":[" + router.port() + "]}}";
        cloud("{\"router\":true}", config);
        cloud("{\"router\":true}", config); // the next day's config starts nothing twice
        RouterManager.updateTuples("{\"tuples\":[{\"ip\":\"10.1.2.3\",\"port\":8001}]}");
        Network network = ShadowNetwork.newInstance(7);
        // Simulates the network coming up by calling every registered callback directly.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        await(() -> router.received().contains("handshake [{\"ip\":\"10.1.2.3\",\"port\":8001}]"));
        String ipv6 = RouterManager.getAddressByType("WIFI_IPV6");
        assertTrue(ipv6, ipv6.isEmpty() || ipv6.contains(":"));

        // Latencies of 12.7 and 30.2 are expected to be sent as P_12|30, with the fractions cut
        // off.
        MessageDispatcher.getInstance().dispatch(DataKey.NET_LATENCY.getKey(), new float[] {12.7f, 30.2f});
        await(() -> router.received().contains("command P_12|30"));
        // Still only one handshake, so the second cloud call did not start the router again.
        assertEquals(1, router.received().stream().filter(m -> m.startsWith("handshake")).count());
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        await(() -> router.received().contains("heartbeat"));

        // Pausing, idling the looper for 600 ms and advancing the clock 2000 ms is expected to end
        // with stop and a disconnected router.
        game.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(5);
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        await(() -> router.received().contains("stop"));
        await(() -> !RouterManager.isRouterConnected());

        game.resume();
        // Waits until the handshake text is found at a position past the first message, so that a
        // handshake follows the stop.
        await(() -> router.received().lastIndexOf("handshake [{\"ip\":\"10.1.2.3\",\"port\":8001}]") > 0);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        // After the network is lost, stop must be the newest message the router received.
        await(() -> router.received().lastIndexOf("stop") == router.received().size() - 1);
        await(() -> !RouterManager.isRouterConnected());
        router.stop();
    }

    /**
     * Without the oaid switch getOaid is expected to give -4; with it, -5 until loadOaid runs.
     * After that a 36-character id is stored and passed to TDataMaster.
     */
    @Test
    public void oaidComesFromTheOaidSdkAndIsStoredAndHandedToTdm() throws Exception {
        cloud("{}", "{}");
        assertEquals("-4", OaidHelper.getOaid());
        cloud("{\"oaid\":true}", "{}");
        for (int i = 0; i < 3; i++) {
            assertEquals("-5", OaidHelper.getOaid());
        }
        // Setting an Android id alone is expected to leave the answer unchanged; only loadOaid
        // changes it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d7e21b846");
        assertEquals("-5", OaidHelper.getOaid());

        OaidHelper.loadOaid();
        String oaid = OaidHelper.getOaid();
        assertEquals(36, oaid.length());
        assertEquals(oaid, SharedPrefUtil.get("OAID", null));
        assertEquals(oaid, TDataMaster.getInstance().getStringDeviceInfo("OAID").value);
    }

    /**
     * Wraps the switches and config in the ret and data envelope and asserts that the parser
     * accepts it, so a rejected config fails the test right at this call.
     */
    private static void cloud(String switches, String config) throws Exception {
        assertEquals(ResultCode.VMP_SUCCESS, new ConfigParser().parse("{\"ret\":0,\"data\":{\"switch\":"
                + switches + ",\"config\":" + config + "}}"));
    }

    private static String pandora(String result) throws Exception {
        // The result JSON goes in as a string, so it ends up escaped inside content.
        return new JSONObject().put("param", new JSONObject().put("action", "PandoraToTGPA")
                .put("content", result)).toString();
    }

    private static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }

    /** The texts of the messages of that type that reached the game, oldest first. */
    private static List<String> messages(int type) {
        // Example: type 5 gives the prefix nativeOnSdkMessage[5, and a call recorded as
        // nativeOnSdkMessage[5, x] yields x, since the last character dropped is the closing
        // bracket.
        String prefix = "nativeOnSdkMessage[" + type + ", ";
        return GameNative.calls().stream().filter(c -> c.startsWith(prefix))
                .map(c -> c.substring(prefix.length(), c.length() - 1)).collect(java.util.stream.Collectors.toList());
    }

    private static void awaitGame(int type, String part) throws Exception {
        // Matches on a substring, so the order and other fields of the message do not matter.
        await(() -> messages(type).stream().anyMatch(m -> m.contains(part)));
    }

    /** Waits up to 10 s for a non-null, non-false answer. */
    private static <T> T await(Callable<T> answer) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        T value = answer.call();
        // Null and false both count as not ready, so one helper serves lookups as well as
        // conditions.
        while ((value == null || Boolean.FALSE.equals(value)) && System.currentTimeMillis() < end) {
            // Idling runs the main-thread work the SDK has posted, which sleeping alone would not
            // do.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            value = answer.call();
        }
        assertTrue("timed out", value != null && !Boolean.FALSE.equals(value));
        return value;
    }

    private static String tidOf(String name) throws Exception {
        File[] tasks = new File("/proc/self/task").listFiles();
        // listFiles returns null when the directory cannot be listed, and that is treated as
        // having no threads.
        for (File task : tasks == null ? new File[0] : tasks) {
            // comm holds the thread name plus a newline, hence the trim; the kernel keeps at most
            // 15 characters, which Affine-worker fits.
            if (name.equals(new String(Files.readAllBytes(new File(task, "comm").toPath()), StandardCharsets.UTF_8).trim())) {
                return task.getName();
            }
        }
        return null;
    }

    private static String status(String task, String field) throws Exception {
        // Example: the line Cpus_allowed_list:\t0-7 gives 0-7 once the field name is cut and the
        // whitespace trimmed; the method returns null when no line matches.
        for (String line : Files.readAllLines(new File("/proc/" + task + "/status").toPath())) {
            if (line.startsWith(field)) {
                return line.substring(field.length()).trim();
            }
        }
        return null;
    }

    private static void sleep(long millis) {
        try {
            // An interruption is swallowed, so the worker simply ends early.
            Thread.sleep(millis);
        } catch (InterruptedException ignore) {
        }
    }
}
