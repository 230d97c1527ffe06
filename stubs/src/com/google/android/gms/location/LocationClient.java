/*
 * Stand-in for the old Google Play services LocationClient (no longer served in this form).
 * It hands on to the platform's android.location.LocationManager, so the device's real
 * location is used. Callbacks and updates are delivered on the main looper, whatever thread
 * connect() is called from.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient implements GooglePlayServicesClient {
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private final LocationManager locationManager;
    private final ConnectionCallbacks callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<android.location.LocationListener> registered = new ArrayList<android.location.LocationListener>();
    private volatile boolean connected;

    /**
     * The failure listener is ignored here, whereas the real client reports connection failures to
     * it.
     */
    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    public void connect() {
        mainHandler.post(new Runnable() {
            public void run() {
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
        mainHandler.post(new Runnable() {
            public void run() {
                for (android.location.LocationListener listener : registered) {
                    locationManager.removeUpdates(listener);
                }
                registered.clear();
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    /** The newest last known fix of the GPS and network providers, or null. */
    public Location getLastLocation() {
        // Works whether or not the client is connected, unlike the real client, which throws
        // IllegalStateException when not connected.
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (RuntimeException e) {
                // provider missing on this device
            }
        }
        return best;
    }

    public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                android.location.LocationListener forward = new android.location.LocationListener() {
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    public void onProviderEnabled(String provider) {
                    }

                    public void onProviderDisabled(String provider) {
                    }
                };
                for (String provider : PROVIDERS) {
                    try {
                        // Only the interval is passed on, with no minimum distance; the request's
                        // priority and fastest interval are ignored here, unlike the real client,
                        // which uses them.
                        locationManager.requestLocationUpdates(provider, request.interval, 0, forward, Looper.getMainLooper());
                    } catch (RuntimeException e) {
                        // provider missing or disabled on this device
                    }
                }
                registered.add(forward);
            }
        });
    }
}
