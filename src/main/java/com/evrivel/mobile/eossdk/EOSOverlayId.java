/*
 * An immutable pair of native ids that the overlay parts carry, so every log line and native
 * callback names its overlay.
 */
package com.evrivel.mobile.eossdk;

/** The native instance and browser handle that an overlay reports back with. */
public final class EOSOverlayId {
	public final long InstanceId;
	public final long BrowserId;

	public EOSOverlayId(long instanceId, long browserId) {
		InstanceId = instanceId;
		BrowserId = browserId;
	}

	@Override
	public String toString() {
		// For example, ids 3 and 4 print as "[Overlay 3:4]", the prefix of the overlay log lines.
		return "[Overlay " + InstanceId + ":" + BrowserId + "]";
	}
}
