/*
 * The first setUp starts one StubServer and a TaskServer on it for the whole class and sends a
 * cloud config that turns on the transceiver switches and the named task and monitor functions.
 * Every setUp then routes the ENQ_ events to TDM, sets the ldns domain and initialises the
 * transceiver with the server's port. Answers come back through the game callback into a blocking
 * queue. answer() waits for the next one and unwraps its localTaskApi. local() builds each
 * command's JSON.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.telephony.TelephonyManager;

import com.belmeno.mgpa.reflectinterface.ITransceiverCallback;
import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.report.entity.EventReportConfig;
import com.belmeno.mgpa.transceiver.TransceiverTool;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.SceneID;
import com.belmeno.tgpatask.transceivertool.json.ControlConfig;
import com.belmeno.tgpatask.transceivertool.json.NetworkInfoParam;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfo;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfoCallback;
import com.belmeno.tgpatask.transceivertool.local.PingMonitor;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.tencent.tdm.TDataMaster;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;
import stubserver.TaskServer;

/**
 * The network-diagnostics SDK's local tasks, monitors, QoS and measurements, asked for as the game
 * asks (through mgpa's TransceiverTool, or TransceiverManager's own API), against the task-server
 * stand-in and its probe ports.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalTaskTest {
    /**
     * Static and never stopped, so every test shares one server and its recorded requests, QoS
     * instances and stored uploads.
     */
    private static StubServer server;
    private static TaskServer task;
    private final TransceiverTool tool = TransceiverTool.getInstance();
    private final TransceiverManager tm = TransceiverManager.getInstance();
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * Returns 0 when the queue accepts the answer, which an unbounded LinkedBlockingQueue always
     * does.
     */
    private final ITransceiverCallback game = info -> answers.add(info) ? 0 : 1;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (server == null) {
            NewProcess.transceiver();
            server = StubServer.start(true, 0);
            task = TaskServer.on(server);
            // Monitors may only be ping and udp, so a qos monitor is a closed function; tasks may
            // be customepipe, dns, log, udp, ping and qos.
            task.cloudConfig(new JSONObject("{\"switch\":{\"transceiver\":true,\"transceiverLocalTask\":true,"
                    + "\"transceiverLocalMonitor\":true,\"transceiverQos\":true},\"config\":{"
                    + "\"taskLocalTaskConfig\":{\"func\":[\"customepipe\",\"dns\",\"log\",\"udp\",\"ping\",\"qos\"]},"
                    + "\"taskLocalMonitorConfig\":{\"func\":[\"ping\",\"udp\"]},\"qos\":{\"qosType\":\"qCloud\","
                    + "\"securityTokenUrl\":\"" + server.baseUrl() + "/qos-api/getToken?appid=TencentCloud\"}}}"));
        }
        JSONObject engines = new JSONObject();
        // ENQ_localTaskApi, ENQ_qosInfo and ENQ_detect go to TDM, which is how the QoS test finds
        // ENQ_qosInfo among TDataMaster's events.
        for (String type : new String[]{"localTaskApi", "qosInfo", "detect"}) {
            engines.put("ENQ_" + type, Reporter.TYPE_TDM);
        }
        EventReportConfig config = EventReportConfig.getDefault();
        config.parse(new JSONObject().put("key2Engine", engines));
        Reporter.init(server.baseUrl() + Reporter.URL_DEFAULT_REPORT, config, false, "");
        // The dns task builds its probe name under this domain.
        tool.applyTaskConfig("{\"ldnsDomain\":\"ldns.stub.test\"}");
        // Runs before every test with the live port, because the IP-info test points the
        // transceiver at a closed port for a while.
        tool.initTransceiver("openid-2", "", "localhost:" + server.port(), app, SceneID.MAIN_UI.getSceneID());
    }

    @Test
    public void dispatchAnswersUnknownTypesClosedCommandsAndBadParametersAtOnce() throws Exception {
        tool.invokeLocalTaskApiWithCallback(local("probe", "udp", "start", "host", "localhost", "port", "7"), game);
        tool.invokeLocalTaskApiWithCallback(local("monitor", "qos", "start", "ip", "127.0.0.1"), game);
        tool.invokeLocalTaskApiWithCallback(local("task", "udp", "start", "host", "localhost", "port", "0", "content", "hi"), game);
        tool.invokeLocalTaskApiWithCallback(local("task", "ping", "start", "host", ""), game);

        List<String> codes = new ArrayList<>();
        for (String answer; (answer = answers.poll()) != null; ) {
            codes.add(new JSONObject(new JSONObject(answer).getString("localTaskApi")).getString("code"));
        }
        assertEquals(Arrays.asList("ERROR_PARAM_TASK_INVALID", "ERROR_CONFIG_FUNC_CLOSE", "ERROR_PARAM_TASK_INVALID",
                "ERROR_PARAM_TASK_INVALID"), codes);
    }

    @Test
    public void aCustomPipeIsAnsweredWhileASlowProbeRuns() throws Exception {
        // The socket never replies, so the UDP task waits out its timeouts; the pipe, sent second,
        // must answer first, which shows the two run side by side.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            tool.invokeLocalTaskApiWithCallback(local("task", "udp", "start", "host", "127.0.0.1",
                    "port", String.valueOf(silent.getLocalPort()), "count", "3", "timeout", "1000", "content", "hi"), game);
            tool.invokeLocalTaskApiWithCallback(local("task", "customepipe", "start", "cmdId", "0x01", "cip", "127.0.0.1"), game);
            assertEquals("customepipe", answer().getString("cmd"));
            assertEquals("udp", answer().getString("cmd"));
        }
    }

    @Test
    public void customPipeAnswersWithTheServersResultAndDnsProbesTheTasksOwnName() throws Exception {
        tool.invokeLocalTaskApiWithCallback(local("task", "customepipe", "start", "cmdId", "0x01", "cip", "127.0.0.1"), game);
        JSONObject pipe = answer();
        assertEquals(0, pipe.getInt("code"));
        // data.result is itself a JSON string; the server gives "loopback" as the operator for
        // 127.0.0.1.
        assertEquals("loopback", new JSONObject(pipe.getJSONObject("data").getString("result")).getString("operator"));

        // <task uuid>.<ldnsDomain>: only that domain's own name server knows it, none is here
        tool.invokeLocalTaskApiWithCallback(local("task", "dns", "start"), game);
        JSONObject dns = answer();
        assertEquals(ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey(), dns.getInt("code"));
        // The name is a 36-character run of hex digits and hyphens before ".ldns.stub.test"; (?s)
        // lets ".*" cross line breaks in the message.
        assertTrue(dns.getString("msg"), dns.getString("msg").matches("(?s).*\\b[0-9a-f-]{36}\\.ldns\\.stub\\.test\\b.*"));
    }

    @Test
    public void udpAndPingProbesReportRoundTripsAndLoss() throws Exception {
        tool.invokeLocalTaskApiWithCallback(local("task", "udp", "start", "host", "127.0.0.1",
                "port", String.valueOf(task.udpEchoPort()), "count", "3", "content", "ping!"), game);
        tool.invokeLocalTaskApiWithCallback(local("task", "ping", "start", "host", "localhost", "count", "3"), game);
        JSONObject first = answer();
        JSONObject second = answer();
        // The two answers can arrive in either order, so each is picked by its cmd.
        JSONObject udp = (first.getString("cmd").equals("udp") ? first : second).getJSONObject("data");
        JSONObject ping = (first.getString("cmd").equals("udp") ? second : first).getJSONObject("data");

        // Values are strings: UDP loss is "0" while ping loss is "0.0", and raw_response joins the
        // three echoes, each followed by a space.
        assertEquals("3", udp.getString("rece_pkg"));
        assertEquals("0", udp.getString("pkg_loss_rate"));
        assertEquals("ping! ping! ping! ", udp.getString("raw_response"));
        assertTrue(Integer.parseInt(udp.getString("min_rtt")) <= Integer.parseInt(udp.getString("max_rtt")));
        assertEquals("127.0.0.1", ping.getString("ip"));
        assertEquals("3", ping.getString("rece_pkg"));
        assertEquals("0.0", ping.getString("pkg_loss_rate"));
    }

    @Test
    public void logAndTapdUploadsReachTheCosStoreAndTapdQueriesAnswerTheServersData() throws Exception {
        File log = new File(app.getExternalFilesDir(null), "logs/game.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "hello log".getBytes(StandardCharsets.UTF_8));
        tool.invokeLocalTaskApiWithCallback(local("task", "log", "start", "filename", log.getPath()), game);
        assertEquals(0, answer().getInt("code"));
        // The upload is stored as game.log.zip, holding one entry named game.log with the file's
        // text.
        assertEquals(Arrays.asList("game.log", "hello log"), unzip(task.stored("game.log.zip")));
        tool.invokeLocalTaskApiWithCallback(local("task", "log", "start", "filename", log.getPath() + ".gone"), game);
        assertEquals(ErrorCode.ERROR_SYSTEM_NO_FILE.getKey(), answer().getInt("code"));
        // a folder named like the package outside the app's own directories is not the app's data
        File shared = new File(Files.createTempDirectory("shared").toFile(), app.getPackageName() + "/game.log");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), "not the app's".getBytes(StandardCharsets.UTF_8));
        tool.invokeLocalTaskApiWithCallback(local("task", "log", "start", "filename", shared.getPath()), game);
        assertEquals("ERROR_PRIVATE_FILE", new JSONObject(new JSONObject(answers.poll()).getString("localTaskApi")).getString("code"));

        // tapd: the game's own callback, given with registerCallback
        tool.registerCallback(game);
        String tester = "\"apkVersion\":\"1\",\"resVersion\":\"1\",\"pipelineName\":\"p\",\"buildID\":\"7\",\"testerName\":\"t\","
                + "\"testerAccount\":\"a\",\"openID\":\"o\"";
        tool.reportLocalTaskTapd("{\"type\":\"task\",\"cmd\":\"tapd\",\"name\":\"bug\",\"param\":{" + tester
                + ",\"logPath\":[\"" + log.getPath() + "\"]}}");
        assertEquals("0", answer().getString("code"));
        // The stored name is the third space-separated field of the first request that starts "COS
        // PUT uploadLogFile_".
        String put = task.requests().stream().filter(r -> r.startsWith("COS PUT uploadLogFile_")).findFirst().get();
        assertEquals(Arrays.asList("game.log", "hello log"), unzip(task.stored(put.split(" ")[2])));
        tool.reportLocalTaskTapd("{\"type\":\"task\",\"cmd\":\"tapd\",\"name\":\"bug\",\"param\":{" + tester
                + ",\"logPath\":[\"" + log.getPath() + ".gone\"]}}");
        assertEquals("ERROR_SYSTEM_NO_FILE", new JSONObject(new JSONObject(answers.poll()).getString("localTaskApi")).getString("code"));

        // The server is given options with a priority list and one template named "crash";
        // tapdoption answers the options under data, and tapdtemp answers the templates under
        // param.
        task.tapd(new JSONObject("{\"priority\":[\"high\",\"low\"]}"), new JSONArray("[{\"name\":\"crash\"}]"));
        tool.reportLocalTaskTapd(local("task", "tapdoption", "start"));
        assertEquals("[\"high\",\"low\"]", answer().getJSONObject("data").getJSONArray("priority").toString());
        tool.reportLocalTaskTapd(local("task", "tapdtemp", "start", "testerName", "t"));
        assertEquals("crash", answer().getJSONArray("param").getJSONObject(0).getString("name"));
        // a server without templates: the game still hears that the query failed
        task.tapd(null, null);
        tool.reportLocalTaskTapd(local("task", "tapdtemp", "start", "testerName", "t"));
        assertEquals(ErrorCode.FAILED.getKeyStr(), answer().getString("code"));
    }

    @Test
    public void pingAndUdpMonitorsCallBackEachPeriodUntilStopped() throws Exception {
        BlockingQueue<String> udp = new LinkedBlockingQueue<>();
        tool.invokeLocalTaskApiWithCallback(local("monitor", "ping", "start", "ipList", "127.0.0.1", "freq", "100", "size", "32"), game);
        tool.invokeLocalTaskApiWithCallback(local("monitor", "udp", "start", "ipList", "127.0.0.1:" + task.udpEchoPort(),
                "freq", "100", "size", "32"), info -> udp.add(info) ? 0 : 1);
        Thread.sleep(1000);
        tool.invokeLocalTaskApiWithCallback(local("monitor", "ping", "stop"), game);
        tool.invokeLocalTaskApiWithCallback(local("monitor", "udp", "stop"), game);
        Thread.sleep(300);
        List<String> pings = new ArrayList<>(answers);
        List<String> udps = new ArrayList<>(udp);
        Thread.sleep(400);

        for (List<String> rtts : Arrays.asList(pings, udps)) {
            assertTrue(rtts.toString(), rtts.size() >= 5 && rtts.stream().allMatch(r -> r.matches("\\[(-1|\\d+)]")));
            assertTrue(rtts.toString(), rtts.stream().anyMatch(r -> !r.equals("[-1]")));
        }
        assertEquals(pings.size(), answers.size());
        assertEquals(udps.size(), udp.size());

        // a second start samples only the targets it is given
        answers.clear();
        tool.invokeLocalTaskApiWithCallback(local("monitor", "ping", "start", "ipList", "127.0.0.1", "freq", "100", "size", "32"), game);
        Thread.sleep(500);
        tool.invokeLocalTaskApiWithCallback(local("monitor", "ping", "stop"), game);
        Thread.sleep(300);
        assertTrue(answers.toString(), !answers.isEmpty() && answers.stream().allMatch(r -> r.matches("\\[(-1|\\d+)]")));

        // stopped and started again within their period, the monitors sample on
        String pingStart = local("monitor", "ping", "start", "ipList", "127.0.0.1", "freq", "500", "size", "32");
        String udpStart = local("monitor", "udp", "start", "ipList", "127.0.0.1:" + task.udpEchoPort(), "freq", "500", "size", "32");
        // One callback object serves both UDP starts, so the restart uses the same callback as the
        // first start.
        ITransceiverCallback udpRtts = info -> udp.add(info) ? 0 : 1;
        tool.invokeLocalTaskApiWithCallback(pingStart, game);
        tool.invokeLocalTaskApiWithCallback(udpStart, udpRtts);
        Thread.sleep(200);
        tool.invokeLocalTaskApiWithCallback(local("monitor", "ping", "stop"), game);
        tool.invokeLocalTaskApiWithCallback(local("monitor", "udp", "stop"), game);
        tool.invokeLocalTaskApiWithCallback(pingStart, game);
        tool.invokeLocalTaskApiWithCallback(udpStart, udpRtts);
        Thread.sleep(200);
        Thread.sleep(600);
        answers.clear();
        udp.clear();
        Thread.sleep(1200);
        tool.invokeLocalTaskApiWithCallback(local("monitor", "ping", "stop"), game);
        tool.invokeLocalTaskApiWithCallback(local("monitor", "udp", "stop"), game);
        assertTrue(answers.toString(), answers.size() >= 2);
        assertTrue(udp.toString(), udp.size() >= 2);
    }

    @Test
    public void pingMonitorStartedRightAfterItsStopRunsOneWorker() throws Exception {
        BlockingQueue<Thread> rounds = new LinkedBlockingQueue<>();
        VmpCallback round = rtt -> rounds.add(Thread.currentThread()) ? 0 : 1;
        PingMonitor monitor = new PingMonitor();
        // a silent probe port: each ping waits out its timeout, so the stop comes within one
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 33434))) {
            assertEquals(0, monitor.startMonitor("127.0.0.1", "", round));
            Thread.sleep(200);
            monitor.stopMonitor();
            assertEquals(0, monitor.startMonitor("127.0.0.1", "", round));
            Thread.sleep(1200);
            rounds.clear();
            Thread.sleep(2500);
            monitor.stopMonitor();
        }
        assertEquals(rounds.toString(), 1, new HashSet<>(rounds).size());
    }

    @Test
    public void qosOnMobileDataRecordsAndCancelsItsInstanceAndOnWifiAnswersItsNetworkError() throws Exception {
        // QoS runs only on mobile data, so Wi-Fi is removed and LTE is made the active network.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo lte = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
        shadowOf(cm).setActiveNetworkInfo(lte);
        File record = new File(app.getExternalFilesDir(null), "ENQSDK/.enq");
        // Only events logged after this count are searched, so events from earlier tests cannot
        // satisfy the wait below.
        int mark = TDataMaster.getInstance().events().size();

        tool.invokeLocalTaskApiWithCallback(local("task", "qos", "start", "ip", "127.0.0.1", "duration", "600"), game);
        JSONObject start = answer();
        assertEquals("0", start.getString("code"));
        assertTrue(start.getJSONObject("data").getBoolean("qosState"));
        assertEquals(600, start.getJSONObject("data").getInt("qosDuration"));
        // Takes the server's first instance, which the assertions treat as the only one, and
        // expects it as the correlationId of the first record in ENQSDK/.enq.
        String instance = task.qosInstances().keySet().iterator().next();
        JSONObject held = new JSONObject(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("qos").getJSONArray("record").getJSONObject(0);
        assertEquals(instance, held.getString("correlationId"));
        assertEquals("127.0.0.1", held.getString("ip"));
        long end = System.currentTimeMillis() + 5000;
        while (TDataMaster.getInstance().events().stream().skip(mark).noneMatch(e -> e.contains(" ENQ_qosInfo {")
                && e.contains("eventcode=0") && e.contains("qosIp=[127.0.0.1]")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(System.currentTimeMillis() < end);

        tool.invokeLocalTaskApiWithCallback(local("task", "qos", "stop", "ip", "127.0.0.1"), game);
        assertFalse(answer().getJSONObject("data").getBoolean("qosState"));
        assertTrue(task.qosInstances().isEmpty());
        // A stop both cancels the server's instance and leaves the record file with an empty
        // record array.
        assertEquals("{\"qos\":{\"record\":[]}}", new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8));
        // TransceiverManager's own startQos and stopQos answer through the game's registered callback
        tool.registerCallback(game);
        tm.startQos("127.0.0.1");
        assertTrue(new JSONObject(answers.poll(15, TimeUnit.SECONDS)).getJSONObject("qosInfo").getBoolean("qosState"));
        // stopQos with an empty address still ends the session, leaving no instance on the server.
        tm.stopQos("");
        assertFalse(new JSONObject(answers.poll(15, TimeUnit.SECONDS)).getJSONObject("qosInfo").getBoolean("qosState"));
        assertTrue(task.qosInstances().isEmpty());

        android.net.NetworkInfo wifi = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        tool.invokeLocalTaskApiWithCallback(local("task", "qos", "start", "ip", "127.0.0.1"), game);
        // On Wi-Fi a start is refused with ERROR_NETENV_UNSUPPORT.
        assertEquals(ErrorCode.ERROR_NETENV_UNSUPPORT.getKeyStr(), answer().getString("code"));

        // a cloud control that switches QoS off keeps it off, whatever its QoS settings
        ControlConfig off = new ControlConfig();
        off.parseJson(new JSONObject("{\"switch\":{\"transceiver\":true,\"transceiverQos\":false},"
                + "\"config\":{\"qos\":{\"qosType\":\"qCloud\"}}}"));
        assertFalse(off.getQosAvailable());

        // the refer addresses of a QoS answer keep only whole IPv4 addresses
        assertTrue(NetUtil.isIPv4("192.168.1.25"));
        // 256 is out of range, and "01" is refused for its leading zero.
        assertFalse(NetUtil.isIPv4("192.168.1.256"));
        assertFalse(NetUtil.isIPv4("01.2.3.4"));
    }

    @Test
    public void queryIpInfoAnswersTheOperatorOfTheAddress() throws Exception {
        // The answer has code 0 and the operator, without an "ip" field.
        tm.queryIpInfo("localhost", info -> answers.add(info) ? 0 : 1);
        JSONObject info = new JSONObject(answers.poll(15, TimeUnit.SECONDS));
        assertEquals(0, info.getInt("code"));
        assertEquals("loopback", info.getString("operator"));
        assertFalse(info.has("ip"));

        tm.queryIpInfo("no-such-host.invalid", info2 -> answers.add(info2) ? 0 : 1);
        // A name that does not resolve is answered at once, so poll() need not wait, with this
        // exact JSON.
        assertEquals("{\"message\":\"parse ip error\",\"code\":-1}", answers.poll());

        // the task server out of reach: the caller still hears of it
        int closed;
        // The port is taken and released at once, so nothing listens on it.
        try (ServerSocket gone = new ServerSocket(0)) {
            closed = gone.getLocalPort();
        }
        tool.initTransceiver("openid-2", "", "localhost:" + closed, app, SceneID.MAIN_UI.getSceneID());
        tm.queryIpInfo("localhost", info3 -> answers.add(info3) ? 0 : 1);
        String unreached = answers.poll(15, TimeUnit.SECONDS);
        // The live port is restored before the assertions, so a failure here cannot leave later
        // tests pointed at the closed port.
        tool.initTransceiver("openid-2", "", "localhost:" + server.port(), app, SceneID.MAIN_UI.getSceneID());
        assertNotNull(unreached);
        assertEquals(-1, new JSONObject(unreached).getInt("code"));
    }

    @Test
    public void delayLossAndBandwidthAreMeasuredOnTheProbePorts() throws Exception {
        BlockingQueue<List<NetworkInfo>> delays = new LinkedBlockingQueue<>();
        BlockingQueue<String> bandwidths = new LinkedBlockingQueue<>();
        NetworkInfoCallback measured = new NetworkInfoCallback() {
            public void notifyDelayInfo(ArrayList<NetworkInfo> networkInfoList) {
                delays.add(networkInfoList);
            }

            public void notifyBandwidth(String result) {
                bandwidths.add(result);
            }
        };
        ArrayList<String> localhost = new ArrayList<>(Arrays.asList("localhost"));
        int invalid = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        // A builder with only size(16) is refused, while the count(3) builder below, also without
        // addresses, is accepted; bandwidth takes at most one address.
        assertEquals(invalid, tm.detectNetDelayInfo(new NetworkInfoParam.Builder().size(16).build(), measured));
        assertEquals(invalid, tm.detectBandwidthInfo(new NetworkInfoParam.Builder().ips(new ArrayList<>(Arrays.asList("a", "b"))).build(), measured));

        // no address given: the SDK's own delay server (rttDomain), UDP echo on its port 40000
        assertEquals(0, tm.detectNetDelayInfo(new NetworkInfoParam.Builder().count(3).build(), measured));
        NetworkInfo delay = delays.poll(15, TimeUnit.SECONDS).get(0);
        assertEquals("127.0.0.1", delay.getRealIp());
        // With count 3, the detail ends with three bracketed round trips, such as "[1, 0, 2];".
        assertTrue(delay.generateDetail(), delay.generateDetail().matches(".*\\[\\d+, \\d+, \\d+];"));
        // each probe's socket is closed after it
        int open = new File("/proc/self/fd").list().length;
        assertEquals(0, tm.detectNetDelayInfo(new NetworkInfoParam.Builder().ips(localhost).count(40).build(), measured));
        assertEquals(40, delays.poll(15, TimeUnit.SECONDS).get(0).generateDetail().split(",").length);
        assertTrue(new File("/proc/self/fd").list().length - open < 20);

        assertEquals(0, tm.detectDelayAndPkgLossInfo(new NetworkInfoParam.Builder().ips(localhost).count(5).build(), measured));
        // On localhost, 5 probes must lose nothing; the delta 0 asks for exactly 0.
        assertEquals(0f, delays.poll(15, TimeUnit.SECONDS).get(0).getAvgLoss(), 0f);
        // a name that does not resolve ends its detection at once
        ArrayList<String> unknown = new ArrayList<>(Arrays.asList("no-such-host.invalid"));
        assertEquals(0, tm.detectDelayAndPkgLossInfo(new NetworkInfoParam.Builder().ips(unknown).count(5).build(), measured));
        assertEquals("", delays.poll(15, TimeUnit.SECONDS).get(0).getRealIp());

        // A 300 duration on localhost must answer "result": true with a bandwidth above 0.
        assertEquals(0, tm.detectBandwidthInfo(new NetworkInfoParam.Builder().ips(localhost).duration(300).build(), measured));
        JSONObject bandwidth = new JSONObject(bandwidths.poll(15, TimeUnit.SECONDS));
        assertTrue(bandwidth.getBoolean("result"));
        assertTrue(bandwidth.toString(), bandwidth.getJSONObject("data").getDouble("bandwidth") > 0);
        // the download is let go: the server's sending ends
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for every thread's stack to be free of TaskServer.download frames,
        // which shows the client stopped reading.
        while (Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getMethodName().equals("download") && frame.getClassName().equals("stubserver.TaskServer")))) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void aDelayDetectionBeyondItsWaittimeCallsBackOnce() throws Exception {
        BlockingQueue<List<NetworkInfo>> delays = new LinkedBlockingQueue<>();
        NetworkInfoCallback measured = new NetworkInfoCallback() {
            public void notifyDelayInfo(ArrayList<NetworkInfo> networkInfoList) {
                delays.add(networkInfoList);
            }

            public void notifyBandwidth(String result) {
            }
        };
        // a delay server that takes the probes (on its port, or the native ping's) and never answers
        InetAddress quiet = InetAddress.getByName("127.0.0.3");
        try (DatagramSocket delay = new DatagramSocket(new InetSocketAddress(quiet, 40000));
             DatagramSocket ping = new DatagramSocket(new InetSocketAddress(quiet, 33434))) {
            assertEquals(0, tm.detectNetDelayInfo(new NetworkInfoParam.Builder().ips(new ArrayList<>(Arrays.asList("127.0.0.3")))
                    .count(5).sotimeout(1000).waittime(2000).build(), measured));
            assertNotNull(delays.poll(15, TimeUnit.SECONDS));
            assertNull(delays.poll(2, TimeUnit.SECONDS));
        }
    }

    /** The next answer's localTaskApi (within 15 s). */
    private JSONObject answer() throws Exception {
        // Waits up to 15 s; a missing answer fails here rather than as a NullPointerException in a
        // caller.
        String answer = answers.poll(15, TimeUnit.SECONDS);
        assertNotNull(answer);
        return new JSONObject(answer).getJSONObject("localTaskApi");
    }

    /**
     * Reads param as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException, and
     * name is always set to cmd.
     */
    private static String local(String type, String cmd, String action, String... param) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < param.length; i += 2) {
            params.put(param[i], param[i + 1]);
        }
        return new JSONObject().put("type", type).put("cmd", cmd).put("name", cmd).put("action", action)
                .put("param", params).toString();
    }

    /** Entry names and texts, in order. */
    private static List<String> unzip(byte[] zip) throws Exception {
        assertNotNull(zip);
        List<String> out = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.add(entry.getName());
                out.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return out;
    }
}
