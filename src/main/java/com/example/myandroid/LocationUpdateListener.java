package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Takes the GPS and network fixes: lines 4 and 5, the map centre and the GPS rows.
 */
final class LocationUpdateListener implements LocationListener {

    final CellTracker tracker;

    LocationUpdateListener(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    @Override
    public final void onLocationChanged(final Location location) {
        // The row time is the wall-clock time the fix arrived, not location.getTime(), which goes
        // into the GPS row instead.
        tracker.lastFixTime = tracker.rowTimeMillis = System.currentTimeMillis();
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        // The distance from the previous fix needs a previous fix.
        if (CellTracker.homeLatitude != 0 && CellTracker.homeLongitude != 0) {
            // Runs before the home position is overwritten, so the distance is measured from the
            // previous fix. A previous fix at exactly latitude or longitude 0 also skips this
            // step.
            tracker.lastFixDistance = CellTracker.distanceToHome(latitude, longitude);
        }
        CellTracker.homeLatitude = latitude;
        CellTracker.homeLongitude = longitude;
        tracker.altitude = location.getAltitude();
        tracker.accuracyMeters = location.getAccuracy();
        tracker.velocity = location.getSpeed();
        tracker.azimuth = location.getBearing();
        tracker.locationProvider = location.getProvider();

        tracker.updatePhoneLocationLine();
        tracker.updateFixLine(true);

        // Set even when centring is off, so a later centerMap uses the newest fix.
        tracker.mapCenterTarget = CellTracker.toGeoPoint(latitude, longitude);
        if (tracker.centeringEnabled) {
            tracker.centerMap(false);
        }

        if (CellTracker.gpsLogEnabled) {
            // Numbers print in Java's default form. A gps fix at 39.1, -94.58 with accuracy 8 ends
            // ",gps,39.1,-94.58,0.0,8.0,0.0,0.0".
            tracker.writeGpsRow("GPS," + location.getTime() + "," + location.getProvider() + ","
                    + latitude + "," + longitude + "," + location.getAltitude() + ","
                    + location.getAccuracy() + "," + location.getSpeed() + ","
                    + location.getBearing() + "\n");
        }
    }

    @Override
    public final void onStatusChanged(final String provider, final int status, final Bundle extras) {
        tracker.showToast(provider + " " + CellTracker.providerStatusName(status), 0);
    }

    @Override
    public final void onProviderEnabled(final String provider) {
        tracker.showToast(provider + " enabled", 0);
    }

    @Override
    public final void onProviderDisabled(final String provider) {
        tracker.showToast(provider + " disabled", 0);
    }
}
