package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.MenuItem;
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
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

/** Launches CellTracker as the start does, with the local lookup service, and plays host events. */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerHarness {

    LookupService service;
    ActivityController<CellTracker> controller;
    CellTracker app;
    ShadowTelephonyManager telephony;
    final File appFolder = new File(Environment.getExternalStorageDirectory(), "CellTracker");

    @Before
    public void launch() throws Exception {
        CellTracker.sdCardDir = CellTracker.appDir = CellTracker.cellLogDir = null;
        CellTracker.gpsLogDir = CellTracker.crashLogDir = null;
        CellTracker.homeLatitude = CellTracker.homeLongitude = 0;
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
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    static void settle() throws InterruptedException {
        CellTrackerStart.settle();
    }

    String line(int number) {
        return ((TextView) app.findViewById(CellTrackerStart.LINES[number - 1])).getText().toString();
    }

    void gsm(int lac, int cid) throws InterruptedException {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        telephony.setCellLocation(location);
        settle();
    }

    void cdma(int sid, int nid, int bid, int latitude, int longitude) throws InterruptedException {
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        telephony.setCurrentPhoneType(0, TelephonyManager.PHONE_TYPE_CDMA);
        CdmaCellLocation location = new CdmaCellLocation();
        location.setCellLocationData(bid, latitude, longitude, sid, nid);
        telephony.setCellLocation(location);
        settle();
    }

    void fix(String provider, double latitude, double longitude, float accuracy) throws InterruptedException {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.locationManager).simulateLocation(location);
        settle();
    }

    void cellInfo(CellInfo... infos) throws InterruptedException {
        telephony.setAllCellInfo(Arrays.asList(infos));
        settle();
    }

    void battery(int level, int tenthsC, int health) throws InterruptedException {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsC).putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 2).putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        settle();
    }

    /** Picks a menu item as the platform does: prepared, then performed through the real menu. */
    MenuItem menu(int id) throws InterruptedException {
        app.onPrepareOptionsMenu(app.mainMenu);
        app.mainMenu.performIdentifierAction(id, 0);
        settle();
        return app.mainMenu.findItem(id);
    }

    ShadowGpsLocationManager gps() {
        return (ShadowGpsLocationManager) Shadow.extract(app.locationManager);
    }

    List<String> rows(String folder) throws IOException {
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
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
            return false;
        } catch (RuntimeException e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof SecurityException) return true;
            }
            throw e;
        } finally {
            System.setSecurityManager(null);
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }
}
