/*
 * Turns WebView page callbacks into the three delegate events and logs each with the overlay's
 * ids; the delegate decides what the overlay shows or reports. In the overlay tests, queued
 * scripts run once the page has started and the loading bar hides after it finishes.
 */
package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EOSOverlayWebViewClient extends WebViewClient {
	private final EOSOverlayId overlayId;
	private final EOSOverlayWebViewClientDelegate delegate;

	public EOSOverlayWebViewClient(EOSOverlayId overlayId, EOSOverlayWebViewClientDelegate delegate) {
		this.overlayId = overlayId;
		this.delegate = delegate;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		EOSLog.OverlayInternal.VeryVerbose(overlayId + " EOSOverlayWebViewClient.onPageStarted");
		delegate.onPageStarted();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		EOSLog.OverlayInternal.VeryVerbose(overlayId + " EOSOverlayWebViewClient.onPageFinished");
		delegate.onPageFinished();
	}

	/** Returns true: the overlay handles a lost render process by closing, so the app lives on. */
	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
		// The only event logged at error level, and under Overlay rather than OverlayInternal.
		EOSLog.Overlay.Error(overlayId + " EOSOverlayWebViewClient.onRenderProcessGone");
		// The delegate is told before returning; the crash test expects the CRASHED status to
		// reach native code within this call.
		delegate.onRenderProcessGone();
		return true;
	}
}
