// Stand-in for the Google Maps v1 add-on's MapView: a plain view without tiles that keeps the
// centre, zoom level and satellite flag, and draws its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 1;
    private boolean satellite = false;

    /**
     * Works in any Context with no API key, where the add-on throws unless it sits inside a
     * MapActivity.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    /** No zoom buttons are drawn. */
    public void setBuiltInZoomControls(boolean on) {
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    int setZoom(int level) {
        zoomLevel = Math.max(1, Math.min(21, level));
        invalidate();
        return zoomLevel;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    void setCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    /** A 256-pixel world at zoom 0, halved in size at each level. */
    double microdegreesPerPixel() {
        return 360e6 / (256 << zoomLevel);
    }

    public int getLatitudeSpan() {
        // The scale is linear, so the span ignores the Mercator stretch of the add-on's map.
        return (int) (getHeight() * microdegreesPerPixel());
    }

    public int getLongitudeSpan() {
        return (int) (getWidth() * microdegreesPerPixel());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? 0xFF2E3B2E : 0xFFE8E4D8);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }
}
