/*
 * Robolectric tests of EOSSDK's keychain, URL launching, login completion and store lookup, each
 * starting from the statics TestHost resets and a fresh activity. The init helper can install
 * StubBrowser before EOSSDK.init, then drains the main looper so the work init posts has run.
 * Login results show up as the auth(...) entries NativeSdkStub records, and the tests assert the
 * exact count, so a duplicate or missing completion fails.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import androidx.browser.customtabs.CustomTabsIntent;

import com.evrivel.mobile.stubs.NativeSdkStub;
import com.evrivel.mobile.stubs.StubBrowser;

import java.security.Security;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class EOSSDKTest {
    private static final String LOGIN_URL = "https://login.example.com/epic/login";
    /**
     * A redirect in the login scheme; one test checks that the package manager resolves it to
     * EOSAuthHandlerActivity.
     */
    private static final String REDIRECT = "eossdk://epic/auth?code=abc";

    private ActivityController<Activity> game;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        game = TestHost.start();
        activity = game.get();
    }

    private void init(boolean withBrowser) {
        if (withBrowser) {
            StubBrowser.install(activity.getApplication());
        }
        EOSSDK.init(activity);
        TestHost.idle();
    }

    @Test
    public void keychainStoresEncryptedValuesAndResetsWhenMissing() throws Exception {
        init(false);
        assertTrue(EOSSDK.Keychain_WriteValue("DeviceId", "secret-value"));
        assertEquals("secret-value", EOSSDK.Keychain_ReadValue("DeviceId"));
        // A missing key reads as the empty string, not null.
        assertEquals("", EOSSDK.Keychain_ReadValue("Absent"));
        // The raw preferences hold neither the key name nor the value in plain text.
        Map<String, ?> raw = activity.getSharedPreferences("EOS_KeychainPreferences", 0).getAll();
        assertFalse(raw.containsKey("DeviceId"));
        assertFalse(raw.values().contains("secret-value"));

        // Dropping the cached preferences forces the store to be rebuilt: reads still give the
        // empty string, and a later write works again.
        TestHost.setStatic("keychainPreferences", null);
        assertEquals("", EOSSDK.Keychain_ReadValue("DeviceId"));
        assertEquals("", EOSSDK.Keychain_ReadValue("DeviceId"));
        assertTrue(EOSSDK.Keychain_WriteValue("DeviceId", "again"));
        assertEquals("again", EOSSDK.Keychain_ReadValue("DeviceId"));

        // With no AndroidKeyStore provider, createKeychain cannot build the store, and writes
        // return false.
        Security.removeProvider("AndroidKeyStore");
        TestHost.setStatic("keychainPreferences", null);
        EOSSDK.createKeychain();
        assertFalse(EOSSDK.Keychain_WriteValue("DeviceId", "lost"));
    }

    @Test
    public void launchUrlRejectsNonHttpsAndMissingBrowser() {
        init(false);
        // Plain http is rejected with INVALID_URL.
        assertEquals(LaunchUrlResult.INVALID_URL.Value(), EOSSDK.LaunchURL("http://login.example.com/"));
        // With no browser installed, launch gives RESOLVE_ACTIVITY_EXCEPTION, prewarm gives
        // CUSTOM_TAB_EXCEPTION, and no activity starts.
        assertEquals(LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value(), EOSSDK.LaunchURL(LOGIN_URL));
        assertEquals(LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value(), EOSSDK.PrewarmURL(LOGIN_URL));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void launchUrlOpensBrowserThenCustomTabAfterPrewarm() {
        init(true);
        // Before any prewarm, launch sends a plain ACTION_VIEW intent with no Custom Tabs session
        // extra.
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(LOGIN_URL), view.getData());
        assertFalse(view.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // Prewarm passes the URL to mayLaunchUrl once. After it, launch opens a Custom Tab tied to
        // the browser's package and carrying a session binder.
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.PrewarmURL(LOGIN_URL));
        assertEquals(Collections.singletonList(Uri.parse(LOGIN_URL)), StubBrowser.mayLaunchUrls);
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(LOGIN_URL), tab.getData());
        assertEquals(StubBrowser.PACKAGE, tab.getPackage());
        assertNotNull(tab.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void redirectCompletesLoginOnceAndResumeWithoutItCancelsOnce() {
        init(true);
        EOSSDK.LaunchURL(LOGIN_URL);
        shadowOf(activity).getNextStartedActivity();

        // The BROWSABLE category matches how a browser fires the redirect.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(EOSAuthHandlerActivity.class.getName(),
                activity.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        // Created with the redirect, the handler finishes at once and starts the game's activity
        // again.
        Activity handler = Robolectric.buildActivity(EOSAuthHandlerActivity.class, redirect).create().get();
        assertTrue(handler.isFinishing());
        assertEquals(activity.getComponentName(), shadowOf(handler).getNextStartedActivity().getComponent());

        // Two resumes but only one auth call: the stored redirect completes the login once.
        game.pause().resume();
        game.pause().resume();
        assertEquals(Collections.singletonList("auth(" + REDIRECT + ")"), NativeSdkStub.calls);

        // A second launch with no redirect: the first resume reports a cancel, and the next adds
        // nothing.
        EOSSDK.LaunchURL(LOGIN_URL);
        game.pause().resume();
        game.pause().resume();
        assertEquals("auth(auth?error=cancelled)", NativeSdkStub.calls.get(1));
        assertEquals(2, NativeSdkStub.calls.size());
    }

    @Test
    public void storedKeyCompletesAtLaunchOnlyWithinSixtySeconds() {
        init(true);
        // A key stored 59 seconds ago is fresh: launch completes the login from it without opening
        // a browser, and the key is cleared.
        EOSSDK.Keychain_WriteValue(EOSSDK.AuthKey, REDIRECT);
        EOSSDK.Keychain_WriteValue(EOSSDK.AuthKeyTime, String.valueOf(System.currentTimeMillis() - 59000));
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Collections.singletonList("auth(" + REDIRECT + ")"), NativeSdkStub.calls);
        assertEquals("", EOSSDK.Keychain_ReadValue(EOSSDK.AuthKey));

        EOSSDK.Keychain_WriteValue(EOSSDK.AuthKey, REDIRECT);
        // At 61 seconds the key is stale: launch opens the browser, the key is still cleared, and
        // no second auth call is made.
        EOSSDK.Keychain_WriteValue(EOSSDK.AuthKeyTime, String.valueOf(System.currentTimeMillis() - 61000));
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", EOSSDK.Keychain_ReadValue(EOSSDK.AuthKey));
        assertEquals(1, NativeSdkStub.calls.size());
    }

    @Test
    public void oculusLoginRunsInWebViewAndReachesAuthOnce() {
        // A manufacturer of Oculus makes launch load the login into EOSSDK.loginWebView instead of
        // starting a browser activity.
        ShadowSystemProperties.override("ro.product.manufacturer", "Oculus");
        init(true);
        assertEquals(LaunchUrlResult.SUCCESS.Value(), EOSSDK.LaunchURL(LOGIN_URL));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(LOGIN_URL, shadowOf(EOSSDK.loginWebView).getLastLoadedUrl());

        String codeUrl = "https://login.example.com/epic/auth?code=abc";
        // The client returns false for the code URL, so it still loads, and the next resume passes
        // that full URL to auth.
        assertFalse(shadowOf(EOSSDK.loginWebView).getWebViewClient()
                .shouldOverrideUrlLoading(EOSSDK.loginWebView, request(codeUrl)));
        game.pause().resume();
        assertEquals(Collections.singletonList("auth(" + codeUrl + ")"), NativeSdkStub.calls);
    }

    @Test
    public void salesMarketIdentifierIsInstallerOrUnknown() {
        init(false);
        // With no install source the result is Unknown; once an installer is set, its package name
        // is returned.
        assertEquals("Unknown", EOSSDK.GetSalesMarketIdentifier());
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", EOSSDK.GetSalesMarketIdentifier());
    }

    /**
     * A minimal main-frame GET request with no headers, enough for shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
