/*
 * Checks Reporter's routing and retry against MgpaServer. setUp re-initialises the static Reporter
 * with the new server's report URL and a config that allows ev_mgpa and ev_tdm. In that config
 * engine "1" posts to the server and engine "2" goes to TDataMaster's event list. The retry test
 * moves the report thread's clock with ShadowSystemClock, so the retry can happen without waiting
 * in real time.
 */
package com.belmeno.mgpa.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.report.entity.EventReportConfig;
import com.tencent.tdm.TDataMaster;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.MgpaServer;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
    private StubServer server;
    private MgpaServer mgpa;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(true, 0);
        mgpa = MgpaServer.on(server);
        EventReportConfig config = EventReportConfig.getDefault();
        config.parse(new JSONObject("{\"allowedReportKeys\":[\"ev_mgpa\",\"ev_tdm\"],"
                + "\"key2Engine\":{\"ev_mgpa\":\"1\",\"ev_tdm\":\"2\",\"ev_sampled_out\":\"1\"}}"));
        // With sampling on, ev_sampled_out, though routed to engine "1", is not in
        // allowedReportKeys and is dropped, as the second test shows.
        config.setSamplingEventReport(true);
        // Reporter is static, so every test points it at its own server's URL again.
        Reporter.init(server.baseUrl() + Reporter.URL_DEFAULT_REPORT, config, false, "");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static HashMap<String, String> data() {
        HashMap<String, String> data = new HashMap<>();
        data.put("k", "v");
        return data;
    }

    @Test
    public void allowedEventIsPostedEncryptedAndRetriedUntilTheServerTakesIt() throws Exception {
        // the first attempt meets an outage; only a retry, RETRY_GAP later on the report
        // thread's clock, can reach the server
        mgpa.outage(1);
        Reporter.report("ev_mgpa", data());
        long end = System.currentTimeMillis() + 10000;
        // Each round moves the clock 5 s and sleeps 100 ms of real time, until the report lands or
        // 10 s of real time pass.
        while (mgpa.reports().isEmpty() && System.currentTimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            Thread.sleep(100);
        }
        assertEquals(Collections.singletonList("ev_mgpa"), mgpa.reports());

        // {"ret":0} ends the task: no later attempt
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        Thread.sleep(500);
        assertEquals(1, mgpa.reports().size());
    }

    @Test
    public void eventsOutsideTheSampleAreDroppedAndTdmEventsGoToTdm() throws Exception {
        Reporter.report("ev_sampled_out", data());
        Reporter.report("ev_tdm", data());
        Reporter.report("ev_mgpa", data());
        // Only ev_mgpa reaches the server; ev_tdm must be TDataMaster's latest event, with its
        // data map written as {k=v}.
        assertEquals(Collections.singletonList("ev_mgpa"), waitFor(1));
        List<String> tdm = TDataMaster.getInstance().events();
        assertTrue(tdm.get(tdm.size() - 1).contains("ev_tdm {k=v}"));
    }

    /**
     * Polls every 50 ms until n reports arrive or 10 s pass, then returns whatever arrived, so the
     * assertion shows the actual list.
     */
    private List<String> waitFor(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (mgpa.reports().size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return mgpa.reports();
    }
}
