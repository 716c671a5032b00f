/*
 * Robolectric tests of EOSOverlayBrowser, run on a fresh TestHost activity with overlay ids 3 and
 * 4. Each test acts on the overlay and then checks either the views found in the decor view or the
 * ordered native calls that NativeSdkStub records. ShadowWebView runs no real page, so page loads
 * and script results are played by hand. Calling performSuccessfulPageLoadClientCallbacks before
 * LoadURL makes the load fire the client's page callbacks, and evaluated-script callbacks are
 * called with chosen values.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;

import com.evrivel.mobile.stubs.NativeSdkStub;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class EOSOverlayBrowserTest {
    private static final String URL = "https://overlay.example.com/";

    private Activity activity;
    private EOSOverlayBrowser overlay;
    private EOSOverlayWebView webView;
    private ShadowWebView page;

    @Before
    public void setUp() throws Exception {
        activity = TestHost.start().get();
        EOSSDK.init(activity);
        // The third argument is a startup script. Construction adds the overlay's views to the
        // activity, which is where find locates them next.
        overlay = new EOSOverlayBrowser(activity, new EOSOverlayId(3, 4), "setup();");
        webView = TestHost.find(activity, EOSOverlayWebView.class);
        page = shadowOf(webView);
    }

    private static EOSOverlayWebviewDisplaySettings settings(boolean visible, float z) {
        EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
        settings.bIsVisible = visible;
        settings.ZIndex = z;
        settings.bHasCloseButton = true;
        settings.bHasDarkenedBackground = true;
        return settings;
    }

    private void loadPage() {
        page.performSuccessfulPageLoadClientCallbacks();
        // An empty cookie array with visible settings at Z 0; idle then drains the main looper so
        // the posted page work runs.
        overlay.LoadURL(URL, new String[0], settings(true, 0));
        TestHost.idle();
    }

    @Test
    public void loadUrlSetsCookiesAndShowsOverlayUntilPageFinishes() {
        // A cookie already set, so the assertion below shows that LoadURL cleared it before
        // setting the new one.
        CookieManager.getInstance().setCookie(URL, "old=1");
        page.performSuccessfulPageLoadClientCallbacks();
        overlay.LoadURL(URL, new String[] {"session=abc"}, settings(true, 0));

        // Checked before idling: native code hears of the load at once, and the loading bar, close
        // button and background are all already visible.
        assertEquals(Collections.singletonList("OnLoadURL(3, 4, true)"), NativeSdkStub.calls);
        assertEquals("session=abc", CookieManager.getInstance().getCookie(URL));
        assertEquals(URL, page.getLastLoadedUrl());
        EOSOverlayLoadingBar bar = TestHost.find(activity, EOSOverlayLoadingBar.class);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, TestHost.find(activity, EOSOverlayClosedButton.class).getVisibility());
        assertEquals(View.VISIBLE, TestHost.find(activity, EOSOverlayBackground.class).getVisibility());

        // Draining the main looper runs the posted page work, after which the bar must be hidden.
        TestHost.idle();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void evaluateJsQueuesUntilPageStartsAndReportsWantedResults() {
        // Before any page has started, both calls are accepted but nothing is evaluated yet.
        assertTrue(overlay.EvaluateJS(1, false, "first();"));
        assertTrue(overlay.EvaluateJS(2, true, "second();"));
        assertNull(page.getLastEvaluatedJavascript());

        loadPage();
        // After the load, the queued scripts have run, ending with request 2.
        assertEquals("second();", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("42");
        overlay.EvaluateJS(5, false, "third();");
        assertEquals("third();", page.getLastEvaluatedJavascript());
        // Request 5 did not ask for its result, so its 7 never reaches native code; only request
        // 2's 42 does.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("7");
        assertEquals(Arrays.asList("OnLoadURL(3, 4, true)", "OnEvaluateJavascriptResult(3, 4, 2, 42)"), NativeSdkStub.calls);

        // Once the web view has ended, EvaluateJS returns false.
        overlay.EndWebview(false);
        assertFalse(overlay.EvaluateJS(6, true, "late();"));
    }

    @Test
    public void invokeJavascriptCallbackResolvesTheBridgePromise() {
        loadPage();
        assertTrue(overlay.InvokeJavascriptCallback("[1,\"x\"]", 7, true));
        // The arguments JSON is placed as-is after callbackId and isSuccess inside a
        // resolveBridgePromise call.
        assertEquals("window.__eos_detail__.resolveBridgePromise( {\"callbackId\":7,\"isSuccess\":true,\"arguments\":[1,\"x\"]})",
                page.getLastEvaluatedJavascript());
    }

    @Test
    public void displaySettingsApplyVisibilityAndZOrder() {
        // Z 2 becomes the web view's elevation, and the close button sits 0.1 higher, at 2.1, so
        // it draws on top.
        overlay.SetDisplaySettings(settings(true, 2f));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(webView.isClickable());
        assertEquals(2f, webView.getZ(), 0.0001f);
        assertEquals(2.1f, TestHost.find(activity, EOSOverlayClosedButton.class).getZ(), 0.0001f);

        overlay.SetDisplaySettings(settings(false, 1f));
        // Hidden settings give INVISIBLE, not GONE, and the view stops being clickable.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertFalse(webView.isClickable());
        assertFalse(overlay.GetDisplaySettings().bIsVisible);
    }

    @Test
    public void closeButtonTouchInsideCrossClosesOutsideIsNotConsumed() {
        EOSOverlayClosedButton button = TestHost.find(activity, EOSOverlayClosedButton.class);
        button.layout(0, 0, 1080, 1920);
        button.layout(0, 0, 1920, 1000);
        // In a 1920-wide, 1000-high layout, the point 48dp in from the right edge and 27dp down
        // counts as inside the cross.
        assertTrue(button.shouldClose(1920 - button.pixelsFromDp(48), button.pixelsFromDp(27)));
        // Back to 1080 by 1920: x is 27dp in from the right and y is 48dp down, the two distances
        // swapped from the landscape check.
        button.layout(0, 0, 1080, 1920);
        float x = 1080 - button.pixelsFromDp(27);
        float y = button.pixelsFromDp(48);

        // A point 20 pixels lower is outside the cross: the event is not consumed and nothing
        // reaches native code.
        assertFalse(button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y + 20, 0)));
        assertTrue(NativeSdkStub.calls.isEmpty());
        // A touch inside the cross closes the overlay: native code gets CLOSED and the button
        // leaves the view tree.
        assertTrue(button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));
        assertEquals(Collections.singletonList("OnBrowserStatusChange(3, 4, CLOSED)"), NativeSdkStub.calls);
        assertNull(TestHost.find(activity, EOSOverlayClosedButton.class));

        // Ending an overlay that is already closed returns false and sends no second status
        // change.
        assertFalse(overlay.EndWebview(false));
        assertEquals(1, NativeSdkStub.calls.size());
    }

    @Test
    public void lostRenderProcessClosesAsCrashed() {
        // Calling the client's callback directly simulates a lost render process; it must return
        // true and report CRASHED.
        assertTrue(page.getWebViewClient().onRenderProcessGone(webView, null));
        assertEquals(Collections.singletonList("OnBrowserStatusChange(3, 4, CRASHED)"), NativeSdkStub.calls);
    }

    @Test
    public void pageBridgeCallReachesNativeWithOverlayIds() {
        ((EOSOverlayJavascriptInterface) page.getJavascriptInterface("eosBridgeJs")).postMessage("{\"call\":1}");
        // The message string reaches native code unchanged, tagged with ids 3 and 4.
        assertEquals(Collections.singletonList("OnJavascriptBridgeMessage(3, 4, {\"call\":1})"), NativeSdkStub.calls);
    }
}
