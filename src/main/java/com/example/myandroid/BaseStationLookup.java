/*
 * Loads a CSV table of CDMA base station positions into a map keyed by "sid:nid:bid" and answers
 * lookups from that map. loadStations must run first. Until it has run, or when the file is
 * missing, lookup finds nothing.
 */
package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * CDMA base station coordinates from a CSV table in the app folder: rows of SID, NID, BID,
 * latitude and longitude in degrees.
 */
final class BaseStationLookup {

    final String fileName;
    /**
     * The key is the three ids, parsed as integers and joined with colons, so "0042" in the file
     * and 42 at lookup give the same key. A later row with the same ids replaces the earlier one.
     */
    private final HashMap<String, Pair<Double, Double>> stations = new HashMap<String, Pair<Double, Double>>();

    BaseStationLookup(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns how many rows the table holds, 0 without a file; lines that don't parse, such as a
     * header, are skipped.
     */
    final int loadStations() {
        final File dir = CellTracker.makeAppDir();
        if (dir == null) {
            return 0;
        }
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it lands in
            // the outer catch. The count returned is then whatever the map already held.
            final BufferedReader reader = new BufferedReader(new FileReader(new File(dir, fileName)));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    final String[] fields = line.split(",");
                    try {
                        // Example: "4106,2,4661,39.115,-94.626" becomes key "4106:2:4661" with
                        // (39.115, -94.626). Columns after the fifth are ignored.
                        stations.put(Integer.parseInt(fields[0].trim()) + ":" + Integer.parseInt(fields[1].trim())
                                        + ":" + Integer.parseInt(fields[2].trim()),
                                Pair.create(Double.parseDouble(fields[3]), Double.parseDouble(fields[4])));
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        // A header row fails Integer.parseInt, and a short line runs past the
                        // array. Either one is logged and the loop goes on to the next line.
                        Log.w("loadStations", "Skipping " + line);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.e("loadStations", "Reading " + fileName + " failed " + e);
        }
        return stations.size();
    }

    /**
     * Returns the row's latitude and longitude, or 0,0 when no row matches.
     */
    final Pair<Double, Double> lookup(int sid, int nid, int bid) {
        // Must be built exactly like the keys in loadStations, or no row will match.
        final Pair<Double, Double> station = stations.get(sid + ":" + nid + ":" + bid);
        return station != null ? station : Pair.create(0.0, 0.0);
    }
}
