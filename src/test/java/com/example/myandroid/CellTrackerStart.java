/*
 * A scripted host drives CellTracker under Robolectric. drive sets up the lookup service, the
 * settings and the table file, then builds the activity. For each line of the drive file it calls
 * play, then settle, then printScreen. play turns a verb and its arguments into shadow telephony,
 * location, broadcast, menu or lifecycle calls. settle waits until the app's worker threads have
 * finished and their posted results have reached the main looper. An exit is turned into a
 * SecurityException by refuseExit and recognised by isExit, so the written CSV files can still be
 * printed. TrackerHarness reuses play, settle, refuseExit, isExit and pointLookupsAt, sharing the
 * controller, app and telephony fields.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.example.myandroid.stubs.LookupService;
import com.example.myandroid.stubs.ShadowGpsLocationManager;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays the host's part for CellTracker under Robolectric. It starts the local lookup
 * service, puts the base station table where a user keeps it, launches the activity and plays a
 * drive file of host events (-Ddrive=FILE, default stubs/drive.txt), printing each event and the
 * eleven status lines; at the end it prints the CSV files that the app wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class CellTrackerStart {

    /**
     * Index i holds status line i + 1. line(n) and the longclick verb both subtract 1.
     */
    static final int[] LINES = {R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3,
            R.id.txt_message_4, R.id.txt_message_5, R.id.txt_message_6, R.id.txt_message_7,
            R.id.txt_message_8, R.id.txt_message_9, R.id.txt_message_10, R.id.txt_message_11};

    /**
     * The controller is replaced on recreate. attach then refreshes app and telephony from it.
     */
    ActivityController<CellTracker> controller;
    CellTracker app;
    ShadowTelephonyManager telephony;
    /**
     * This holds the toast that was last printed, so each toast is printed only once.
     */
    Toast lastToast;

    @Test
    public void drive() throws Exception {
        // The service answers from the cells in this CSV.
        LookupService service = new LookupService(Paths.get("stubs/mmap-cells.csv"));
        File appFolder = new File(Environment.getExternalStorageDirectory(), "CellTracker");
        appFolder.mkdirs();
        // Files.copy without REPLACE_EXISTING throws if the table is already there.
        Files.copy(Paths.get("stubs/base_station_coordinates.csv"),
                new File(appFolder, "base_station_coordinates.csv").toPath());
        // The settings are written before the activity is built, so they are in place on its first
        // start.
        pointLookupsAt(service);
        // A phone with its location providers on.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // setup() runs the activity through create, start and resume, so listeners are registered
        // before any event is played.
        controller = Robolectric.buildActivity(CellTracker.class).setup();
        attach();
        System.out.println("== CellTracker started");
        printScreen();

        // From here on, an exit throws instead of ending the JVM. The finally block removes the
        // manager even when the drive fails.
        refuseExit();
        boolean exited = false;
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("drive", "stubs/drive.txt")))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("\n> " + line);
                // Menu items and re-creation may open new logs, named to the second: a person's pace.
                if (line.startsWith("menu") || line.startsWith("recreate")) Thread.sleep(1000);
                // The verb is the first token and the rest is everything after the first
                // whitespace. A line with no space gets an empty rest.
                play(line.split("\\s+", 2)[0], line.contains(" ") ? line.split("\\s+", 2)[1] : "");
                // Settling before printing lets results from background lookups show on the screen
                // for this event.
                settle();
                printScreen();
            }
        } catch (RuntimeException e) {
            // Only an exit is swallowed. Any other runtime exception fails the drive after the
            // security manager is removed.
            if (!isExit(e)) throw e;
            exited = true;
            System.out.println("== CellTracker exited");
        } finally {
            System.setSecurityManager(null);
        }
        if (!exited) {
            // When the script did not exit, the lifecycle is ended so the app's pause, stop and
            // destroy handling runs before its files are read.
            controller.pause().stop().destroy();
            System.out.println("== CellTracker paused and destroyed");
        }
        service.stop();
        // listFiles returns null for a folder the app never created, and that folder is skipped.
        // Files are sorted by name for a stable order.
        for (String folder : new String[] {"cell", "gps", "crash"}) {
            File[] files = new File(appFolder, folder).listFiles();
            if (files == null) continue;
            Arrays.sort(files);
            for (File file : files) {
                System.out.println("\n== " + folder + "/" + file.getName());
                System.out.print(new String(Files.readAllBytes(file.toPath())));
            }
        }
    }

    /** The host ends the process on exitApp; here that is refused, so what the app wrote can be shown. */
    static void refuseExit() {
        // The empty checkPermission lets every other permission check pass. Only checkExit throws,
        // carrying the exit status in its message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    static boolean isExit(Throwable thrown) {
        // The exit may arrive wrapped in another exception, so the whole cause chain is walked.
        // Any SecurityException in it counts as an exit.
        for (Throwable cause = thrown; cause != null; cause = cause.getCause()) {
            if (cause instanceof SecurityException) return true;
        }
        return false;
    }

    /** The app's lookup URLs are settings; they point at the local stand-in service. */
    static void pointLookupsAt(LookupService service) {
        // commit() writes synchronously, so the URLs are stored before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("CellTracker", Context.MODE_PRIVATE).edit()
                .putString("MmapUrl", service.url(LookupService.MMAP_PATH))
                .putString("PublicIpUrl", service.url(LookupService.ADDRESS_PATH)).commit();
    }

    void attach() throws InterruptedException {
        // After setup or recreate, get() returns the current instance. The telephony shadow is
        // taken from that instance's manager.
        app = controller.get();
        telephony = shadowOf(app.telephonyManager);
        settle();
    }

    void play(String verb, String rest) throws Exception {
        // Verbs index into this array directly, so an event with too few arguments throws.
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (verb) {
            case "gsm": {
                // gsm LAC CID [PSC].
                GsmCellLocation location = new GsmCellLocation();
                location.setLacAndCid(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                if (a.length > 2) location.setPsc(Integer.parseInt(a[2]));
                telephony.setCellLocation(location);
                break;
            }
            case "cdma": {
                CdmaCellLocation location = new CdmaCellLocation();
                // The drive gives SID NID BID LAT LONG, while setCellLocationData takes the base
                // station id, latitude, longitude, system id and network id, so the arguments are
                // reordered.
                location.setCellLocationData(Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                        Integer.parseInt(a[4]), Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                telephony.setCellLocation(location);
                break;
            }
            case "operator":
                telephony.setNetworkOperator(a[0]);
                telephony.setSimOperator(a[1]);
                // With a split limit of 3, the operator name keeps its inner spaces.
                telephony.setNetworkOperatorName(rest.split("\\s+", 3)[2]);
                break;
            case "phone": {
                // Any word other than gsm selects CDMA.
                int type = a[0].equals("gsm") ? TelephonyManager.PHONE_TYPE_GSM : TelephonyManager.PHONE_TYPE_CDMA;
                telephony.setPhoneType(type);
                // The type is set both globally and for subscription 0.
                telephony.setCurrentPhoneType(0, type);
                break;
            }
            case "signal": {
                // signal ASU BER CDMA_DBM CDMA_ECIO EVDO_DBM EVDO_ECIO EVDO_SNR
                int[] v = Arrays.stream(a).mapToInt(Integer::parseInt).toArray();
                List<CellSignalStrength> strengths = Arrays.asList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(2 * v[0] - 113).setBer(v[1]).build(),
                        new CellSignalStrengthCdma(v[2], v[3], v[4], v[5], v[6]));
                SignalStrength signal = org.robolectric.shadows.SignalStrengthBuilder.newBuilder()
                        .setCellSignalStrengths(strengths).build();
                telephony.setSignalStrength(signal);
                break;
            }
            case "lte": {
                // lte MCC MNC TAC CI PCI RSRP RSRQ
                CellInfo info = CellInfoLteBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(a[0]).setMnc(a[1])
                                .setTac(Integer.parseInt(a[2])).setCi(Integer.parseInt(a[3]))
                                .setPci(Integer.parseInt(a[4])).build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(-60)
                                .setRsrp(Integer.parseInt(a[5])).setRsrq(Integer.parseInt(a[6])).setRssnr(10)
                                .build())
                        .build();
                telephony.setAllCellInfo(Collections.singletonList(info));
                break;
            }
            case "data":
                // This calls the listener the app registered directly, with state and network
                // type.
                telephony.getListener().onDataConnectionStateChanged(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                break;
            case "fix": {
                Location location = new Location(a[0]);
                location.setLatitude(Double.parseDouble(a[1]));
                location.setLongitude(Double.parseDouble(a[2]));
                location.setAccuracy(Float.parseFloat(a[3]));
                // Altitude, speed and bearing are set only when all three are given.
                if (a.length > 6) {
                    location.setAltitude(Double.parseDouble(a[4]));
                    location.setSpeed(Float.parseFloat(a[5]));
                    location.setBearing(Float.parseFloat(a[6]));
                }
                // Both timestamps are set to now, so the fix is current by wall clock and by
                // elapsed time.
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(app.locationManager).simulateLocation(location);
                break;
            }
            case "sats": {
                GnssStatus.Builder builder = new GnssStatus.Builder();
                // sats USED VISIBLE adds VISIBLE GPS satellites with fixed strength and position.
                // The first USED of them are flagged as used in the fix.
                for (int i = 0; i < Integer.parseInt(a[1]); i++) {
                    builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f,
                            true, true, i < Integer.parseInt(a[0]), false, 0f, false, 0f);
                }
                // The app's LocationManager is shadowed by ShadowGpsLocationManager, which
                // delivers the status to registered callbacks.
                gps().sendSatellites(builder.build());
                break;
            }
            case "nmea":
                // The whole rest of the line is passed as one NMEA sentence.
                gps().sendNmea(System.currentTimeMillis(), rest);
                break;
            case "battery":
                // battery LEVEL SCALE TENTHS_C MILLIVOLTS PLUGGED HEALTH
                app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                        .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(a[0]))
                        .putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(a[1]))
                        .putExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.parseInt(a[2]))
                        .putExtra(BatteryManager.EXTRA_VOLTAGE, Integer.parseInt(a[3]))
                        .putExtra(BatteryManager.EXTRA_PLUGGED, Integer.parseInt(a[4]))
                        .putExtra(BatteryManager.EXTRA_HEALTH, Integer.parseInt(a[5]))
                        .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
                break;
            case "batterylow":
                app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
                break;
            case "batteryokay":
                app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
                break;
            case "airplane":
                // The setting is written before the broadcast, so a receiver that reads either one
                // sees the same state.
                Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, a[0].equals("on") ? 1 : 0);
                app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", a[0].equals("on")));
                break;
            case "connectivity":
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            case "touch": {
                long now = SystemClock.uptimeMillis();
                // The touch is always a down event at a fixed point, stamped with the current
                // uptime.
                app.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 300f, 0));
                break;
            }
            case "longclick":
                // The argument is a 1-based status line number.
                app.findViewById(LINES[Integer.parseInt(a[0]) - 1]).performLongClick();
                break;
            case "menu": {
                // The menu is prepared first, as the platform does, so items are enabled or
                // checked before the title is matched.
                app.onPrepareOptionsMenu(app.mainMenu);
                for (int i = 0; i < app.mainMenu.size(); i++) {
                    MenuItem item = app.mainMenu.getItem(i);
                    // The whole rest is compared with each title, ignoring case. The return skips
                    // the not-found message.
                    if (item.getTitle().toString().equalsIgnoreCase(rest)) {
                        app.mainMenu.performIdentifierAction(item.getItemId(), 0);
                        if (item.isCheckable()) System.out.println("menu: " + item.getTitle() + (item.isChecked() ? " on" : " off"));
                        return;
                    }
                }
                System.out.println("no menu item " + rest);
                break;
            }
            case "resume":
                // The activity is paused and then resumed on the same instance.
                controller.pause().resume();
                break;
            case "recreate":
                // recreate() yields a new activity instance, so the references must be refreshed
                // by attach.
                controller.recreate();
                attach();
                break;
            case "wait":
                // This advances the main looper's clock by N seconds and runs the tasks that fall
                // due.
                ShadowLooper.idleMainLooper(Long.parseLong(a[0]), TimeUnit.SECONDS);
                break;
            case "crash": {
                // The exception is left uncaught on its own named thread, so the default
                // uncaught-exception handler receives it. join() waits until the thread has ended.
                Thread thread = new Thread(() -> {
                    throw new IllegalStateException(rest);
                }, "drive-crash");
                thread.start();
                thread.join();
                break;
            }
            default:
                // An unknown verb is printed and skipped, so a typo does not stop the drive.
                System.out.println("unknown event " + verb);
        }
    }

    ShadowGpsLocationManager gps() {
        return (ShadowGpsLocationManager) Shadow.extract(app.locationManager);
    }

    /** Lets the lookups that run on the app's own threads hand their results to the UI thread. */
    static void settle() throws InterruptedException {
        // The loop runs at most 500 rounds of 10 ms, about five seconds. It ends early once no
        // thread with the default "Thread-" name is alive, and after the limit it returns anyway.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-"))) break;
            Thread.sleep(10);
        }
        // A final idle delivers what the last finishing thread posted after the previous idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void printScreen() {
        for (int i = 0; i < LINES.length; i++) {
            System.out.printf("%2d| %s%n", i + 1, ((TextView) app.findViewById(LINES[i])).getText());
        }
        // The map centre is held in microdegrees and is divided by 1e6 to print degrees.
        GeoPoint center = app.mapView.getMapCenter();
        StringBuilder map = new StringBuilder("map: centre " + center.getLatitudeE6() / 1e6 + " "
                + center.getLongitudeE6() / 1e6 + " zoom " + app.mapView.getZoomLevel()
                + (app.mapView.isSatellite() ? " satellite" : " map view"));
        // A marker that has not been created yet is null and is left out.
        for (OverlayItem item : new OverlayItem[] {app.cellMarker, app.catMarker}) {
            if (item != null) map.append("; marker ").append(item.getTitle()).append(" at ").append(item.getSnippet());
        }
        for (Overlay overlay : app.mapView.getOverlays()) {
            if (overlay instanceof RangeCircleOverlay) map.append("; circle ").append(((RangeCircleOverlay) overlay).range).append(" m");
        }
        // A negative screenBrightness means no override, which is printed as bright. Any other
        // value is printed as dimmed.
        float brightness = app.getWindow().getAttributes().screenBrightness;
        map.append(brightness < 0 ? "; screen bright" : "; screen dimmed");
        if (app.actionBar != null && !app.actionBar.isShowing()) map.append("; action bar hidden");
        System.out.println(map);
        // Toasts are compared by identity with the one already printed, so a toast shows once even
        // across several screens.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The queue of started activities is drained, so each start is printed once.
        for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
            System.out.println("started: " + started.getAction());
        }
    }
}
