/*
 * Keeps the marker items in a list that the ItemizedOverlay reads back through createItem and
 * size. Every add or remove calls populate so the overlay picks up the change.
 */
package com.example.myandroid;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Holds the BASE and MMAP markers, each with its own icon.
 */
final class CellItemOverlay extends ItemizedOverlay<OverlayItem> {

    private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

    CellItemOverlay(Drawable defaultMarker, CellTracker cellTracker) {
        super(boundCenterBottom(defaultMarker));
    }

    final void addItem(OverlayItem item, Drawable icon) {
        // boundCenterBottom sets the drawable's bounds so that its bottom centre sits on the
        // item's point.
        item.setMarker(boundCenterBottom(icon));
        items.add(item);
        populate();
    }

    final void removeItem(OverlayItem item) {
        items.remove(item);
        populate();
    }

    @Override
    protected final OverlayItem createItem(int index) {
        return items.get(index);
    }

    @Override
    public final int size() {
        return items.size();
    }
}
