/*
 * Fixed logging categories, each a singleton holding its tag, whose methods forward to
 * android.util.Log at error, warning, info and verbose priority. Redact is a static helper that
 * callers wrap around sensitive text before logging it.
 */
package com.evrivel.mobile.eossdk;

/**
 * Log categories of the SDK. Each writes to android.util.Log under its own tag.
 */
public final class EOSLog
{
    public static final EOSLog Eos = new EOSLog("Eos");
    public static final EOSLog EosInternal = new EOSLog("EosInternal");
    public static final EOSLog Overlay = new EOSLog("Overlay");
    public static final EOSLog OverlayInternal = new EOSLog("OverlayInternal");

    private final String tag;

    /**
     * Private, so the four constants are the only categories that exist.
     */
    private EOSLog(String tag)
    {
        this.tag = tag;
    }

    public void Error(String message)
    {
        android.util.Log.e(tag, message);
    }

    public void Warning(String message)
    {
        android.util.Log.w(tag, message);
    }

    public void Log(String message)
    {
        android.util.Log.i(tag, message);
    }

    /**
     * Verbose priority, which the overlay classes use to trace each event.
     */
    public void VeryVerbose(String message)
    {
        android.util.Log.v(tag, message);
    }

    /**
     * Keeps URLs, cookies and scripts out of the log: only the length of the text is shown.
     */
    public static String Redact(String text)
    {
        // Null counts as zero characters: Redact(null) gives "<redacted, 0 chars>" and
        // Redact("abc") gives "<redacted, 3 chars>".
        return "<redacted, " + (text == null ? 0 : text.length()) + " chars>";
    }
}
