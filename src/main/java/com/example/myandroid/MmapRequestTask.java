/*
 * Posts the cell identity to the MMAP URL on a worker thread and lets the tracker write the
 * request and parse the reply. It reports status to the UI thread twice: a pending -1 first, then
 * the final result. Only the final report, with done set, updates the map overlay, and only a
 * result of 0 shows it.
 */
package com.example.myandroid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Asks the MMAP service where a cell is, off the UI thread, and shows the answer on line 7 and
 * on the map. Failures take the negative statuses that mmapStatusNames names.
 */
final class MmapRequestTask implements Runnable {

    final CellTracker tracker;
    final int mcc;
    final int mnc;
    final int lac;
    final int cid;
    final boolean isGsm;

    MmapRequestTask(CellTracker cellTracker, int mcc, int mnc, int lac, int cid, boolean isGsm) {
        this.tracker = cellTracker;
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.cid = cid;
        this.isGsm = isGsm;
    }

    @Override
    public final void run() {
        showResult(-1, false);
        int result;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(tracker.mmapUrl).openConnection();
            // Ten seconds each to connect and to read, so an unresponsive service ends as -2
            // rather than holding the thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            final OutputStream out = connection.getOutputStream();
            tracker.writeMmapRequest(out, mcc, mnc, lac, cid, isGsm);
            out.close();
            final InputStream in = connection.getInputStream();
            result = tracker.readMmapData(in);
            in.close();
        } catch (SocketTimeoutException e) {
            result = -2;
        } catch (MalformedURLException e) {
            result = -3;
        } catch (ProtocolException e) {
            result = -4;
        } catch (IOException e) {
            result = -5;
        }
        showResult(result, true);
    }

    private void showResult(final int result, final boolean done) {
        tracker.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mmapResult is set before the line and overlay are redrawn, so both run with the
                // same status.
                tracker.mmapResult = result;
                tracker.updateMmapLine(result, isGsm);
                if (done) {
                    tracker.showMmapOverlay(result == 0, tracker.sectorDigit);
                }
            }
        });
    }
}
