/*
 * Stand-in for the old Google Play services location client (no longer served in this form).
 * A connection failure report; the stand-in never fails to connect.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
