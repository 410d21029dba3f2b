/*
 * Keeps a single GPS subscription and fans each LocationManager callback out to its listeners.
 * Tracking starts on the first bind or addListener that finds fine location granted, and ends only
 * in onDestroy. The fix flag turns true with the first location and false only when the provider
 * is disabled, with no timeout. The static helpers format coordinates for display.
 */
package com.belsarel.crewbob;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Bound service that takes GPS fixes from the LocationManager while location access is granted and
 * hands each to its listeners, telling them too when a fix is gained or lost.
 */
public class GPSTracker extends Service implements LocationListener {

    /**
     * Every method has an empty default, so a listener overrides just the events it uses.
     */
    public interface GpsListener {
        default void onLocationChanged(Location location) {
        }

        default void onGpsFixChanged(boolean fixedGPS) {
        }

        default void onGpsAvailabilityChanged(boolean on) {
        }
    }

    public class GpsBinder extends Binder {
        public GPSTracker getService() {
            return GPSTracker.this;
        }
    }

    private final IBinder binder = new GpsBinder();
    /**
     * Each loop walks a copy, so a listener may add or remove itself during a callback without a
     * ConcurrentModificationException.
     */
    private final List<GpsListener> listeners = new ArrayList<>();

    LocationManager locationManager;
    Location location;
    /**
     * Guards against registering with the LocationManager twice.
     */
    boolean tracking = false;
    boolean gpsFix = false;

    @Override
    public IBinder onBind(Intent intent) {
        startTracking();
        return binder;
    }

    // Location access may be granted after the first bind, so every new listener tries again.
    void startTracking() {
        if (!tracking && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // At most one update per 1000 ms, with a minimum distance of 0 m, so fixes keep coming
            // while standing still.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            tracking = true;
        }
    }

    @Override
    public void onDestroy() {
        if (tracking) {
            // Checked because locationManager stays null if tracking never started.
            locationManager.removeUpdates(this);
            tracking = false;
        }
        super.onDestroy();
    }

    // The new listener learns the current fix state at once.
    public void addListener(GpsListener listener) {
        // A duplicate is not added again, yet still triggers startTracking and the fix callback
        // below.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        startTracking();
        listener.onGpsFixChanged(gpsFix);
    }

    public void removeListener(GpsListener listener) {
        listeners.remove(listener);
    }

    public boolean hasGpsFix() {
        return gpsFix;
    }

    public boolean isTracking() {
        return tracking;
    }

    public Location getLocation() {
        return location;
    }

    void setGpsFix(boolean fix) {
        // Only a change notifies, so the stream of fixes reports true once.
        if (gpsFix != fix) {
            gpsFix = fix;
            for (GpsListener listener : new ArrayList<>(listeners)) {
                listener.onGpsFixChanged(fix);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        // Listeners hear of the fix before receiving the location itself.
        setGpsFix(true);
        for (GpsListener listener : new ArrayList<>(listeners)) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Enabling does not set the fix; that waits for the first location.
        for (GpsListener listener : new ArrayList<>(listeners)) {
            listener.onGpsAvailabilityChanged(true);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Listeners learn the fix is lost before they learn GPS is off.
        setGpsFix(false);
        for (GpsListener listener : new ArrayList<>(listeners)) {
            listener.onGpsAvailabilityChanged(false);
        }
    }

    /**
     * A seaman's position: degrees and decimal minutes with the hemisphere, e.g. 54° 19.500' N.
     * Minutes are rounded to thousandths before the degrees are taken, so 59.9996' carries over.
     */
    public static String formatLatitude(double latitude) {
        return format(latitude, "%02d° %06.3f' %s", latitude < 0 ? "S" : "N");
    }

    public static String formatLongitude(double longitude) {
        // Longitude pads degrees to three digits, latitude to two.
        return format(longitude, "%03d° %06.3f' %s", longitude < 0 ? "W" : "E");
    }

    private static String format(double value, String pattern, String hemisphere) {
        // Works in thousandths of a minute: 54.325 gives 3259500, so 54° and 19500 / 1000 =
        // 19.500'; 10° 59.9996' gives 659999.6, rounded to 660000, so 11° 00.000'. The sign only
        // chooses the hemisphere, and -0.0 counts as N or E.
        long thousandths = Math.round(Math.abs(value) * 60000);
        return String.format(Locale.US, pattern, thousandths / 60000, (thousandths % 60000) / 1000.0, hemisphere);
    }
}
