package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.tencent.turing.CodecUtil;
import com.tencent.turing.MasterData;
import com.tencent.turing.Packet;
import com.tencent.turing.ReportEncoder;
import com.tencent.turing.RequestBody;
import com.tencent.turing.RequestBody2;
import com.tencent.turing.RequestCipher;
import com.tencent.turing.RequestClient;
import com.tencent.turing.ResponseBase;
import com.tencent.turing.ResponseItem;
import com.tencent.turing.ServerResponse;
import com.tencent.turing.SessionIdResponse;
import com.tencent.turing.SessionInfo;
import com.tencent.turing.SessionManager;
import com.tencent.turing.SessionStore;
import com.tencent.turing.SharkResponse;
import com.tencent.turing.TouchSequence;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in, not part of the product: the touch-sampling SDK's server (com.tencent.turing's
 * HttpTransport posts to https://server.example/ and, for its test server, to
 * https://test.server.example/; the test run's hosts file points both at this machine). It speaks
 * the SDK's protocol through the SDK's own codec (CodecUtil, RequestCipher,
 * RequestClient.buildPacket) and answers each packet of a request from what it carries:
 * <ul>
 * <li>cmd 152, the session handshake: it holds no private key for the wrapped session key, so it
 * opens no keyed session; its SessionInfo carries an empty token, which keeps both ends on the
 * default key, and the time the session is kept.</li>
 * <li>cmd 153 (SessionStore.CMD_ID): the persistent id, a digest of the device identity sent.</li>
 * <li>any other cmd, an upload (a sample and/or a crash batch): taken only with a persistent id in
 * the request's header; answered with the counts of touch points and crash reports read.</li>
 * </ul>
 * A packet it cannot open or take gets no answer item. Uploads taken are kept for {@link #uploads}.
 */
public final class TuringSmiServer implements HttpHandler {
    private static final long SESSION_SECONDS = 3600;
    private final List<MasterData> uploads = new ArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        RequestBody2 request = (RequestBody2) CodecUtil.parseMessage(StubServer.body(exchange), new RequestBody2(), false);
        if (request == null || request.packets == null) {
            StubServer.reply(exchange, 400, new byte[0]);
            return;
        }
        String key = new SessionManager().getKeyOrDefault();
        ServerResponse reply = new ServerResponse();
        reply.items = new ArrayList<>();
        for (int i = 0; i < request.packets.size(); i++) {
            Packet packet = request.packets.get(i);
            byte[] data = (packet.flags & 2) == 0 ? CodecUtil.decryptXtea(packet.data, key.getBytes()) : packet.data;
            byte[] plain = CodecUtil.inflate(RequestCipher.decrypt(data));
            ResponseBase answer = plain == null ? null : answer(packet.cmd, plain, request);
            if (answer != null) {
                Packet out = RequestClient.buildPacket(packet.cmd, CodecUtil.serialize(answer), key);
                ResponseItem item = new ResponseItem();
                item.id = i + 1;
                item.cmd = 10000 + packet.cmd;
                item.flags = out.flags;
                item.data = out.data;
                reply.items.add(item);
            }
        }
        StubServer.reply(exchange, 200, CodecUtil.serialize(reply));
    }

    private ResponseBase answer(int cmd, byte[] plain, RequestBody2 request) {
        if (cmd == 152) {
            RequestBody body = (RequestBody) CodecUtil.parseMessage(plain, new RequestBody(), false);
            if (body == null || body.data == null) {
                return null;
            }
            SessionInfo session = new SessionInfo();
            session.sessionId = "";
            session.intervalSeconds = SESSION_SECONDS;
            return session;
        }
        MasterData data = (MasterData) CodecUtil.parseMessage(plain, new MasterData(), false);
        if (data == null) {
            return null;
        }
        if (cmd == SessionStore.CMD_ID) {
            SessionIdResponse id = new SessionIdResponse();
            String identity = data.deviceIds + "|" + data.appId + "|" + data.fingerprint;
            id.sessionId = String.format("%032x", new BigInteger(1, CodecUtil.md5(identity.getBytes())));
            return id;
        }
        if (request.header == null || request.header.sessionId == null || request.header.sessionId.isEmpty()) {
            return null;
        }
        SharkResponse taken = new SharkResponse();
        for (TouchSequence sequence : data.sequences) {
            taken.points += sequence.rawPoints == null ? 0 : sequence.rawPoints.size();
        }
        if (data.crash != null) {
            ReportEncoder.RequestHeader batch = (ReportEncoder.RequestHeader) CodecUtil.parseMessage(data.crash, new ReportEncoder.RequestHeader(), false);
            ReportEncoder.ReportList reports = batch == null ? null
                    : (ReportEncoder.ReportList) CodecUtil.parseMessage(batch.reports, new ReportEncoder.ReportList(), false);
            taken.reports = reports == null || reports.items == null ? 0 : reports.items.size();
        }
        synchronized (uploads) {
            uploads.add(data);
        }
        return taken;
    }

    /** The uploads taken so far, oldest first. */
    public List<MasterData> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }
}
