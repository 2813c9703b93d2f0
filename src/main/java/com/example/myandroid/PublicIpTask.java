package com.example.myandroid;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a plain-text service for the public address, off the UI thread, and shows it on line 8.
 */
final class PublicIpTask implements Runnable {

    final CellTracker tracker;

    PublicIpTask(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    @Override
    public final void run() {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(tracker.publicIpUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream answer = new ByteArrayOutputStream();
            final byte[] buffer = new byte[256];
            // read returns -1 at the end of the stream, which ends the loop. Bytes are gathered
            // first and decoded once at the end, so a UTF-8 character split across two reads stays
            // whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            tracker.publicIp = answer.toString("UTF-8");
        } catch (IOException e) {
            Log.e("PublicIpTask", "Public address lookup failed " + e);
        }
        tracker.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tracker.updateIpLine();
            }
        });
    }
}
