package stubserver;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in, not part of the product: the network-diagnostics SDK's (com.belmeno.tgpatask) task
 * server, which commands the devices, and the targets and store its commands use. On a
 * {@link StubServer} it answers:
 * <ul>
 * <li>/cloudctrl/cloud_ctrl: a form POST naming sdk_type=task and its package gets the cloud
 * control given with {@link #cloudConfig} ({"ret":0,"data":{"switch":..,"config":..}});</li>
 * <li>/enq/probe_server: a task request (JSON with appid, openid or xid, scene) gets the tasks
 * given with {@link #serve}, each handed out once, and the address it came from
 * ({"code":0,"message":"ok","ip":..,"task":[..]});</li>
 * <li>/enq/getip: the address the request came from; /enq/probe_redis?domain=&lt;Base64 name&gt;:
 * the address of the resolver that asked for the name, which on this machine is the caller's;</li>
 * <li>/task/report_data: an event with an RSA-1024 encrypted key and AES-encrypted data is taken
 * ({"code":0}), anything else refused with its reason;</li>
 * <li>/enq/custompipe: a custom-pipe request (JSON with cmdId, appid, openid or xid); cmdId 0x01
 * asks the operator of the address "cip" (the caller's when empty), which this machine knows only
 * for its own kinds of address (loopback, private, link-local), anything else is refused;</li>
 * <li>/enq/getfiletoken and /task/getfiletoken: a file's name, size and md5 get the COS host and
 * path to PUT it to (the second as a URL) and its auth code;</li>
 * <li>/task/query_tapd_option and /task/query_tapd_template: an encrypted request (as for
 * /task/report_data) gets the TAPD options or templates given with {@link #tapd};</li>
 * <li>/enq/startQos (ips, qosType, the token unless cmcc4G, the duration in exterData) makes one
 * QoS instance per ip; /enq/queryQos and /enq/stopQos look up and end instances
 * ({@link #qosInstances}); /qos-api/getToken?appid= (the QoS token URL that the cloud control
 * names) gets a fresh token for the appid.</li>
 * </ul>
 * The COS store of log uploads is a second HTTPS server ({@link #cosPort}): a PUT with an
 * Authorization (the upload's sign) stores its body under its path name ({@link #stored}),
 * 403 without one; {@link #cosOutage} drops the next PUTs unanswered, as a store that is down
 * would. The probe targets are a TCP and a UDP echo on loopback ({@link #tcpEchoPort},
 * {@link #udpEchoPort}), which send back what they get; each request and payload is kept. The
 * network measurements (local.NetworkInfo) probe fixed ports of their target, which are taken on
 * loopback when free (else an earlier TaskServer of the run holds them): a UDP echo on 40000, a
 * rate server on 41000 (a datagram asking size and duration, both big-endian shorts, gets datagrams
 * of that size for that many ms) and an HTTP /testdownload on 42000 that streams until the reader
 * stops.
 */
public final class TaskServer {

    private static final String TAG = "TaskServer";
    private JSONObject cloudConfig = null;
    private final List<JSONObject> tasks = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final Map<String, byte[]> stored = new HashMap<>();
    private final List<byte[]> echoed = new ArrayList<>();
    private int cosOutage = 0;
    private final Map<String, String> qos = new HashMap<>();
    private JSONObject tapdOptions = null;
    private JSONArray tapdTemplates = null;
    private final StubServer cos;
    private final ServerSocket tcpEcho;
    private final DatagramSocket udpEcho;

    private TaskServer(StubServer cos) throws IOException {
        this.cos = cos;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcpEcho = new ServerSocket(0, 50, loopback);
        udpEcho = new DatagramSocket(new InetSocketAddress(loopback, 0));
        daemon(this::tcpEchoLoop);
        daemon(() -> udpEchoLoop(udpEcho));
        try {
            DatagramSocket delay = new DatagramSocket(new InetSocketAddress(loopback, 40000));
            DatagramSocket rate = new DatagramSocket(new InetSocketAddress(loopback, 41000));
            StubServer.start(false, 42000).handle("/testdownload", TaskServer::download);
            daemon(() -> udpEchoLoop(delay));
            daemon(() -> rateLoop(rate));
        } catch (IOException heldByAnEarlierOne) {
            Log.i(TAG, "probe ports 40000-42000 taken: " + heldByAnEarlierOne);
        }
    }

    public static TaskServer on(StubServer server) throws IOException {
        TaskServer task = new TaskServer(StubServer.start(true, 0));
        server.handle("/cloudctrl/cloud_ctrl", task::cloudCtrl);
        server.handle("/enq/probe_server", task::probeServer);
        server.handle("/enq/getip", ex -> task.answer(ex, "/enq/getip", 200, ex.getRemoteAddress().getAddress().getHostAddress()));
        server.handle("/enq/probe_redis", task::probeRedis);
        server.handle("/task/report_data", task::reportData);
        server.handle("/enq/custompipe", task::customPipe);
        server.handle("/enq/getfiletoken", ex -> task.fileToken(ex, ""));
        server.handle("/task/getfiletoken", ex -> task.fileToken(ex, "https://"));
        server.handle("/task/query_tapd_option", task::tapdQuery);
        server.handle("/task/query_tapd_template", task::tapdQuery);
        server.handle("/enq/startQos", task::startQos);
        server.handle("/enq/queryQos", task::qosInstances);
        server.handle("/enq/stopQos", task::qosInstances);
        server.handle("/qos-api/getToken", task::qosToken);
        task.cos.handle("/", task::cosPut);
        return task;
    }

    /** What /cloudctrl/cloud_ctrl answers: {"switch":{..},"config":{..}}. */
    public synchronized void cloudConfig(JSONObject switchAndConfig) {
        cloudConfig = switchAndConfig;
    }

    /** Tasks for the next task requests ({"taskID":..,"name":..,"msg":{..}}), each handed out once. */
    public synchronized void serve(JSONObject... task) {
        tasks.addAll(Arrays.asList(task));
    }

    /** "path body" of each request taken, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Names of the events /task/report_data took. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    public synchronized byte[] stored(String name) {
        return stored.get(name);
    }

    /** The payloads the TCP echo got, oldest first. */
    public synchronized List<byte[]> echoed() {
        return new ArrayList<>(echoed);
    }

    /** What the TAPD queries answer: the options and the bug templates. */
    public synchronized void tapd(JSONObject options, JSONArray templates) {
        tapdOptions = options;
        tapdTemplates = templates;
    }

    /** The QoS instances in force: instance id to ip. */
    public synchronized Map<String, String> qosInstances() {
        return new HashMap<>(qos);
    }

    /** The next n PUTs to the COS store get no answer (the connection is closed). */
    public synchronized void cosOutage(int n) {
        cosOutage = n;
    }

    public int cosPort() {
        return cos.port();
    }

    public int tcpEchoPort() {
        return tcpEcho.getLocalPort();
    }

    public int udpEchoPort() {
        return udpEcho.getLocalPort();
    }

    public void stop() throws IOException {
        cos.stop();
        tcpEcho.close();
        udpEcho.close();
    }

    private void cloudCtrl(HttpExchange ex) throws IOException {
        String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject answer = new JSONObject();
        try {
            synchronized (this) {
                if (!"task".equals(form.get("sdk_type")) || form.get("pkg_name") == null || form.get("pkg_name").isEmpty()) {
                    answer.put("ret", 1).put("msg", "not a task sdk request");
                } else if (cloudConfig == null) {
                    answer.put("ret", 1).put("msg", "no cloud control for " + form.get("pkg_name"));
                } else {
                    answer.put("ret", 0).put("data", cloudConfig);
                }
            }
        } catch (Exception ignore) {
        }
        answer(ex, "/cloudctrl/cloud_ctrl " + body, 200, answer.toString());
    }

    private void probeServer(HttpExchange ex) throws IOException {
        String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject();
        try {
            JSONObject req = new JSONObject(body);
            if (req.optString("appid").isEmpty() || (req.optString("openid").isEmpty() && req.optString("xid").isEmpty())) {
                answer.put("code", 1).put("message", "no appid or user").put("ip", "").put("task", new JSONArray());
            } else {
                JSONArray list = new JSONArray();
                synchronized (this) {
                    for (JSONObject task : tasks) {
                        list.put(task);
                    }
                    tasks.clear();
                }
                answer.put("code", 0).put("message", "ok")
                        .put("ip", ex.getRemoteAddress().getAddress().getHostAddress()).put("task", list);
            }
        } catch (Exception e) {
            StubServer.reply(ex, 400, new byte[0]);
            return;
        }
        answer(ex, "/enq/probe_server " + body, 200, answer.toString());
    }

    private void probeRedis(HttpExchange ex) throws IOException {
        String query = String.valueOf(ex.getRequestURI().getRawQuery());
        String domain = "";
        try {
            domain = new String(Base64.getDecoder().decode(URLDecoder.decode(query.replaceFirst("^domain=", ""), "UTF-8")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignore) {
        }
        if (!query.startsWith("domain=") || domain.isEmpty()) {
            answer(ex, "/enq/probe_redis " + query, 400, "");
        } else {
            answer(ex, "/enq/probe_redis " + domain, 200, ex.getRemoteAddress().getAddress().getHostAddress());
        }
    }

    private void reportData(HttpExchange ex) throws IOException {
        String reason;
        String event = null;
        try {
            JSONObject request = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            event = request.optString("event_name");
            reason = event.isEmpty() ? "no event_name" : encryptionFault(request);
        } catch (Exception e) {
            reason = "bad request: " + e.getMessage();
        }
        if (reason == null) {
            synchronized (this) {
                events.add(event);
            }
        }
        answer(ex, "/task/report_data " + event, 200, reason == null ? "{\"code\":0}"
                : new JSONObject(Map.of("code", 1, "message", reason)).toString());
    }

    /** Why the RSA-1024 encrypted key or the AES-encrypted data of a request is not whole, or null. */
    private static String encryptionFault(JSONObject request) {
        if (Base64.getDecoder().decode(request.optString("encrypted_key")).length != 128) {
            return "encrypted_key is not one RSA-1024 block";
        }
        int n = Base64.getDecoder().decode(request.optString("event_data")).length;
        return n > 0 && n % 16 == 0 ? null : "event_data is not whole AES blocks";
    }

    private void customPipe(HttpExchange ex) throws IOException {
        String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject();
        try {
            JSONObject req = new JSONObject(body);
            String cmdId = req.optString("cmdId");
            if (req.optString("appid").isEmpty() || (req.optString("openid").isEmpty() && req.optString("xid").isEmpty())) {
                answer.put("code", 1).put("message", "no appid or user");
            } else if (!"0x01".equals(cmdId)) {
                answer.put("code", 1).put("message", "unknown cmdId " + cmdId);
            } else {
                String cip = req.optString("cip");
                InetAddress ip = cip.isEmpty() ? ex.getRemoteAddress().getAddress() : InetAddress.getByName(cip);
                String operator = ip.isLoopbackAddress() ? "loopback" : ip.isSiteLocalAddress() ? "private network"
                        : ip.isLinkLocalAddress() ? "link-local" : null;
                answer.put("code", operator == null ? 1 : 0).put("message", operator == null ? "no operator data" : "success")
                        .put("ip", ip.getHostAddress()).put("operator", operator == null ? "" : operator);
            }
        } catch (Exception e) {
            StubServer.reply(ex, 400, new byte[0]);
            return;
        }
        answer(ex, "/enq/custompipe " + body, 200, answer.toString());
    }

    /** The COS host and path (after scheme) where the named file is to be PUT, and its auth code. */
    private void fileToken(HttpExchange ex, String scheme) throws IOException {
        String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject();
        try {
            JSONObject req = new JSONObject(body);
            String name = new File(req.optString("filename")).getName();
            String md5 = req.optString("md5");
            if (name.isEmpty() || !md5.matches("[0-9a-f]{32}") || req.optLong("filesize", -1) < 0) {
                answer.put("code", 1).put("errmsg", "no file name, size or md5");
            } else {
                answer.put("code", 0).put("errmsg", "ok").put("data", new JSONObject().put("authCodes", "sign-" + md5)
                        .put("cosHost", scheme + "localhost:" + cos.port() + "/" + (name.endsWith(".zip") ? name : name + ".zip")));
            }
        } catch (Exception e) {
            StubServer.reply(ex, 400, new byte[0]);
            return;
        }
        answer(ex, ex.getRequestURI().getPath() + " " + body, 200, answer.toString());
    }

    private void tapdQuery(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        String appid;
        try {
            JSONObject req = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            appid = req.optString("appid");
            String fault = encryptionFault(req);
            Object data;
            synchronized (this) {
                data = path.endsWith("option") ? tapdOptions : tapdTemplates;
            }
            if (fault != null || data == null) {
                answer.put("code", 1).put("message", fault != null ? fault : "no TAPD data for " + appid);
            } else {
                answer.put("code", 0).put("data", data.toString());
            }
        } catch (Exception e) {
            StubServer.reply(ex, 400, new byte[0]);
            return;
        }
        answer(ex, path + " " + appid, 200, answer.toString());
    }

    private void startQos(HttpExchange ex) throws IOException {
        String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject();
        try {
            JSONObject req = new JSONObject(body);
            JSONArray ips = req.optJSONArray("ip");
            String type = req.optString("qosType");
            if (ips == null || ips.length() == 0 || type.isEmpty()) {
                answer.put("code", 1).put("message", "no ip or qosType");
            } else if (!"cmcc4G".equals(type) && req.optString("ctccToken").isEmpty()) {
                answer.put("code", 1).put("message", "no token for " + type);
            } else {
                int duration = 3600;
                try {
                    duration = Integer.parseInt(req.getJSONArray("exterData").getString(0));
                } catch (Exception none) {
                }
                JSONObject instances = new JSONObject();
                synchronized (this) {
                    for (int i = 0; i < ips.length(); i++) {
                        String id = "qos-" + UUID.randomUUID();
                        qos.put(id, ips.getString(i));
                        instances.put(ips.getString(i), id);
                    }
                }
                answer.put("code", 0).put("data", new JSONObject().put("uuid", UUID.randomUUID().toString()).put("tag", type)
                        .put("qosDuration", duration).put("monitorDuration", duration).put("monitorFreq", 1000)
                        .put("isOpenPingMonitor", false).put("referIp", new JSONArray()).put("qosIpInstanceIdMap", instances));
            }
        } catch (Exception e) {
            StubServer.reply(ex, 400, new byte[0]);
            return;
        }
        answer(ex, "/enq/startQos " + body, 200, answer.toString());
    }

    /** /enq/queryQos and /enq/stopQos: each named instance is looked up (or ended): "success" if in force. */
    private void qosInstances(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject();
        try {
            JSONArray ids = new JSONObject(body).getJSONArray("instanceId");
            JSONObject data = new JSONObject();
            boolean all = true;
            synchronized (this) {
                for (int i = 0; i < ids.length(); i++) {
                    boolean known = path.endsWith("stopQos") ? qos.remove(ids.getString(i)) != null : qos.containsKey(ids.getString(i));
                    data.put(ids.getString(i), known ? "success" : "not found");
                    all &= known;
                }
            }
            answer.put("code", all ? 0 : 1).put("data", data);
        } catch (Exception e) {
            StubServer.reply(ex, 400, new byte[0]);
            return;
        }
        answer(ex, path + " " + body, 200, answer.toString());
    }

    private void qosToken(HttpExchange ex) throws IOException {
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String appid = query.startsWith("appid=") ? query.substring(6) : "";
        String answer = appid.isEmpty() ? "{\"code\":1,\"message\":\"no appid\"}"
                : "{\"result\":\"" + appid + "-" + UUID.randomUUID() + "\"}";
        answer(ex, "/qos-api/getToken " + query, 200, answer);
    }

    /** Generated bytes until the reader stops reading (at most 256 MB). */
    private static void download(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(200, 0);
        byte[] chunk = new byte[65536];
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < 4096; i++) {
                out.write(chunk);
            }
        } catch (IOException readerGone) {
        }
    }

    private void cosPut(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        String sign = ex.getRequestHeaders().getFirst("Authorization");
        byte[] body = StubServer.body(ex);
        int code;
        synchronized (this) {
            if (cosOutage > 0) {
                cosOutage--;
                requests.add("COS " + ex.getRequestMethod() + " " + name + " dropped");
                ex.close();
                return;
            }
        }
        if (!"PUT".equals(ex.getRequestMethod())) {
            code = 405;
        } else if (sign == null || sign.isEmpty() || name.isEmpty()) {
            code = 403;
        } else {
            synchronized (this) {
                stored.put(name, body);
            }
            code = 200;
        }
        answer(ex, "COS " + ex.getRequestMethod() + " " + name + " " + body.length + " bytes", code, "");
    }

    private void answer(HttpExchange ex, String request, int code, String body) throws IOException {
        synchronized (this) {
            requests.add(request);
        }
        Log.i(TAG, request + " -> " + code + " " + body);
        StubServer.reply(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private void tcpEchoLoop() {
        while (!tcpEcho.isClosed()) {
            try {
                Socket client = tcpEcho.accept();
                daemon(() -> {
                    try (Socket c = client; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
                        byte[] buffer = new byte[2048];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            synchronized (this) {
                                echoed.add(Arrays.copyOf(buffer, n));
                            }
                            out.write(buffer, 0, n);
                        }
                    } catch (IOException ignore) {
                    }
                });
            } catch (IOException ignore) {
            }
        }
    }

    private static void udpEchoLoop(DatagramSocket echo) {
        byte[] buffer = new byte[2048];
        while (!echo.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                echo.receive(packet);
                echo.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException ignore) {
            }
        }
    }

    private static void rateLoop(DatagramSocket rate) {
        byte[] buffer = new byte[2048];
        while (!rate.isClosed()) {
            try {
                DatagramPacket ask = new DatagramPacket(buffer, buffer.length);
                rate.receive(ask);
                int size = Math.min(((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff), 1400);
                long end = System.currentTimeMillis() + (((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff));
                while (System.currentTimeMillis() < end) {
                    rate.send(new DatagramPacket(new byte[size], size, ask.getSocketAddress()));
                    Thread.sleep(1);
                }
            } catch (IOException | InterruptedException ignore) {
            }
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, TAG);
        thread.setDaemon(true);
        thread.start();
    }
}
