package stubserver;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;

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
 * ({"code":0}), anything else refused with its reason.</li>
 * </ul>
 * The COS store of log uploads is a second HTTPS server ({@link #cosPort}): a PUT with an
 * Authorization (the upload's sign) stores its body under its path name ({@link #stored}),
 * 403 without one; {@link #cosOutage} drops the next PUTs unanswered, as a store that is down
 * would. The probe targets are a TCP and a UDP echo on loopback ({@link #tcpEchoPort},
 * {@link #udpEchoPort}), which send back what they get; each request and payload is kept.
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
    private final StubServer cos;
    private final ServerSocket tcpEcho;
    private final DatagramSocket udpEcho;

    private TaskServer(StubServer cos) throws IOException {
        this.cos = cos;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcpEcho = new ServerSocket(0, 50, loopback);
        udpEcho = new DatagramSocket(new InetSocketAddress(loopback, 0));
        daemon(this::tcpEchoLoop);
        daemon(this::udpEchoLoop);
    }

    public static TaskServer on(StubServer server) throws IOException {
        TaskServer task = new TaskServer(StubServer.start(true, 0));
        server.handle("/cloudctrl/cloud_ctrl", task::cloudCtrl);
        server.handle("/enq/probe_server", task::probeServer);
        server.handle("/enq/getip", ex -> task.answer(ex, "/enq/getip", 200, ex.getRemoteAddress().getAddress().getHostAddress()));
        server.handle("/enq/probe_redis", task::probeRedis);
        server.handle("/task/report_data", task::reportData);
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
            if (event.isEmpty()) {
                reason = "no event_name";
            } else if (Base64.getDecoder().decode(request.optString("encrypted_key")).length != 128) {
                reason = "encrypted_key is not one RSA-1024 block";
            } else {
                int n = Base64.getDecoder().decode(request.optString("event_data")).length;
                reason = n > 0 && n % 16 == 0 ? null : "event_data is not whole AES blocks";
            }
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

    private void udpEchoLoop() {
        byte[] buffer = new byte[2048];
        while (!udpEcho.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udpEcho.receive(packet);
                udpEcho.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException ignore) {
            }
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, TAG);
        thread.setDaemon(true);
        thread.start();
    }
}
