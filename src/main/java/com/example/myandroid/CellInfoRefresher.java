/*
 * Fetches every current CellInfo from the tracker's TelephonyManager and hands the list to
 * processCellInfos with the flag true.
 */
package com.example.myandroid;

import android.telephony.CellInfo;

import java.util.List;

final class CellInfoRefresher implements Runnable {

    final CellTracker tracker;

    final public void run() {
        final List<CellInfo> cellInfos = tracker.telephonyManager.getAllCellInfo();
        tracker.processCellInfos(cellInfos, true);
    }

    CellInfoRefresher(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }
}
