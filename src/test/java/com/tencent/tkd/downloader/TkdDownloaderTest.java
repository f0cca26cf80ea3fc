/*
 * Exercises the downloader from TkdDownload.downloader against a local StubServer serving files
 * out of a temporary folder through DownloadFileHandler. That handler records the Range values it
 * receives and can hold responses with holdAt until release. Every downloader gets the same
 * recorder listener, which appends each status change to a shared list and wakes waiters; each
 * entry also holds a timestamp and whether the ".tkddtmp" temp file and the final file exist.
 * await scans that list under its lock. The store from DownloadDatabase is then checked for the
 * task row, its status and its remaining slices. The tests cover whole and sliced downloads, pause
 * and resume, delete, failures and a speed limit.
 */
package com.tencent.tkd.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.tkd.downloader.core.DownloadTask;
import com.tencent.tkd.downloader.db.DownloadDatabase;
import com.tencent.tkd.downloader.db.DownloadStore;
import com.tencent.tkd.downloader.slice.Slice;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.DownloadFileHandler;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TkdDownloaderTest {

    /**
     * Gives each test fresh served and dest folders, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private DownloadFileHandler files;
    private File served;
    private File dest;
    /**
     * Written from download threads and read by the tests, so every access synchronizes on the
     * list itself.
     */
    private final List<Object[]> events = new ArrayList<>();

    /** Each event: status, info, time (ns), whether the temp file and the file exist. */
    private final DownloadListener recorder = new DownloadListener() {
        @Override
        public void onDownloadStatusChanged(DownloadStatus status, DownloadTaskInfo info) {
            // The temp file checked below is this final path with ".tkddtmp" appended.
            File file = new File(info.folderPath, info.fileName);
            synchronized (events) {
                events.add(new Object[] {status, info, System.nanoTime(),
                        new File(file.getPath() + ".tkddtmp").exists(), file.exists()});
                // Wakes await, which rescans the whole list rather than just the new entry.
                events.notifyAll();
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        served = tmp.newFolder("served");
        dest = tmp.newFolder("dest");
        server = StubServer.start(false, 0);
        files = new DownloadFileHandler(served);
        server.handle("/files/", files);
    }

    @After
    public void tearDown() {
        // Lets go of any response still held by holdAt before the server stops.
        files.release();
        server.stop();
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes each file's content the same on every run, so failures
        // repeat.
        new Random(size).nextBytes(bytes);
        Files.write(new File(served, name).toPath(), bytes);
        return bytes;
    }

    private DownloadTaskInfo request(String url) {
        DownloadTaskInfo info = new DownloadTaskInfo();
        info.url = url.contains(":") ? url : server.baseUrl() + "/files/" + url;
        info.fileName = url.substring(url.lastIndexOf('/') + 1);
        info.folderPath = dest.getPath();
        return info;
    }

    private ITkdDownloader downloader(TkdDownloaderConfig.Builder config) {
        // Each call makes a new downloader on the same application; later tests expect a second
        // one to see tasks the first stored.
        ITkdDownloader downloader = TkdDownload.downloader(RuntimeEnvironment.getApplication(), config.build());
        downloader.addDownloadListener(recorder);
        return downloader;
    }

    private static DownloadStore store() {
        return DownloadDatabase.getInstance(RuntimeEnvironment.getApplication(), null, null);
    }

    /** Waits for the first event with that status for the URL's file and returns it. */
    private Object[] await(DownloadStatus status, String fileName) throws InterruptedException {
        // The deadline is 60 s. The loop rescans after each wake because wait may return early or
        // on an unrelated event. The assert runs before wait, so wait is never called with 0,
        // which would wait forever, and a timeout reports how many events arrived.
        long end = System.currentTimeMillis() + 60000;
        synchronized (events) {
            while (true) {
                for (Object[] e : events) {
                    // Status is compared by identity; the file name tells concurrent downloads
                    // apart.
                    if (e[0] == status && ((DownloadTaskInfo) e[1]).fileName.equals(fileName)) {
                        return e;
                    }
                }
                long left = end - System.currentTimeMillis();
                assertTrue("no " + status + " for " + fileName + " in " + events.size() + " events", left > 0);
                events.wait(left);
            }
        }
    }

    private void awaitDownloaded(ITkdDownloader downloader, String url, long size) throws Exception {
        // Polls every 50 ms, at most 600 times (about 30 s). The final check demands the exact
        // size, so overshooting fails as well.
        for (int i = 0; i < 600 && downloader.getDownload(url).downloadedSize < size; i++) {
            Thread.sleep(50);
        }
        assertEquals(size, downloader.getDownload(url).downloadedSize);
    }

    private byte[] downloaded(String name) throws Exception {
        return Files.readAllBytes(new File(dest, name).toPath());
    }

    @Test
    public void downloadWritesTheFileThroughTheTempFileAndReportsProgress() throws Exception {
        byte[] bytes = serve("a.bin", 300000);
        DownloadTaskInfo request = request("a.bin");
        // An accepted request is expected to return 0.
        assertEquals(0, downloader(new TkdDownloaderConfig.Builder()).startDownload(request));

        Object[] complete = await(DownloadStatus.COMPLETE, "a.bin");
        assertArrayEquals(bytes, downloaded("a.bin"));
        assertFalse(new File(dest, "a.bin.tkddtmp").exists());
        assertEquals(100, ((DownloadTaskInfo) complete[1]).progress);
        assertEquals(bytes.length, ((DownloadTaskInfo) complete[1]).downloadedSize);
        // START is awaited after COMPLETE only to prove it was reported; the list keeps every
        // event, so the order of waits does not matter.
        await(DownloadStatus.START, "a.bin");
        long lastSize = -1;
        int progressEvents = 0;
        synchronized (events) {
            for (Object[] e : events) {
                if (e[0] == DownloadStatus.PROGRESS) {
                    DownloadTaskInfo info = (DownloadTaskInfo) e[1];
                    assertTrue(info.downloadedSize > lastSize);
                    // Progress is the integer percentage, e.g. 150000 of 300000 bytes gives 50.
                    // Each progress event must also show a strictly growing size, the temp file
                    // present and the final file absent, so the final name appears only at
                    // completion.
                    assertEquals(info.downloadedSize * 100 / bytes.length, info.progress);
                    assertTrue("written to the temp file", (Boolean) e[3]);
                    assertFalse((Boolean) e[4]);
                    lastSize = info.downloadedSize;
                    progressEvents++;
                }
            }
        }
        assertTrue(progressEvents > 1);
        DownloadTask row = store().findByUrl(request.url);
        assertEquals(DownloadStatus.COMPLETE, row.getDownloadStatus());
        assertEquals(bytes.length, row.getFileSize());
    }

    @Test
    public void largeFileIsFetchedInTheSlicesTheStoreMakes() throws Exception {
        // 20 MiB plus 12345 bytes. createSlices asks the store how it splits this length: two
        // slices are expected, and each slice's exact range must be among the requests the handler
        // saw.
        int size = 20 * 1024 * 1024 + 12345;
        byte[] bytes = serve("big.bin", size);
        downloader(new TkdDownloaderConfig.Builder()).startDownload(request("big.bin"));

        await(DownloadStatus.COMPLETE, "big.bin");
        assertArrayEquals(bytes, downloaded("big.bin"));
        List<Slice> slices = store().createSlices(0, size, false);
        assertEquals(2, slices.size());
        for (Slice s : slices) {
            assertTrue(files.ranges.toString(), files.ranges.contains("bytes=" + s.rangeLeft + "-" + s.rangeRight));
        }
        // Exactly one request is expected beyond the slice ranges.
        assertEquals(1 + slices.size(), files.ranges.size());
    }

    @Test
    public void pausedDownloadResumesFromItsStoredRangeInANewDownloader() throws Exception {
        byte[] bytes = serve("p.bin", 100000);
        DownloadTaskInfo request = request("p.bin");
        ITkdDownloader first = downloader(new TkdDownloaderConfig.Builder());
        // The server stops one byte short of the end, so the slice has exactly its last byte left.
        files.holdAt(bytes.length - 1);
        first.startDownload(request);
        // Waits until all but the last byte has arrived before pausing manually.
        awaitDownloaded(first, request.url, bytes.length - 1);
        first.pauseDownload(request.url);

        await(DownloadStatus.PAUSE, "p.bin");
        DownloadTask paused = store().findByUrl(request.url);
        assertEquals(DownloadStatus.PAUSE, paused.getDownloadStatus());
        assertEquals(PauseReason.MANUAL, paused.getPauseReason());
        // One slice is expected to remain, starting at the last byte's offset, 99999 for a
        // 100000-byte file.
        List<Slice> left = store().findSlices(paused.getTaskId());
        assertEquals(1, left.size());
        assertEquals(bytes.length - 1, left.get(0).rangeLeft);

        // queued behind a held download, the resumed task is listed as a new one is, so a pause finds it
        serve("q.bin", bytes.length);
        // This downloader runs one download at a time. q.bin starts first and is held by the
        // still-active holdAt, so p.bin waits in the queue and must be listed as CREATE.
        ITkdDownloader second = downloader(new TkdDownloaderConfig.Builder().maxDownloadCountSameTime(1));
        second.startDownload(request("q.bin"));
        second.startDownload(request);
        assertEquals(DownloadStatus.CREATE, second.getDownload(request.url).downloadStatus);
        // Releasing lets q.bin finish, which frees the slot for p.bin.
        files.release();
        await(DownloadStatus.COMPLETE, "p.bin");
        assertArrayEquals(bytes, downloaded("p.bin"));
        // p.bin's last request must ask only for its last byte, e.g. "bytes=99999-99999", showing
        // it resumed from the stored slice.
        String lastRange = files.ranges.get(files.ranges.size() - 1);
        assertEquals("bytes=" + (bytes.length - 1) + "-" + (bytes.length - 1), lastRange);
    }

    @Test
    public void deleteRemovesTheTaskItsSlicesAndItsTempFile() throws Exception {
        byte[] bytes = serve("d.bin", 100000);
        DownloadTaskInfo request = request("d.bin");
        ITkdDownloader downloader = downloader(new TkdDownloaderConfig.Builder());
        // Holds the response at half the file, 50000 bytes, so a temp file exists mid-download.
        files.holdAt(bytes.length / 2);
        downloader.startDownload(request);
        awaitDownloaded(downloader, request.url, bytes.length / 2);
        // The task id is read before deleting, because the row is gone afterwards and the slices
        // are looked up by this id.
        int taskId = store().findByUrl(request.url).getTaskId();
        assertTrue(new File(dest, "d.bin.tkddtmp").exists());

        downloader.deleteDownload(request.url);
        await(DownloadStatus.DELETE, "d.bin");
        assertFalse(new File(dest, "d.bin.tkddtmp").exists());
        assertNull(downloader.getDownload(request.url));
        assertNull(store().findByUrl(request.url));
        assertTrue(store().findSlices(taskId).isEmpty());
        for (DownloadTaskInfo info : downloader.getAllDownloadList()) {
            assertFalse(info.url.equals(request.url));
        }
    }

    @Test
    public void missingFileAndRefusingHostEndFailedWithTheirErrorCodes() throws Exception {
        int closedPort;
        // Binds a free loopback port and closes it at once, leaving a port number with no listener
        // for the refused request.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        ITkdDownloader downloader = downloader(new TkdDownloaderConfig.Builder());
        DownloadTaskInfo missing = request("missing.bin");
        DownloadTaskInfo refused = request("http://localhost:" + closedPort + "/refused.bin");
        downloader.startDownload(missing);
        downloader.startDownload(refused);

        // The stub's HTTP status surfaces as the error code itself; a refused connection is
        // expected to give ERROR_NETWORK.
        assertEquals(404, ((DownloadTaskInfo) await(DownloadStatus.FAILED, "missing.bin")[1]).errorDetail.errCode);
        assertEquals(DownloadErrorDetail.ERROR_NETWORK,
                ((DownloadTaskInfo) await(DownloadStatus.FAILED, "refused.bin")[1]).errorDetail.errCode);
        int found = 0;
        // A fresh downloader must still list both failed tasks with their status and codes, so
        // failures are expected to be persisted.
        for (DownloadTaskInfo info : downloader(new TkdDownloaderConfig.Builder()).getAllDownloadList()) {
            if (info.url.equals(missing.url) || info.url.equals(refused.url)) {
                assertEquals(DownloadStatus.FAILED, info.downloadStatus);
                assertEquals(info.url.equals(missing.url) ? 404 : DownloadErrorDetail.ERROR_NETWORK,
                        info.errorDetail.errCode);
                found++;
            }
        }
        assertEquals(2, found);
    }

    @Test
    public void limitedSpeedHoldsTheAverageRateNearTheLimit() throws Exception {
        byte[] bytes = serve("s.bin", 600000);
        // At 300000 bytes/s the 600000-byte file should take about 2 s.
        long limit = 300000;
        downloader(new TkdDownloaderConfig.Builder().limitedSpeed(limit)).startDownload(request("s.bin"));

        // Times come from the recorder's nanoTime at the START and COMPLETE events.
        long start = (Long) await(DownloadStatus.START, "s.bin")[2];
        long end = (Long) await(DownloadStatus.COMPLETE, "s.bin")[2];
        assertArrayEquals(bytes, downloaded("s.bin"));
        // Rate in bytes per second, e.g. 600000 bytes over 2.1e9 ns is about 285714, inside the
        // 210000 to 306000 window set by 0.7 and 1.02 of the limit.
        double rate = bytes.length * 1e9 / (end - start);
        assertTrue("rate " + rate, rate <= limit * 1.02 && rate >= limit * 0.7);
    }
}
