/*
 * Sends one POST whose body is raw bytes and returns a TransportResult holding an error code and
 * the response body. The work runs in three stages: open a connection (through an HTTP proxy on a
 * proxied mobile network), write the body and read the status, then read the response. Each stage
 * maps its failures to its own negative range, -10xx, -20xx and -40xx, and a non-zero code skips
 * the stages after it. Success returns code 0 with the body bytes; any failure returns the code
 * with an empty array and disconnects the connection if one was opened.
 */
package com.tencent.turing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.tencent.turing.NetworkUtils.NetworkType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

public class HttpTransport implements Transport {
    

    /**
     * Only its useTestServer flag is read here, to choose the host.
     */
    public final RequestClient client;

    public HttpTransport(RequestClient client) {
        this.client = client;
    }

    @Override
    public TransportResult send(int cmd, byte[] data) throws Throwable {

        // useTestServer selects the test host.
        String url = client.useTestServer
                ? "https://test.server.example"
                : "https://server.example";

        int ec = 0;
        HttpURLConnection conn = null;
        Context context = ContextHolder.get();
        NetworkType type = getConnectionType(context);
        // With no active network the method returns -1052 without opening any connection.
        if (type == NetworkType.CONN_NONE) {
            ec = -1052;
        } else {
            URL requestUrl = null;
            try {
                requestUrl = new URL(url);
                // The proxied case uses the mobile proxy host and port. createUnresolved leaves
                // the host name unresolved here, so resolving it is left to the connection.
                if (type == NetworkType.CONN_CMWAP) {
                    String proxyHost = NetworkUtils.getProxyHost(context);
                    int proxyPort = NetworkUtils.getProxyPort(context);
                    SocketAddress address = InetSocketAddress.createUnresolved(proxyHost, proxyPort);
                    conn = (HttpURLConnection) requestUrl.openConnection(new Proxy(Proxy.Type.HTTP, address));
                } else {
                    conn = (HttpURLConnection) requestUrl.openConnection();
                }
                // 15 * 1000 gives 15000 ms for both the connect and the read timeouts.
                conn.setReadTimeout(15 * 1000);
                conn.setConnectTimeout(15 * 1000);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                ec = -1053;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                ec = -1057;
            } catch (SecurityException e) {
                e.printStackTrace();
                ec = -1058;
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                ec = -1059;
            } catch (IOException e) {
                e.printStackTrace();
                ec = -1056;
            } catch (Throwable e) {
                e.printStackTrace();
                ec = -1000;
            }
        }

        boolean isSuccess = false;
        if (ec == 0) {
            try {
                // A null data array throws here, and the Throwable catch turns that into -2000.
                int dataLen = data.length;
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Pragma", "no-cache");
                conn.setRequestProperty("Cache-Control", "no-cache");
                // Redirects are not followed, so a 3xx status counts as a failure; for example,
                // 302 becomes -2302.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", "SecureAgent");
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Accept-Charset", "utf-8");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("Content-length", "" + dataLen);
                try {
                    // The Connection: close header is sent only above API level 13; any exception
                    // while setting it is ignored and the request goes on.
                    if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13)
                        conn.setRequestProperty("Connection", "close");
                } catch (Exception e) {
                }

                // Getting the output stream opens the connection; the whole body is written and
                // the stream is closed before the status is read.
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.flush();
                os.close();

                int response = conn.getResponseCode();
                if (response == 200) {
                    isSuccess = true;
                } else {
                    // A status of -1 means no valid HTTP response was read and gives -2000; any
                    // other status other than 200 gives -2000 minus that status, e.g. 404 becomes
                    // -2404.
                    if (response == -1) {
                        ec = -2000;
                    } else {
                        ec = -2000 - response;
                    }
                }
            } catch (IllegalAccessError e) {
                ec = -2060;
                e.printStackTrace();
            } catch (IllegalStateException e) {
                ec = -2061;
                e.printStackTrace();
            } catch (ProtocolException e) {
                ec = -2051;
                e.printStackTrace();
            } catch (IOException e) {
                ec = -2056;
                e.printStackTrace();
            } catch (Throwable e) {
                ec = -2000;
                e.printStackTrace();
            }
        }

        if (ec != 0) {
            if (conn != null) {
                conn.disconnect();
            }
            return TransportResult.create(ec, new byte[0]);
        }

        // Holds the body between the reading step and the final return; an empty array replaces it
        // whenever ec is non-zero.
        AtomicReference<byte[]> bufferAtomicReference = new AtomicReference<>();
        if (conn != null && isSuccess) {
            byte[] buffer = null;
            try {
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads one byte at a time until the stream returns -1.
                int read = is.read();
                while (read != -1) {
                    baos.write(read);
                    read = is.read();
                }
                buffer = baos.toByteArray();
            } catch (IOException e) {
                // A read failure gives -4056 for an IOException or -4000 for another exception,
                // and the connection is still disconnected just below.
                ec = -4056;
                e.printStackTrace();
            } catch (Exception e) {
                ec = -4000;
                e.printStackTrace();
            }
            bufferAtomicReference.set(buffer);
            if (conn != null) {
                conn.disconnect();
            }
        } else {
            ec = -4000;
        }

        if (ec != 0) {
            return TransportResult.create(ec, new byte[0]);
        } else {
            return TransportResult.create(ec, bufferAtomicReference.get());
        }
    }

    /**
     * Maps the active network to a NetworkType. A failure whose message mentions
     * ACCESS_NETWORK_STATE is treated as WIFI, so the request still goes ahead; any other failure
     * gives NONE. A missing network, or one that is neither connecting nor connected, gives NONE.
     */
    private NetworkType getConnectionType(Context context) {
        NetworkType conn = NetworkType.CONN_CMNET;
        NetworkInfo networkInfo = null;
        try {
            ConnectivityManager connectmanager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connectmanager.getActiveNetworkInfo();
        } catch (Throwable e) {
            String message = e.getMessage();
            if (message != null && message.contains("ACCESS_NETWORK_STATE")) {
                conn = NetworkType.CONN_WIFI;
            } else {
                conn = NetworkType.CONN_NONE;
            }
            return conn;
        }
        if (networkInfo == null
                || (networkInfo.getState() != NetworkInfo.State.CONNECTING
                && networkInfo.getState() != NetworkInfo.State.CONNECTED)) {
            conn = NetworkType.CONN_NONE;
            return conn;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            conn = NetworkType.CONN_WIFI;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            String proxy = NetworkUtils.getProxyHost(context);
            if (proxy != null && proxy.length() > 0 && NetworkUtils.getProxyPort(context) > 0) {
                conn = NetworkType.CONN_CMWAP;
            } else {
                conn = NetworkType.CONN_CMNET;
            }
        }
        return conn;
    }
}
