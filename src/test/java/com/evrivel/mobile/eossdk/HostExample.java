/*
 * Runs one end-to-end pass over the SDK on a Robolectric activity and prints each result. The pass
 * covers a keychain write and read, the store identifier, prewarm and launch of the login URL, the
 * redirect through EOSAuthHandlerActivity, then an overlay load, one script evaluation and ending
 * the overlay. Order matters: FakeAndroidKeyStore and StubBrowser are installed before
 * EOSSDK.init, and the looper is drained after init and after LoadURL so posted work has run. The
 * closing list shows every native call recorded along the way.
 */
package com.evrivel.mobile.eossdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.evrivel.mobile.stubs.FakeAndroidKeyStore;
import com.evrivel.mobile.stubs.NativeSdkStub;
import com.evrivel.mobile.stubs.StubBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: does the native SDK's part on a Robolectric host, with the stand-ins of stubs/.
 * Run with `mvn -q test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so it is in the foreground
        // like a running game.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = game.get();
        FakeAndroidKeyStore.install();
        StubBrowser.install(activity.getApplication());

        EOSSDK.init(activity);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Keychain_WriteValue: " + EOSSDK.Keychain_WriteValue("DeviceId", "example-device"));
        System.out.println("Keychain_ReadValue: " + EOSSDK.Keychain_ReadValue("DeviceId"));
        System.out.println("GetSalesMarketIdentifier: " + EOSSDK.GetSalesMarketIdentifier());

        String loginUrl = "https://login.example.com/epic/login";
        // Prewarming first makes the launch that follows open a Custom Tab in the browser package
        // printed below.
        System.out.println("PrewarmURL: " + EOSSDK.PrewarmURL(loginUrl));
        System.out.println("LaunchURL: " + EOSSDK.LaunchURL(loginUrl));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        System.out.println("Browser opened: " + tab.getData() + " in " + tab.getPackage());

        // The browser redirects to the login scheme, which opens EOSAuthHandlerActivity; the
        // game's activity then comes back to the front.
        Robolectric.buildActivity(EOSAuthHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("eossdk://epic/auth?code=example"))).create();
        // The stored redirect completes the login on this resume, recorded as an auth call.
        game.pause().resume();

        // Ids 1 and 2 label every native callback; the startup script creates
        // window.__eos_detail__ only if it does not exist yet.
        EOSOverlayBrowser overlay = new EOSOverlayBrowser(activity, new EOSOverlayId(1, 2), "window.__eos_detail__ = window.__eos_detail__ || {};");
        EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
        settings.bIsVisible = true;
        settings.bHasCloseButton = true;
        // Robolectric's WebView runs no page: it plays the page's load and the script's result.
        ShadowWebView page = shadowOf(findWebView(activity));
        // Must come before LoadURL, so that the load runs the page callbacks that release queued
        // scripts.
        page.performSuccessfulPageLoadClientCallbacks();
        overlay.LoadURL("https://overlay.example.com/", new String[] {"session=example"}, settings);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Overlay loaded: " + page.getLastLoadedUrl());
        System.out.println("EvaluateJS: " + overlay.EvaluateJS(7, true, "document.title"));
        // Request 7 asked for its result, so this value is passed on to native code.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Example\"");
        System.out.println("EndWebview: " + overlay.EndWebview(false));

        System.out.println("Native calls:");
        for (String call : NativeSdkStub.calls) {
            System.out.println("  " + call);
        }
    }

    /**
     * Scans only the decor view's direct children, where the overlay adds its views; a web view
     * nested deeper gives null.
     */
    private static EOSOverlayWebView findWebView(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof EOSOverlayWebView) {
                return (EOSOverlayWebView) root.getChildAt(i);
            }
        }
        return null;
    }
}
