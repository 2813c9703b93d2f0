// Stand-in for the legacy GPS-status and NMEA part of the platform's LocationManager, which a
// device still serves to an app that targets API 22 and Robolectric on SDK 35 refuses: keeps the
// GpsStatus and NMEA listeners, answers getGpsStatus from the last satellites handed in, and lets
// the start and the tests hand satellites and sentences to the listeners.
package com.example.myandroid.stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

    private final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<GpsStatus.Listener>();
    private final List<GpsStatus.NmeaListener> nmeaListeners = new ArrayList<GpsStatus.NmeaListener>();
    private GnssStatus lastGnssStatus = new GnssStatus.Builder().build();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // No location permission is checked here; the platform throws SecurityException when
        // ACCESS_FINE_LOCATION is missing.
        return gpsStatusListeners.add(listener);
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Implementation
    protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
        return nmeaListeners.add(listener);
    }

    @Implementation
    protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
        nmeaListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // Ignores the passed status and gives a time to first fix of 0, where the platform refills
        // that status with the real time.
        return GpsStatus.create(lastGnssStatus, 0);
    }

    /** Hands the satellites to the GpsStatus listeners as a satellite-status event. */
    public void sendSatellites(GnssStatus status) {
        lastGnssStatus = status;
        for (GpsStatus.Listener listener : new ArrayList<GpsStatus.Listener>(gpsStatusListeners)) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }

    /** Hands one NMEA sentence to the NMEA listeners. */
    public void sendNmea(long timestamp, String sentence) {
        for (GpsStatus.NmeaListener listener : new ArrayList<GpsStatus.NmeaListener>(nmeaListeners)) {
            listener.onNmeaReceived(timestamp, sentence);
        }
    }
}
