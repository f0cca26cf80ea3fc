/*
 * Calls an optional reporting class and an optional older sensitive-info class only through
 * reflection, so neither is needed at compile time. initTDM stores the disable flag in shared
 * static state, and the later TDM calls skip all work while it is true; before initTDM runs the
 * flag is false, so calls go through. Each TDM call fetches the singleton again via getInstance,
 * returns early when it is null, and logs, rather than throws, any reflection failure.
 */
package com.tencent.gcloud.msdk.core.policy;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MSDKPolicyTDMHelper {
	
	private static final String TDM_CLASS_NAME = "com.tencent.tdm.TDataMaster";
	private static final String MSDK_SENSITIVE_CLASS_V3 = "com.tencent.msdk.api.MSDKSensitive";

	/**
	 * Written only by initTDM and read by every TDM call; it starts false.
	 */
	private static boolean tdmReportDisabled = false;

	private static Object getTDMInstance() {
		Object tdmObject = null;
		try {
		Class<?> clazz = Class.forName(TDM_CLASS_NAME);
		Method method = clazz.getMethod("getInstance");
		// Static getInstance is invoked with a null receiver; any failure, including the class
		// being absent, prints the stack trace and yields null.
		tdmObject = method.invoke(null);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return tdmObject;
	}

	public static void initTDM(Context context, boolean isTdmDisabled) {
		tdmReportDisabled = isTdmDisabled;
    	if (!tdmReportDisabled) {
    		MSDKPolicyLog.i(context, MSDKPolicyHelper.MSDK_POLICY_ACTIVITY_TAG, "initTDM start");
    		Object tdm;
			try {
				tdm = getTDMInstance();
				if (tdm == null) {
		    		MSDKPolicyLog.d(context, MSDKPolicyHelper.MSDK_POLICY_ACTIVITY_TAG, " tdm is null");
		    		return;
				}
				Method initializeMethod = tdm.getClass().getMethod("initialize");
				initializeMethod.invoke(tdm);
			} catch (Exception e) {
				// An exception wrapping a failure thrown inside the invoked method can carry no
				// message, so a fixed text is logged instead of null.
				String msg = e.getMessage() == null ? "failed with invocation of initialize" : e.getMessage();
	    		MSDKPolicyLog.d(context, MSDKPolicyHelper.MSDK_POLICY_ACTIVITY_TAG, msg);
			}
		}
	}

	public static void enableDeviceInfo(Context context, boolean enabled) {
		try {
			// The older sensitive-info switch is attempted on every call, whatever the TDM flag,
			// and its failure is only logged at info level.
			MSDKPolicyLog.i(context, MSDKPolicyHelper.MSDK_POLICY_ACTIVITY_TAG, "Enable msdkv3 device info:" + enabled); 
			Class<?> clazz = Class.forName(MSDK_SENSITIVE_CLASS_V3);
			Method method = clazz.getMethod("setCouldCollectSensitiveInfo", boolean.class);
			method.invoke(null, enabled);
		} catch (Exception e) {
			MSDKPolicyLog.i(context, MSDKPolicyHelper.MSDK_POLICY_ACTIVITY_TAG,
					"failed msdk v3 enable device info:" + e.getMessage());
		}
		if (!tdmReportDisabled) {
    		MSDKPolicyLog.i(context, MSDKPolicyHelper.MSDK_POLICY_ACTIVITY_TAG, "enableDeviceInfo start with " + enabled);
    		Object tdm;
			try {
				tdm = getTDMInstance();
				if (tdm == null) {
		    		MSDKPolicyLog.d(context, MSDKPolicyHelper.MSDK_POLICY_ACTIVITY_TAG, " tdm is null");
		    		// Returning here exits the whole method, which skips nothing else because the
		    		// TDM step is last.
		    		return;
				}

				Method enableDeviceInfoMethod = tdm.getClass().getMethod("enableDeviceInfo", boolean.class);
				enableDeviceInfoMethod.invoke(tdm, enabled);
			} catch (Exception e) {
				String msg = e.getMessage() == null ? "failed with invocation of enableDeviceInfo" : e.getMessage();
	    		MSDKPolicyLog.d(context, MSDKPolicyHelper.MSDK_POLICY_ACTIVITY_TAG, msg);
			}
		}
	}

	public static void reportEvent(Context context, int srcID, final String eventName, Map<String, String> eventInfo) {
		if (!tdmReportDisabled) {
    		MSDKPolicyLog.i(context, MSDKPolicyHelper.MSDK_POLICY_ACTIVITY_TAG, 
    				"reportEvent start with srcID: " + srcID + " eventName: " + eventName + " evenInfo: " + eventInfo);
    		Object tdm;
			try {
				tdm = getTDMInstance();
				if (tdm == null) {
		    		MSDKPolicyLog.d(context, MSDKPolicyHelper.MSDK_POLICY_ACTIVITY_TAG, " tdm is null");
		    		return;
				}
	
				// The int.class signature matches a primitive parameter, and invoke unboxes the
				// boxed srcID. Failures here are logged at error level, while the other calls log
				// at debug.
				Method reportEventMethod = tdm.getClass().getMethod("reportEvent", 
						int.class, String.class, Map.class);
				reportEventMethod.invoke(tdm, srcID, eventName, eventInfo);
			} catch (Exception e) {
				String msg = e.getMessage() == null ? "failed with invocation of reportEvent" : e.getMessage();
				MSDKPolicyLog.e(context, MSDKPolicyHelper.MSDK_POLICY_ACTIVITY_TAG, msg);
			}
		}
	}

	public static void enableReport(Context context, boolean enabled) {
		if (!tdmReportDisabled) {
    		MSDKPolicyLog.i(context, MSDKPolicyHelper.MSDK_POLICY_ACTIVITY_TAG, "enableReport start with " + enabled);
    		Object tdm;
			try {
				tdm = getTDMInstance();
				if (tdm == null) {
		    		MSDKPolicyLog.d(context, MSDKPolicyHelper.MSDK_POLICY_ACTIVITY_TAG, " tdm is null");
		    		return;
				}
	
				Method enableReportMethod = tdm.getClass().getMethod("enableReport", boolean.class);
				enableReportMethod.invoke(tdm, enabled);
			} catch (Exception e) {
				String msg = e.getMessage() == null ? "failed with invocation of enableReport" : e.getMessage();
	    		MSDKPolicyLog.d(context, MSDKPolicyHelper.MSDK_POLICY_ACTIVITY_TAG, msg);
			}
		}
	}

	public static Map<String, String> getEventInfoMap(String key, String value) {
		// Builds a mutable single-entry map, suitable as the eventInfo argument of reportEvent.
		Map<String, String> eventInfo = new HashMap<String, String>();
        eventInfo.put(key, value);
        return eventInfo;
	}

}
