/*
 * Drives MSDKPolicyActivity through its consent flow under Robolectric: the policy view, the
 * permission view, the permission request, and the second view shown after a refusal. start builds
 * the activity from the package's real launch intent plus a "from" extra. answer plays the system
 * dialog by granting chosen permissions and delivering the results back to the activity. The tests
 * check which layout is shown, what is stored in MSDK_POLICY_PREFERENCES, and which activity
 * starts next. They also check that the "from" extra travels on to SplashActivity and then
 * GL_Project, and that a raised MSDK_POLICY_VERSION meta-data brings the policy back on a later
 * launch.
 */
package com.tencent.gcloud.msdk.core.policy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import com.tencent.Qfarm.GL_Project;
import com.tencent.Qfarm.SplashActivity;
import com.tencent.tdm.TDataMaster;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MSDKPolicyActivityTest {

    /**
     * The tests expect these two permissions requested in this order, phone state first, so array
     * comparisons depend on it.
     */
    private static final String PHONE = "android.permission.READ_PHONE_STATE";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Its shadow records started activities and granted permissions, which the helpers read back
     * and consume.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() {
        return start().get();
    }

    private ActivityController<MSDKPolicyActivity> start() {
        // The assert that follows makes the manifest's launcher entry the policy activity, so each
        // test starts it as a real launch would. The "from" extra is the marker later looked for
        // on the Splash and game intents.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MSDKPolicyActivity.class.getName(), intent.getComponent().getClassName());
        intent.putExtra("from", "test");
        // setup() runs create, start, resume and visible, so views are laid out and isShown
        // reflects the current layout.
        return Robolectric.buildActivity(MSDKPolicyActivity.class, intent).setup();
    }

    private static boolean shown(Activity activity, int id) {
        // isShown is true only when the view and every ancestor are visible, which tells which of
        // the three layouts is current.
        return activity.findViewById(id).isShown();
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so a button with no handler
        // fails the test here.
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Agrees to the policy and confirms the permission view; returns the request it makes. */
    private static PermissionsRequest agreeAndAsk(Activity activity) {
        click(activity, R.id.msdk_policy_confirm_btn);
        click(activity, R.id.msdk_permission_confirm_btn);
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** The system's permission dialog (the host's part): grants the given ones, answers the request. */
    private void answer(Activity activity, PermissionsRequest request, String... granted) {
        // The permission request appears to the shadow application as a started activity with
        // ACTION_REQUEST_PERMISSIONS. Taking it here removes it from the queue, so later
        // getNextStartedActivity calls see only what the activity starts after answering.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
        shadowOf(app).grantPermissions(granted);
        // One result per requested name, in order, read back from the granted state. For example,
        // granting only STORAGE to a {PHONE, STORAGE} request yields {PERMISSION_DENIED,
        // PERMISSION_GRANTED}.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        // The extras use the platform's names and results keys for a permission answer, delivered
        // against the dialog intent that was started.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void firstStartShowsPolicyAndRejectEndsApp() {
        Activity activity = launch();
        // On a first start only the policy layout is visible; both permission layouts stay hidden.
        assertTrue(shown(activity, R.id.msdk_policy_layout));
        assertFalse(shown(activity, R.id.msdk_perimission_layout));
        assertFalse(shown(activity, R.id.msdk_perimission_layout_second));
        // The content is expected as rendered text starting with a fixed phrase, with no literal
        // paragraph tags left in it.
        String text = ((TextView) activity.findViewById(R.id.msdk_policy_content_tv)).getText().toString();
        assertTrue(text, text.startsWith("Before you play Qfarm"));
        assertFalse(text.contains("<p>"));

        // Rejecting must finish the activity, start nothing, and leave the consent flag unset (the
        // default false is read back).
        click(activity, R.id.msdk_policy_reject_btn);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(app.getSharedPreferences("MSDK_POLICY_PREFERENCES", 0).getBoolean("MSDK_POLICY_ALLOWED", false));
    }

    @Test
    public void agreeAndGrantAllStartsSplashThenGame() {
        // Events recorded before this launch are skipped by taking the list size first. The filter
        // then keeps only "initialize" and lines like "enableReport true", dropping every other
        // event.
        int mark = TDataMaster.getInstance().events().size();
        Activity activity = launch();
        click(activity, R.id.msdk_policy_confirm_btn);
        // TDM is initialised with device info off until the consent turns it on
        assertEquals(Arrays.asList("initialize", "enableDeviceInfo false", "enableReport true", "enableDeviceInfo true"),
                TDataMaster.getInstance().events().stream().skip(mark)
                        .filter(e -> e.matches("initialize|enable\\w+ \\w+")).collect(Collectors.toList()));
        assertTrue(app.getSharedPreferences("MSDK_POLICY_PREFERENCES", 0).getBoolean("MSDK_POLICY_ALLOWED", false));
        assertFalse(shown(activity, R.id.msdk_policy_layout));
        assertTrue(shown(activity, R.id.msdk_perimission_layout));
        assertTrue(((TextView) activity.findViewById(R.id.msdk_permission_content_tv)).getText().length() > 0);
        // Confirming the policy only switches layouts; the permission request comes from the
        // permission view's own button.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        click(activity, R.id.msdk_permission_confirm_btn);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10000, request.requestCode);
        assertArrayEquals(new String[] {PHONE, STORAGE}, request.requestedPermissions);

        // Granting both makes every result granted, so the activity is expected to start
        // SplashActivity with the same "from" extra and finish.
        answer(activity, request, PHONE, STORAGE);
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("test", splash.getStringExtra("from"));
        assertTrue(activity.isFinishing());

        // Splash is built from the recorded intent. Idling the main looper for 10 s runs its
        // delayed work, so its start of GL_Project gets recorded.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(GL_Project.class.getName(), game.getComponent().getClassName());
        assertEquals("test", game.getStringExtra("from"));
    }

    @Test
    public void refusedPermissionShowsSecondViewWithQuitSettingsAndRetry() {
        // The controller is kept so the activity can be taken through pause, stop and destroy at
        // the end.
        ActivityController<MSDKPolicyActivity> controller = start();
        Activity activity = controller.get();
        // Only STORAGE is granted, so PHONE comes back denied: nothing starts and the second
        // layout replaces the first.
        answer(activity, agreeAndAsk(activity), STORAGE);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shown(activity, R.id.msdk_perimission_layout_second));
        assertFalse(shown(activity, R.id.msdk_perimission_layout));
        assertTrue(activity.findViewById(R.id.msdk_permission_second_confirm_btn).isEnabled());

        // The settings button is expected to open the app-details screen for this package's
        // "package:" URI.
        click(activity, R.id.msdk_permission_second_setting_btn);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

        // The retry asks only for the permission still missing, with the same request code. Its
        // button is disabled while the request is open and a toast is shown.
        click(activity, R.id.msdk_permission_second_confirm_btn);
        PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {PHONE}, again.requestedPermissions);
        assertEquals(10000, again.requestCode);
        assertFalse(activity.findViewById(R.id.msdk_permission_second_confirm_btn).isEnabled());
        assertEquals(activity.getString(R.string.msdk_permission_layout_second_request_permission_msg),
                ShadowToast.getTextOfLatestToast());

        // No grants are given this time; the retry button must be enabled again once the answer
        // arrives.
        answer(activity, again);
        assertTrue(activity.findViewById(R.id.msdk_permission_second_confirm_btn).isEnabled());
        click(activity, R.id.msdk_permission_second_quit_btn);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Destroying after the views were used runs the activity's teardown on the refused path.
        controller.pause().stop().destroy();
    }

    @Test
    public void laterStartGoesStraightOnUntilPolicyVersionRises() throws Exception {
        Activity first = launch();
        // The first launch consents and grants everything, so consent and version are stored
        // before the later launches.
        answer(first, agreeAndAsk(first), PHONE, STORAGE);
        // Drops the first launch's Splash intent so the next check sees only what the later launch
        // starts.
        shadowOf(app).clearNextStartedActivities();

        // With consent stored, a later launch goes straight to SplashActivity and finishes without
        // showing the policy.
        Activity later = launch();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());

        // Raising MSDK_POLICY_VERSION to 2 on the registered activity info makes the next launch
        // show the policy again and start nothing. The stored version is expected to read 2 at
        // that point.
        ActivityInfo info = app.getPackageManager().getActivityInfo(later.getComponentName(), PackageManager.GET_META_DATA);
        info.metaData.putInt("MSDK_POLICY_VERSION", 2);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        Activity updated = launch();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(updated.isFinishing());
        assertTrue(shown(updated, R.id.msdk_policy_layout));
        assertEquals(2, app.getSharedPreferences("MSDK_POLICY_PREFERENCES", 0).getInt("MSDK_POLICY_VERSION", 0));
    }
}
