package com.daltavan.scan;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Singleton that listens for location fixes and keeps the newest one. The "gpsQuality" preference
 * picks the provider: 2 (high, the default) the GPS provider, 1 (low) the network provider.
 */
public class GPSTracker implements LocationListener {
    private static GPSTracker mInstance = null;
    private LocationManager mLocationManager;
    private Location mLocation = null;

    private GPSTracker(Context context) {
        // Any value other than 1 picks the GPS provider.
        int quality = context.getSharedPreferences("AutoMap", Context.MODE_PRIVATE).getInt("gpsQuality", 2);
        String provider = quality == 1 ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Seeds the fix so GetLocation can answer before the first update. It may still be
            // null.
            mLocation = mLocationManager.getLastKnownLocation(provider);
            // Updates every 1000 ms with no minimum distance, delivered on the main looper
            // whatever thread creates the tracker.
            mLocationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
        } catch (Exception exc) {
            // The error log may not exist yet.
            ErrorLog errorLog = ErrorLog.GetInstance();
            if (errorLog != null)
                errorLog.Report(exc, "GPSTracker provider=" + provider);
        }
    }

    /**
     * The preference is read once here, so a new "gpsQuality" applies only after Destroy and a new
     * CreateInstance.
     */
    public static GPSTracker CreateInstance(Context context) {
        if (mInstance == null)
            mInstance = new GPSTracker(context);
        return mInstance;
    }

    public static GPSTracker GetInstance() {
        return mInstance;
    }

    /** The newest fix, or null when there is none yet. */
    public Location GetLocation() {
        return mLocation;
    }

    /** Stops listening; the next CreateInstance listens again. */
    public void Destroy() {
        mLocationManager.removeUpdates(this);
        if (mInstance == this)
            mInstance = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
