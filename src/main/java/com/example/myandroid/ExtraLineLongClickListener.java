/*
 * Flips the tracker's shared showExtras flag, then redraws both lines that read it so they switch
 * together. Returning true consumes the long click.
 */
package com.example.myandroid;

import android.view.View;

/**
 * A long click on lines 9 to 11 turns the extra details of lines 4 and 5 on or off.
 */
final class ExtraLineLongClickListener implements View.OnLongClickListener {

    final CellTracker tracker;

    ExtraLineLongClickListener(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    @Override
    public final boolean onLongClick(final View view) {
        tracker.showExtras = !tracker.showExtras;
        tracker.updatePhoneLocationLine();
        tracker.updateFixLine(true);
        return true;
    }
}
