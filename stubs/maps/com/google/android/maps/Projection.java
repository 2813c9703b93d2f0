// Stand-in for the Google Maps v1 add-on's Projection: turns points and distances into screen
// pixels of its MapView, with a plain equirectangular projection.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint point, Point out) {
        if (out == null) out = new Point();
        double perPixel = mapView.microdegreesPerPixel();
        GeoPoint center = mapView.getMapCenter();
        out.x = (int) Math.round(mapView.getWidth() / 2.0
                + (point.getLongitudeE6() - center.getLongitudeE6()) / perPixel);
        // Latitude maps linearly here, unlike the add-on's Mercator map.
        out.y = (int) Math.round(mapView.getHeight() / 2.0
                - (point.getLatitudeE6() - center.getLatitudeE6()) / perPixel);
        return out;
    }

    public float metersToEquatorPixels(float meters) {
        // One microdegree along the equator is about 0.111 m.
        return (float) (meters / 0.11132 / mapView.microdegreesPerPixel());
    }
}
