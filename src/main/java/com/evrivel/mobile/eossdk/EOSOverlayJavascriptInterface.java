/*
 * Forwards each message the page posts straight to native code with this overlay's ids, logging
 * only its length.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.JavascriptInterface;

/**
 * Registered as "eosBridgeJs". The page's calls reach the native side through it; the replies go
 * back through EOSOverlayBrowser.InvokeJavascriptCallback().
 */
public class EOSOverlayJavascriptInterface {
	private final EOSOverlayId overlayId;

	public EOSOverlayJavascriptInterface(EOSOverlayId overlayId) {
		this.overlayId = overlayId;
	}

	/**
	 * WebView calls interface methods on its own background thread, not the UI thread, so this
	 * method touches no views and only forwards the string.
	 */
	@JavascriptInterface
	public void postMessage(String message) {
		EOSLog.OverlayInternal.VeryVerbose(overlayId + " EOSOverlayJavascriptInterface.postMessage: " + EOSLog.Redact(message));
		EOSOverlay.OnJavascriptBridgeMessage(overlayId.InstanceId, overlayId.BrowserId, message);
	}
}
