package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class EOSOverlayClosedButton extends View {
	// Coordinates relative to right hand and top corner of screen
	final float edgeInsetDp = 25;
	/**
	 * The cross centre sits closeOffsetX from the right edge and closeOffsetY from the top. Its half
	 * size is in pixels and is not scaled by density.
	 */
	final float crossHalfSizePx = 15;
	
	// The min/max coordinates from the corner of the screen (either x or y).
	final float shortSideDp = 27;
	final float longSideDp = 48;
	
	// Drawables
	private final Paint backgroundPaint;
	private final Paint linePaint;
	
	// Layout tracking:
	private final RectF bounds = new RectF();
	float width = 0;
	float closeOffsetX = 0;
	float closeOffsetY = 0;
	
	public EOSOverlayClosedButton(Context context, ViewGroup container) {
		super(context);
		
		// Define paint characteristics for our elements:
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.argb(20, 20, 20, 20));
		
		linePaint = new Paint();
		linePaint.setColor(Color.BLACK);
		// Stroke width is in pixels and is not scaled by density.
		linePaint.setStrokeWidth(5.0f);
	
		// Add self to container, filling it
		container.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// Hidden until showCloseButton() is called.
		hideCloseButton();

		// No outline means no elevation shadow for this full-screen view.
		setOutlineProvider(null);

		invalidate();
	}

	private void setWideLayout() {
		closeOffsetX = pixelsFromDp(longSideDp);
		closeOffsetY = pixelsFromDp(shortSideDp);
	}

	private void setTallLayout() {
		closeOffsetX = pixelsFromDp(shortSideDp);
		closeOffsetY = pixelsFromDp(longSideDp);
	}

	public void destroy() {
		setOnTouchListener(null);
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	/** Handle drawing the button - the invalidate() call at the end keeps this looping. */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		// Draw two lines forming a cross for the close action.
		canvas.drawLine((width - closeOffsetX) - crossHalfSizePx, closeOffsetY - crossHalfSizePx, (width - closeOffsetX) + crossHalfSizePx, closeOffsetY + crossHalfSizePx, linePaint);
		canvas.drawLine((width - closeOffsetX) - crossHalfSizePx, closeOffsetY + crossHalfSizePx, (width - closeOffsetX) + crossHalfSizePx, closeOffsetY - crossHalfSizePx, linePaint);
		
		// Keep redrawing.
		invalidate();
	}
	
	/** Hide the close button. */
	public void hideCloseButton() {
		// GONE removes the view from layout as well as from drawing.
		setVisibility(View.GONE);
	}

	/** Responds to size changes (rotate) to move button to correct corners */
	@Override
	public void onSizeChanged(int width, int height, int oldw, int oldh) {
		bounds.set(0, 0, width, height);
		// Kept so the cross can be positioned from the right edge.
		this.width = bounds.width();

		// The first layout reports an old size of 0x0. A square view takes the tall layout.
		if (oldw == 0 && oldh == 0) {
			// initial setup call
			if (width > height) {
				setWideLayout();
			} else {
				setTallLayout();
			}
		} else if (width < oldw && height > oldh) {
			// rotated from wide to tall mode
			setTallLayout();
		} else if (width > oldw && height < oldh) {
			// rotated from tall to wide mode
			setWideLayout();
		}
	}
	
	/** Convert the requested number of device-independent pixels to actual pixels */
	public float pixelsFromDp(float dp) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		
		// At density 2.0, longSideDp 48 gives 96 px.
		return dp * scale;
	}

	/** Use to decide if clicking should cause the overlay to close */
	public boolean shouldClose(float x, float y) {
		// Hit box is a 30 px square around the cross centre. With width 1080, density 3 and the
		// tall layout, the centre is (999, 144) and the box spans x 984–1014, y 129–159.
		return new RectF(
				(width - closeOffsetX) - crossHalfSizePx,
				closeOffsetY - crossHalfSizePx,
				(width - closeOffsetX) + crossHalfSizePx,
				closeOffsetY + crossHalfSizePx)
				.contains(x,y);
	}
	
	/** Show the close button. */
	public void showCloseButton() {
		setVisibility(View.VISIBLE);
	}
}
