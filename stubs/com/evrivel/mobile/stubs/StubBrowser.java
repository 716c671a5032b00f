/*
 * Stand-in for a browser on the device: a custom tabs service whose warmup and newSession
 * succeed and whose mayLaunchUrl records the URL (the other calls refuse), and install(), which
 * registers a browser package with that service and an http/https VIEW activity in Robolectric's
 * package manager.
 */
package com.evrivel.mobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Imitates a device browser only as far as custom tabs callers can see it: no page is ever warmed
 * up or prefetched, and the browser exists only through the package manager entries and binder
 * that install creates.
 */
public class StubBrowser extends CustomTabsService {
    public static final String PACKAGE = "com.evrivel.mobile.stubs.browser";
    public static final ComponentName ACTIVITY = new ComponentName(PACKAGE, PACKAGE + ".BrowserActivity");

    /** The URLs that mayLaunchUrl was given, in order. */
    public static final List<Uri> mayLaunchUrls = new ArrayList<>();

    /** Registers the browser with the application's package manager and bindService. */
    public static void install(Application application) {
        mayLaunchUrls.clear();
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());

        packageManager.addActivityIfNotPresent(ACTIVITY);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packageManager.addIntentFilterForActivity(ACTIVITY, view);

        ComponentName service = new ComponentName(PACKAGE, StubBrowser.class.getName());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));

        Intent bind = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
        // bindService gets the binder of a service set up in the test process, not a separate
        // browser process.
        shadowOf(application).setComponentNameAndServiceForBindService(
                service, Robolectric.setupService(StubBrowser.class).onBind(bind));
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        mayLaunchUrls.add(url);
        return true;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
