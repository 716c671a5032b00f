/*
 * Turns CookieManager's per-call asynchronous callbacks into a single Boolean callback for each
 * whole operation.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.List;

/** Cookie steps of EOSOverlayBrowser.LoadURL. Each calls back once: true when all succeeded. */
public final class EOSCookies {
	private EOSCookies() {
	}

	public static void RemoveAllCookies(ValueCallback<Boolean> callback) {
		// The engine reports whether any cookie was there to remove; an empty store succeeds too.
		CookieManager.getInstance().removeAllCookies((Boolean anyRemoved) -> callback.onReceiveValue(true));
	}

	public static void SetCookies(String url, List<String> cookies, ValueCallback<Boolean> callback) {
		// An empty list starts no CookieManager call, so no callback would ever fire; success is
		// reported directly instead.
		if (cookies.isEmpty()) {
			callback.onReceiveValue(true);
			return;
		}

		// One-element arrays let the lambdas update the count and the result, since lambdas may
		// only capture effectively final locals. For example, three cookies answering true, false,
		// true take remaining from 3 to 0 and give a single callback with false.
		int[] remaining = {cookies.size()};
		boolean[] allSet = {true};
		for (String cookie : cookies) {
			CookieManager.getInstance().setCookie(url, cookie, (Boolean set) -> {
				allSet[0] &= set;
				if (--remaining[0] == 0) {
					callback.onReceiveValue(allSet[0]);
				}
			});
		}
	}
}
