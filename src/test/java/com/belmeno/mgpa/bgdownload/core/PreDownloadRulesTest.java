/*
 * Tests of pre-download rules that need no service: how a cloud answer becomes a switch and a list
 * of downloader libraries, and how a job's status, end reason and totals follow the statuses of
 * its packages. Each test builds its objects directly and calls the model or job methods in
 * sequence.
 */
package com.belmeno.mgpa.bgdownload.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.bgdownload.EndReason;
import com.belmeno.mgpa.bgdownload.PreDownloadJobStatus;
import com.belmeno.mgpa.bgdownload.core.PreDownloadPkg.DownloadStatus;
import com.belmeno.mgpa.bgdownload.strategy.DownloaderLibType;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreDownloadRulesTest {

    /**
     * Wraps data, passed as JSON text, in a ret-0 envelope, the form parseCloudConfig accepts.
     */
    private static String answer(String data) throws Exception {
        return new JSONObject().put("ret", 0).put("data", data).toString();
    }

    @Test
    public void cloudConfigChoosesTheListedCoresAndFallsBackToNoSwitch() throws Exception {
        PreDownloadModel model = new PreDownloadModel();
        // The list mixes cases and includes an unknown name. The expected result keeps PEACE and
        // KOG in list order and drops "other".
        CloudConfig config = model.parseCloudConfig(answer("{\"switch\":{\"bgServicePreDownload\":true},"
                + "\"config\":{\"bgServicePreDownloadConfig\":{\"download_lib_list\":[\"PEACE\",\"other\",\"kog\"]}}}"));
        assertTrue(config.getConfigSwitch().isEnabled());
        assertEquals(Arrays.asList(DownloaderLibType.PEACE, DownloaderLibType.KOG),
                config.getConfigSwitch().getDownloaderLibTypes());
        // a switch without config keeps no cores; a refusal or a missing switch gives no switch
        config = model.parseCloudConfig(answer("{\"switch\":{\"bgServicePreDownload\":true}}"));
        assertEquals(Collections.emptyList(), config.getConfigSwitch().getDownloaderLibTypes());
        // A non-zero ret gives a config with a null switch instead of an exception.
        assertNull(model.parseCloudConfig("{\"ret\":1,\"msg\":\"no\"}").getConfigSwitch());
        assertNull(model.parseCloudConfig(answer("{\"config\":{}}")).getConfigSwitch());
    }

    @Test
    public void jobStatusFollowsItsFiles() {
        PreDownloadJob job = new PreDownloadJob();
        // The fourth argument is the size: 10 + 20 gives the total size of 30 asserted at the end.
        PreDownloadPkg a = new PreDownloadPkg("a", "", "a", 10, "", false);
        PreDownloadPkg b = new PreDownloadPkg("b", "", "b", 20, "", false);
        job.addPkg(a);
        job.addPkg(b);
        // The job starts in INFO_FETCH_END, so the packages' progress can move it to
        // DOWNLOAD_START. tryUpdateJobStatus returns whether the job's status changed.
        job.setStatus(PreDownloadJobStatus.INFO_FETCH_END);
        a.setDownloadStatus(DownloadStatus.PROGRESS);
        b.setDownloadStatus(DownloadStatus.PROGRESS);
        assertTrue(job.tryUpdateJobStatus(DownloadStatus.PROGRESS));
        assertEquals(PreDownloadJobStatus.DOWNLOAD_START, job.getStatus());
        // one file paused while the other still runs does not pause the job
        a.setDownloadStatus(DownloadStatus.PAUSE);
        assertFalse(job.tryUpdateJobStatus(DownloadStatus.PAUSE));
        b.setDownloadStatus(DownloadStatus.PAUSE);
        assertTrue(job.tryUpdateJobStatus(DownloadStatus.PAUSE));
        assertEquals(PreDownloadJobStatus.DOWNLOAD_PAUSE, job.getStatus());
        // all ended, one of them failed: the job ends with an error
        a.setDownloadStatus(DownloadStatus.FAILED);
        a.progress = 30;
        b.setDownloadStatus(DownloadStatus.COMPLETE);
        b.progress = 100;
        // One FAILED and one COMPLETE file count as all ended; the failure sets the end reason to
        // DOWNLOAD_ERROR.
        assertTrue(job.tryUpdateJobStatus(DownloadStatus.COMPLETE));
        assertEquals(EndReason.DOWNLOAD_ERROR, job.getEndReason());
        assertEquals(30, job.getTotalSize());
        assertEquals(100, job.getTotalProgress()); // a failed file counts as done
    }
}
