/*
 * Sends a POST over HttpURLConnection and returns the response body as UTF-8 text; postForm builds
 * a form-encoded body and then goes through post. Calls block the calling thread for up to the
 * connect and read timeouts, so they belong on a worker thread. The connection is disconnected in
 * every case, including when an exception is thrown.
 */
package com.belmeno.mgpa.toolkit.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Blocking HTTP(S) POSTs; a status other than 2xx, like any network failure, throws IOException.
 */
public class HttpsUtil {
    /**
     * Milliseconds to wait for the connection to open; READ_TIMEOUT is the wait for data once
     * connected, 15 seconds.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 15 * 1000;

    public static String post(String url, String body, HashMap<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            // setDoOutput has to be set before getOutputStream, or writing the body fails.
            conn.setDoOutput(true);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // A null body posts zero bytes rather than the text null.
            byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // The body is written and its stream closed before getResponseCode, which completes
            // the request and waits for the status.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            int code = conn.getResponseCode();
            // Only 2xx counts as success: 204 returns an empty string, while 301 or 500 throws
            // with the status and the url in the message.
            if (code < 200 || code >= 300) {
                throw new IOException("http status " + code + " from " + url);
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    response.write(buffer, 0, n);
                }
            }
            // The body is decoded once, after all chunks have arrived, so multi-byte UTF-8
            // characters that were split between reads stay intact.
            return response.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** Posts the parameters URL-encoded as application/x-www-form-urlencoded. */
    public static String postForm(String url, HashMap<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Both key and value are URL-encoded, so a=1 and b=x y give a=1&b=x+y. A null
                // value is sent as the text null, and entries follow the HashMap's order, which is
                // not fixed.
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return post(url, body.toString(), headers);
    }
}
