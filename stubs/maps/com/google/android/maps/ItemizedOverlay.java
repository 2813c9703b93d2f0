// Stand-in for the Google Maps v1 add-on's ItemizedOverlay: draws each item's marker (or the
// default one) centred on the bottom edge at the item's point.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private int populated = 0;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected static Drawable boundCenterBottom(Drawable marker) {
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(),
                marker.getIntrinsicWidth() / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int index);

    public abstract int size();

    protected final void populate() {
        populated = size();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Point point = new Point();
        for (int i = 0; i < populated; i++) {
            // Here createItem runs on every draw; the add-on calls it once per item in populate
            // and keeps the items.
            Item item = createItem(i);
            Drawable marker = item.getMarker(0) != null ? item.getMarker(0) : defaultMarker;
            if (marker.getBounds().isEmpty()) boundCenterBottom(marker);
            mapView.getProjection().toPixels(item.getPoint(), point);
            canvas.save();
            canvas.translate(point.x, point.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }
}
