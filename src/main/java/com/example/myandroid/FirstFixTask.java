/*
 * Hands the work to the tracker's handler, so the map moves on that handler's thread. The location
 * is read when the post runs, and mapCenterTarget keeps it for later centring.
 */
package com.example.myandroid;

/**
 * Run by the location overlay on its first fix: moves the map to the phone through the handler.
 */
final class FirstFixTask implements Runnable {

    final CellTracker tracker;

    FirstFixTask(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    @Override
    public final void run() {
        tracker.handler.post(new Runnable() {
            @Override
            public void run() {
                tracker.mapCenterTarget = tracker.myLocationOverlay.getMyLocation();
                tracker.mapController.animateTo(tracker.mapCenterTarget);
            }
        });
    }
}
