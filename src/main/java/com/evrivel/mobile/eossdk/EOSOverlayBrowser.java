package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate  {
	private final ArrayList<EOSOverlayQueuedEvaluateJavascript> pendingJavascript = new ArrayList<>();
	/**
	 * Stays false until the first onPageStarted(). Until then EvaluateJS() queues into
	 * pendingJavascript. Once set, it is never reset.
	 */
	private boolean readyToEvaluateJavascript;
	/**
	 * SetDisplaySettings() stores the value here at once but applies it later on the UI thread, so
	 * GetDisplaySettings() can return settings not yet applied.
	 */
	private final AtomicReference<EOSOverlayWebviewDisplaySettings> displaySettings = new AtomicReference<>(new EOSOverlayWebviewDisplaySettings());
	private boolean webViewVisible = false;

	/** A unique identifier for this overlay browser. */
	public final EOSOverlayId OverlayId;
	
	// Overlay visual components.
	private EOSOverlayBackground background;
	private EOSOverlayClosedButton closeButton;
	private EOSOverlayLoadingBar loadingBar;
	private EOSOverlayWebView webView;

	/**
	 * An EOSOverlayBrowser provides a single webpage overlay over the main activity of this application. The EOS SDK overlay interactions uses a Web View to display content on top of the main activity's view.
	 * @param activity A valid activity for the application.
	 * @param overlayId An instance Id and browser handle Id assigned to this overlay
	 * @param javascript A required javascript function to run.
	 */
	public EOSOverlayBrowser(Activity activity, EOSOverlayId overlayId, String javascript) {
		EOSLog.OverlayInternal.VeryVerbose(overlayId + " EOSOverlayBrowser() (Data), JavaScript: " + EOSLog.Redact(javascript));
		
		OverlayId = overlayId;
		// The constructor's script is queued with request id 0 and no result wanted, so it runs
		// first when the page starts and its output is never reported.
		pendingJavascript.add(new EOSOverlayQueuedEvaluateJavascript(0L, false, javascript));

		// construct UI components
		ViewGroup contentRoot = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();

		background = new EOSOverlayBackground(activity, contentRoot);

		WebView.setWebContentsDebuggingEnabled(false);
		webView = new EOSOverlayWebView(activity, overlayId);
		webView.addJavascriptInterface(new EOSOverlayJavascriptInterface(overlayId), "eosBridgeJs");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new EOSOverlayWebChromeClient(overlayId));
		webView.setWebViewClient(new EOSOverlayWebViewClient(overlayId, this));
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setDomStorageEnabled(true);

		// No outline provider means the view casts no elevation shadow over the content below.
		webView.setOutlineProvider(null);

		// Starts hidden and non-interactive until display settings with bIsVisible are applied.
		SetVisibility(webView, false);
		contentRoot.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		webView.invalidate();

		loadingBar = new EOSOverlayLoadingBar(activity, contentRoot);
		// Added after the web view, so it has to be raised to draw above it.
		loadingBar.bringToFront();

		// Added last, so it sits above the web view and loading bar. Its touch listener is the
		// only path to a user-initiated close.
		closeButton = new EOSOverlayClosedButton(activity, contentRoot);
		closeButton.setOnTouchListener(this::onCloseButtonTouch);
	}

	private void onEvaluateJsCompleted(long requestId, boolean bWantsResult, String evalOutput) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS (Completed), RequestId: " + requestId + ", bWantsResult: " + bWantsResult + ", EvalOutput: " + EOSLog.Redact(evalOutput));

		if (bWantsResult) {
			EOSOverlay.OnEvaluateJavascriptResult(OverlayId.InstanceId, OverlayId.BrowserId, requestId, evalOutput);
		}
	}

	/**
	 * LoadURL runs in three steps: clear all cookies, set the new ones, then load. A failure at
	 * any step reports OnLoadURL(false) and never loads the URL.
	 */
	private void onCookiesRemoved(String url, String[] cookies, EOSOverlayWebviewDisplaySettings settings, Boolean success) {
		if (!success) {
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, RemoveAllCookies failed");
			EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
		} else {
			EOSCookies.SetCookies(url, Arrays.asList(cookies), (Boolean cookiesSet) -> onCookiesSet(settings, url, cookiesSet));
		}
	}

	private Boolean applyDisplaySettings(EOSOverlayWebviewDisplaySettings setting) {
		if (webView == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.SetDisplaySettings (No WebView)");
			return false;
		}
		// Visibility changes before reordering, so a hidden overlay keeps its current stacking.
		SetVisibility(webView, setting.bIsVisible);

		if (setting.bIsVisible) {
			webView.bringToFront();
			closeButton.bringToFront();
		}

		ViewCompat.setZ(webView, setting.ZIndex);
		// The close button gets setting.ZIndex + 0.1f, one tenth above the value the web view
		// gets.
		ViewCompat.setZ(closeButton, setting.ZIndex + 0.1f);

		return webView.SetDisplaySettings(setting);
	}
	
	private boolean onCloseButtonTouch(View view, MotionEvent event) {
		if (closeButton != null && closeButton.shouldClose(event.getX(), event.getY())) {
			EndWebview(false);
			return true;
		}
		
		// Touches outside the cross are not consumed.
		return false;
	}

	private void onCookiesSet(EOSOverlayWebviewDisplaySettings settings, String url, Boolean success) {
		if (!success) {
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, SetCookies failed");
			EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
			return;
		}

		if (webView == null) {
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, WebView no longer exists");
			EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
		} else {
			// Goes through SetDisplaySettings() so the stored value updates immediately. That
			// makes the GetDisplaySettings() checks below see these settings.
			SetDisplaySettings(settings);
			webViewVisible = settings.bIsVisible;

			EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayBrowser.LoadURL, OnLoadURL");
			// Success is reported once the load is issued, before any page has started or
			// finished.
			EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, true);
			webView.loadUrl(url);

			if (loadingBar != null && webViewVisible) {
				loadingBar.showLoadingBar();
			}
			
			if (closeButton != null && GetDisplaySettings().bHasCloseButton) {
				closeButton.showCloseButton();
			}

			if (background != null && GetDisplaySettings().bHasDarkenedBackground) {
				background.showBackground();
			}
		}
	}

	/**
	 * Call to close the overlay browser.
	 * @param bCrashed Returns a browser status update of crashed when true - otherwise returns a closed status.
	 * @return True, if the EndWebview request resulted in destroying resources.
	 */
	public boolean EndWebview(boolean bCrashed) {
		if (webView == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EndWebview, WebView already removed");
			return false;
		}
		
		// The other components are created with the web view and nulled together with it, so none
		// of them is null here. After this, a second call returns false without sending another
		// status.
		loadingBar.destroy();
		loadingBar = null;

		closeButton.destroy();
		closeButton = null;

		background.destroy();
		background = null;

		webView.destroy();
		webView = null;

		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.EndWebview, bCrashed:" + bCrashed);
		if (bCrashed) {
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.CRASHED);
		} else {
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.CLOSED);
		}

		return true;
	}

	/**
	 * Forwards a JavaScript invocation, or queues it until the page has started. The results are sent back through OnEvaluateJavascriptResult() when requested.
	 * @param requestId An identifier for this request.
	 * @param bWantsResult True, if the evaluation result should be reported through OnEvaluateJavascriptResult().
	 * @param javascript The JavaScript to run.
	 * @return True if a web view exists to run or queue the JavaScript, otherwise False.
	 */
	public boolean EvaluateJS(long requestId, boolean bWantsResult, String javascript) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS, RequestId: " + requestId + ", bWantsResult: " + bWantsResult + ", bReadyToEvaluateJavascript: " + readyToEvaluateJavascript + ", Javascript: " + EOSLog.Redact(javascript));
		if (webView == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EvaluateJS, No Browser, RequestId: " + requestId + ", bWantsResult: " + bWantsResult);
			return false;
		}

		// Calls that arrive before the first page start keep their order behind the constructor's
		// script.
		if (!readyToEvaluateJavascript) {
			pendingJavascript.add(new EOSOverlayQueuedEvaluateJavascript(requestId, bWantsResult, javascript));
		} else {
			webView.evaluateJavascript(javascript, evalOutput -> onEvaluateJsCompleted(requestId, bWantsResult, evalOutput));
		}
		
		return true;
	}

	/**
	 * Returns the currently set browser display settings for the overlay.
	 * @return Current overlay display settings
	 */
	public EOSOverlayWebviewDisplaySettings GetDisplaySettings() {
		return displaySettings.get();
	}
	
	/**
	 * Forwards the javascript reply from the native application back to the javascript browser's bridge plugin.
	 * @param argumentsString The reply sent back to the javascript window.
	 * @param callbackId A callback identifier used by the bridge plugin to route the reply to its intended target.
	 * @param bParsedCorrectly Boolean denoting whether the input string has been processed successfully.
	 * @return True when the reply was evaluated or queued for evaluation.
	 */
	public boolean InvokeJavascriptCallback(String argumentsString, long callbackId, boolean bParsedCorrectly) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, CallbackId: " + callbackId + ", IsSuccess: " + bParsedCorrectly + ", ArgumentsString: " + EOSLog.Redact(argumentsString));

		if (webView == null) {
			EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback (No WebView), CallbackId: " + callbackId);
			return false;
		}

		JSONObject obj = new JSONObject();
		try {
			obj.put("callbackId", callbackId);
			obj.put("isSuccess", bParsedCorrectly);
		} catch (JSONException e) {
			EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, JSONObject error: " + EOSLog.Redact(e.toString()));
			e.printStackTrace();
			return false;
		}

		StringBuilder sb = new StringBuilder();
		// Example with callbackId 7, success, and arguments [1]:
		// window.__eos_detail__.resolveBridgePromise(
		// {"callbackId":7,"isSuccess":true,"arguments":[1]}).
		sb.append("window.__eos_detail__.resolveBridgePromise( ");
		sb.append(obj.toString());

		// drop the closing brace so the raw arguments can be appended to the object
		sb.deleteCharAt(sb.length() - 1);
		sb.append(",\"arguments\":");
		// Inserted unescaped, so argumentsString must already be a valid JavaScript expression.
		sb.append(argumentsString);
		sb.append("}");

		sb.append(")");
		// Request id -1 with no result wanted, so nothing comes back through
		// OnEvaluateJavascriptResult().
		return EvaluateJS(-1, false, sb.toString());
	}

	/**
	 * Navigates the overlay webview to a new URL. This call will override any previous URL that the overlay is displaying.
	 * @param url The new URL to navigate the overlay to.
	 * @param cookies An array of cookies to set to the define URL. All existing cookies are removed first.
	 * @param initialDisplaySettings Display settings to be applied the moment a URL is loaded.
	 */
	public void LoadURL(String url, String[] cookies, EOSOverlayWebviewDisplaySettings initialDisplaySettings) {
		EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.LoadURL");
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.LoadURL (Data), URL: " + EOSLog.Redact(url)+ ", Cookies: " + EOSLog.Redact(Arrays.toString(cookies)));

		// setup cookies and navigate to URL
		EOSCookies.RemoveAllCookies((Boolean success) -> onCookiesRemoved(url, cookies, initialDisplaySettings, success));
	}

	/**
	 * Set the EOSOverlayWebView display parameters.
	 * @param setting The new display settings.
	 */
	public void SetDisplaySettings(EOSOverlayWebviewDisplaySettings setting) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetDisplaySettings: " + setting);
		displaySettings.set(setting);

		// The Boolean result is never read. The task only moves applyDisplaySettings() onto the UI
		// thread.
		FutureTask<Boolean> futureTask = new FutureTask<>(() -> applyDisplaySettings(setting));

		EOSSDK.GetActivity().runOnUiThread(futureTask);
	}

	public void SetVisibility(View view, boolean visible) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetVisibility:" + visible);
		if (visible) {
			view.setVisibility(View.VISIBLE);
			view.setClickable(true);
			view.setFocusable(true);
			view.setEnabled(true);
			view.setFocusableInTouchMode(true);
		} else {
			// INVISIBLE keeps the view's layout space, unlike GONE. Touch and focus are disabled
			// as well so hidden views do not intercept input.
			view.setVisibility(View.INVISIBLE);
			view.setClickable(false);
			view.setFocusable(false);
			view.setEnabled(false);
			view.setFocusableInTouchMode(false);
		}
	}

	@Override
	public void onPageFinished() {
		// page has finished loading
		if (loadingBar != null) {
			loadingBar.hideLoadingBar();
		}
	}

	@Override
	public void onPageStarted() {
		// run the queued javascript only once, the first time the page starts
		if (!readyToEvaluateJavascript) {
			// Must be set before the loop. Each EvaluateJS() call then evaluates directly instead
			// of adding to pendingJavascript while it is being iterated.
			readyToEvaluateJavascript = true;

			for (EOSOverlayQueuedEvaluateJavascript queuedJs : pendingJavascript) {
				EvaluateJS(queuedJs.requestId, queuedJs.bWantsResult, queuedJs.javascript);
			}
			// Cleared after the loop. From here on the queue stays empty.
			pendingJavascript.clear();
		}
	}

	@Override
	public void onRenderProcessGone() {
		// A lost render process tears the overlay down and reports CRASHED rather than CLOSED.
		EndWebview(true);
	}
}
