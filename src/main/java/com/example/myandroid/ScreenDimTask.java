/*
 * Lowers the window's brightness override to 0.1 on the 0 to 1 scale and records when.
 * setAttributes is what applies the change; the stamp lets keepScreenBright tell that the screen
 * was dimmed.
 */
package com.example.myandroid;

import android.view.WindowManager;

/**
 * Dims the screen 60 s after the last touch; keepScreenBright posts it and reads the time it
 * stamps.
 */
final class ScreenDimTask implements Runnable {

    final CellTracker tracker;

    ScreenDimTask(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    @Override
    public final void run() {
        final WindowManager.LayoutParams screenFlags = tracker.getWindow().getAttributes();
        screenFlags.screenBrightness = 0.1f;
        tracker.getWindow().setAttributes(screenFlags);
        tracker.screenDimTime = System.currentTimeMillis();
    }
}
