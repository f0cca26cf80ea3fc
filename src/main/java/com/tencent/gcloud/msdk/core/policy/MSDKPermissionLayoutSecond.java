/*
 * Inflates its layout and sends its three buttons through one shared click handler. The handler
 * tells the buttons apart by view id and calls the matching method of the owner's listener. The
 * content text is filled from HTML. The confirm button can be enabled or disabled on its own,
 * which is why it alone is kept in a field. onDestroy clears the listener, so any later click does
 * nothing.
 */
package com.tencent.gcloud.msdk.core.policy;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The view shown after a permission was refused: title, the explanation as HTML, and quit,
 * settings and confirm (ask again) buttons.
 */
public class MSDKPermissionLayoutSecond extends FrameLayout {

	/**
	 * Its own listener type, so setOnClickListener below overloads View's method rather than
	 * overriding it.
	 */
	public interface OnClickListener {
		void onQuitBtnClick();

		void onSettingBtnClick();

		void onConfirmBtnClick();
	}

	private OnClickListener mListener;
	private TextView mContentTv;
	private View mConfirmBtn;

	public MSDKPermissionLayoutSecond(Context context) {
		this(context, null);
	}

	public MSDKPermissionLayoutSecond(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.msdk_permission_layout_second, this, true);
		mContentTv = findViewById(R.id.msdk_permission_second_content_tv);
		mConfirmBtn = findViewById(R.id.msdk_permission_second_confirm_btn);
		// One handler serves all three buttons. Quit and settings are matched by id, and any other
		// view counts as confirm, so only the confirm button should be given this handler besides
		// those two.
		View.OnClickListener buttons = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks with no listener, or after onDestroy, are dropped before the id is
				// checked.
				if (mListener == null) {
					return;
				}
				if (v.getId() == R.id.msdk_permission_second_quit_btn) {
					mListener.onQuitBtnClick();
				} else if (v.getId() == R.id.msdk_permission_second_setting_btn) {
					mListener.onSettingBtnClick();
				} else {
					mListener.onConfirmBtnClick();
				}
			}
		};
		findViewById(R.id.msdk_permission_second_quit_btn).setOnClickListener(buttons);
		findViewById(R.id.msdk_permission_second_setting_btn).setOnClickListener(buttons);
		mConfirmBtn.setOnClickListener(buttons);
	}

	public void setOnClickListener(OnClickListener listener) {
		mListener = listener;
	}

	public void setPermissionContentWithHtml(String html) {
		mContentTv.setText(Html.fromHtml(html));
	}

	public void setLayoutVisibility(int visibility) {
		setVisibility(visibility);
	}

	/** Disabled while a permission request is open, so it is not sent twice. */
	public void enableConfirmButton(boolean enabled) {
		// A disabled button receives no clicks, so onConfirmBtnClick is not called until the
		// button is enabled again.
		mConfirmBtn.setEnabled(enabled);
	}

	/** Drops the listener; safe to call more than once. */
	public void onDestroy() {
		mListener = null;
	}
}
