/*
 * A WebView that carries its overlay ids and keeps the display settings it was last given, logging
 * each change.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.webkit.WebView;

public class EOSOverlayWebView extends WebView {
	private final EOSOverlayId overlayId;
	/**
	 * Starts as all-off defaults until SetDisplaySettings replaces it.
	 */
	private EOSOverlayWebviewDisplaySettings displaySettings = new EOSOverlayWebviewDisplaySettings();

	public EOSOverlayWebView(Activity activity, EOSOverlayId overlayId) {
		super(activity);
		this.overlayId = overlayId;
	}

	/** Keeps the settings that EOSOverlayBrowser has applied to this view. */
	public boolean SetDisplaySettings(EOSOverlayWebviewDisplaySettings settings) {
		EOSLog.OverlayInternal.VeryVerbose(overlayId + " EOSOverlayWebView.SetDisplaySettings: " + settings);
		displaySettings = settings;
		// Always returns true. The reference is stored rather than copied, so later changes to
		// that object are seen here.
		return true;
	}
}
