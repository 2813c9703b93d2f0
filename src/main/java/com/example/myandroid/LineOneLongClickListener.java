/*
 * Toggles the action bar from its current state, so repeated long clicks alternate. Returning true
 * keeps the long click from also counting as a plain click.
 */
package com.example.myandroid;

import android.view.View;

/**
 * A long click on line 1 brings back the action bar that onMenuFlush hid, or hides it.
 */
final class LineOneLongClickListener implements View.OnLongClickListener {

    final CellTracker tracker;

    LineOneLongClickListener(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    @Override
    public final boolean onLongClick(final View view) {
        if (tracker.actionBar.isShowing()) {
            tracker.actionBar.hide();
        } else {
            tracker.actionBar.show();
        }
        return true;
    }
}
