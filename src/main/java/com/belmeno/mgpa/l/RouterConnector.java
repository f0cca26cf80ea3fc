/*
 * Keeps at most one socket to the router, opened lazily by handshake and closed by disconnect.
 * handshake writes the settings and reads one reply line. handshake never sets the flag itself;
 * the caller marks the link with setHandshaked, and only after that do the unanswered messages go
 * out through the private send. Every public sender builds a typed JSON object with message. send
 * drops a message silently when there is no socket or the link is not marked, except for the stop
 * message that disconnect writes. Socket use is serialised on the instance lock.
 */
package com.belmeno.mgpa.l;

import com.belmeno.mgpa.toolkit.util.CloserUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The SDK's link to the Wi-Fi router's acceleration service: one TCP connection to the router's
 * port, one JSON object a line each way. The handshake carries the SDK's settings (config, report
 * domain and port) and the game's tuples and is answered {"ret":0} when taken; heartbeats, tuple
 * updates, reports, commands and payloads go out unanswered; stop ends the link.
 */
public class RouterConnector {
    private final String ip;
    private final int port;
    /**
     * Used in milliseconds both as the connect timeout and as the read timeout for the handshake
     * reply.
     */
    private final int timeout;
    private final String config;
    private final String reportDomain;
    private final int reportPort;
    /**
     * null until the first handshake, and null again after disconnect.
     */
    private Socket socket = null;
    private boolean handshaked = false;

    public RouterConnector(String ip, int port, int timeout, String config, String reportDomain, int reportPort) {
        this.ip = ip;
        this.port = port;
        this.timeout = timeout;
        this.config = config;
        this.reportDomain = reportDomain;
        this.reportPort = reportPort;
    }

    /** Whether the port takes a connection within timeout ms; the probe connection is closed. */
    public static boolean connect(String ip, int port, int timeout, boolean debug) {
        // A separate socket from the kept one, so probing never disturbs an open link.
        Socket probe = new Socket();
        try {
            probe.connect(new InetSocketAddress(ip, port), timeout);
            return true;
        } catch (Exception e) {
            if (debug) {
                LogUtil.debug("router probe %s:%d failed: %s", ip, port, e.getMessage());
            }
            return false;
        } finally {
            CloserUtil.close(probe);
        }
    }

    public synchronized boolean isHandshaked() {
        return handshaked;
    }

    public synchronized void setHandshaked(boolean handshaked) {
        this.handshaked = handshaked;
    }

    /** 0 when the router took the handshake, its ret when it refused, -1 when it could not be asked. */
    public synchronized int handshake(String tuplesJson) {
        try {
            // A repeated handshake reuses the open socket instead of connecting again.
            if (socket == null) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(ip, port), timeout);
                // Bounds the wait for the reply line; a router that does not answer in time throws
                // into the catch, which gives -1.
                socket.setSoTimeout(timeout);
            }
            JSONObject message = message("handshake");
            message.put("config", config);
            message.put("reportDomain", reportDomain);
            message.put("reportPort", reportPort);
            // tuplesJson must be an object holding a "tuples" array, e.g.
            // {"tuples":[{"ip":...,"port":5000}]}. Anything else throws and gives -1.
            message.put("tuples", new JSONObject(tuplesJson).getJSONArray("tuples"));
            // Written directly rather than through send, because the link is not yet marked
            // handshaked and send would drop the message.
            write(message);
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // A closed stream gives a null line and so -1. A reply such as {"ret":3} gives 3, and
            // {} gives -1.
            return answer == null ? -1 : new JSONObject(answer).optInt("ret", -1);
        } catch (Exception e) {
            LogUtil.error("router handshake with %s:%d failed: %s", ip, port, e.getMessage());
            return -1;
        }
    }

    public void heartbeat() {
        send(message("heartbeat"));
    }

    public void sendTuples(String tuplesJson) {
        try {
            // Bad tuples JSON is caught and logged here; on an unmarked link, send drops the
            // message without a log.
            send(message("tuples").put("tuples", new JSONObject(tuplesJson).getJSONArray("tuples")));
        } catch (Exception e) {
            LogUtil.error("router tuples not sent: %s", e.getMessage());
        }
    }

    public void send(String connId, String data) {
        try {
            send(message("report").put("connId", connId).put("data", data));
        } catch (Exception e) {
            LogUtil.error("router report not sent: %s", e.getMessage());
        }
    }

    public void sendCommand(String command) {
        try {
            send(message("command").put("data", command));
        } catch (Exception e) {
            LogUtil.error("router command not sent: %s", e.getMessage());
        }
    }

    public void sendPayload(String payload) {
        try {
            send(message("payload").put("data", payload));
        } catch (Exception e) {
            LogUtil.error("router payload not sent: %s", e.getMessage());
        }
    }

    /** Tells the router the link ends and closes it. */
    public synchronized void disconnect() {
        if (socket != null) {
            // Sent before closing. send lets "stop" through even when the link was never marked
            // handshaked, so the router is told the end of any socket that was opened.
            send(message("stop"));
            CloserUtil.close(socket);
            socket = null;
        }
        // Cleared even when there is no socket, so later messages stay dropped until the next
        // setHandshaked(true).
        handshaked = false;
    }

    private static JSONObject message(String type) {
        JSONObject message = new JSONObject();
        try {
            // The key is a literal, so put does not throw here; the catch only satisfies the
            // checked JSONException, and the message always carries its type.
            message.put("type", type);
        } catch (Exception ignore) {
        }
        return message;
    }

    /** Sent only on a handshaked link; a failure is logged. */
    private synchronized void send(JSONObject message) {
        // && binds tighter than ||. The message is dropped when there is no socket, or when the
        // link is unmarked and the type is not "stop".
        if (socket == null || !handshaked && !"stop".equals(message.optString("type"))) {
            return;
        }
        try {
            write(message);
        } catch (Exception e) {
            LogUtil.error("router %s not sent: %s", message.optString("type"), e.getMessage());
        }
    }

    private void write(JSONObject message) throws Exception {
        OutputStream out = socket.getOutputStream();
        // Writes one JSON object per line in UTF-8, ended by a newline, which matches how the
        // handshake reply is read as a line. flush pushes it out at once.
        out.write((message.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
