/*
 * Inflates the policy layout into itself, renders the policy HTML into its content view and passes
 * the reject and confirm buttons, each through its own handler, to one listener set by the owner.
 * Clicks that arrive with no listener, or after onDestroy has cleared it, are dropped.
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
 * The privacy-policy view: title, the policy as HTML, reject and confirm buttons.
 */
public class MSDKPolicyLayout extends FrameLayout {

	/**
	 * Its own listener type, so setOnClickListener below overloads View's method rather than
	 * overriding it.
	 */
	public interface OnClickListener {
		void onRejectBtnClick();

		void onConfirmBtnClick();
	}

	private OnClickListener mListener;
	private TextView mContentTv;

	public MSDKPolicyLayout(Context context) {
		this(context, null);
	}

	public MSDKPolicyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout must contain the content view and both button ids; otherwise findViewById
		// returns null and the calls below throw.
		LayoutInflater.from(context).inflate(R.layout.msdk_policy_layout, this, true);
		mContentTv = findViewById(R.id.msdk_policy_content_tv);
		// Each button has its own handler, so no id check is needed; both read mListener at click
		// time.
		findViewById(R.id.msdk_policy_reject_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRejectBtnClick();
				}
			}
		});
		findViewById(R.id.msdk_policy_confirm_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onConfirmBtnClick();
				}
			}
		});
	}

	public void setOnClickListener(OnClickListener listener) {
		mListener = listener;
	}

	public void setPolicyContentWithHtml(String html) {
		// Each call replaces the text shown, turned into styled text by Html.fromHtml.
		mContentTv.setText(Html.fromHtml(html));
	}

	public void setLayoutVisibility(int visibility) {
		setVisibility(visibility);
	}

	/** Drops the listener; safe to call more than once. */
	public void onDestroy() {
		mListener = null;
	}
}
