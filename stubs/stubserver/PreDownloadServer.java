package stubserver;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import engines.ServedFiles;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in, not part of the product: the server of the game-performance SDK's background
 * pre-download service (com.belmeno.mgpa.bgdownload) and of its download engines, on a
 * {@link StubServer}:
 * <ul>
 * <li>/cloudctrl/cloud_ctrl_v2: the cloud config v2. Takes the form the service posts
 * (encrypted_key, and encrypted_data in whole AES blocks) and answers its switch ({@link #open})
 * with the download cores ({@link #libs}) and an event config that routes the pre-download
 * events to MGPA's report engine.</li>
 * <li>/predown/pd_pkg_list: the job list. Takes the JSON of PreDownloadRequester (type
 * sdk_download or task_download, games, a token, a 32-digit sign) and answers, for each game,
 * every file of the folder with its url, size and md5 (or, for a file named in
 * {@link #wrongMd5}, an md5 its bytes do not have). A task_download names its task: the files of
 * the folder's subfolder of that name, each with that name as its hotfixDir.</li>
 * <li>/task/pd_pkg_ver_v3: the hotfix task of a game's version. Takes JSON with pkg_name and
 * pkg_version and answers {"ret":0,"data":{"task_name":"hotfix-VERSION"}} when the folder has a
 * subfolder of that name, else refuses.</li>
 * <li>/predown/files/: the folder's files (a {@link DownloadFileHandler}).</li>
 * <li>/engine/files: the same file list as a JSON array, for the download engines.</li>
 * <li>/predown/pd_data_report, /task/pd_data_report_v3: the simple reports; one whose data is
 * whole AES blocks is taken and its event kept.</li>
 * </ul>
 * Anything else it is asked is refused with its reason ({"ret":1,"msg":...}).
 */
public final class PreDownloadServer {
    private static final String TAG = "PreDownloadServer";

    private final StubServer server;
    private final File folder;
    public final DownloadFileHandler files;
    private volatile List<String> libs = Collections.singletonList("own");
    private volatile boolean open = true;
    private final Set<String> wrongMd5 = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    private PreDownloadServer(StubServer server, File folder) {
        this.server = server;
        this.folder = folder;
        this.files = new DownloadFileHandler(folder);
    }

    public static PreDownloadServer on(StubServer server, File folder) {
        PreDownloadServer predown = new PreDownloadServer(server, folder);
        server.handle("/cloudctrl/cloud_ctrl_v2", predown::cloudConfig);
        server.handle("/predown/pd_pkg_list", predown::jobList);
        server.handle("/task/pd_pkg_ver_v3", predown::hotfixTask);
        server.handle("/predown/files/", predown.files);
        server.handle("/engine/files", predown::engineList);
        server.handle("/predown/pd_data_report", predown::report);
        server.handle("/task/pd_data_report_v3", predown::report);
        return predown;
    }

    /** The cloud's download_lib_list (default "own"). */
    public void libs(String... names) {
        libs = Arrays.asList(names);
    }

    /** The cloud's bgServicePreDownload switch (default on). */
    public void open(boolean on) {
        open = on;
    }

    /** The job list names a wrong md5 for this file. */
    public void wrongMd5(String fileName) {
        wrongMd5.add(fileName);
    }

    /** Events of the simple reports taken so far. */
    public List<String> reports() {
        return new ArrayList<>(reports);
    }

    private void cloudConfig(HttpExchange ex) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            Map<String, String> form = form(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            String reason = aesBlocks(form.get("encrypted_data"))
                    ? (form.containsKey("encrypted_key") ? null : "no encrypted_key") : "encrypted_data is not whole AES blocks";
            if (reason != null) {
                answer.put("ret", 1).put("msg", reason);
            } else {
                JSONObject data = new JSONObject()
                        .put("switch", new JSONObject().put("bgServicePreDownload", open).put("samplingEventReport", false))
                        .put("config", new JSONObject()
                                .put("bgServicePreDownloadConfig", new JSONObject().put("download_lib_list", new JSONArray(libs)))
                                .put("eventReportConfig", new JSONObject().put("key2Engine",
                                        new JSONObject().put("TGPA_IN_GAME_PREDOWNLOAD", "1"))));
                answer.put("ret", 0).put("data", data.toString());
            }
        } catch (Exception e) {
            answer = refusal(e);
        }
        answer(ex, "cloud_ctrl_v2", answer);
    }

    private void jobList(HttpExchange ex) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            String type = request.optString("type");
            JSONArray games = request.optJSONArray("games");
            if (!"sdk_download".equals(type) && !"task_download".equals(type)) {
                answer.put("ret", 1).put("msg", "unknown type " + type);
            } else if (games == null || games.length() == 0) {
                answer.put("ret", 1).put("msg", "no games");
            } else if (request.optString("token").isEmpty()) {
                answer.put("ret", 1).put("msg", "no token");
            } else if (!request.optString("sign").matches("[0-9a-f]{32}")) {
                answer.put("ret", 1).put("msg", "bad sign");
            } else if ("task_download".equals(type) && !new File(folder, request.optString("task_name")).isDirectory()) {
                answer.put("ret", 1).put("msg", "no task " + request.optString("task_name"));
            } else {
                String task = "task_download".equals(type) ? request.optString("task_name") : null;
                JSONObject data = new JSONObject();
                for (int i = 0; i < games.length(); i++) {
                    data.put(games.getString(i), new JSONObject().put("isDownload", true).put("maxSpeed", 0)
                            .put("retryIntervalTime", 0).put("pkgList", list(task)));
                }
                answer.put("ret", 0).put("msg", "ok").put("data", data);
            }
        } catch (Exception e) {
            answer = refusal(e);
        }
        answer(ex, "pd_pkg_list", answer);
    }

    private void engineList(HttpExchange ex) throws IOException {
        try {
            byte[] body = list(null).toString().getBytes(StandardCharsets.UTF_8);
            Log.i(TAG, "/engine/files -> " + body.length + " bytes");
            StubServer.reply(ex, 200, body);
        } catch (Exception e) {
            StubServer.reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void hotfixTask(HttpExchange ex) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            String task = "hotfix-" + request.optString("pkg_version");
            if (request.optString("pkg_name").isEmpty() || !new File(folder, task).isDirectory()) {
                answer.put("ret", 1).put("msg", "no hotfix for " + request.optString("pkg_name") + " " + request.optString("pkg_version"));
            } else {
                answer.put("ret", 0).put("data", new JSONObject().put("task_name", task));
            }
        } catch (Exception e) {
            answer = refusal(e);
        }
        answer(ex, "pd_pkg_ver_v3", answer);
    }

    private void report(HttpExchange ex) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            String event = request.optString("event_name");
            String data = request.has("encrypted_data") ? request.optString("encrypted_data") : request.optString("event_data");
            if (event.isEmpty() || !aesBlocks(data)) {
                answer.put("ret", 1).put("msg", event.isEmpty() ? "no event_name" : "data is not whole AES blocks");
            } else {
                reports.add(event);
                answer.put("ret", 0);
            }
        } catch (Exception e) {
            answer = refusal(e);
        }
        answer(ex, ex.getRequestURI().getPath(), answer);
    }

    /** The files of the folder (or of its subfolder task, with hotfixDir), by name, with their url, size and md5. */
    private JSONArray list(String task) throws Exception {
        JSONArray list = new JSONArray();
        String path = task == null ? "" : task + "/";
        File[] served = new File(folder, path).listFiles();
        if (served != null) {
            Arrays.sort(served);
            for (File file : served) {
                if (file.isFile()) {
                    String md5 = ServedFiles.md5(file);
                    list.put(new JSONObject().put("fileName", file.getName()).put("hotfixDir", task == null ? "" : task)
                            .put("url", server.baseUrl() + "/predown/files/" + path + file.getName())
                            .put("fileSize", file.length())
                            .put("md5", wrongMd5.contains(file.getName()) ? new StringBuilder(md5).reverse() : md5));
                }
            }
        }
        return list;
    }

    private static boolean aesBlocks(String base64) {
        try {
            int n = Base64.getDecoder().decode(base64).length;
            return n > 0 && n % 16 == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static JSONObject refusal(Exception e) {
        try {
            return new JSONObject().put("ret", 1).put("msg", "bad request: " + e.getMessage());
        } catch (Exception ignore) {
            return new JSONObject();
        }
    }

    private static void answer(HttpExchange ex, String what, JSONObject answer) throws IOException {
        Log.i(TAG, what + " -> " + answer);
        StubServer.reply(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
