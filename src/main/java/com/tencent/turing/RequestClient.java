/*
 * Sends commands to a server through one background HandlerThread, so session setup and every
 * request run one at a time on that thread. init must run first: it creates the thread and handler
 * and posts message 1, which refreshes the session and obtains a stored session id. requestSync
 * and requestAsync post message 2 with a Request. The handler makes sure the session and stored id
 * exist, then sendRequest packs the body with buildPacket, wraps it with a shared header and
 * sequence number, sends it over the transport, picks the matching reply item and decodes it. Each
 * result is returned through the request's listener.
 */
package com.tencent.turing;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.DeflaterOutputStream;

public class RequestClient {

  /**
   * Process-wide instance reached through getInstance; handler stays null until init has run.
   */
  public static final Singleton<RequestClient> holder = new InstanceFactory();

  // request dispatcher
  public RequestHandler handler;
  public boolean useTestServer = false;
  // if has been initialized
  public final AtomicBoolean initialized = new AtomicBoolean(false);

  public RequestClient() {
  }

  /**
   * Deflates the payload, passes it through RequestCipher, then for every command except 152 adds
   * a block-TEA layer keyed with the MD5 of the session key. If deflating throws, compressedData
   * stays null and null is passed on.
   */
  public static Packet buildPacket(int sid, byte[] packetData, String sessionKey) {
    Packet p = new Packet();

    p.kind = 0;
    p.cmd = sid;

    // compress body
    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    DeflaterOutputStream out = new DeflaterOutputStream(compressed);
    byte[] compressedData = null;
    try {
      out.write(packetData);
      out.finish();

      compressedData = compressed.toByteArray();
    } catch (Exception ignore) {

    } finally {
      try {
        compressed.close();
        out.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    byte[] encrypted = RequestCipher.encrypt(sid, compressedData);
    // Flag 2 marks the missing TEA layer; sendRequest checks the same bit on replies to decide
    // whether to run decryptXtea.
    if (sid == 152) {
      p.flags |= 2;
      p.data = encrypted;
    } else {
      // encrypt xtea
      byte[] key = CodecUtil.md5(sessionKey.getBytes());
      // With no data or no key, the cipher output is stored without the TEA layer.
      if (encrypted == null || key == null || encrypted.length == 0) {
        p.data = encrypted;
      } else {
        // data -> v
        int vCount = encrypted.length % 4 == 0
                ? (encrypted.length >>> 2) + 1 : (encrypted.length >>> 2) + 2;
        // One word per 4 bytes, rounded up, plus one length word; e.g. 10 bytes gives 2+2 = 4 ints
        // and 8 bytes gives 2+1 = 3. Any non-empty input yields at least 2 words.
        int[] v = new int[vCount];
        CodecUtil.packBytesToInts(encrypted, v);
        // The final word holds the plaintext byte count and is encrypted along with the data.
        v[v.length - 1] = encrypted.length;

        // key -> k
        int keyCount = key.length % 4 == 0 ? key.length >>> 2 : (key.length >>> 2) + 1;
        // The key is zero-padded to at least four words, since indexes (p2 & 3) ^ e reach k[3]; a
        // 16-byte MD5 digest fills exactly 4.
        if (keyCount < 4) {
          keyCount = 4;
        }
        int[] k = new int[keyCount];

        for (int i = 0; i < k.length; ++i) {
          k[i] = 0;
        }
        CodecUtil.packBytesToInts(key, k);

        // encrypt xtea
        final int DELTA = 0x61c88647;

        int z = v[v.length - 1];
        int y = v[0];
        int sum = 0;
        int e;
        // Subtracting 0x61c88647 each round equals adding 0x9E3779B9 modulo 2^32. Round count
        // shrinks as blocks grow: 4 words give 6 + 13 = 19 rounds, 2 words give 32.
        int rounds = 6 + 52 / v.length;

        while (rounds-- > 0) {
          sum -= DELTA;
          e = (sum >>> 2) & 3;
          int p2;
          int p1;
          // Each word except the last is mixed with its updated left neighbour z and its next
          // neighbour y.
          for (p2 = 0; p2 < v.length - 1; ++p2) {
            y = v[p2 + 1];
            int mx = (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)))
                    ^ ((sum ^ y) + (k[(p2 & 3) ^ e] ^ z));
            z = v[p2] += mx;
          }

          // The last word wraps around and uses v[0] as its right neighbour.
          y = v[0];
          p1 = (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)))
                  ^ ((sum ^ y) + (k[(p2 & 3) ^ e] ^ z));
          z = v[v.length - 1] += p1;
        }

        // v -> data
        encrypted = new byte[v.length << 2];
        CodecUtil.unpackIntsToBytes(v, v.length, encrypted);
        p.data = encrypted;
      }
    }

    return p;
  }

  public static RequestClient getInstance() {
    return holder.get();
  }

  public RequestClient(InstanceFactory factory) {
  }

  // sync request
  public synchronized Response requestSync(final int cmd, final int transportId,
                                ResponseBase header, ResponseBase body, long timeout) {
    if (!initialized.get()) {
      throw new RuntimeException("Must call after initialized");
    }
    // Blocks the caller until the callback notifies the lock or timeout ms pass; Object.wait
    // treats 0 as no limit. The method is synchronized on the client, so other sync or async
    // callers wait too.
    final Object lock = new Object();

    final AtomicReference<Response> result = new AtomicReference<>();
    final AtomicBoolean cancel = new AtomicBoolean(false);

    // Pre-set so a timeout or interrupt returns code -6.
    result.set(Response.ofCode(-6));

    Request req = new Request.Builder(cmd, transportId, 1)
        .withHeader(header)
        .withBody(body)
        .withListener(new ResponseCallback(this, cancel, result, lock))
        .build();

    // 2: request
    Message message = Message.obtain(handler, 2, req);
    synchronized (lock) {
      // Sent with the lock held, so the handler's notify cannot come before the wait starts.
      message.sendToTarget();
      try {
        lock.wait(timeout);
      } catch (InterruptedException ignore) {

      }
    }
    // Set once waiting ends; the same flag was handed to ResponseCallback.
    cancel.set(true);
    return result.get();
  }

  // async request
  public synchronized void requestAsync(final int cmd, final int transportId,
                                        ResponseBase header,
                                        ResponseBase body,
                                        final ResultListener handle) {
    // Returns as soon as the message is queued; the listener is invoked later on the handler
    // thread.
    if (!initialized.get()) {
      throw new RuntimeException("Must call after initialized");
    }

    Request req = new Request.Builder(cmd, transportId, 1)
        .withHeader(header)
        .withBody(body)
        .withListener(new ListenerAdapter(this, handle))
        .build();

    // 2: request
    Message message = Message.obtain(handler, 2, req);
    message.sendToTarget();
  }

  public synchronized void init(Context context, Config config, boolean useTestServer) {
    // useTestServer is overwritten on every call, but the thread and handler are created only once.
    this.useTestServer = useTestServer;

    // Runs on every call, unlike the one-time setup below.
    ContextHolder.init(context);

    // compareAndSet makes only the first call create the thread.
    if (initialized.compareAndSet(false, true)) {
      HandlerThread thread = new HandlerThread("TuringShark");
      thread.start();
      handler = new RequestHandler(thread.getLooper(),
              new HttpTransport(this), config);

      // 1: init
      Message msg = Message.obtain(handler, 1);
      msg.sendToTarget();
    }
  }

  // handle trans message
  public static class RequestHandler extends Handler {

    /**
     * Sent with each request and advanced only when a server response parses.
     */
    public int sequence = 1;

    /**
     * One header object, overwritten by every sendRequest on the handler thread.
     */
    public RequestHeader commonInfo = new RequestHeader();
    public SessionManager session;
    public Transport transport;
    public Config config;

    public RequestHandler(Looper looper, Transport transport, Config config) {
      super(looper);
      commonInfo.version = 1;
      this.session = new SessionManager();

      this.transport = transport;
      this.config = config;
    }

    /**
     * Runs on the handler thread. Error codes: -1 session update failed, -2 no session id, and -3
     * to -5 and the transport's own codes come from sendRequest.
     */
    public final void processMessage(Message msg) {
      switch (msg.what) {
        // Message 1 sets up the session, then fetches and saves a session id only if none is
        // stored. If the session update fails, this step is skipped.
        case 1:
          boolean updateOk = updateSession();
          if (updateOk) {
            Context context = ContextHolder.get();
            String sessionId = SessionStore.readSessionId(context);
            if (TextUtils.isEmpty(sessionId)) {
              String newSessionId = fetchSessionId(context);
              SessionStore.saveSessionId(context, newSessionId);
            }
          }

          break;
        case 2:
          Request request = (Request) msg.obj;
          Request.ResponseListener listener = request.getListener();
          // The session is renewed before sending because sendRequest encrypts with its key and
          // uses its id as the token.
          if (session.isExpired() && !updateSession()) {
            listener.onResponse(Response.ofCode(-1));
            return;
          }

          Context context = ContextHolder.get();
          // The store is re-read after saving because fetchSessionId returns "" on failure.
          if (TextUtils.isEmpty(SessionStore.readSessionId(context))) {
            String newSessionId = fetchSessionId(context);
            SessionStore.saveSessionId(context, newSessionId);
            if (TextUtils.isEmpty(SessionStore.readSessionId(context))) {
              listener.onResponse(Response.ofCode(-2));
              return;
            }
          }

          Response response = sendRequest(context, request);

          // parse body
          if (response.getCode() == 0) {
            // The body is parsed only for code 0, and only when the request supplied a
            // ResponseBase to fill.
            byte[] resData = response.getData();
            ResponseBase base = request.getCallback();

            if (base != null) {
              ResponseBase responseBase = CodecUtil.parseMessage(resData, base, false);
              response.setResponse(responseBase);
            }
          }

          request.getListener().onResponse(response);
          break;
        default:
          break;
      }
    }

    @Override
    public void handleMessage(Message msg) {
      try {
        processMessage(msg);
      } catch (Throwable ex) {
        // A throw while handling a request becomes code -7 with the exception attached. A throw
        // while handling message 1 has no listener, so nothing is reported.
        if (msg != null && msg.obj instanceof Request) {
          Request request = (Request) msg.obj;
          Request.ResponseListener listener = request.getListener();
          Response result = Response.ofCode(-7);
          result.setException(ex);
          listener.onResponse(result);
        }
      }
    }

    /**
     * Succeeds only if the reply parses to SessionInfo, which is then applied to the session.
     */
    public final boolean updateSession() {
      Request request = session.buildRequest();

      Context context = ContextHolder.get();
      Response response = sendRequest(context, request);

      ResponseBase base = request.getCallback();
      ResponseBase responseBase = CodecUtil.parseMessage(response.getData(), base, false);

      boolean success = false;
      if (responseBase instanceof SessionInfo) {
        SessionInfo info = (SessionInfo) responseBase;
        session.applySession(info);

        success = true;
      }

      return success;
    }

    /**
     * Returns "" when the reply does not parse to SessionIdResponse.
     */
    public final String fetchSessionId(Context context) {
      Request request = SessionStore.buildSessionRequest(context, config);

      Response response = sendRequest(ContextHolder.get(), request);

      ResponseBase base = request.getCallback();
      ResponseBase responseBase = CodecUtil.parseMessage(response.getData(), base, false);

      return (responseBase instanceof SessionIdResponse) ?
              ((SessionIdResponse) responseBase).sessionId : "";
    }

    /**
     * Error codes: the transport's code or -3 when no server response parses, -4 when no item
     * matches the request's item id or it has no data, and -5 when decoding yields an empty body.
     */
    public final Response sendRequest(Context context, Request request) {
      // build packet
      byte[] req = request.getData();
      Packet packet = buildPacket(request.getCmd(), req, session.getKeyOrDefault());

      // header
      commonInfo.token = request.getCmd() == 152 ? ""
              : session.getSessionId();
      // The token is empty for command 152; every other command sends the current session id.
      commonInfo.sessionId = SessionStore.readSessionId(context);

      RequestBody2 body = new RequestBody2();
      ArrayList<Packet> packets = new ArrayList<>();
      packets.add(packet);
      body.packets = packets;
      body.seq = sequence;
      body.header = commonInfo;

      // send request
      int transportId = request.getTransportId();
      byte[] data = CodecUtil.serialize(body);
      byte[] result = new byte[0];
      // If the transport throws, the exception is logged and result stays empty with code 0, so
      // the -3 or transport-code path below handles it.
      int transportCode = 0;
      if (transport != null) {
        try {
          TransportResult httpResult = transport.send(transportId, data);
          result = httpResult.data;
          transportCode = httpResult.code;
        } catch (Throwable ex) {
          Log.w("TuringShark", ex);
        }
      }

      Response response;
      // parse response
      ServerResponse serverResp = (ServerResponse) CodecUtil.parseMessage(result,
              new ServerResponse(), false);
      if (serverResp == null) {
        response = new Response(new byte[0], transportCode != 0 ? transportCode : -3, null, null);
      } else {
        // Post-increment means that at MAX_VALUE the stored value overflows to MIN_VALUE and is
        // then reset to 1.
        if (sequence++ >= Integer.MAX_VALUE) {
          sequence = 1;
        }

        final int itemId = request.getItemId();
        ArrayList<ResponseItem> items = serverResp.items;
        ResponseItem item = null;
        if (items != null) {
          for (ResponseItem s : items) {
            if (s.id == itemId) {
              item = s;
              break;
            }
          }
        }

        if (item == null || item.data == null) {
          response = new Response(new byte[0], -4, null, item);
        } else {
          final String key = session.getKeyOrDefault();
          byte[] replyBody;

          try {
            // decode xtea
            byte[] encodedBody = item.data;

            // Reverses buildPacket: TEA unless flag 2, then RequestCipher, then inflate unless
            // flag 1.
            byte[] compressed = (item.flags & 2) == 0
                    ? CodecUtil.decryptXtea(encodedBody,
                    key.getBytes()) : encodedBody;
            replyBody = RequestCipher.decrypt(compressed);

            // inflater
            if ((item.flags & 1) == 0) {
              replyBody = CodecUtil.inflate(replyBody);
            }

            // empty
            replyBody = replyBody == null ? new byte[0] : replyBody;

          } catch (Throwable ignore) {
            // Any decoding failure yields an empty body, which maps to -5 below.
            replyBody = new byte[0];
          }

          response = new Response(replyBody, replyBody.length <= 0 ? -5
                  : 0, null, item);
        }
      }

      return response;
    }
  }

}
