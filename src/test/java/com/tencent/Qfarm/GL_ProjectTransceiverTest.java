/*
 * Checks the network SDK's path from the game's start to a native call. A stub server serves a
 * cloud config and one task carrying a "reload" signal. An ini file on the app's external storage
 * points the SDK's domain at that server. Launching GL_Project must then make the SDK request the
 * config, take the task and pass the signal to the game. The server, config and ini must all be
 * ready before setup, and awaitWorker holds the asserts until the SDK's background work is done.
 */
package com.tencent.Qfarm;

import static org.junit.Assert.assertTrue;

import com.belmeno.tgpatask.NewProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import gamenative.GameNative;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class GL_ProjectTransceiverTest {

    @Test
    public void gameStartsTheNetworkSdkOnItsIniServerAndAnswersItsSignals() throws Exception {
        NewProcess.transceiver();
        StubServer server = StubServer.start(true, 0);
        TaskServer task = TaskServer.on(server);
        // delayTime -1: the init does not start the tasks, the game's start does
        task.cloudConfig(new JSONObject("{\"switch\":{\"transceiver\":true,\"transceiverTask\":true,\"transceiverSignalpipe\":true},"
                + "\"config\":{\"taskTaskConfig\":{\"delayTime\":-1,\"func\":[\"signal\"]}}}"));
        task.serve(new JSONObject("{\"taskID\":1,\"name\":\"signal\",\"msg\":{\"type\":\"signal\",\"signal\":\"reload\"}}"));
        // The ini goes under TGPA/ in the app's external files directory. Its parent folders are
        // created because a fresh test's storage does not have them.
        File ini = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "TGPA/TGPAConfig.ini");
        ini.getParentFile().mkdirs();
        // The domain is the stub server's own base URL, so every SDK request lands on it.
        Files.write(ini.toPath(), ("TGPA_DOMAIN=" + server.baseUrl() + "\n").getBytes(StandardCharsets.UTF_8));
        GameNative.clear();

        Robolectric.buildActivity(GL_Project.class).setup();
        NewProcess.awaitWorker();
        // The config request must carry the task SDK type, the Android platform and this package
        // name as its first query fields.
        assertTrue(task.requests().stream().anyMatch(r -> r.startsWith("/cloudctrl/cloud_ctrl sdk_type=task&plat_type=Android&pkg_name=com.tencent.Qfarm&")));
        // The signal arrives at the game as JSON with the key "signalpipe". The message lists
        // every recorded call when the assert fails.
        assertTrue(GameNative.calls().toString(), GameNative.calls().contains("nativeOnTransceiverMessage[{\"signalpipe\":\"reload\"}]"));
        task.stop();
        server.stop();
    }
}
