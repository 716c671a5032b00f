/*
 * The phases of one browser login, from none through in progress to completed or canceled.
 */
package com.evrivel.mobile.eossdk;

public enum LoginState
{
    NONE,
    IN_PROGRESS,
    COMPLETED,
    CANCELED
}
