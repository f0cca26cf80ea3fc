package stubserver;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in, not part of the product: the game-performance SDK's (com.belmeno.mgpa) server. On a
 * {@link StubServer} it answers two endpoints of the SDK. /cloudctrl/vmp_cloud_ctrl: a POST naming
 * an app (pkg_name) gets the cloud config given for that app in this run ({@link #cloudConfig}) as
 * {"ret":0,"data":...}; an app without one, or a bad request, gets {"ret":1,"msg":...}.
 * The event report endpoint, /stat/log_report: a POST whose
 * JSON names its event and carries the RSA-encrypted AES key (one 1024-bit RSA block) and the
 * AES-encrypted data (whole 16-byte blocks), all Base64, is taken ({"ret":0}) and its event kept;
 * anything else is refused with its reason ({"ret":1,...}). The private key is not here, so the
 * data stays sealed. {@link #outage} makes the next requests fail with HTTP 503, as a server that
 * is down would.
 */
public final class MgpaServer {

    private static final String TAG = "MgpaServer";
    private final List<String> reports = new ArrayList<>();
    private final Map<String, JSONObject> configs = new HashMap<>();
    private int outage = 0;

    public static MgpaServer on(StubServer server) {
        MgpaServer mgpa = new MgpaServer();
        server.handle("/cloudctrl/vmp_cloud_ctrl", mgpa::cloudCtrl);
        server.handle("/stat/log_report", mgpa::report);
        return mgpa;
    }

    /** The cloud config ({"switch":{...},"config":{...}}) answered to the app named pkg. */
    public synchronized MgpaServer cloudConfig(String pkg, JSONObject config) {
        configs.put(pkg, config);
        return this;
    }

    /** The next n requests answer HTTP 503. */
    public synchronized void outage(int n) {
        outage = n;
    }

    /** Names of the events taken so far, oldest first. */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    private synchronized boolean down() {
        return outage > 0 && outage-- > 0;
    }

    private void cloudCtrl(HttpExchange ex) throws IOException {
        if (down()) {
            StubServer.reply(ex, 503, new byte[0]);
            return;
        }
        String pkg = null;
        JSONObject config = null;
        String reason;
        try {
            pkg = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8)).optString("pkg_name");
            synchronized (this) {
                config = configs.get(pkg);
            }
            reason = !"POST".equals(ex.getRequestMethod()) ? "not a POST"
                    : config == null ? "no cloud config for app: " + pkg : null;
        } catch (Exception e) {
            reason = "bad request: " + e.getMessage();
        }
        Log.i(TAG, "/cloudctrl/vmp_cloud_ctrl " + pkg + " -> " + (reason == null ? "config" : reason));
        StubServer.reply(ex, 200, answer(reason, config));
    }

    private void report(HttpExchange ex) throws IOException {
        if (down()) {
            StubServer.reply(ex, 503, new byte[0]);
            return;
        }
        String reason;
        String event = null;
        try {
            JSONObject request = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            event = request.optString("event_name");
            if (!"POST".equals(ex.getRequestMethod())) {
                reason = "not a POST";
            } else if (event.isEmpty()) {
                reason = "no event_name";
            } else if (Base64.getDecoder().decode(request.optString("encrypted_key")).length != 128) {
                reason = "encrypted_key is not one RSA-1024 block";
            } else {
                int n = Base64.getDecoder().decode(request.optString("encrypted_data")).length;
                reason = n > 0 && n % 16 == 0 ? null : "encrypted_data is not whole AES blocks";
            }
        } catch (Exception e) {
            reason = "bad request: " + e.getMessage();
        }
        if (reason == null) {
            synchronized (this) {
                reports.add(event);
            }
        }
        Log.i(TAG, "/stat/log_report " + event + " -> " + (reason == null ? "taken" : reason));
        StubServer.reply(ex, 200, answer(reason, null));
    }

    /** {"ret":0[,"data":data]} without a reason, else {"ret":1,"msg":reason}. */
    private static byte[] answer(String reason, JSONObject data) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("ret", reason == null ? 0 : 1);
            answer.putOpt("msg", reason);
            answer.putOpt("data", reason == null ? data : null);
        } catch (Exception ignore) {
        }
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }
}
