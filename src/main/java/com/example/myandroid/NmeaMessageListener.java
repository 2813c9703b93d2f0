/*
 * Checks the static flag on every sentence, so a change to it applies from the next sentence on.
 * Example: "$GPGGA,1*5B\r\n" at 1234 becomes the row "NMEA,1234,$GPGGA,1*5B".
 */
package com.example.myandroid;

import android.location.GpsStatus;

/**
 * Appends each NMEA sentence, with its timestamp, to the gps file while NMEA logging is on.
 */
final class NmeaMessageListener implements GpsStatus.NmeaListener {

    final CellTracker tracker;

    NmeaMessageListener(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    @Override
    public final void onNmeaReceived(final long timestamp, final String nmea) {
        if (CellTracker.nmeaLogEnabled) {
            // A sentence comes with its own line end; the row gets exactly one.
            tracker.writeGpsRow("NMEA," + timestamp + "," + nmea.trim() + "\n");
        }
    }
}
