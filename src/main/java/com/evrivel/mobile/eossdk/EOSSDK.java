/*
 * Connects native login and device queries to Android. init stores the activity, opens an
 * encrypted preferences keychain, binds a custom tabs browser service and registers lifecycle
 * callbacks, so it must run before the other calls that use the activity. LaunchURL sets
 * loginState to IN_PROGRESS and then opens the URL in an in-app WebView, a custom tab or a plain
 * browser intent, or finishes at once from a fresh stored auth key. Login data left in
 * EOSAuthHandlerActivity is copied into the keychain on init or on resume. A resume with a key
 * under a minute old hands that key to the native auth callback. completeLogin and cancelLogin act
 * only from IN_PROGRESS, so each launch reaches auth through them at most once.
 */
package com.evrivel.mobile.eossdk;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EOSSDK
{
    /**
     * Keychain key for the login data copied from EOSAuthHandlerActivity; AuthKeyTime holds its
     * timestamp as decimal milliseconds, the same scale as Date.getTime.
     */
    public static final String AuthKey = "AuthKey";
    public static final String AuthKeyTime = "AuthKeyTime";

    /**
     * Opened by createKeychain. It stays null before init or after a creation and its retry both
     * fail, and then reads return an empty string and trigger another reset.
     */
    private static SharedPreferences keychainPreferences = null;
    /** Set while resetKeychain retries creation, so a failing retry does not reset again. */
    private static boolean resettingKeychain = false;

    /**
     * Filled by the service connection callback and nulled together on disconnect; the intent is
     * built by PrewarmURL from the session.
     */
    static CustomTabsClient customTabClient;
    static CustomTabsSession customTabSession;
    static CustomTabsIntent customTabsIntent;

    /**
     * Cache for findCustomTabsPackage. Only a non-null result is cached, so a null one is looked
     * up again on the next call.
     */
    private static String browserPackageName;
    /**
     * Set by init and used for the package manager, UI thread work and activity launches, so most
     * methods assume init has run.
     */
    static Activity currentActivity;
    static Context applicationContext;

    /**
     * Built on the UI thread for the in-app login path and destroyed once a URL with the auth code
     * marker is seen.
     */
    static WebView loginWebView;
    /**
     * NONE until LaunchURL sets IN_PROGRESS; completeLogin and cancelLogin move it to COMPLETED or
     * CANCELED, and no method here sets it back to NONE.
     */
    static LoginState loginState = LoginState.NONE;

    public static Activity GetActivity()
    {
        return currentActivity;
    }

    public static Context GetApplicationContext()
    {
        return applicationContext;
    }

    public static String GetOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reports the installer package name, or Unknown when the package manager gives none.
     */
    public static String GetSalesMarketIdentifier()
    {
        return GetInstallerName();
    }

    /**
     * Returns an empty string for a key that was never written. With no keychain it wipes and
     * recreates the store, but this call still returns an empty string.
     */
    public static String Keychain_ReadValue(String key)
    {
        if (keychainPreferences != null) {
            return keychainPreferences.getString(key, "");
        } else {
            EOSLog.Eos.Error("Resetting EOS SDK keychain: No keychain present");
            resetKeychain();
            return "";
        }
    }

    /**
     * Uses commit rather than apply so the caller learns whether the write reached storage. With
     * no keychain it attempts a reset and returns false without writing.
     */
    public static boolean Keychain_WriteValue(String key, String value)
    {
        boolean success = false;
        if (keychainPreferences != null) {
            success = keychainPreferences.edit().putString(key, value).commit();
            if(!success){
                EOSLog.EosInternal.Error("Failed to write new keychain value: ["+key+"]");
            }
        } else {
            EOSLog.Eos.Error("Resetting EOS SDK keychain: No keychain present");
            resetKeychain();
        }

        return success;
    }

    public static long LaunchURL(String url)
    {
        long returnValue;

        if( url.startsWith("https://") ) {
            // Records the calling activity's class name on EOSAuthHandlerActivity before the login
            // starts.
            EOSAuthHandlerActivity.LaunchActivity = currentActivity.getComponentName().getClassName();
            loginState = LoginState.IN_PROGRESS;

            try {
                // On this path SUCCESS is returned before the WebView exists, because the view is
                // built later on the UI thread.
                if (isOculusDevice()) {
                    // Views must be created and attached on the UI thread, so the WebView setup is
                    // posted there.
                    currentActivity.runOnUiThread(() -> {
                        loginWebView = new WebView(currentActivity);
                        loginWebView.getSettings().setJavaScriptEnabled(true);
                        loginWebView.setWebViewClient(new LocalWebViewClient());
                        currentActivity.addContentView(loginWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        loginWebView.loadUrl(url);
                    });
                } else if (isAuthKeyValid()) {
                    completeLogin(readAuthKey());
                    clearKeychain();
                } else {
                    Intent intent;
                    // The custom tabs intent exists only after PrewarmURL succeeded with a
                    // connected session and no disconnect has happened since.
                    if (customTabsIntent != null) {
                        customTabsIntent.launchUrl(currentActivity, Uri.parse(url));
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NO_HISTORY keeps the browser out of the back stack once it is left, and
                        // NEW_TASK with MULTIPLE_TASK starts it in a task of its own.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        // Resolving first lets a missing browser come back as a result code
                        // instead of an exception from startActivity.
                        ComponentName resolvedActivity = intent.resolveActivity(currentActivity.getPackageManager());
                        if (resolvedActivity == null) {
                            EOSLog.Eos.Error("No browser found for intent");
                            return LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value();
                        } else if (resolvedActivity.getClassName().endsWith("ForwardIntentToParent")) {
                            // The intent would only be forwarded to the parent profile
                            int userId = android.os.Process.myUid() / 100000;
                            EOSLog.Eos.Error("No browser found in current profile " + userId);
                            return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
                        }

                        currentActivity.startActivity(intent);
                    }
                }

                // SUCCESS means a page was opened or the stored key was used, not that the login
                // finished.
                returnValue = LaunchUrlResult.SUCCESS.Value();
            } catch (ActivityNotFoundException e) {
                EOSLog.Eos.Error("Activity not found. " + e.getMessage());
                returnValue = LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
            } catch (Exception e) {
                EOSLog.Eos.Error("Error launching URL. " + e.getMessage());
                returnValue = LaunchUrlResult.GENERIC_EXCEPTION.Value();
            }
        }
        else
        {
            EOSLog.Eos.Error("Invalid URL format");
            returnValue = LaunchUrlResult.INVALID_URL.Value();
        }

        return returnValue;
    }

    /**
     * Needs a connected custom tab session. It builds the custom tabs intent that LaunchURL
     * prefers, even when the prewarm hint itself fails.
     */
    public static long PrewarmURL(String url) {
        long returnValue;
        if (customTabSession != null) {
            // mayLaunchUrl is a hint only; its result is logged and does not change the return
            // value.
            boolean success = customTabSession.mayLaunchUrl(Uri.parse(url), null, null);
            if (success) {
                EOSLog.Eos.Log("Prewarming URL successful");
            } else {
                EOSLog.Eos.Log("Failed to prewarm URL");
            }
            currentActivity.getResources();
            CustomTabColorSchemeParams colorSchemeParams = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(Color.parseColor("#272727"))
                    .build();

            // The intent is tied to the current session, and the disconnect callback nulls both
            // together.
            customTabsIntent = new CustomTabsIntent.Builder(customTabSession)
                    .setDefaultColorSchemeParams(colorSchemeParams)
                    .setShowTitle(true)
                    .build();
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Passes this app's package to the browser as the referrer, as an android-app URI.
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + currentActivity.getPackageName()));
            returnValue = LaunchUrlResult.SUCCESS.Value();
        } else {
            EOSLog.Eos.Error("No Custom Tab Session available");
            returnValue = LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value();
        }
        return returnValue;
    }

    /**
     * Moves pending login data and its timestamp from EOSAuthHandlerActivity into the keychain,
     * then resets the handler's fields so the same data is not saved again.
     */
    static void saveLoginData() {
        Keychain_WriteValue(AuthKey, EOSAuthHandlerActivity.LoginData);
        Keychain_WriteValue(AuthKeyTime, String.valueOf(EOSAuthHandlerActivity.LoginDataTimestamp));
        EOSAuthHandlerActivity.ResetData();
    }

    /**
     * Native callback. It receives either the completed auth URL or a cancellation query string.
     */
    public static native void auth(String url);

    /**
     * Sends the cancellation error only while a login is in progress, so repeated resumes cancel
     * just once.
     */
    static void cancelLogin() {
        if (loginState == LoginState.IN_PROGRESS) {
            loginState = LoginState.CANCELED;
            auth("auth?error=cancelled");
        }
    }

    /**
     * Passes the URL on only from IN_PROGRESS and marks the login COMPLETED first, so a second
     * call does nothing.
     */
    static void completeLogin(String url) {
        if (loginState == LoginState.IN_PROGRESS) {
            loginState = LoginState.COMPLETED;
            auth(url);
        }
    }

    /**
     * Needs currentActivity. On any failure the stored preferences file is wiped and creation is
     * retried once through resetKeychain; if that fails too, keychainPreferences stays as it was.
     */
    public static void createKeychain() {
        try {
            // The master key lives in the Android keystore and is created with AES-256 GCM on
            // first use.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            // Preference names are encrypted deterministically with AES-256 SIV so lookups by key
            // still work, and values are encrypted with AES-256 GCM.
            keychainPreferences = EncryptedSharedPreferences.create(
                    "EOS_KeychainPreferences",
                    masterKeyAlias,
                    currentActivity,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            EOSLog.Eos.Error("Resetting EOS SDK keychain: Failed to create: " + e.getMessage());
            resetKeychain();
        }
    }

    static String readAuthKey() {
        return Keychain_ReadValue(AuthKey);
    }

    /**
     * getInstallSourceInfo exists from API 30 (Android R); older versions use the deprecated
     * getInstallerPackageName.
     */
    private static String getInstallerPackageName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getInstallerPackageNameApi30();
        } else {
            return getInstallerPackageNameLegacy();
        }
    }

    private static String getInstallerPackageNameApi30() {
        try {
            return applicationContext
                    .getPackageManager()
                    .getInstallSourceInfo(currentActivity.getPackageName())
                    .getInstallingPackageName();
        } catch (PackageManager.NameNotFoundException e) {
            EOSLog.EosInternal.Error("GetInstallerPackageNameApi30 NameNotFoundException " + e.getMessage());
            // A null result becomes Unknown in GetInstallerName.
            return null;
        } catch (Exception e) {
            EOSLog.EosInternal.Error("GetInstallerPackageNameApi30 exception " + e.getMessage());
            return null;
        }
    }

    private static String getInstallerPackageNameLegacy() {
        return applicationContext.getPackageManager().getInstallerPackageName(currentActivity.getPackageName());
    }

    /**
     * Returns Configuration.orientation, for example 1 for portrait and 2 for landscape.
     */
    public static int getDeviceOrientation() {
        Configuration configuration = currentActivity.getResources().getConfiguration();
        return configuration.orientation;
    }

    private static String GetInstallerName() {
        String name = getInstallerPackageName();
        if (name == null) {
            name = "Unknown";
        }
        return name;
    }

    /**
     * A key counts as valid when a stored timestamp exists and is at most 60000 ms old; an expired
     * key is cleared as a side effect.
     */
    static boolean isAuthKeyValid() {
        String time = Keychain_ReadValue(AuthKeyTime);
        if (time == null || time.isEmpty()) {
            return false;
        }
        // For example, a stored value of 1000000 read at 1045000 gives 45000 and is valid. The
        // same value read at 1070000 gives 70000, so the keychain is cleared and false is
        // returned.
        long millisecondsLast = new Date().getTime() - Long.parseLong(time);
        if(millisecondsLast > 60000){
            clearKeychain();
            return false;
        }
        return true;
    }

    public static void init(Activity activity)
    {
        currentActivity = activity;
        applicationContext = activity.getApplicationContext();
        EOSSDK.createKeychain();
        EOSSDK.bindCustomTabsService();
        Application application = currentActivity.getApplication();
        if(application != null)
        {
            // Unregistering first keeps repeated init calls from registering the same callbacks
            // twice.
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        // Login data that arrived before init is saved now instead of waiting for the next resume.
        if (!EOSAuthHandlerActivity.LoginData.isEmpty()) {
            saveLoginData();
        }
    }

    /**
     * Writes empty strings rather than removing the keys; isAuthKeyValid treats an empty timestamp
     * as no key.
     */
    static void clearKeychain() {
        Keychain_WriteValue(AuthKey, "");
        Keychain_WriteValue(AuthKeyTime, "");
    }

    /**
     * Returns the first browser that can host custom tabs, in the order the package manager lists
     * them, or null if none can.
     */
    static String findCustomTabsPackage() {
        if( browserPackageName != null ) {
            return browserPackageName;
        }

        // Get default VIEW intent handler.
        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList = queryActivities(activityIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Fall back to an unfiltered query when no default handler is found.
        if( resolvedActivityList.isEmpty() ) {
            resolvedActivityList = queryActivities(activityIntent, 0);
        }

        List<String> supportingPackages = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent itemIntent = new Intent();
            // Setting the package limits resolveService to that one app, so each handler is
            // checked for its own custom tabs service.
            itemIntent.setAction("android.support.customtabs.action.CustomTabsService");
            itemIntent.setPackage(info.activityInfo.packageName);
            if (hasCustomTabsService(itemIntent)) {
                supportingPackages.add(info.activityInfo.packageName);
            }
        }

        if( supportingPackages.isEmpty() ) {
            browserPackageName = null;
        } else {
            browserPackageName = supportingPackages.get(0);
        }

        return browserPackageName;
    }

    static List<ResolveInfo> queryActivities(Intent activityIntent, int flags) {
        return currentActivity.getPackageManager().queryIntentActivities(activityIntent, flags);
    }

    static void bindCustomTabsService() {
        String packageName = findCustomTabsPackage();
        if (packageName == null) {
            EOSLog.EosInternal.Log("No package found for binding custom tab service");
        } else {
            // The connection fills the client and session later through its callbacks, so
            // PrewarmURL fails until that has happened.
            boolean success = CustomTabsClient.bindCustomTabsService(currentActivity, packageName, customTabsConnection);
            EOSLog.EosInternal.Log(success ? "Custom tab bind successful" : "Custom tab bind fail");
        }
    }

    /**
     * Reads the manufacturer system property by reflection because SystemProperties is a hidden
     * platform API. A failed lookup or a null value counts as a non-matching device.
     */
    private static boolean isOculusDevice() {
        try {
            final Class<?> c = Class.forName("android.os.SystemProperties");
            final Method get = c.getMethod("get", String.class);
            final String currentValue = (String) get.invoke(c, "ro.product.manufacturer");
            if (currentValue != null) {
                // The match is exact and case-sensitive against one fixed manufacturer string.
                return currentValue.equals("Oculus");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    static boolean hasCustomTabsService(Intent intent) {
        return currentActivity.getPackageManager().resolveService(intent, 0) != null;
    }

    /**
     * Needs the application context from init. Clears the same preferences file that
     * createKeychain opens, then reopens it unless this is already that retry.
     */
    public static void resetKeychain() {
        // apply writes to disk in the background, while the in-memory clear takes effect at once.
        GetApplicationContext().getSharedPreferences("EOS_KeychainPreferences", Context.MODE_PRIVATE).edit().clear().apply();
        if (!resettingKeychain) {
            resettingKeychain = true;
            createKeychain();
            // Cleared after the retry so a later, separate failure can reset again.
            resettingKeychain = false;
        }
    }

    /**
     * Returns false so the WebView keeps loading every URL itself. A URL carrying an auth code
     * completes the login, and the view is then destroyed.
     */
    private static class LocalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // contains is a substring test, so the marker can appear anywhere in the URL.
            if (url.contains("epic/auth?code=")) {
                loginWebView.setVisibility(View.INVISIBLE);
                completeLogin(url);
                loginWebView.removeAllViews();
                loginWebView.destroy();
            }

            return false;
        }
    }

    /**
     * A disconnect also nulls the custom tabs intent, so LaunchURL falls back to a plain VIEW
     * intent and PrewarmURL reports CUSTOM_TAB_EXCEPTION.
     */
    static final CustomTabsServiceConnection customTabsConnection =
            new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    customTabClient = client;
                    // A failed warmup only logs a warning, and a session is still requested.
                    if (client.warmup(0) == false) {
                        EOSLog.Eos.Warning("Custom Tab Client warmup failed");
                    }
                    EOSLog.EosInternal.Log("Custom Tab Client warmup successful");

                    // A null session makes PrewarmURL report CUSTOM_TAB_EXCEPTION.
                    customTabSession = customTabClient.newSession(null);
                    if (customTabSession == null) {
                        EOSLog.Eos.Error("Custom Tab Session failed");
                    } else {
                        EOSLog.EosInternal.Log("Custom Tab Session successful");
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    EOSLog.EosInternal.Log("Custom Tab service disconnected");
                    customTabClient = null;
                    customTabSession = null;
                    customTabsIntent = null;
                }
            };

    static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Saving before the validity check lets data that arrived while the app was in the
            // background count as a fresh key.
            if (!EOSAuthHandlerActivity.LoginData.isEmpty()) {
                EOSSDK.saveLoginData();
            }

            // With no fresh key, a login in progress is cancelled; for example, a return from the
            // browser before it delivered any login data.
            if(!isAuthKeyValid()){
                EOSSDK.cancelLogin();
                return;
            }

            // check if the login flow was successful
            switch (loginState) {
                // A fresh key during a login completes it, and the key is cleared so it is used
                // once.
                case IN_PROGRESS:
                    EOSSDK.completeLogin(EOSSDK.readAuthKey());
                    EOSSDK.clearKeychain();
                    break;
                // With no launch in progress, the fresh key is left in place until it expires or
                // the next LaunchURL uses it.
                case NONE:
                    break;
                // COMPLETED, CANCELED and any other state besides IN_PROGRESS and NONE only log an
                // error.
                default:
                    EOSLog.EosInternal.Error("Unhandled case: unknown login state");
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public static void setUserAgent(String userAgent) {
        EOSUserAgent = userAgent;
    }

    /**
     * Starts as Unknown and is replaced by setUserAgent.
     */
    public static String EOSUserAgent = "Unknown";

    /**
     * Stores the client id on EOSAuthHandlerActivity and returns true without any check.
     */
    public static boolean verifyPlatformsOptions(String platformClientId) {
        EOSAuthHandlerActivity.ClientId = platformClientId;
        return true;
    }
}
