// Stand-in for the Google Maps v1 add-on's MapController: sets the zoom and moves the centre
// of its MapView at once (no animation, no tiles).
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    /**
     * Jumps at once, where the add-on animates the pan.
     */
    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }
}
