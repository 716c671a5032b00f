/*
 * Helpers that reset every static field of EOSSDK and EOSAuthHandlerActivity a test can touch,
 * reinstall an empty key store and start a resumed Activity. They also drain the main looper and
 * find views the overlay added to the decor view.
 */
package com.evrivel.mobile.eossdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evrivel.mobile.stubs.FakeAndroidKeyStore;
import com.evrivel.mobile.stubs.NativeSdkStub;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts each test from a fresh host: EOSSDK's static state would otherwise outlive a test. */
final class TestHost {
    private TestHost() {}

    static ActivityController<Activity> start() throws ReflectiveOperationException {
        // These two fields are private, so they are set by reflection; the others are reachable
        // directly from this package.
        setStatic("keychainPreferences", null);
        setStatic("browserPackageName", null);
        EOSSDK.customTabClient = null;
        EOSSDK.customTabSession = null;
        EOSSDK.customTabsIntent = null;
        EOSSDK.loginWebView = null;
        EOSSDK.loginState = LoginState.NONE;
        EOSAuthHandlerActivity.ResetData();
        EOSAuthHandlerActivity.LaunchActivity = null;
        NativeSdkStub.calls.clear();
        // A new, empty key store every time, so keys made in one test are never present in the
        // next.
        FakeAndroidKeyStore.install();
        return Robolectric.buildActivity(Activity.class).setup();
    }

    static void setStatic(String name, Object value) throws ReflectiveOperationException {
        Field field = EOSSDK.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first direct child of the decor view with the given type, or null, which tests
     * use to check that a view was removed.
     */
    static <T extends View> T find(Activity activity, Class<T> type) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {
                return type.cast(root.getChildAt(i));
            }
        }
        return null;
    }
}
