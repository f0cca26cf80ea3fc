/*
 * Inflates its layout into itself and passes a click on the confirm button to one listener set by
 * the owner. setPermissionContentWithHtml renders the given HTML into the content text view.
 * onDestroy clears the listener, so later clicks are ignored and the owner is no longer
 * referenced.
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
 * The permission explanation view: title, the explanation as HTML and a confirm button.
 */
public class MSDKPermissionLayout extends FrameLayout {

	/**
	 * Its own listener type, so setOnClickListener below overloads View's method rather than
	 * overriding it.
	 */
	public interface OnClickListener {
		void onConfirmBtnClick();
	}

	private OnClickListener mListener;
	private TextView mContentTv;

	public MSDKPermissionLayout(Context context) {
		this(context, null);
	}

	public MSDKPermissionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Passing true attaches the inflated views inside this FrameLayout, so findViewById on
		// this view finds them; the layout must contain both ids.
		LayoutInflater.from(context).inflate(R.layout.msdk_permission_layout, this, true);
		mContentTv = findViewById(R.id.msdk_permission_content_tv);
		findViewById(R.id.msdk_permission_confirm_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so one set or cleared later takes effect
				// without binding the button again.
				if (mListener != null) {
					mListener.onConfirmBtnClick();
				}
			}
		});
	}

	public void setOnClickListener(OnClickListener listener) {
		mListener = listener;
	}

	public void setPermissionContentWithHtml(String html) {
		mContentTv.setText(Html.fromHtml(html));
	}

	/**
	 * A plain wrapper around setVisibility, taking View.VISIBLE, INVISIBLE or GONE.
	 */
	public void setLayoutVisibility(int visibility) {
		setVisibility(visibility);
	}

	/** Drops the listener; safe to call more than once. */
	public void onDestroy() {
		mListener = null;
	}
}
