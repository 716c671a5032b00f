/*
 * An indeterminate horizontal progress bar that attaches itself to the top of a container, is
 * shown and hidden by visibility, and detaches on destroy.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** A thin indeterminate bar along the top while a page loads. */
public class EOSOverlayLoadingBar extends ProgressBar {
	public EOSOverlayLoadingBar(Context context, ViewGroup container) {
		// The three-argument constructor with progressBarStyleHorizontal gives a thin horizontal
		// bar; the default ProgressBar style is a round spinner.
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		setIndeterminate(true);

		// Add self to container, along its top edge
		container.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		// Hidden until showLoadingBar() is called.
		hideLoadingBar();
	}

	public void destroy() {
		// Same guard as the background view: a repeated destroy, or one after removal, does
		// nothing.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	public void hideLoadingBar() {
		setVisibility(View.GONE);
	}

	public void showLoadingBar() {
		setVisibility(View.VISIBLE);
	}
}
