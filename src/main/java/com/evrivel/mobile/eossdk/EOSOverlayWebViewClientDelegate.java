/*
 * The callback interface through which EOSOverlayWebViewClient hands on page events to the code
 * that owns the view.
 */
package com.evrivel.mobile.eossdk;

/** Page events that EOSOverlayWebViewClient passes on. */
public interface EOSOverlayWebViewClientDelegate {
	void onPageStarted();

	void onPageFinished();

	void onRenderProcessGone();
}
