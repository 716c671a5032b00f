/*
 * An immutable record of one pending evaluation: its request id, whether native code wants the
 * result, and the script text.
 */
package com.evrivel.mobile.eossdk;

/** A JavaScript evaluation that waits for the first page start. */
public final class EOSOverlayQueuedEvaluateJavascript {
	public final long requestId;
	public final boolean bWantsResult;
	public final String javascript;

	public EOSOverlayQueuedEvaluateJavascript(long requestId, boolean bWantsResult, String javascript) {
		this.requestId = requestId;
		this.bWantsResult = bWantsResult;
		this.javascript = javascript;
	}
}
