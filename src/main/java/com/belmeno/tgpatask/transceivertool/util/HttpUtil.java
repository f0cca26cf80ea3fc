/*
 * Sends one HTTP request per call through HttpURLConnection. get, post, postForm and postWithCode
 * all go through request, which opens the connection via open with the instance's timeouts and
 * writes an optional UTF-8 body. It then fills a map with the status and, only for 200, the body.
 * putFile streams a file the same way but returns just the status. Every connection is
 * disconnected in finally.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * One HTTP(S) client setting: connect and read timeouts in ms. Failures are logged and answered
 * with null (or code 0), never thrown.
 */
public class HttpUtil {
    private static final String TAG = "TGPATask";
    /**
     * Read by open on every request, so the setters affect later requests of this instance.
     */
    private int mConnectTimeout = 5000;
    private int mReadTimeout = 5000;

    public void setmConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public void setmReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    /**
     * The body of a 200 answer, else null.
     */
    public String get(String url) {
        // No body, so no Content-Type and no output stream.
        return request("GET", url, null, null).get("respData");
    }

    /**
     * POSTs a JSON body; the body of a 200 answer, else null.
     */
    public String post(String url, String data) {
        // Same as postWithCode, but the status code is dropped.
        return postWithCode(url, data).get("respData");
    }

    /**
     * POSTs an urlencoded form; the body of a 200 answer, else null.
     */
    public String postForm(String url, String form) {
        // The form is sent exactly as given; encoding its keys and values is left to the caller.
        return request("POST", url, "application/x-www-form-urlencoded", form).get("respData");
    }

    /**
     * POSTs a JSON body: "respData" holds the body of a 200 answer (else null), "httpCode" the
     * status ("0" when no answer came).
     */
    public HashMap<String, String> postWithCode(String url, String data) {
        return request("POST", url, "application/json", data);
    }

    /**
     * PUTs the file with the sign as its Authorization; returns the HTTP status, 0 when no answer
     * came.
     */
    public int putFile(String url, String sign, String localFile) {
        HttpURLConnection con = null;
        try {
            con = open(url, "PUT");
            con.setRequestProperty("Authorization", sign);
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setDoOutput(true);
            // Fixed-length mode avoids buffering the whole file. A missing file gives length 0,
            // then FileInputStream throws, so 0 is returned.
            con.setFixedLengthStreamingMode(new java.io.File(localFile).length());
            try (InputStream in = new FileInputStream(localFile); OutputStream out = con.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Any status is returned; the answer body is never read.
            return con.getResponseCode();
        } catch (Exception e) {
            LogUtil.e(TAG, String.format("put %s failed:%s", url, e.toString()));
            return 0;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Only configures the connection; it connects later, at getOutputStream or getResponseCode.
     */
    private HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(mConnectTimeout);
        con.setReadTimeout(mReadTimeout);
        con.setRequestMethod(method);
        con.setUseCaches(false);
        return con;
    }

    private HashMap<String, String> request(String method, String url, String contentType, String body) {
        HashMap<String, String> res = new HashMap<>();
        // Preset so that an exception at any step still returns code "0" and null data.
        res.put("httpCode", "0");
        res.put("respData", null);
        HttpURLConnection con = null;
        try {
            con = open(url, method);
            if (body != null) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                con.setRequestProperty("Content-Type", contentType);
                con.setDoOutput(true);
                // The length counts UTF-8 bytes, not characters: the text "é" is 1 character but 2
                // bytes.
                con.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(data);
                }
            }
            // Sends the request when no body was written, then waits for the answer within the
            // read timeout.
            int code = con.getResponseCode();
            res.put("httpCode", String.valueOf(code));
            // Only exactly 200 yields data: a 201 or 204 returns its code with null respData.
            if (code == HttpURLConnection.HTTP_OK) {
                try (InputStream in = con.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    // Decoded as UTF-8 whatever charset the server names.
                    res.put("respData", new String(out.toByteArray(), StandardCharsets.UTF_8));
                }
            } else {
                LogUtil.e(TAG, String.format("%s %s answered %d", method, url, code));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, String.format("%s %s failed:%s", method, url, e.toString()));
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return res;
    }
}
