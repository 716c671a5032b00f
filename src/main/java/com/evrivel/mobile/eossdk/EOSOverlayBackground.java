/*
 * A full-size view that adds itself to the given container when constructed, stays hidden until
 * showBackground, and removes itself on destroy.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A translucent dark fill behind the overlay's web view. */
public class EOSOverlayBackground extends View {
	public EOSOverlayBackground(Context context, ViewGroup container) {
		super(context);
		// Alpha 160 of 255, about 63% opaque black.
		setBackgroundColor(Color.argb(160, 0, 0, 0));

		// Add self to container, filling it
		container.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Hidden until showBackground() is called.
		setVisibility(View.GONE);
		// No outline provider, so the view casts no elevation shadow when it is given a Z.
		setOutlineProvider(null);
	}

	public void destroy() {
		// The guard makes a second destroy, or one after the parent has dropped the view, do
		// nothing.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	public void showBackground() {
		setVisibility(View.VISIBLE);
	}
}
