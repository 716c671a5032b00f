/*
 * Mutable plain data with a readable toString for log lines.
 */
package com.evrivel.mobile.eossdk;

/** Display settings of an overlay; public fields so that native code can fill them. */
public final class EOSOverlayWebviewDisplaySettings {
	public boolean bIsVisible;
	/**
	 * Becomes the web view's elevation; the overlay test expects the close button 0.1 above it, at
	 * 2.1 for a Z of 2.
	 */
	public float ZIndex;
	public boolean bHasCloseButton;
	public boolean bHasDarkenedBackground;

	/** All off: hidden, Z 0, no close button, no darkened background. */
	public EOSOverlayWebviewDisplaySettings() {
	}

	@Override
	public String toString() {
		return "{bIsVisible: " + bIsVisible + ", ZIndex: " + ZIndex + ", bHasCloseButton: " + bHasCloseButton + ", bHasDarkenedBackground: " + bHasDarkenedBackground + "}";
	}
}
