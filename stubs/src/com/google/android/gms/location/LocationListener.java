/*
 * Stand-in for the old Google Play services location client (no longer served in this form).
 * Receives location updates requested through LocationClient.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
