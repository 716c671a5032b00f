/*
 * Sends page console output to the verbose overlay log, redacted to its length.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class EOSOverlayWebChromeClient extends WebChromeClient {
	private final EOSOverlayId overlayId;

	public EOSOverlayWebChromeClient(EOSOverlayId overlayId) {
		this.overlayId = overlayId;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		EOSLog.OverlayInternal.VeryVerbose(overlayId + " Console: " + EOSLog.Redact(consoleMessage.message()));
		// Returning true marks the message as handled, so WebView does not also write it to logcat
		// itself.
		return true;
	}
}
