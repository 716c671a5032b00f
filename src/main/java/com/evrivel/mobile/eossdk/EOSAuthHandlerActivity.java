/*
 * Receives the login redirect as the intent's data URI and stores it, with its arrival time, in
 * static fields that outlive this short-lived activity. It then restarts the activity named in
 * LaunchActivity and finishes. Other code reads the stored URL on resume, and ResetData returns
 * both fields to their empty state.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

/**
 * Opened by the login redirect. It keeps the redirect URL for EOSSDK, brings the activity that
 * launched the login back to the front and finishes. That activity's resume completes the login.
 */
public class EOSAuthHandlerActivity extends Activity
{
    /** Class name of the activity that launched the login. */
    public static String LaunchActivity;
    /** The redirect URL; "" when none is pending. */
    public static String LoginData = "";
    /** Epoch milliseconds when LoginData arrived. */
    public static long LoginDataTimestamp = 0;
    public static String ClientId;

    public static void ResetData()
    {
        LoginData = "";
        LoginDataTimestamp = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        if (data != null) {
            LoginData = data.toString();
            // Wall-clock epoch milliseconds, the same scale as System.currentTimeMillis(), so
            // readers can compare it with the current time.
            LoginDataTimestamp = new Date().getTime();
        }

        // LaunchActivity stays null until other code sets it. Without it the handler only records
        // the URL and finishes, and no activity is brought forward.
        if (LaunchActivity != null) {
            Intent intent = new Intent().setClassName(this, LaunchActivity);
            // With these two flags an existing instance at the top receives the intent in
            // onNewIntent instead of a new instance being created, and activities above it in the
            // task are finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // Finishing at once keeps this content-less activity off the back stack.
        finish();
    }
}
