package stubserver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in, not part of the product: the Wi-Fi router (a device) whose acceleration service the
 * game-performance SDK's RouterConnector (com.belmeno.mgpa.l) talks to, on a loopback port that
 * the run's gateway address and the cloud config's port list lead to. One JSON object a line: a
 * handshake whose tuples each have an ip and a port is answered {"ret":0}, any other handshake
 * {"ret":1,"msg":...}; the other messages (heartbeat, tuples, report, command, payload, stop) are
 * taken unanswered. Each message is kept as "type" or "type data" (received()).
 */
public final class WifiRouter {

    private static final String TAG = "WifiRouter";
    private final ServerSocket server;
    private final List<String> received = new ArrayList<>();

    private WifiRouter(ServerSocket server) {
        this.server = server;
    }

    /** Listens on 127.0.0.1:port (0: a free port). */
    public static WifiRouter start(int port) throws Exception {
        final WifiRouter router = new WifiRouter(new ServerSocket(port, 8, InetAddress.getLoopbackAddress()));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                router.accept();
            }
        }, "WifiRouter");
        acceptor.setDaemon(true);
        acceptor.start();
        return router;
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        try {
            server.close();
        } catch (Exception ignore) {
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket link = server.accept();
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(link);
                    }
                }, "WifiRouter-link");
                reader.setDaemon(true);
                reader.start();
            } catch (Exception closed) {
                return;
            }
        }
    }

    private void serve(Socket link) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = link.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject message = new JSONObject(line);
                String type = message.optString("type");
                String data = "handshake".equals(type) || "tuples".equals(type)
                        ? String.valueOf(message.optJSONArray("tuples")) : message.optString("data", null);
                take(data == null ? type : type + " " + data);
                if ("handshake".equals(type)) {
                    String refusal = refusal(message.optJSONArray("tuples"));
                    JSONObject answer = new JSONObject().put("ret", refusal == null ? 0 : 1).putOpt("msg", refusal);
                    out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } else if ("stop".equals(type)) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "link ended: " + e.getMessage());
        } finally {
            try {
                link.close();
            } catch (Exception ignore) {
            }
        }
    }

    private static String refusal(JSONArray tuples) {
        if (tuples == null || tuples.length() == 0) {
            return "no tuples";
        }
        for (int i = 0; i < tuples.length(); i++) {
            JSONObject tuple = tuples.optJSONObject(i);
            if (tuple == null || tuple.optString("ip").isEmpty() || tuple.optInt("port") <= 0) {
                return "bad tuple: " + tuples.opt(i);
            }
        }
        return null;
    }

    private synchronized void take(String message) {
        received.add(message);
        Log.i(TAG, message);
    }
}
