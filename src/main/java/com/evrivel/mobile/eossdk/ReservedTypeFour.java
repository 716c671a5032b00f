/*
 * Declares an empty final class that holds no state or logic.
 */
package com.evrivel.mobile.eossdk;

public final class ReservedTypeFour {
}
