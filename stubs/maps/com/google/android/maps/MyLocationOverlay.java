// Stand-in for the Google Maps v1 add-on's MyLocationOverlay: follows the phone through the
// LocationManager's GPS and network providers and runs the first-fix tasks on the first one.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws nothing, unlike the add-on, which marks the fix on the map; the MapView argument is
 * ignored.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

    private final LocationManager locationManager;
    private final List<Runnable> firstFixTasks = new ArrayList<Runnable>();
    private GeoPoint myLocation = null;

    public MyLocationOverlay(Context context, MapView mapView) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean enableMyLocation() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, this);
        return true;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    public boolean runOnFirstFix(Runnable task) {
        if (myLocation != null) {
            task.run();
            return true;
        }
        firstFixTasks.add(task);
        return false;
    }

    public GeoPoint getMyLocation() {
        return myLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        myLocation = new GeoPoint((int) Math.round(location.getLatitude() * 1e6),
                (int) Math.round(location.getLongitude() * 1e6));
        for (Runnable task : firstFixTasks) {
            task.run();
        }
        firstFixTasks.clear();
    }
}
