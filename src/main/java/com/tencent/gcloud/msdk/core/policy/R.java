package com.tencent.gcloud.msdk.core.policy;

public final class R {
	public static final class layout {
		public static final int activity_msdk_policy = 0x7f030001;
		public static final int msdk_permission_layout = 0x7f030011;
		public static final int msdk_permission_layout_second = 0x7f030012;
		public static final int msdk_policy_layout = 0x7f030013;
	}
	public static final class string {
		public static final int msdk_permission_layout_confirm_button_text = 0x7f0a0000;
		public static final int msdk_permission_layout_second_confirm_button_text = 0x7f0a0001;
		public static final int msdk_permission_layout_second_quit_button_text = 0x7f0a0002;
		public static final int msdk_permission_layout_second_request_permission_msg = 0x7f0a0003;
		public static final int msdk_permission_layout_second_setting_button_text = 0x7f0a0004;
		public static final int msdk_permission_layout_second_title = 0x7f0a0005;
		public static final int msdk_permission_layout_title = 0x7f0a0006;
		public static final int msdk_policy_layout_confirm_button_text = 0x7f0a0007;
		public static final int msdk_policy_layout_reject_button_text = 0x7f0a0008;
		public static final int msdk_policy_layout_title = 0x7f0a0009;
	}
	public static final class id {
		public static final int msdk_perimission_layout = 0x7f0c0007;
		public static final int msdk_perimission_layout_second = 0x7f0c0008;
		public static final int msdk_policy_layout = 0x7f0c0006;
		public static final int msdk_permission_title_tv = 0x7f0c0068;
		public static final int msdk_permission_content_tv = 0x7f0c0069;
		public static final int msdk_permission_btn_layout = 0x7f0c006a;
		public static final int msdk_permission_confirm_btn = 0x7f0c006b;
		public static final int msdk_permission_second_title_tv = 0x7f0c006c;
		public static final int msdk_permission_second_content_tv = 0x7f0c006d;
		public static final int msdk_permission_second_btn_layout = 0x7f0c006e;
		public static final int msdk_permission_second_confirm_btn = 0x7f0c006f;
		public static final int msdk_permission_second_setting_btn = 0x7f0c0070;
		public static final int msdk_permission_second_quit_btn = 0x7f0c0071;
		public static final int msdk_policy_title_tv = 0x7f0c0072;
		public static final int msdk_policy_content_tv = 0x7f0c0073;
		public static final int msdk_policy_btn_layout = 0x7f0c0074;
		public static final int msdk_policy_confirm_btn = 0x7f0c0075;
		public static final int msdk_policy_reject_btn = 0x7f0c0076;
	}
	public static final class drawable {
		public static final int msdk_policy_bg = 0x7f02003f;
		public static final int msdk_policy_confirm_button_bg = 0x7f020040;
		public static final int msdk_policy_confirm_button_bg_pressed = 0x7f020041;
		public static final int msdk_policy_confirm_button_selector = 0x7f020042;
		public static final int msdk_policy_grey_bg = 0x7f020043;
		public static final int msdk_policy_layout_button_group_bg = 0x7f020044;
		public static final int msdk_policy_layout_inner_window_bg = 0x7f020045;
		public static final int msdk_policy_other_button_bg = 0x7f020046;
		public static final int msdk_policy_other_button_bg_pressed = 0x7f020047;
		public static final int msdk_policy_other_button_selector = 0x7f020048;
	}
	public static final class dimen {
		public static final int msdk_permission_layout_button_margin = 0x7f070000;
		public static final int msdk_permission_layout_second_button_group_height = 0x7f070001;
		public static final int msdk_permission_layout_second_content_height = 0x7f070002;
		public static final int msdk_permission_layout_second_title_text_size = 0x7f070003;
		public static final int msdk_permission_layout_title_text_size = 0x7f070004;
		public static final int msdk_permisson_layout_button_group_height = 0x7f070005;
		public static final int msdk_policy_button_corner_radius = 0x7f070006;
		public static final int msdk_policy_button_text_size = 0x7f070007;
		public static final int msdk_policy_content_height = 0x7f070008;
		public static final int msdk_policy_content_text_size = 0x7f070009;
		public static final int msdk_policy_content_width = 0x7f07000a;
		public static final int msdk_policy_large_button_height = 0x7f07000b;
		public static final int msdk_policy_large_button_width = 0x7f07000c;
		public static final int msdk_policy_layout_button_group_height = 0x7f07000d;
		public static final int msdk_policy_layout_title_text_size = 0x7f07000e;
		public static final int msdk_policy_popup_window_grey_bg_height = 0x7f07000f;
		public static final int msdk_policy_popup_window_grey_bg_width = 0x7f070010;
		public static final int msdk_policy_popup_window_height = 0x7f070011;
		public static final int msdk_policy_popup_window_height_second = 0x7f070012;
		public static final int msdk_policy_popup_window_width = 0x7f070013;
		public static final int msdk_policy_popup_window_width_second = 0x7f070014;
		public static final int msdk_policy_positive_space_width_12dp = 0x7f070015;
		public static final int msdk_policy_positive_space_width_16dp = 0x7f070016;
		public static final int msdk_policy_positive_space_width_24dp = 0x7f070017;
		public static final int msdk_policy_positive_space_width_30dp = 0x7f070018;
		public static final int msdk_policy_small_button_height = 0x7f070019;
		public static final int msdk_policy_small_button_margin = 0x7f07001a;
		public static final int msdk_policy_small_button_width = 0x7f07001b;
	}
	public static final class color {
		public static final int msdk_policy_confirm_button_color_end = 0x7f090000;
		public static final int msdk_policy_confirm_button_color_start = 0x7f090001;
		public static final int msdk_policy_confirm_button_pressed_color_end = 0x7f090002;
		public static final int msdk_policy_confirm_button_pressed_color_start = 0x7f090003;
		public static final int msdk_policy_confirm_button_text_color = 0x7f090004;
		public static final int msdk_policy_content_text_color = 0x7f090005;
		public static final int msdk_policy_layout_inner_bg_color = 0x7f090006;
		public static final int msdk_policy_layout_inner_bg_outline_color = 0x7f090007;
		public static final int msdk_policy_other_button_color = 0x7f090008;
		public static final int msdk_policy_other_button_pressed_color = 0x7f090009;
		public static final int msdk_policy_other_button_text_color = 0x7f09000a;
		public static final int msdk_policy_title_text_color = 0x7f09000b;
	}
	public static final class style {
		public static final int MSDK_Policy_Confirm_Button_Large = 0x7f0b0000;
		public static final int MSDK_Policy_Confirm_Button_Large_Size = 0x7f0b0001;
		public static final int MSDK_Policy_Confirm_Button_Small = 0x7f0b0002;
		public static final int MSDK_Policy_Confirm_Button_Small_Size = 0x7f0b0003;
		public static final int MSDK_Policy_Content_Window = 0x7f0b0004;
		public static final int MSDK_Policy_Other_Button_Large = 0x7f0b0005;
		public static final int MSDK_Policy_Other_Button_Small = 0x7f0b0006;
		public static final int MSDK_Policy_Popup = 0x7f0b0007;
		public static final int MSDK_Policy_Popup_Permission_Second = 0x7f0b0008;
		public static final int MSDK_Policy_Title = 0x7f0b0009;
		public static final int MSDK_Policy_Window_Inner = 0x7f0b000a;
		public static final int MSDKPolicyTheme = 0x7f0b000b;
	}
	public static final class array {
		public static final int msdk_permission_list = 0x7f080000;
	}
}
