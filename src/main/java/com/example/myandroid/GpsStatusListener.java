package com.example.myandroid;

import android.location.GpsSatellite;
import android.location.GpsStatus;

/**
 * Counts the satellites tracked and those used in the fix, shown on line 5.
 */
final class GpsStatusListener implements GpsStatus.Listener {

    final CellTracker tracker;

    GpsStatusListener(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    @Override
    public final void onGpsStatusChanged(final int event) {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            final GpsStatus status = tracker.locationManager.getGpsStatus(null);
            int tracked = 0;
            int used = 0;
            // Example: 11 satellites, 7 of them used in the fix, give tracked 11 and used 7, shown
            // as "Sat 7/11".
            for (GpsSatellite satellite : status.getSatellites()) {
                tracked++;
                if (satellite.usedInFix()) {
                    used++;
                }
            }
            tracker.satellitesTracked = tracked;
            tracker.satellitesUsed = used;
            tracker.updateFixLine(false);
        }
    }
}
