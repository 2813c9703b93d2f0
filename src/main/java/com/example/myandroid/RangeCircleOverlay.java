/*
 * Draws a filled, outlined circle of the reported range around a fixed point. Pixel position and
 * radius are recomputed on every draw, so the circle follows pans and zooms.
 */
package com.example.myandroid;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * The circle of the range that MMAP reports around its cell position.
 */
final class RangeCircleOverlay extends Overlay {

    final double latitude;
    final double longitude;
    final int range;

    RangeCircleOverlay(double latitude, double longitude, int range) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.range = range;
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        final Point center = mapView.getProjection().toPixels(CellTracker.toGeoPoint(latitude, longitude), null);
        final float radius = mapView.getProjection().metersToEquatorPixels(range);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // The top byte is alpha: 0x30 makes the fill about 19% opaque. The outline uses the same
        // colour fully opaque and is drawn second, so it sits on top of the fill.
        paint.setColor(0x301E5AE6);
        canvas.drawCircle(center.x, center.y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF1E5AE6);
        canvas.drawCircle(center.x, center.y, radius, paint);
    }
}
