/*
 * Maps each launch outcome to a fixed long code.
 */
package com.evrivel.mobile.eossdk;

/**
 * Result codes of LaunchURL and PrewarmURL, as the native SDK reads them.
 */
public enum LaunchUrlResult
{
    SUCCESS(0),
    INVALID_URL(1),
    ACTIVITY_NOT_FOUND_EXCEPTION(2),
    RESOLVE_ACTIVITY_EXCEPTION(3),
    GENERIC_EXCEPTION(4),
    CUSTOM_TAB_EXCEPTION(5);

    private final long value;

    LaunchUrlResult(long value)
    {
        this.value = value;
    }

    /**
     * Returns the explicit code rather than ordinal(), so reordering the constants does not change
     * what native code reads.
     */
    public long Value()
    {
        return value;
    }
}
