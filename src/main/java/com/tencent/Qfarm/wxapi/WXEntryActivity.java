/*
 * Inherits all behaviour from the MSDK WeChat entry base class and adds nothing.
 */
package com.tencent.Qfarm.wxapi;

import com.tencent.msdk.weixin.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
	
}
