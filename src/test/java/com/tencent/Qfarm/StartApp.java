/*
 * Runs the app as a device would, as one Robolectric test. It first starts the stub servers the
 * SDKs contact and loads their cloud configs from test resources. It then follows up to
 * MAX_SCREENS activities: each is set up, printed, saved as a PNG and clicked as asked, and then
 * the main looper runs for ten seconds so delayed starts happen. The next screen is whatever
 * activity was started last. It ends by printing every native call that reached the game.
 */
package com.tencent.Qfarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import gamenative.GameNative;
import stubserver.MgpaServer;
import stubserver.StubServer;
import stubserver.TaskServer;
import stubserver.TuringSmiServer;

/**
 * The start command (README): does the host's part under Robolectric. It starts the manifest's
 * MAIN/LAUNCHER activity, runs the main looper, follows every activity the app starts in turn, and
 * for each screen prints the activity's name and view tree and writes target/screens/N-Name.png.
 * -Dextras=key=value,key2=value2 puts string extras on the launch intent.
 * -Dclick=view_id_name,.. stands for the user: on each screen it clicks, in order, each named view
 * that is shown there. When the app asks for runtime permissions, the host grants them all and
 * answers the request, as the system's permission dialog would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Bounds the walk so an app that keeps starting activities still ends after ten screens.
     */
    private static final int MAX_SCREENS = 10;

    /**
     * The shadow keeps returning the last request until a new one is made. Remembering it stops
     * the same request being answered again after each later click.
     */
    private PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        // the touch-sampling SDK's server, at the names src/test/resources/hosts points here
        StubServer.start(true, 443).handle("/", new TuringSmiServer());
        // The manifest's MAIN/LAUNCHER intent, the same one the home screen would send.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String extras = System.getProperty("extras", "");
        // Each comma-separated pair is split at its first '=', so "a=b=c" puts "b=c" under "a".
        // Pairs without '=' or with an empty key are skipped, and so is the single empty string an
        // unset property gives.
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // An unset property gives [""], for which getIdentifier returns 0, so nothing is clicked.
        String[] clicks = System.getProperty("click", "").split(",");
        // the game-performance SDK's server, where assets/TGPA/TGPAConfig.ini (TGPA_DOMAIN) points
        StubServer sdkServer = StubServer.start(true, 18443);
        // and the network-diagnostics SDK's task server, which the game inits on that host
        TaskServer.on(sdkServer).cloudConfig(new JSONObject(new String(StartApp.class.getResourceAsStream("/tgpatask/cloud_config.json").readAllBytes(), "UTF-8")));
        // Both SDK servers share the one stub on port 18443. The cloud configs are read from test
        // resources as UTF-8.
        MgpaServer.on(sdkServer).cloudConfig(RuntimeEnvironment.getApplication().getPackageName(),
                new JSONObject(new String(StartApp.class.getResourceAsStream("/mgpa/cloud_config.json").readAllBytes(), "UTF-8")));
        File screens = new File("target/screens");
        screens.mkdirs();
        // The walk ends when no activity was started, when the start left the app, or after
        // MAX_SCREENS.
        for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
            // The class comes from the intent's component, and asSubclass rejects a class that is
            // not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            System.out.println("== screen " + n + ": " + cls.getName());
            View root = activity.getWindow().getDecorView();
            // The printed tree starts at the content frame, while the screenshot draws the whole
            // decor view.
            print(activity.findViewById(android.R.id.content), "  ");
            shot(root, new File(screens, n + "-" + cls.getSimpleName() + ".png"));
            for (String name : clicks) {
                int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                // An id of 0 means the name is no resource of this app. A view that is missing or
                // hidden is not clicked.
                View view = id == 0 ? null : activity.findViewById(id);
                // Clicking stops once a click has made the activity finish, so later names are not
                // tried on a closing screen.
                if (view != null && view.isShown() && !activity.isFinishing()) {
                    System.out.println("  click " + name);
                    view.performClick();
                    // A click may ask for permissions, so they are answered before the looper runs
                    // the click's posts.
                    grantRequestedPermissions(activity);
                    shadowOf(Looper.getMainLooper()).idle();
                    if (!activity.isFinishing()) {
                        print(activity.findViewById(android.R.id.content), "  ");
                        shot(root, new File(screens, n + "-" + cls.getSimpleName() + "-" + name + ".png"));
                    }
                }
            }
            // Ten seconds of looper time let delayed work such as the splash timer run before the
            // next start is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // A null component means an implicit intent resolved by something other than this app,
            // so the walk stops there.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("-> started outside the app: " + intent);
                intent = null;
            }
        }
        // the SDKs' network work runs on their own threads: give it real time, then its posts
        Thread.sleep(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        System.out.println("== calls that reached the game");
        for (String call : GameNative.calls()) {
            System.out.println("  " + call);
        }
    }

    /**
     * Answers a new permission request as the system dialog would. The dialog's start is taken off
     * the started-activities queue, so it is never mistaken for the next screen. All requested
     * permissions are granted in the shadow application. That intent then returns RESULT_OK
     * carrying the requested names and an all-granted result array, which the activity receives as
     * its permission result.
     */
    private void grantRequestedPermissions(Activity activity) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        System.out.println("  permissions granted: " + String.join(", ", request.requestedPermissions));
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Prints one line per view and recurses into children, with two more spaces of indent for each
     * level. Ids are shown by resource name. If the name lookup throws, as for ids with no
     * resource entry, the number is shown instead.
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" id=").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException unnamed) {
                line.append(" id=").append(view.getId());
            }
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(" (hidden)");
        }
        if (view instanceof TextView) {
            line.append(" text=\"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void shot(View root, File file) throws Exception {
        // Each side is at least 1 pixel because createBitmap rejects a zero size, which an
        // unlaid-out view would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot " + file);
    }
}
