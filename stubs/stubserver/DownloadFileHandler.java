package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in, not part of the product: the download servers that the SDKs' downloaders (the tkd
 * downloader, the pre-download service) fetch files from. Serves the files of one folder under
 * the path it is registered on: 404 for a missing file, the whole file (200), or the byte range a
 * {@code Range: bytes=from-to} header asks for (206 with Content-Range; 416 past the end), with
 * Accept-Ranges and an ETag. It records each request's Range header ("null" without one), and
 * {@link #holdAt} stops every answer before a file offset until {@link #release}, so a test can
 * catch a transfer at a known byte.
 */
public final class DownloadFileHandler implements HttpHandler {

    private final File folder;
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private volatile long holdAt = -1;
    private volatile CountDownLatch held = new CountDownLatch(0);

    public DownloadFileHandler(File folder) {
        this.folder = folder;
    }

    /** Answers send the bytes before offset, then wait for release(). */
    public void holdAt(long offset) {
        held = new CountDownLatch(1);
        holdAt = offset;
    }

    public void release() {
        holdAt = -1;
        held.countDown();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        File file = new File(folder, name);
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        if (!file.isFile()) {
            StubServer.reply(exchange, 404, new byte[0]);
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-", 2);
            // Only a from-to range is read: a suffix range such as bytes=-500, which HTTP defines
            // as the last 500 bytes, or a list of ranges makes the parse throw.
            from = Long.parseLong(bounds[0].trim());
            if (!bounds[1].trim().isEmpty()) {
                to = Math.min(to, Long.parseLong(bounds[1].trim()));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                StubServer.reply(exchange, 416, new byte[0]);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        // The ETag is sent but no If-Range header is read, so a range is served even when the
        // client's validator names an older file, where HTTP would send the whole file.
        exchange.getResponseHeaders().set("ETag", "\"" + length + "-" + file.lastModified() + "\"");
        exchange.sendResponseHeaders(code, to >= from ? to - from + 1 : -1);
        try (OutputStream out = exchange.getResponseBody(); RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            for (long pos = from; pos <= to; ) {
                long hold = holdAt;
                if (hold >= 0 && pos >= hold) {
                    out.flush();
                    try {
                        held.await();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                    continue;
                }
                long end = hold > pos ? Math.min(to + 1, hold) : to + 1;
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, end - pos));
                out.write(buffer, 0, n);
                pos += n;
            }
        }
    }
}
