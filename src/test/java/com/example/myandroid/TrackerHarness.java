/*
 * The base for CellTracker tests. Before each test it clears the app's statics and points the
 * lookups at a local LookupService, then builds the activity with the network provider on, as
 * drive does. After each test it stops the service and removes any default uncaught-exception
 * handler. The helpers hand this test's controller, app and telephony to a CellTrackerStart host
 * and reuse its play and settle, so tests speak in the same events as a drive file. Results are
 * read from the screen with line and from the newest CSV file with rows and lastRow.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Environment;
import android.telephony.CellInfo;
import android.widget.TextView;

import com.example.myandroid.stubs.LookupService;
import com.example.myandroid.stubs.ShadowGpsLocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** Launches CellTracker as the start does, with the local lookup service, and plays host events. */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerHarness {

    LookupService service;
    ActivityController<CellTracker> controller;
    CellTracker app;
    ShadowTelephonyManager telephony;
    final CellTrackerStart host = new CellTrackerStart();
    final File appFolder = new File(Environment.getExternalStorageDirectory(), "CellTracker");

    @Before
    public void launch() throws Exception {
        // These statics outlive one activity, so they are cleared before each launch. A home of 0,
        // 0 makes packed base coordinates unresolvable.
        CellTracker.sdCardDir = CellTracker.appDir = CellTracker.cellLogDir = null;
        CellTracker.gpsLogDir = CellTracker.crashLogDir = null;
        CellTracker.homeLatitude = CellTracker.homeLongitude = 0;
        // JUnit makes a new instance per test, so each test starts its own service.
        if (service == null) service = new LookupService(Paths.get("stubs/mmap-cells.csv"));
        CellTrackerStart.pointLookupsAt(service);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller = Robolectric.buildActivity(CellTracker.class).setup();
        app = controller.get();
        telephony = shadowOf(app.telephonyManager);
        settle();
    }

    @After
    public void stopService() {
        service.stop();
        // The handler is reset so that one installed during a test does not catch crashes in the
        // next.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    static void settle() throws InterruptedException {
        CellTrackerStart.settle();
    }

    /**
     * The number is 1-based, matching the status lines.
     */
    String line(int number) {
        return ((TextView) app.findViewById(CellTrackerStart.LINES[number - 1])).getText().toString();
    }

    /** Plays one host event as the start does, e.g. "gsm 7033 74561". */
    void play(String event) throws Exception {
        // The host's fields are set before every call, because play reads them and a recreate may
        // have replaced them.
        host.controller = controller;
        host.app = app;
        host.telephony = telephony;
        // Only the first single space separates the verb, and play splits the rest.
        String[] parts = event.split(" ", 2);
        host.play(parts[0], parts.length > 1 ? parts[1] : "");
        settle();
    }

    void gsm(int lac, int cid) throws Exception {
        play("gsm " + lac + " " + cid);
    }

    void cdma(int sid, int nid, int bid, int latitude, int longitude) throws Exception {
        // The phone type is switched to CDMA before each CDMA location.
        play("phone cdma");
        play("cdma " + sid + " " + nid + " " + bid + " " + latitude + " " + longitude);
    }

    void fix(String provider, double latitude, double longitude, float accuracy) throws Exception {
        play("fix " + provider + " " + latitude + " " + longitude + " " + accuracy);
    }

    /** The registered LTE cell that the sample drive uses, pushed and served to the poll. */
    void lte() throws Exception {
        play("lte 310 260 12345 26300001 77 -95 -9");
    }

    void cellInfo(CellInfo... infos) throws InterruptedException {
        // This bypasses play and settles afterwards, so any CellInfo can be passed.
        telephony.setAllCellInfo(Arrays.asList(infos));
        settle();
    }

    void battery(int level, int tenthsC, int health) throws Exception {
        // Scale 100, 4123 mV and plugged value 2 are fixed values.
        play("battery " + level + " 100 " + tenthsC + " 4123 2 " + health);
    }

    /** Picks a menu item as the platform does: prepared, then performed through the real menu. */
    android.view.MenuItem menu(int id) throws InterruptedException {
        app.onPrepareOptionsMenu(app.mainMenu);
        app.mainMenu.performIdentifierAction(id, 0);
        settle();
        // The item is returned so tests can check its checked state after the action.
        return app.mainMenu.findItem(id);
    }

    ShadowGpsLocationManager gps() {
        return (ShadowGpsLocationManager) Shadow.extract(app.locationManager);
    }

    List<String> rows(String folder) throws IOException {
        // The folder must already exist, since a null file list is not checked. The last file in
        // name order is the newest log.
        File[] files = new File(appFolder, folder).listFiles();
        Arrays.sort(files);
        return Files.readAllLines(files[files.length - 1].toPath());
    }

    String lastRow(String folder) throws IOException {
        List<String> rows = rows(folder);
        return rows.get(rows.size() - 1);
    }

    /** Runs an action that ends the app, with the exit refused as the start refuses it. */
    static boolean exits(ThrowingRunnable action) throws Exception {
        // The result is true only when the action ends in a refused exit. Other exceptions
        // propagate, and the security manager is removed in every case.
        CellTrackerStart.refuseExit();
        try {
            action.run();
            return false;
        } catch (RuntimeException e) {
            if (!CellTrackerStart.isExit(e)) throw e;
            return true;
        } finally {
            System.setSecurityManager(null);
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
