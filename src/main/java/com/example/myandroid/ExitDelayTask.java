/*
 * Holds the activity so the delayed post can call exitApp again, this time with no message and
 * with EXIT as the event.
 */
package com.example.myandroid;

/**
 * Posted 10 s after exitApp was given a message, so that its toast can be read; then ends the
 * app.
 */
final class ExitDelayTask implements Runnable {

    final CellTracker tracker;

    ExitDelayTask(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    @Override
    public final void run() {
        tracker.exitApp(null, CellEvent.EXIT);
    }
}
