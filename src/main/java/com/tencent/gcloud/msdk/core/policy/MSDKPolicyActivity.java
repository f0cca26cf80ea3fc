/*
 * Keeps a target activity from starting until the user has agreed to a privacy policy and
 * confirmed a runtime permission request. onCreate first compares the policy version in the
 * manifest meta-data with the stored one and clears the stored consent if the manifest version is
 * higher. It then shows the policy layout, and shouldShowPolicyLayout jumps ahead to the
 * permission layout when consent is stored or a result file exists. Consent, version and the
 * permission confirmation are kept in one SharedPreferences file, and mPermissions shrinks as
 * permissions turn out to be granted. Every path ends by navigating to the target and finishing,
 * or by finishing on a reject or quit button.
 */
package com.tencent.gcloud.msdk.core.policy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class MSDKPolicyActivity extends Activity {

  /**
   * Asset file names passed to readFromHtml; both permission layouts show the same permission
   * content file.
   */
  private final static String MSDK_PERMISSION_CONTENT_FILE = "msdk_permission_content.html";
  private final static String MSDK_POLICY_CONTENT_FILE = "msdk_policy_content.html";

  /* Rquest code for permission request */
  private final static int MSDK_PERMISSION_REQUEST_CODE = 10000;

  /* MSDK Preferences */
  private static final String MSDK_POLICY_PREFERENCES = "MSDK_POLICY_PREFERENCES";
  /**
   * Set to true by the policy layout's confirm button and reset to false by checkAndPopup when the
   * manifest policy version is higher than the stored one.
   */
  private static final String MSDK_POLICY_ALLOWED_KEY = "MSDK_POLICY_ALLOWED";
  /**
   * Used both as the preference key for the last seen policy version and as the meta-data key for
   * the current one, as read in checkAndPopup.
   */
  private static final String MSDK_POLICY_VERSION_KEY = "MSDK_POLICY_VERSION";
  /**
   * Set when the first permission layout's confirm button is tapped; when all permissions are
   * already granted, this flag lets shouldShowPolicyLayout go straight to the target activity.
   */
  private static final String MSDK_PERMISSION_CONFIRMED = "MSDK_PERMISSION_CONFIRMED";
  /* MSDK metadata keys */
  private static final String MSDK_POLICY_TARGET_ACTIVITY_KEY = "MSDK_POLICY_TARGET_ACTIVITY";
  /**
   * Meta-data key naming a file whose existence counts as prior consent in shouldShowPolicyLayout,
   * even when the consent flag is false.
   */
  private static final String MSDK_RESULT_FILE_NAME_KEY = "MSDK_RESULT_FILE_NAME";
  /**
   * Boolean meta-data value handed to MSDKPolicyTDMHelper.initTDM in initTDM.
   */
  private static final String MSDK_POLICY_TDM_REPORT_DISABLE = "MSDK_POLICY_TDM_REPORT_DISABLE";

  /**
   * Class name read from meta-data in onCreate and used by navigateTargetActivity.
   */
  private String targetActivity;

  /* view */
  MSDKPolicyLayout mPolicyLayout;
  /**
   * Built lazily by initPermissionLayout; the null checks elsewhere depend on it staying null
   * until the permission step is reached.
   */
  MSDKPermissionLayout mPermissionlayout;
  /**
   * Built only after a permission request returns with something not granted.
   */
  private MSDKPermissionLayoutSecond mPermissionlayoutSecond;

  /* TDM report id */
  private static final int TDM_REPORT_SRC_ID = 2003;
  private static final String MSDK_POLICY_ACTIVITY_EVENT = "MSDK_POLICY_ACTIVITY_EVENT";

  /* state fields */
  private ArrayList<String> mPermissions;
  /**
   * Holds the result of the checkPermissionAllGranted call made inside requestPermissions, before
   * any system dialog answers; the second layout's confirm button reads it to decide on a toast.
   */
  private boolean isAllGranted = false;

  static {
    // The native library is loaded when the class initializes; a failure is only printed, so the
    // activity can still be created.
    try {
      System.loadLibrary("TDataMaster");
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
  }

  /**
   * Reads the target from meta-data first, so that navigateTargetActivity always has it.
   * checkAndPopup then runs before shouldShowPolicyLayout, so a version-driven consent reset
   * already applies to this launch.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // get targetActivity from metadata
    targetActivity = MSDKPolicyHelper.getMetaDataInActivity(MSDKPolicyActivity.this).getString(MSDK_POLICY_TARGET_ACTIVITY_KEY);
    MSDKPolicyLog.d(this, "MSDKPolicyActivity", MSDK_POLICY_TARGET_ACTIVITY_KEY + " : " + targetActivity);

    super.onCreate(savedInstanceState);

    try {
      checkAndPopup(MSDKPolicyActivity.this);
    } catch (Exception err) {
      MSDKPolicyLog.d(this, "MSDKPolicyActivity","checkAndPopup failed with error: " + err.getMessage());
    }

    // full screen
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    // The cutout mode and the immersive full-screen flags are applied only on Android P and later;
    // older versions keep the default window.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(lp);
      getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE  // 布局内容不会改变
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_FULLSCREEN  //设置全屏（UI会隐藏）
          | View.SYSTEM_UI_FLAG_IMMERSIVE
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);  // 隐藏NavigationBar
    }

    // init view
    int msdkPolicyActivityId = MSDKPolicyResourceUtil.getLayoutId(MSDKPolicyActivity.this, "activity_msdk_policy");
    // Must come before the init*Layout calls, because they find their views by id within this
    // content view.
    setContentView(msdkPolicyActivityId);

    initTDM();
    MSDKPolicyTDMHelper.reportEvent(MSDKPolicyActivity.this, TDM_REPORT_SRC_ID, MSDK_POLICY_ACTIVITY_EVENT, MSDKPolicyTDMHelper.getEventInfoMap("action", "onCreate"));
    // mPermissions must be filled before shouldShowPolicyLayout reads it. The policy layout is
    // always set up and may then be hidden by the permission layout.
    initPermissionsList();
    initPolicyLayout();
    shouldShowPolicyLayout();
  }

  /**
   * Sets up reporting with the disable flag taken from meta-data, and keeps device info off until
   * consent is known; shouldShowPolicyLayout or the policy confirm button turns it back on.
   */
  private void initTDM() {
    boolean disableTDMReport = MSDKPolicyHelper.getMetaDataInActivity(MSDKPolicyActivity.this).getBoolean(MSDK_POLICY_TDM_REPORT_DISABLE);
    MSDKPolicyLog.d(this, "MSDKPolicyActivity", MSDK_POLICY_TDM_REPORT_DISABLE + " : " + disableTDMReport);
    MSDKPolicyTDMHelper.initTDM(getApplicationContext(), disableTDMReport);
    MSDKPolicyTDMHelper.enableDeviceInfo(this, false);
    MSDKPolicyTDMHelper.enableReport(this, true);
  }

  /**
   * read permission list, then filter the permissions not requested in manifest
   */
  private void initPermissionsList() {
    MSDKPolicyLog.i(this,"MSDKPolicyActivity", "initPermissionsList");
    // read permission list
    int permissionListArrayID = MSDKPolicyResourceUtil.getArrayId(MSDKPolicyActivity.this, "msdk_permission_list");
    String[] permissions = getResources().getStringArray(permissionListArrayID);
    // Copied into an ArrayList because Arrays.asList returns a fixed-size list, on which the
    // remove calls here and later would throw UnsupportedOperationException.
    mPermissions = new ArrayList<>(Arrays.asList(permissions));
    MSDKPolicyLog.d(this,"MSDKPolicyActivity", "initPermissionsList with configured permission: " + mPermissions);

    // filter the permissions not requested in manifest
    for (String per : permissions) {
      if (!MSDKPolicyHelper.hasPermissionInManifest(this, per)) {
        mPermissions.remove(per);
      }
    }
    MSDKPolicyLog.d(this,"MSDKPolicyActivity", "initPermissionList permissions after filter: " + mPermissions);
  }

  /**
   * 判断是否应该显示隐私指引界面（判断用户是否同意协议）
   */
  private void shouldShowPolicyLayout() {
    MSDKPolicyLog.i(this,"MSDKPolicyActivity", "shouldShowPolicyLayout");
    // 判断是用户否已经同意了隐私协议
    SharedPreferences preferences = MSDKPolicyActivity.this.getApplicationContext().getSharedPreferences(MSDK_POLICY_PREFERENCES, Context.MODE_PRIVATE);
    // A missing key reads as false, so a first launch counts as not yet agreed.
    boolean isPolicyAllowed = preferences.getBoolean(MSDK_POLICY_ALLOWED_KEY, false);

    // 根据enable状态判断是否上报device_info
    if (isPolicyAllowed) {
      MSDKPolicyTDMHelper.enableDeviceInfo(this, true);
    }

    // 获取MSDK结果文件名
    String msdkResultFileName = MSDKPolicyHelper.getMetaDataInActivity(MSDKPolicyActivity.this).getString(MSDK_RESULT_FILE_NAME_KEY);
    MSDKPolicyLog.d(this,"MSDKPolicyActivity", MSDK_RESULT_FILE_NAME_KEY + " : " + msdkResultFileName);
    // 判断MSDK结果文件是否存在
    boolean resultFileExist = false;
    // A null or empty file name skips the file check, and resultFileExist stays false.
    if (msdkResultFileName != null && msdkResultFileName.length() > 0) {
      resultFileExist = MSDKPolicyHelper.isFileExist(MSDKPolicyActivity.this, msdkResultFileName);
    }
    MSDKPolicyLog.d(this,"MSDKPolicyActivity", "policy allowed: " + isPolicyAllowed + ", file exists: " + resultFileExist);
    MSDKPolicyTDMHelper.reportEvent(MSDKPolicyActivity.this, TDM_REPORT_SRC_ID, MSDK_POLICY_ACTIVITY_EVENT, MSDKPolicyTDMHelper.getEventInfoMap("action", "shouldShowPolicyLayout"));

    // 判断是否用户之前已经点击confirm
    boolean userHasConfirmPermission = preferences.getBoolean(MSDK_PERMISSION_CONFIRMED, false);

    // 用户同意了 或者 用户没有同意但是有结果文件
    if (isPolicyAllowed || resultFileExist) {
      // A snapshot array is needed because checkPermissionAllGranted removes granted entries from
      // mPermissions while it walks the array.
      String[] permissions = mPermissions.toArray(new String[mPermissions.size()]);
      // 如果mPermissions是空 或者 所有权限都已授予
      if (mPermissions.isEmpty() || checkPermissionAllGranted(permissions)) {
        MSDKPolicyLog.d(this,"MSDKPolicyActivity", "shouldShowPolicyLayout - all permission already granted");
        // 用户之前点击过confirm则直接跳转到target Activity
        if (userHasConfirmPermission) {
          navigateTargetActivity();
        } else {
          initPermissionLayout();  // 跳转到这个界面，是为了让用户主动点击同意按钮去触发权限申请
        }
      } else {  // 还有未授予的权限，展示权限界面
        MSDKPolicyLog.d(this,"MSDKPolicyActivity", "shouldShowPolicyLayout - not all permission granted, go to permission layout");
        initPermissionLayout();
      }
    }
  }

  /**
   * Passes this activity's own intent to gotoActivityByName and then finishes, so the back button
   * does not return to the policy screens.
   */
  private void navigateTargetActivity() {
    // 跳转至目标Activity 并finish
    MSDKPolicyTDMHelper.reportEvent(MSDKPolicyActivity.this, TDM_REPORT_SRC_ID, MSDK_POLICY_ACTIVITY_EVENT, MSDKPolicyTDMHelper.getEventInfoMap("action", "navigateTargetActivity"));
    MSDKPolicyHelper.gotoActivityByName(MSDKPolicyActivity.this, targetActivity, getIntent());
    finish();
  }

  /**
   * 初始化并显示隐私协议内容界面
   */
  private void initPolicyLayout() {
    MSDKPolicyLog.i(this,"MSDKPolicyActivity", "initPolicyLayout");
    // 获取隐私指引界面Layout
    int msdkPolicyLayoutId = MSDKPolicyResourceUtil.getId(MSDKPolicyActivity.this, "msdk_policy_layout");
    mPolicyLayout = findViewById(msdkPolicyLayoutId);
    // A reject saves nothing, so the policy layout appears again on the next launch.
    mPolicyLayout.setOnClickListener(new MSDKPolicyLayout.OnClickListener() {
      @Override
      public void onRejectBtnClick() {  // 用户拒绝授权
        MSDKPolicyTDMHelper.enableDeviceInfo(MSDKPolicyActivity.this, false);
        MSDKPolicyLog.i(MSDKPolicyActivity.this, "MSDKPolicyActivity", "initPolicyLayout - user click reject button");
        MSDKPolicyTDMHelper.reportEvent(MSDKPolicyActivity.this, TDM_REPORT_SRC_ID, MSDK_POLICY_ACTIVITY_EVENT, MSDKPolicyTDMHelper.getEventInfoMap("action", "PolicyLayout-onRejectBtnClick"));
        mPolicyLayout.onDestroy();
        finish();
      }

      @Override
      public void onConfirmBtnClick() {  // 用户同意授权
        MSDKPolicyTDMHelper.enableDeviceInfo(MSDKPolicyActivity.this, true);
        MSDKPolicyLog.i(MSDKPolicyActivity.this, "MSDKPolicyActivity", "initPolicyLayout - user click confirm button");
        MSDKPolicyTDMHelper.reportEvent(MSDKPolicyActivity.this, TDM_REPORT_SRC_ID, MSDK_POLICY_ACTIVITY_EVENT, MSDKPolicyTDMHelper.getEventInfoMap("action", "PolicyLayout-onConfirmBtnClick"));
        // 保存已经同意隐私协议授权的状态
        SharedPreferences preferences = MSDKPolicyActivity.this.getApplicationContext().getSharedPreferences(MSDK_POLICY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Only the consent flag is written here; checkAndPopup has already stored the current
        // policy version during onCreate.
        editor.putBoolean(MSDK_POLICY_ALLOWED_KEY, true);
        editor.apply();

        // 用户同意后 隐藏隐私指引界面
        if (mPolicyLayout != null) {
          mPolicyLayout.setLayoutVisibility(View.INVISIBLE);
        }

        // 展示 权限展示+申请界面
        if (mPermissionlayout != null) {
          mPermissionlayout.setLayoutVisibility(View.VISIBLE);
        } else {
          initPermissionLayout(); // 初始化layout
          mPermissionlayout.setLayoutVisibility(View.VISIBLE);
        }
      }  // end of onConfirmBtnClick
    });  // end of OnClickListener

    // 展示隐私指引内容
    String htmlContent = readFromHtml(MSDKPolicyActivity.this, MSDK_POLICY_CONTENT_FILE);
    mPolicyLayout.setPolicyContentWithHtml(htmlContent);
  }

  /**
   * Reached only from onRequestPermissionsResult after a request in which something was denied; it
   * offers quit, system settings or a new request.
   */
  private void initPermissionSecondLayout() {
    MSDKPolicyLog.i(this,"MSDKPolicyActivity", "initPermissionSecondLayout");
    // 获取第二个权限界面Layout
    int msdkPermissionLayoutSecondId = MSDKPolicyResourceUtil.getId(MSDKPolicyActivity.this, "msdk_perimission_layout_second");
    mPermissionlayoutSecond= findViewById(msdkPermissionLayoutSecondId);
    mPermissionlayoutSecond.setVisibility(View.VISIBLE);
    mPermissionlayoutSecond.setOnClickListener(new MSDKPermissionLayoutSecond.OnClickListener() {
      @Override
      public void onQuitBtnClick() {
        MSDKPolicyLog.i(MSDKPolicyActivity.this, "MSDKPolicyActivity", "initPermissionSecondLayout - user click quit button");
        MSDKPolicyTDMHelper.reportEvent(MSDKPolicyActivity.this, TDM_REPORT_SRC_ID, MSDK_POLICY_ACTIVITY_EVENT, MSDKPolicyTDMHelper.getEventInfoMap("action", "PermissionSecondLayout-onQuitBtnClick"));
        mPermissionlayoutSecond.onDestroy();
        finish();
      }

      @Override
      public void onSettingBtnClick() { // 去setting页，这样用户可以在设置中授予权限
        MSDKPolicyLog.i(MSDKPolicyActivity.this, "MSDKPolicyActivity", "initPermissionSecondLayout - user click setting button");
        MSDKPolicyTDMHelper.reportEvent(MSDKPolicyActivity.this, TDM_REPORT_SRC_ID, MSDK_POLICY_ACTIVITY_EVENT, MSDKPolicyTDMHelper.getEventInfoMap("action", "PermissionSecondLayout-onSettingBtnClick"));
        // Opens the system details page for this package, where the user can grant permissions by
        // hand; this activity is not finished.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
      }

      @Override
      public void onConfirmBtnClick() {
        MSDKPolicyLog.i( MSDKPolicyActivity.this, "MSDKPolicyActivity", "initPermissionSecondLayout - user click confirm button");
        // The button is disabled while the request runs; onRequestPermissionsResult enables it
        // again when something is still not granted.
        mPermissionlayoutSecond.enableConfirmButton(false);
        MSDKPolicyTDMHelper.reportEvent(MSDKPolicyActivity.this, TDM_REPORT_SRC_ID, MSDK_POLICY_ACTIVITY_EVENT, MSDKPolicyTDMHelper.getEventInfoMap("action", "PermissionSecondLayout-onConfirmBtnClick"));

        // By now mPermissions holds only permissions that were not yet granted, because granted
        // entries were removed by earlier checks and results.
        String[] permissions = mPermissions.toArray(new String[mPermissions.size()]);
        requestPermissions(permissions);

        int msg_id = MSDKPolicyResourceUtil.getStringId(MSDKPolicyActivity.this, "msdk_permission_layout_second_request_permission_msg");
        String toastMsg = getResources().getString(msg_id);

        // 如果权限未全部授予，showToast提示
        if (!isAllGranted) {
          MSDKPolicyHelper.showToast(MSDKPolicyActivity.this, toastMsg);
        }
      }  // end of onConfirmBtnClick
    });  // end of OnClickListener

    // MSDK权限指引界面内容
    String htmlContent = readFromHtml(MSDKPolicyActivity.this, MSDK_PERMISSION_CONTENT_FILE);
    mPermissionlayoutSecond.setPermissionContentWithHtml(htmlContent);
  }

  private void initPermissionLayout() {
    MSDKPolicyLog.i(this,"MSDKPolicyActivity", "initPermissionLayout");
    MSDKPolicyTDMHelper.reportEvent(MSDKPolicyActivity.this, TDM_REPORT_SRC_ID, MSDK_POLICY_ACTIVITY_EVENT, MSDKPolicyTDMHelper.getEventInfoMap("action", "initPermissionLayout"));
    // Hides the policy layout so that only the permission layout shows, including when
    // shouldShowPolicyLayout jumps here directly on launch.
    if (mPolicyLayout != null) {
      mPolicyLayout.setVisibility(View.INVISIBLE);
    }
    // 获取权限指引界面Layout
    int msdkPermissionLayoutId = MSDKPolicyResourceUtil.getId(MSDKPolicyActivity.this, "msdk_perimission_layout");
    mPermissionlayout = findViewById(msdkPermissionLayoutId);
    mPermissionlayout.setVisibility(View.VISIBLE);
    mPermissionlayout.setOnClickListener(new MSDKPermissionLayout.OnClickListener() {
      @Override
      public void onConfirmBtnClick() {
        // 保存已经点击confirm权限授权的状态
        SharedPreferences preferences = MSDKPolicyActivity.this.getApplicationContext().getSharedPreferences(MSDK_POLICY_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The confirmation is saved before the request is sent, so it stays set even if the user
        // then denies the permissions.
        editor.putBoolean(MSDK_PERMISSION_CONFIRMED, true);
        editor.apply();

        MSDKPolicyLog.i( MSDKPolicyActivity.this, "MSDKPolicyActivity", "initPermissionLayout - user click confirm button");
        MSDKPolicyTDMHelper.reportEvent(MSDKPolicyActivity.this, TDM_REPORT_SRC_ID, MSDK_POLICY_ACTIVITY_EVENT, MSDKPolicyTDMHelper.getEventInfoMap("action", "PermissionLayout-onConfirmBtnClick"));
        String[] permissions = mPermissions.toArray(new String[mPermissions.size()]);
        requestPermissions(permissions);
      }
    });

    // MSDK权限指引界面内容
    String htmlContent = readFromHtml(MSDKPolicyActivity.this, MSDK_PERMISSION_CONTENT_FILE);
    mPermissionlayout.setPermissionContentWithHtml(htmlContent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Results for other request codes are only logged and passed to super.
    MSDKPolicyLog.d(this, "MSDKPolicyActivity", "onRequestPermissionsResult: " + requestCode + " , " + Arrays.toString(permissions) + " , " + Arrays.toString(grantResults));
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // 申请结果返回
    switch (requestCode) {
      case MSDK_PERMISSION_REQUEST_CODE:
        // grantResults lines up by index with permissions. For example, [A, B] with [GRANTED,
        // DENIED] removes A from mPermissions, sets allGranted to false and leaves [B] pending. An
        // empty result array, as when a request is interrupted, counts as not granted.
        boolean allGranted = true;
        if (grantResults.length > 0) {
          int index = 0;
          for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
              allGranted = false;
            } else {
              mPermissions.remove(permissions[index]);  // 同意的权限 从申请的权限list中移除
            }
            index++;
          }
        } else {
          allGranted = false;
        }

        // mPermissions为MSDK需要申请权限list减去授予过的权限list
        // 根据申请是否同意 跳转或展示MSDK需要申请权限list
        Map<String, String> eventInfoMap = MSDKPolicyTDMHelper.getEventInfoMap("action", "onRequestPermissionsResult");
        // Reports which permissions are still missing after this round.
        eventInfoMap.put("permissionsPending", mPermissions.toString());  // 本次request permission 结束后 还有哪些权限未申请
        MSDKPolicyTDMHelper.reportEvent(this, TDM_REPORT_SRC_ID, MSDK_POLICY_ACTIVITY_EVENT, eventInfoMap);

        if (allGranted) { // 如果都允许 跳转到对应Activity
          MSDKPolicyLog.d(this, "MSDKPolicyActivity", "onRequestPermissionsResult - all permission granted");
          navigateTargetActivity();
        } else {  // 需要申请的权限未同意，需要展示剩下的权限，展示MSDKPermissionLayoutSecond
          MSDKPolicyLog.d(this, "MSDKPolicyActivity", "onRequestPermissionsResult - not all permission granted, go to PermissionLayoutSecond");
          // 展示 权限展示+申请界面
          if (mPermissionlayoutSecond != null) {
            mPermissionlayoutSecond.setLayoutVisibility(View.VISIBLE);
          } else {
            initPermissionSecondLayout(); // 初始化layout
            mPermissionlayoutSecond.setLayoutVisibility(View.VISIBLE);
          }
          // 展示重新申请权限相关 按钮和文字
          mPermissionlayoutSecond.enableConfirmButton(true);
          if (mPermissionlayout != null) {
            mPermissionlayout.setVisibility(View.INVISIBLE);
          }
        }
        break;
      default:
    }
  }

  /**
   * An empty array means there is nothing to ask for, so the code navigates at once. Otherwise
   * checkPermissionAllGranted removes granted entries first, and the system request is built from
   * the shrunken mPermissions, not from the argument. For example, [A, B] with A already granted
   * requests only [B].
   */
  private void requestPermissions(String[] permissions) {
    MSDKPolicyLog.d(MSDKPolicyActivity.this, "MSDKPolicyActivity", "requestPermissions: " + Arrays.toString(permissions));
    if (permissions.length == 0) {  // 如果MSDK相关权限为空
      navigateTargetActivity();
    } else {  // 开始安卓动态申请权限环节
      isAllGranted = checkPermissionAllGranted(permissions);
      // isAllGranted 为成员变量，PermissionSecondLayout 的确认按钮也会用到
      // 如果 permissions全部已经授予，则跳转到target Activity
      if (isAllGranted) {
        navigateTargetActivity();
      } else {  // 如果没有全部授予，则申请剩余未授予的权限
        String[] permissionsInRegister = mPermissions.toArray(new String[mPermissions.size()]);
        ActivityCompat.requestPermissions(
          MSDKPolicyActivity.this,
          permissionsInRegister,
          MSDK_PERMISSION_REQUEST_CODE);
      }
    }
  }

  /**
   * Returns true only if every entry is granted, and true for an empty array. As a side effect it
   * removes granted entries from mPermissions, so callers must pass a copy and never the list
   * itself.
   */
  private boolean checkPermissionAllGranted(String[] permissions) {
    MSDKPolicyLog.d(MSDKPolicyActivity.this, "MSDKPolicyActivity", "checkPermissionAllGranted: " + Arrays.toString(permissions));
    boolean isAllGranted = true;
    for (String per : permissions) {
      if (ContextCompat.checkSelfPermission(MSDKPolicyActivity.this, per) != PackageManager.PERMISSION_GRANTED) {
        isAllGranted = false;
      } else {
        // 检查到 已经被授予的权限 则移除
        mPermissions.remove(per);
      }
    }

    // 自动检查到已经授权的 就不再申请
    Map<String, String> eventInfoMap = MSDKPolicyTDMHelper.getEventInfoMap("action", "checkPermissionAllGranted");
    eventInfoMap.put("permissionsPending", mPermissions.toString());  // 还有哪些权限未授予
    MSDKPolicyTDMHelper.reportEvent(this, TDM_REPORT_SRC_ID, MSDK_POLICY_ACTIVITY_EVENT, eventInfoMap);
    return isAllGranted;
  }

  /**
   * 读取html文本
   */
  private String readFromHtml(Context context, String fileName) {
    MSDKPolicyLog.d(context, "MSDKPolicyActivity", "readFromHtml with filename: " + fileName);
    byte[] contentBytes = MSDKPolicyHelper.readFileFromAssets(context, fileName);
    // new String(byte[]) decodes with the platform default charset.
    return new String(contentBytes);
  }

  /**
   * Releases each layout that was built and clears the references; the layouts that were never
   * built are still null and are skipped.
   */
  @Override
  protected void onDestroy() {
    MSDKPolicyLog.i(this, "MSDKPolicyActivity", "onDestroy");
    MSDKPolicyTDMHelper.reportEvent(MSDKPolicyActivity.this, TDM_REPORT_SRC_ID, MSDK_POLICY_ACTIVITY_EVENT, MSDKPolicyTDMHelper.getEventInfoMap("action", "onDestroy"));
    super.onDestroy();
    if (mPolicyLayout != null) mPolicyLayout.onDestroy();
    if (mPermissionlayout != null) mPermissionlayout.onDestroy();
    if (mPermissionlayoutSecond != null) mPermissionlayoutSecond.onDestroy();
    mPolicyLayout = null;
    mPermissionlayout = null;
    mPermissionlayoutSecond = null;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * A missing stored version reads as 0, and Bundle.getInt returns 0 for missing meta-data. For
   * example, stored 1 with manifest 2 and consent true resets consent and stores 2. The manifest
   * version is always written, even when it is lower, so a manifest 1 after stored 2 keeps consent
   * and stores 1.
   */
  private void checkAndPopup(Context ctx) {
    try {
      SharedPreferences preferences = ctx.getApplicationContext().getSharedPreferences(MSDK_POLICY_PREFERENCES, Context.MODE_PRIVATE);
      final SharedPreferences.Editor edit = preferences.edit();
      boolean isPolicyAllowed = preferences.getBoolean(MSDK_POLICY_ALLOWED_KEY, false);
      int cur_policy_version = preferences.getInt(MSDK_POLICY_VERSION_KEY, 0);
      int new_policy_version = MSDKPolicyHelper.getMetaDataInActivity(this).getInt(MSDK_POLICY_VERSION_KEY);
      boolean needUpdate = compareVersion(new_policy_version, cur_policy_version);
      MSDKPolicyLog.d(ctx, "MSDKPolicyActivity", "isPolicyAllowed: " + isPolicyAllowed + "  policyContentVersionInManifest: " + new_policy_version + " policyContentVersionInPreference: " + cur_policy_version + " needPopupPolicy: " + needUpdate);
      if (needUpdate && isPolicyAllowed) {
        // policy version updated, user has to agree again
        MSDKPolicyLog.d(ctx, "MSDKPolicyActivity", "needPopupPolicy: " + needUpdate + ", isPolicyAllowed: " + isPolicyAllowed);
        edit.putBoolean(MSDK_POLICY_ALLOWED_KEY, false);
      }
      edit.putInt(MSDK_POLICY_VERSION_KEY, new_policy_version);
      edit.apply();
    } catch (Exception err) {
      // may null or wrong value
      MSDKPolicyLog.d(ctx, "MSDKPolicyActivity", "error and skip to continue: " + err.getMessage());
    }
  }

  /**
   * Only a strictly higher manifest version counts as an update, so equal versions keep the
   * existing consent.
   */
  private boolean compareVersion(int version, int cur_policy_version) {
    if (version > cur_policy_version) {
      return true;
    }
    return false;
  }
}
