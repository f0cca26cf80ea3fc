/*
 * Drives the network-diagnostics SDK through TransceiverTool against a local StubServer with a
 * TaskServer on it, and checks the events each task cycle leaves in TDataMaster. The first setUp
 * of the class resets the manager, starts the server, a download handler and the cloud control,
 * and keeps the events of the START init in firstStart. Every setUp then re-inits Reporter and the
 * task config and inits again at MAIN_UI. A test serves tasks through run, which makes the next
 * startTransceiver query at once, waits for the worker, and returns the events logged since a
 * mark. report and field then pull values out of those event strings.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.belmeno.mgpa.reflectinterface.ITransceiverCallback;
import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.report.entity.EventReportConfig;
import com.belmeno.mgpa.transceiver.TransceiverTool;
import com.belmeno.tgpatask.transceivertool.constant.SceneID;
import com.belmeno.tgpatask.transceivertool.json.ControlConfig;
import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;
import com.belmeno.tgpatask.transceivertool.local.PingMonitor;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;
import com.tencent.tdm.TDataMaster;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.DownloadFileHandler;
import stubserver.StubServer;
import stubserver.TaskServer;

/**
 * The network-diagnostics SDK driven as the game drives it, through mgpa's TransceiverTool, against
 * the task-server stand-in. The SDK is a process-wide singleton that fetches its cloud control at
 * its first init, so the server lives for the whole class; each test runs one task cycle.
 */
@RunWith(RobolectricTestRunner.class)
public class TransceiverTest {
    /**
     * These fields are static because JUnit builds a new instance per test, so they carry the
     * server and its files across the whole class; server == null marks the first setUp.
     */
    private static StubServer server;
    private static TaskServer task;
    private static File files;
    /** The events of the game's first start of the SDK in this process. */
    private static List<String> firstStart;
    private final TransceiverTool tool = TransceiverTool.getInstance();
    private final TransceiverManager tm = TransceiverManager.getInstance();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The reset comes before anything else so that the next initTransceiver counts as the
        // process's first and fetches the cloud control from this server.
        if (server == null) {
            NewProcess.transceiver();
            server = StubServer.start(true, 0);
            task = TaskServer.on(server);
            files = Files.createTempDirectory("served").toFile();
            server.handle("/files/", new DownloadFileHandler(files));
            // The cloud control turns every switch on, keeps cached tasks for 3600 s, and sets
            // delayTime 0 so that the first init starts a task cycle at once, which the first test
            // checks.
            task.cloudConfig(new JSONObject("{\"switch\":{\"transceiver\":true,\"transceiverTask\":true,"
                    + "\"transceiverSignalpipe\":true,\"transceiverNetChange\":true,\"transceiverTaskCache\":true},"
                    + "\"config\":{\"taskCache\":{\"taskStorageTime\":3600},\"taskTaskConfig\":{\"delayTime\":0,"
                    + "\"func\":[\"boce\",\"httpboce\",\"signal\",\"log\",\"ping\",\"tracert\",\"syslog\"]}}}"));
        }
        JSONObject engines = new JSONObject();
        // Every ENQ_ event type is routed to Reporter.TYPE_TDM, so each report a task sends lands
        // in TDataMaster.getInstance().events(), the list that since and report read.
        for (String type : new String[]{"init", "sdk", "boce", "httpboce", "signal", "log", "ping", "tracert", "syslog"}) {
            engines.put("ENQ_" + type, Reporter.TYPE_TDM);
        }
        EventReportConfig config = EventReportConfig.getDefault();
        config.parse(new JSONObject().put("key2Engine", engines));
        Reporter.init(server.baseUrl() + Reporter.URL_DEFAULT_REPORT, config, false, "");
        // Only these three hosts are whitelisted; the boce test expects event_code 903 for a host
        // outside the list. The COS domain points uploads at the TaskServer's cosPort.
        tool.applyTaskConfig("{\"whitelist\":[\"localhost\",\"127.0.0.1\",\"::1\"],\"qcloudAppid\":\"1250000000\","
                + "\"cosDefaultDomain\":\".stub.test:" + task.cosPort() + "\"}");
        if (firstStart == null) {
            // The events logged between mark and the end of the wait belong to the START init
            // alone, since nothing else has run yet.
            int mark = TDataMaster.getInstance().events().size();
            tool.initTransceiver("openid-1", "", "localhost:" + server.port(), app, SceneID.START.getSceneID());
            NewProcess.awaitWorker();
            firstStart = since(mark);
        }
        // This init is never the process's first, so it must not fetch the cloud control again;
        // the first test counts the fetches to check that.
        tool.initTransceiver("openid-1", "", "localhost:" + server.port(), app, SceneID.MAIN_UI.getSceneID());
    }

    @After
    public void tearDown() throws Exception {
        // Stopping and waiting here keeps a running cycle from logging into the next test's events
        // or taking the tasks that test serves.
        tool.stopTransceiver();
        NewProcess.awaitWorker();
    }

    @Test
    public void firstInitFetchesCloudControlOnceAndStartsAtOnceWithDelayZero() throws Exception {
        // The count runs over every request the server has had in this class, so exactly one fetch
        // holds whichever test runs first.
        long fetches = task.requests().stream()
                .filter(r -> r.startsWith("/cloudctrl/cloud_ctrl sdk_type=task&plat_type=Android&pkg_name=com.tencent.Qfarm&")).count();
        assertEquals(1, fetches);
        assertTrue(tm.getControlConfig().getTaskAvailable());
        // An id of -1 takes the first init event of the START run, whatever its task id.
        assertEquals("start", field(report(firstStart, "init", -1), "initMethod"));
        // delayTime 0: the init itself started a task cycle, which asked the server for tasks
        assertEquals("0", field(report(firstStart, "sdk", -1), "event_code"));

        // a cloud control that switches the ICMP settings off gives none, whatever settings it sends
        ControlConfig off = new ControlConfig();
        // The icmpConfig sent here is dropped because transceiverIcmpParams is false, so
        // getIcmpConfig returns null.
        off.parseJson(new JSONObject("{\"switch\":{\"transceiver\":true,\"transceiverIcmpParams\":false},"
                + "\"config\":{\"icmpConfig\":{\"soTimeout\":300}}}"));
        assertNull(off.getIcmpConfig());
    }

    @Test
    public void taskListQueuesAtMostTenTasksAndKeepsTheRestCached() throws Exception {
        // Eleven tasks are served, ids 201 to 211, one more than a cycle queues.
        JSONObject[] served = new JSONObject[11];
        for (int i = 0; i < served.length; i++) {
            served[i] = task(201 + i, "syslog");
        }
        List<String> events = run(served);

        String init = report(events, "sdk", -1);
        // task_num counts all eleven tasks served, while task_list names only the ten queued, each
        // id preceded by a comma.
        assertEquals("11", field(init, "task_num"));
        assertEquals(",201,202,203,204,205,206,207,208,209,210", field(init, "task_list"));
        for (int id = 201; id <= 210; id++) {
            assertEquals("0", field(report(events, "syslog", id), "event_code"));
        }
        assertNull(report(events, "syslog", 211));
        // run tasks leave the cache; the one not queued waits there for the next cycle
        List<Long> cached = new ArrayList<>();
        for (TaskConfigSub sub : TaskCacheManager.getInstance().getAllTask()) {
            cached.add(sub.taskID);
        }
        assertEquals(Collections.singletonList(211L), cached);
        // The cache outlives this test, so 211 is deleted here to keep it from running in a later
        // cycle.
        TaskCacheManager.getInstance().delTask("211");
    }

    @Test
    public void boceProbesTheEchoPortsAndRefusesOtherHostsAndBadPorts() throws Exception {
        String tcp = String.valueOf(task.tcpEchoPort());
        // Tasks 301 and 302 probe the echo ports, 303 names a host outside the whitelist, 304 uses
        // port 0, and 305 uses the IPv6 loopback.
        List<String> events = run(
                task(301, "boce", "method", "TCP", "host", "localhost", "port", tcp, "count", "3", "content", "*#9527#0a0b0c"),
                task(302, "boce", "method", "UDP", "host", "127.0.0.1", "port", String.valueOf(task.udpEchoPort()), "count", "3"),
                task(303, "boce", "method", "TCP", "host", "elsewhere.example", "port", tcp),
                task(304, "boce", "method", "TCP", "host", "localhost", "port", "0"),
                task(305, "boce", "method", "UDP", "host", "::1", "port", String.valueOf(task.udpEchoPort()), "count", "3"));

        String tcpReport = report(events, "boce", 301);
        assertEquals("0", field(tcpReport, "event_code"));
        assertEquals("3", field(tcpReport, "send_pkg"));
        assertEquals("3", field(tcpReport, "rece_pkg"));
        // the marked content goes out as the bytes its hex names
        assertArrayEquals(new byte[]{0x0a, 0x0b, 0x0c}, task.echoed().get(task.echoed().size() - 1));
        String udpReport = report(events, "boce", 302);
        assertEquals("3", field(udpReport, "rece_pkg"));
        // times are round trips in ms, not sums of clock readings
        assertTrue(Float.parseFloat(field(udpReport, "rece_pkg_total_time")) < 10000);
        assertEquals("903", field(report(events, "boce", 303), "event_code"));
        // Port 0 is refused with event_code 101.
        assertEquals("101", field(report(events, "boce", 304), "event_code"));
        // a host with an IPv6 address alone is probed there
        String v6Report = report(events, "boce", 305);
        assertEquals("6", field(v6Report, "client_iptype"));
        assertEquals("3", field(v6Report, "send_pkg"));
    }

    @Test
    public void httpBoceReportsTheRangeItGotAndItsMd5() throws Exception {
        byte[] data = new byte[200000];
        for (int i = 0; i < data.length; i++) {
            // The pattern i * 7, cut to a byte, gives content whose MD5 depends on where the range
            // starts and ends.
            data[i] = (byte) (i * 7);
        }
        Files.write(new File(files, "probe.bin").toPath(), data);
        // copyOfRange excludes its end index, so bytes 100 through 199999 are hashed: 199900
        // bytes, the same span as rangeStart 100 and rangeEnd 199999 inclusive, and the
        // dst_filesize expected below.
        String md5 = CosSigUtil.md5(Arrays.copyOfRange(data, 100, 200000));

        // the range spans many reads of the stream, by GET and by POST
        List<String> events = run(task(401, "httpboce", "method", "get", "md5", md5, "headInfo", "{}",
                "url", server.baseUrl() + "/files/probe.bin", "rangeStart", "100", "rangeEnd", "199999"),
                task(402, "httpboce", "method", "post", "md5", md5, "headInfo", "{}",
                "url", server.baseUrl() + "/files/probe.bin", "rangeStart", "100", "rangeEnd", "199999"));
        for (int id : new int[]{401, 402}) {
            String report = report(events, "httpboce", id);
            assertEquals("0", field(report, "event_code"));
            // 206 here is the HTTP Partial Content status for the ranged GET and POST.
            assertEquals("206", field(report, "dst_httpcode"));
            assertEquals("199900", field(report, "dst_filesize"));
            assertEquals(md5, field(report, "dst_md5"));
        }

        // a probe of a server that is not there fails, by GET and by POST
        int closed;
        // Binding port 0 gets a free port, and leaving the try closes the socket, so nothing is
        // listening there when 403 and 404 run.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        events = run(task(403, "httpboce", "method", "get", "md5", md5, "headInfo", "{}",
                "url", "http://localhost:" + closed + "/files/probe.bin", "rangeStart", "100", "rangeEnd", "199999"),
                task(404, "httpboce", "method", "post", "md5", md5, "headInfo", "{}",
                "url", "http://localhost:" + closed + "/files/probe.bin", "rangeStart", "100", "rangeEnd", "199999"));
        for (int id : new int[]{403, 404}) {
            // These failed probes report event_code 206, the same number the successful probes
            // give as dst_httpcode, so the two fields must not be mixed up.
            assertEquals("206", field(report(events, "httpboce", id), "event_code"));
        }
    }

    @Test
    public void signalReachesTheGameCallbackAndItsAnswerIsReported() throws Exception {
        List<String> got = new ArrayList<>();
        tool.registerCallback(new ITransceiverCallback() {
            @Override
            public int notifySystemInfo(String info) {
                got.add(info);
                // Returning 7 makes the callback's answer easy to tell apart in signal_result.
                return 7;
            }
        });
        String report = report(run(task(501, "signal", "signal", "reload")), "signal", 501);
        // The signal reaches the game wrapped as a JSON object under the key signalpipe.
        assertEquals(Collections.singletonList("{\"signalpipe\":\"reload\"}"), got);
        assertEquals("7", field(report, "signal_result"));
        assertEquals("0", field(report, "event_code"));
    }

    @Test
    public void logModeSignalsSwitchVerboseLoggingOnAcrossInitsAndOff() throws Exception {
        // The flag file lives under the external files dir, and the signals below create and
        // remove it.
        File flag = new File(FileUtil.getExFileDir(app), "ENQSDK/vmpdebug.log");
        run(task(511, "signal", "signal", "D00QPGxYAdSXy67zRwv"));
        assertTrue(flag.isFile());
        // a later start (a new process) finds the flag the signal left
        LogUtil.closeAllLogMode();
        tool.initTransceiver("openid-1", "", "localhost:" + server.port(), app, SceneID.MAIN_UI.getSceneID());
        LogUtil.v("TransceiverTest", "verbose");
        // Exactly one line under this tag shows that LogUtil.v logged once the flag was read back
        // at init.
        assertEquals(1, ShadowLog.getLogsForTag("TransceiverTest").size());

        run(task(512, "signal", "signal", "D99QmaNDQhsfTUJMkWj"));
        assertFalse(flag.exists());
        LogUtil.v("TransceiverTest", "quiet");
        // The count stays at 1 because, after the second signal, the "quiet" line is not logged.
        assertEquals(1, ShadowLog.getLogsForTag("TransceiverTest").size());
    }

    @Test
    public void logUploadsZipTheFilesToTheCosStore() throws Exception {
        File logs = new File(FileUtil.getExFileDir(app), "logs");
        write(new File(logs, "a.log"), "alpha", 0);
        for (String name : new String[]{"x", "y", "z"}) {
            // The age is name.charAt(0) - 'z', which gives x -2 s, y -1 s and z 0 s, so z is the
            // newest and y is next.
            write(new File(logs, "v2/" + name + ".log"), name + name, name.charAt(0) - 'z');
        }
        List<String> events = run(
                logTask(601, "log", "logs/a.log", "a.zip"),
                logTask(602, "log_v2", "logs/v2", "v2", "maxFileNum", "2"),
                logTask(603, "log", "logs/missing.log", "m.zip"));

        String single = report(events, "log", 601);
        assertEquals("0", field(single, "event_code"));
        // filesize 5 is the byte length of "alpha".
        assertEquals("5", field(single, "filesize"));
        assertEquals(Arrays.asList("a.log", "alpha"), unzip(task.stored("a.zip")));
        // log_v2: the two newest files, together, under the first auth code
        assertEquals(Arrays.asList("z.log", "zz", "y.log", "yy"), unzip(task.stored("v2_1")));
        // A log path that does not exist reports 804.
        assertEquals("804", field(report(events, "log", 603), "event_code"));
    }

    @Test
    public void logUploadsOfAPatternOrABusyFolderTakeTheNewestFiles() throws Exception {
        File logs = new File(FileUtil.getExFileDir(app), "logs/p");
        for (String name : new String[]{"b", "d", "a", "e", "c"}) {
            // The ages are b -24, d -22, a -25, e -21 and c -23, so e and d are the two newest
            // .log files; f.txt is newer still but does not match the pattern.
            write(new File(logs, name + ".log"), name, name.charAt(0) - 'z');
        }
        write(new File(logs, "f.txt"), "f", 0);
        // a hundred files, written within three seconds
        File busy = new File(FileUtil.getExFileDir(app), "logs/busy");
        busy.mkdirs();
        // now is rounded down to a whole second, so i % 3 gives three distinct times, and the
        // newest files are those with i divisible by 3.
        long now = System.currentTimeMillis() / 1000 * 1000;
        for (int i = 0; i < 100; i++) {
            File file = new File(busy, i + ".log");
            Files.write(file.toPath(), String.valueOf(i).getBytes(StandardCharsets.UTF_8));
            file.setLastModified(now - i % 3 * 1000L);
        }
        List<String> events = run(
                logTask(611, "log", "logs/p/.*\\.log", "p", "authCodes", ";;p1;;p2", "maxFileNum", "2"),
                logTask(612, "log", "logs/busy", "busy", "authCodes", ";;b1", "maxFileNum", "1"));

        assertEquals("0", field(report(events, "log", 611), "event_code"));
        // With two auth codes, p1 and p2, each newest file goes alone to its own key: e to p_1 and
        // d to p_2.
        assertEquals(Arrays.asList("e.log", "e"), unzip(task.stored("p_1")));
        assertEquals(Arrays.asList("d.log", "d"), unzip(task.stored("p_2")));
        assertEquals("0", field(report(events, "log", 612), "event_code"));
        // Files that share the newest time can be chosen in any order, so the check asks only that
        // the chosen file's number be a multiple of 3.
        assertEquals(0, Integer.parseInt(unzip(task.stored("busy_1")).get(1)) % 3);
    }

    @Test
    public void retriedTasksRunAtMostThreeTimesAndUnreleasedTypesFailOnce() throws Exception {
        File logs = new File(FileUtil.getExFileDir(app), "logs");
        write(new File(logs, "r.log"), "retry", 0);
        // Two store failures followed by a success fit within three attempts, so task 701
        // succeeds; three failures in 702 use up every attempt and give 700 with nothing stored.
        task.cosOutage(2);
        assertEquals("0", field(report(run(logTask(701, "log", "logs/r.log", "r1.zip")), "log", 701), "event_code"));
        assertNotNull(task.stored("r1.zip"));

        task.cosOutage(3);
        assertEquals("700", field(report(run(logTask(702, "log", "logs/r.log", "r2.zip")), "log", 702), "event_code"));
        assertNull(task.stored("r2.zip"));

        tm.getControlConfig().getReleaseTaskFuncList().remove("boce");
        List<String> events = run(task(703, "boce", "method", "TCP", "host", "localhost", "port", String.valueOf(task.tcpEchoPort())));
        // boce is put back before the asserts, so later tests find it released even if an assert
        // here fails.
        tm.getControlConfig().getReleaseTaskFuncList().add("boce");
        // A task of a type not released reports once, with event_code 103, and is not retried.
        assertEquals(1, events.stream().filter(e -> e.contains(" ENQ_boce {") && "703".equals(field(e, "taskid"))).count());
        assertEquals("103", field(report(events, "boce", 703), "event_code"));
    }

    @Test
    public void pingTracertAndSyslogReportTheirResults() throws Exception {
        List<String> events = run(task(801, "ping", "host", "127.0.0.1", "count", "3", "interval", "10"),
                task(802, "tracert", "host", "localhost", "count", "1"),
                task(803, "syslog"));

        String ping = report(events, "ping", 801);
        assertEquals("0", field(ping, "event_code"));
        assertEquals("3", field(ping, "rece_pkg"));
        assertEquals("0", field(ping, "pkg_loss_rate"));
        // The loopback answers every ping, so the loss rate is 0 and max_rtt can't be below
        // min_rtt.
        assertTrue(Float.parseFloat(field(ping, "max_rtt")) >= Float.parseFloat(field(ping, "min_rtt")));
        String tracert = report(events, "tracert", 802);
        assertEquals("1", field(tracert, "hop_num"));
        assertEquals("true", field(tracert, "reached"));
        String syslog = report(events, "syslog", 803);
        assertEquals("0", field(syslog, "event_code"));
        assertNotNull(field(syslog, "network_type"));
    }

    @Test
    public void stopEndsTheWorkerAndTheNetworkListener() throws Exception {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // 100 pings 200 ms apart would keep the worker busy for about 20 s, far past the 5000 ms
        // the stop is given.
        task.serve(task(901, "ping", "host", "127.0.0.1", "count", "100", "interval", "200"));
        tm.lastQueryTaskCloudTime -= 10000;
        tool.startTransceiver();
        assertTrue(shadowOf(app).hasReceiverForIntent(change));
        // The one-second sleep lets the worker begin the long ping before stop is called.
        Thread.sleep(1000);

        long stop = System.currentTimeMillis();
        tool.stopTransceiver();
        NewProcess.awaitWorker();
        assertTrue(System.currentTimeMillis() - stop < 5000);
        // The connectivity receiver, registered while the cycle runs, must be unregistered by
        // stop.
        assertFalse(shadowOf(app).hasReceiverForIntent(change));
    }

    @Test
    public void aPingMonitorThatRunsOutReleasesTheNetworkListener() throws Exception {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        PingMonitor monitor = new PingMonitor();
        // startMonitor returns 0 here, and a monitor that runs out must unregister the receiver by
        // itself.
        assertEquals(0, monitor.startMonitor("127.0.0.1", 0, 200, "", null));
        assertTrue(shadowOf(app).hasReceiverForIntent(change));
        // a duration of 0 s runs out within the next second
        Thread.sleep(2500);
        assertFalse(shadowOf(app).hasReceiverForIntent(change));
    }

    /** A task cycle, as startTransceiver runs one once the query interval has passed: its events. */
    private List<String> run(JSONObject... tasks) throws Exception {
        int mark = TDataMaster.getInstance().events().size();
        task.serve(tasks);
        // Moving lastQueryTaskCloudTime back 10000 ms makes the query interval count as passed, so
        // startTransceiver queries the server now instead of skipping the cycle.
        tm.lastQueryTaskCloudTime -= 10000;
        tool.startTransceiver();
        NewProcess.awaitWorker();
        return since(mark);
    }

    private static List<String> since(int mark) {
        List<String> events = TDataMaster.getInstance().events();
        // The result is a view of TDataMaster's list, from mark to its size at the time of the
        // call.
        return events.subList(mark, events.size());
    }

    private static JSONObject task(long id, String name, String... msg) throws Exception {
        JSONObject m = new JSONObject().put("type", name);
        for (int i = 0; i < msg.length; i += 2) {
            m.put(msg[i], msg[i + 1]);
        }
        return new JSONObject().put("taskID", id).put("name", name).put("msg", m);
    }

    private JSONObject logTask(long id, String name, String path, String dest, String... more) throws Exception {
        // Every log task gets its own auth code, sign-id, as the first entry in authCodes, plus a
        // bucket URL on cosPort.
        JSONObject t = task(id, name, "logPath", path, "destName", dest, "authCode", "sign-" + id, "authCodes", ";;sign-" + id,
                "method", "cos-put", "url", "transceivertool-1250000000.cos.ap-stub.stub.test:" + task.cosPort());
        for (int i = 0; i < more.length; i += 2) {
            // Extra pairs are written after the defaults, so a key such as authCodes in task 611
            // replaces the default value.
            t.getJSONObject("msg").put(more[i], more[i + 1]);
        }
        return t;
    }

    /** The event of the type (and task id, unless negative), or null. */
    private static String report(List<String> events, String type, long id) {
        for (String event : events) {
            // Matching " ENQ_" + type + " {" keeps "log" from matching ENQ_log_v2. A negative id
            // returns the first event of that type.
            if (event.contains(" ENQ_" + type + " {") && (id < 0 || String.valueOf(id).equals(field(event, "taskid")))) {
                return event;
            }
        }
        return null;
    }

    private static String field(String event, String key) {
        // A key preceded by "{" or a space takes the shortest value up to the next ", word=" or
        // the trailing "} (real time)"; in "... {taskid=201, event_code=0} (real time)",
        // event_code gives "0". String.valueOf turns a null event into "null", so no match is
        // found and null comes back.
        Matcher m = Pattern.compile("[{ ]" + key + "=(.*?)(, \\w+=|} \\(real time\\)$)").matcher(String.valueOf(event));
        return m.find() ? m.group(1) : null;
    }

    private static void write(File file, String text, int ageSeconds) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // ageSeconds is added to the current time, so a negative age makes a file older; 0 makes
        // it the newest of its batch.
        file.setLastModified(System.currentTimeMillis() + ageSeconds * 1000L);
    }

    /** Entry names and texts, in order. */
    private static List<String> unzip(byte[] zip) throws Exception {
        List<String> out = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                in.transferTo(text);
                out.add(entry.getName());
                // Names and texts alternate, so get(1) is the text of the first entry.
                out.add(text.toString("UTF-8"));
            }
        }
        return out;
    }
}
