/*
 * Declares the JNI entry points through which the overlay classes report page loads, script
 * results, browser status and page messages to native code, each keyed by instance and browser id.
 */
package com.evrivel.mobile.eossdk;

/** The native SDK's overlay callbacks. */
public final class EOSOverlay {
	/**
	 * The test that drops the render process expects CRASHED; the close button reports CLOSED.
	 */
	public enum BrowserStatus {
		CLOSED,
		CRASHED
	}

	/**
	 * Only static natives, so no instances.
	 */
	private EOSOverlay() {
	}

	public static native void OnLoadURL(long instanceId, long browserId, boolean success);

	public static native void OnEvaluateJavascriptResult(long instanceId, long browserId, long requestId, String result);

	public static native void OnBrowserStatusChange(long instanceId, long browserId, BrowserStatus status);

	/** A message that the page sent through the eosBridgeJs interface. */
	public static native void OnJavascriptBridgeMessage(long instanceId, long browserId, String message);
}
