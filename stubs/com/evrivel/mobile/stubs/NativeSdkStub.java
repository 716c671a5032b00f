/*
 * Stand-in for the native SDK, which loads the library through JNI and is not part of this
 * project. Robolectric shadows of the library's `native` methods record each call with its
 * arguments, in order, for the example and the tests to read.
 */
package com.evrivel.mobile.stubs;

import com.evrivel.mobile.eossdk.EOSOverlay;
import com.evrivel.mobile.eossdk.EOSSDK;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric these methods never reach the JNI library, and the shadows below only append a
 * formatted string to calls, so auth and the overlay callbacks change nothing else.
 */
public final class NativeSdkStub {
    /** Each native call as "name(arg, arg, ...)". */
    public static final List<String> calls = new ArrayList<>();

    private NativeSdkStub() {}

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        calls.add(call.append(')').toString());
    }

    @Implements(EOSSDK.class)
    public static class ShadowEOSSDK {
        @Implementation
        protected static void auth(String url) {
            record("auth", url);
        }
    }

    @Implements(EOSOverlay.class)
    public static class ShadowEOSOverlay {
        @Implementation
        protected static void OnLoadURL(long instanceId, long browserId, boolean success) {
            record("OnLoadURL", instanceId, browserId, success);
        }

        @Implementation
        protected static void OnEvaluateJavascriptResult(long instanceId, long browserId, long requestId, String result) {
            record("OnEvaluateJavascriptResult", instanceId, browserId, requestId, result);
        }

        @Implementation
        protected static void OnBrowserStatusChange(long instanceId, long browserId, EOSOverlay.BrowserStatus status) {
            record("OnBrowserStatusChange", instanceId, browserId, status);
        }

        @Implementation
        protected static void OnJavascriptBridgeMessage(long instanceId, long browserId, String message) {
            record("OnJavascriptBridgeMessage", instanceId, browserId, message);
        }
    }
}
