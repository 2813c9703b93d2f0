/*
 * Drives a CellTracker activity through Robolectric with the harness helpers. Each test feeds
 * cell, signal, location, battery and broadcast events, then checks the screen lines, the cell and
 * gps log rows, system-service shadows and toasts. Delayed work such as the cell-info poll, screen
 * dimming and the delayed exit is reached by idling the main looper for set times. Rows are split
 * on commas, with the event name in column 1.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** One short test for each job of CellTracker, through the activity as Robolectric builds it. */
public class CellTrackerJobsTest extends TrackerHarness {

    /**
     * Counts cell-log rows whose column 1 equals the given name. The header's column 1 reads
     * "source", so it is never counted for an event name.
     */
    int count(String source) throws Exception {
        int n = 0;
        for (String row : rows("cell")) if (row.split(",")[1].equals(source)) n++;
        return n;
    }

    @Test
    public void startOpensLogsAndListens() throws Exception {
        List<String> cell = rows("cell");
        // Checks only the first three and last two header fields, so columns in between can change
        // without breaking this test.
        assertTrue(cell.get(0).startsWith("id,source,mUTC,") && cell.get(0).endsWith(",BSIC,1.0"));
        // Starting the activity writes a RESUME row right after the header.
        assertEquals("RESUME", cell.get(1).split(",")[1]);
        assertEquals(1, new File(appFolder, "gps").listFiles().length);
        assertNotNull(telephony.getListener());
        // Two GPS-provider location requests are registered at start; adding or dropping one
        // changes this count.
        assertEquals(2, shadowOf(app.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // Seven receivers are registered; registering another broadcast changes this count.
        assertEquals(7, shadowOf(app.getApplication()).getRegisteredReceivers().size());
        assertTrue(line(8).matches("IP .*127\\.0\\.0\\.1 .*"));
    }

    @Test
    public void gsmCellShowsIdentityAndIgnoresRepeats() throws Exception {
        gsm(7033, 74561);
        assertTrue(line(1), line(1).startsWith("GSM  7033:74561 (0x12341) SW"));
        // gsmCidLow keeps the low 16 bits: 0x12341 & 0xFFFF = 0x2341.
        assertEquals(0x2341, app.gsmCidLow);
        assertEquals(1, count("BASE"));
        gsm(7033, 74561);
        // The same cell reported again writes no second BASE row.
        assertEquals(1, count("BASE"));
        // A failed write closes the log; once it is reopened, rows are written again.
        app.cellStream.close();
        gsm(7033, 74562);
        controller.pause().resume();
        // After the reopen, the newest row is the RESUME that resume writes.
        assertEquals("RESUME", lastRow("cell").split(",")[1]);
    }

    @Test
    public void cdmaCellShowsBaseStation() throws Exception {
        cdma(4106, 2, 4660, 563036, -1361932);
        assertTrue(line(1), line(1).startsWith("CDMA 4106:2:4660 (0x1234) NW"));
        // The raw coordinates divided by 14400 give the degrees shown: 563036 / 14400 = 39.09972
        // and -1361932 / 14400 = -94.57861.
        assertTrue(line(6), line(6).startsWith("BASE 39.09972 -94.57861"));
        // The base marker is titled with SID:NID:BID and uses the third cell icon.
        assertEquals("BASE 4106:2:4660", app.cellMarker.getTitle());
        assertEquals(app.cellIcons[2], app.cellMarker.getMarker(0));
        assertTrue(lastRow("cell").contains(",4106,2,4660,"));
        assertEquals("39.099722", lastRow("cell").split(",")[16]);
        // A new cell without coordinates leaves no base position in its row, and no marker.
        cdma(4106, 2, 4661, Integer.MAX_VALUE, Integer.MAX_VALUE);
        assertEquals("", lastRow("cell").split(",")[16]);
        assertNull(app.cellMarker);
    }

    @Test
    public void cdmaCoordinatesFromFixAndTable() throws Exception {
        fix(LocationManager.GPS_PROVIDER, 39.1, -94.58, 8);
        cdma(4106, 2, 4662, 938776412, 0);
        assertTrue(line(6), line(6).startsWith("BASE 39.09972 -94.57861 (FXD)"));

        appFolder.mkdirs();
        // The header line fails the integer parse and is skipped; the one data row is for BID
        // 4661.
        java.nio.file.Files.write(new File(appFolder, "base_station_coordinates.csv").toPath(),
                "SID,NID,BID,latitude,longitude\n4106,2,4661,39.115,-94.626\n".getBytes());
        // The file is written before launch so that the new activity loads the table when it
        // starts.
        launch();
        cdma(4106, 2, 4661, Integer.MAX_VALUE, Integer.MAX_VALUE);
        // The network gives no coordinates here, so the position comes from the table row, marked
        // TBL and shown with five decimals.
        assertTrue(line(6), line(6).startsWith("BASE 39.11500 -94.62600 (TBL)"));
    }

    /** The SIM and network operator, taken in by the app when airplane mode ends. */
    void operator(String network, String sim) throws Exception {
        telephony.setNetworkOperator(network);
        telephony.setSimOperator(sim);
        telephony.setNetworkOperatorName("T-Mobile");
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        settle();
    }

    @Test
    public void mmapLookupShowsPositionOrStatus() throws Exception {
        operator("310260", "310260");
        gsm(7033, 74561);
        // The test's MMAP service answers for this GSM cell with a position and a range of 850,
        // shown as "s 850".
        assertTrue(line(7), line(7).startsWith("MMAP 39.10312 -94.58123 s 850"));
        assertEquals("MMAP 7033:74561", app.catMarker.getTitle());
        // A found cell adds both the MMAP marker and the range circle.
        assertTrue(app.mapView.getOverlays().contains(app.rangeOverlay));
        assertEquals(850, app.rangeOverlay.range);
        cdma(4106, 2, 4660, 563036, -1361932);
        assertTrue(line(7), line(7).startsWith("MMAP 39.09900 -94.57900 s 1200"));
        cdma(4106, 2, 4661, 563036, -1361932);
        // An unknown cell gives the NOT FOUND status, and the MMAP marker is removed.
        assertTrue(line(7), line(7).startsWith("MMAP NOT FOUND for 4106:2:4661"));
        assertNull(app.catMarker);
        service.stop();
        cdma(4106, 2, 4660, 563036, -1361932);
        // With the service stopped, the request fails with an I/O error instead of getting a
        // reply.
        assertTrue(line(7), line(7).startsWith("MMAP I/O EXP for 4106:2:4660"));
    }

    void signal(int asu) throws InterruptedException {
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(2 * asu - 113).setBer(0).build(),
                new CellSignalStrengthCdma(-120, -160, -120, -1, -1))).build());
        settle();
    }

    @Test
    public void signalStrengthsShowAndRescheduleThePoll() throws Exception {
        signal(20);
        assertTrue(line(2), line(2).startsWith("GSM dBm -73 (ASU 20) BER 0"));
        assertTrue(line(3), line(3).startsWith("EVDo N/A --- "));
        // Each signal reading writes an SSI row.
        assertEquals("SSI", lastRow("cell").split(",")[1]);
        // On LTE each reading puts the 15 s cell-info poll off again.
        lte();
        telephony.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        signal(21);
        int polled = count("CELLINFO");
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Timeline: the poll set at t=0 would fire at 15 s. The reading at 10 s moves it to 25 s,
        // so no poll comes by 20 s.
        assertEquals(polled, count("CELLINFO"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // At 25 s the moved poll fires once.
        assertEquals(polled + 1, count("CELLINFO"));
        assertTrue(line(11), line(11).startsWith("LTE SS -60 RP -95 RQ -9 SNR 10"));
    }

    @Test
    public void cellInfoPushedAndPolled() throws Exception {
        lte();
        // 26300001 is 0x1914E61, shown in hex after the decimal cell id.
        assertTrue(line(10), line(10).startsWith("LTE 12345:26300001 (0x1914E61) 77"));
        assertTrue(line(11), line(11).startsWith("LTE SS -60 RP -95 RQ -9 SNR 10 CQI -1"));
        assertEquals(1, count("CELLINFO"));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // Pushed info gives one CELLINFO row; after 15 s of idling, the poll adds a second.
        assertEquals(2, count("CELLINFO"));
    }

    @Test
    public void dataConnectionChangeToastsAndLogs() throws Exception {
        telephony.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        // The 2 in the toast is the value of TelephonyManager.DATA_CONNECTED.
        assertEquals("DATA connected (2) LTE", ShadowToast.getTextOfLatestToast());
        String[] row = lastRow("cell").split(",");
        assertEquals("DATA", row[1]);
        // Column 32 of the row holds the network type name.
        assertEquals("LTE", row[32]);
        assertTrue(line(3), line(3).contains(" LTE"));
        assertTrue(line(10), line(10).startsWith("4G MCC:MNC"));
        assertTrue(line(11), line(11).startsWith("4G LTE"));
    }

    @Test
    public void batteryLineAndLowBatteryShutdown() throws Exception {
        battery(45, 315, BatteryManager.BATTERY_HEALTH_GOOD);
        // 315 is tenths of a degree, shown as 31.5 C.
        assertTrue(line(9), line(9).startsWith("USB 45% 4.123 V 31.5 C Good"));
        battery(9, 300, BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals("BLOW", lastRow("cell").split(",")[1]);
        // Shutting down for low battery closes the cell log, so cellStream is null.
        assertNull(app.cellStream);
        assertEquals("Exiting: Battery low (9% 4.123 V)", ShadowToast.getTextOfLatestToast());
        assertFalse(exits(() -> ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)));
        // The exit comes from the 10 s delayed post: not after 9 s, but after 1 more.
        assertTrue(exits(() -> ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)));
    }

    @Test
    public void hotBatteryShutsDown() throws Exception {
        battery(50, 550, BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals("THIGH", lastRow("cell").split(",")[1]);
        // 550 tenths is 55.0 C, hot enough that the app writes THIGH and exits with a toast.
        assertTrue(ShadowToast.showedToast("Exiting: Battery too hot (55.0 C)"));
        // The first activity is exiting, so a fresh one is launched for the second case.
        launch();
        battery(50, 400, BatteryManager.BATTERY_HEALTH_OVERHEAT);
        // The different toast text shows that the OVERHEAT health value, not the temperature,
        // caused this exit.
        assertTrue(ShadowToast.showedToast("Exiting: Battery overheat (40.0 C)"));
    }

    @Test
    public void batteryLowStopsAndOkayResumesListening() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        settle();
        assertEquals("VLOW", lastRow("cell").split(",")[1]);
        // Zero event flags mean the phone state listener no longer receives events.
        assertEquals(0, telephony.getEventFlags());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        settle();
        assertEquals("Battery OKAY", ShadowToast.getTextOfLatestToast());
        // ACTION_BATTERY_OKAY makes the app listen again and show a toast.
        assertTrue(telephony.getEventFlags() != 0);
    }

    @Test
    public void airplaneModeToastsAndRefreshesSim() throws Exception {
        telephony.setSimOperator("310410");
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        settle();
        assertEquals("AIRPLANE_MODE ON", ShadowToast.getTextOfLatestToast());
        // The SIM operator is MCC then MNC, so "310410" gives MNC 410.
        assertEquals(410, app.simMnc);
    }

    @Test
    public void connectivityShowsAddressesAndLooksTheCellUp() throws Exception {
        operator("310260", "310260");
        gsm(7033, 74561);
        String mmapBefore = line(7);
        String ipBefore = line(8);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertFalse(line(7).equals(mmapBefore) || line(8).equals(ipBefore));
        assertTrue(line(8), line(8).matches("IP .*127\\.0\\.0\\.1 .*"));
        assertTrue(line(7), line(7).startsWith("MMAP 39.10312 -94.58123 s 850"));
    }

    @Test
    public void locationFixesShowAndLog() throws Exception {
        fix(LocationManager.GPS_PROVIDER, 39.1, -94.58, 8);
        settle();
        assertTrue(line(4), line(4).startsWith("GPS 39.10000 -94.58000"));
        assertTrue(line(5), line(5).startsWith("R   8"));
        assertTrue(lastRow("gps").startsWith("GPS,"));
        assertTrue(lastRow("gps").endsWith(",gps,39.1,-94.58,0.0,8.0,0.0,0.0"));
        // The map centre is in microdegrees: 39.1 * 1e6 = 39100000.
        assertEquals(39100000, app.mapView.getMapCenter().getLatitudeE6());
        fix(LocationManager.NETWORK_PROVIDER, 39.2, -94.58, 40);
        // The provider name is shown upper-cased, and network fixes also move the map.
        assertTrue(line(4), line(4).startsWith("NETWORK 39.20000"));
        assertEquals(39200000, app.mapView.getMapCenter().getLatitudeE6());
    }

    @Test
    public void firstFixMovesTheMapWithoutCentering() throws Exception {
        // This menu item turns centring off.
        menu(R.id.menuCenter);
        fix(LocationManager.GPS_PROVIDER, 39.1, -94.58, 8);
        settle();
        // The first fix still moves the map, through FirstFixTask.
        assertEquals(39100000, app.mapView.getMapCenter().getLatitudeE6());
        fix(LocationManager.GPS_PROVIDER, 39.3, -94.58, 8);
        settle();
        // A later fix leaves the map where the first put it, since centring is off.
        assertEquals(39100000, app.mapView.getMapCenter().getLatitudeE6());
    }

    @Test
    public void satellitesShowOnLineFive() throws Exception {
        fix(LocationManager.GPS_PROVIDER, 39.1, -94.58, 8);
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < 11; i++) {
            // The usedInFix argument is i < 7, so satellites 1 to 7 are used and the other 4 are
            // not.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f, true, true, i < 7, false, 0f, false, 0f);
        }
        gps().sendSatellites(builder.build());
        // Shown as used/tracked: 7/11.
        assertTrue(line(5), line(5).startsWith("R   8 Sat 7/11"));
        // With the GPS log turned off, the satellite listener goes when the app pauses.
        menu(R.id.menuGps);
        controller.pause();
        gps().sendSatellites(new GnssStatus.Builder().build());
        // The empty status changed nothing, so the listener was removed on pause.
        assertTrue(line(5), line(5).startsWith("R   8 Sat 7/11"));
    }

    @Test
    public void nmeaSentencesAreLoggedWhenOn() throws Exception {
        gps().sendNmea(1234L, "$GPGGA,1*5B\r\n");
        // Off by default, so the sentence writes no row.
        assertEquals(0, rows("gps").size());
        menu(R.id.menuNmea);
        controller.pause().resume();
        gps().sendNmea(1234L, "$GPGGA,1*5B\r\n");
        // The trailing "\r\n" is gone, and exactly one row exists.
        assertEquals(Collections.singletonList("NMEA,1234,$GPGGA,1*5B"), rows("gps"));
        // A failed write closes the log; once it is reopened, rows are written again.
        app.gpsStream.close();
        gps().sendNmea(1235L, "$GPGGA,2*5B\r\n");
        controller.pause().resume();
        gps().sendNmea(1236L, "$GPGGA,3*5B\r\n");
        // The first sentence after the reopen is the newest row.
        assertEquals("NMEA,1236,$GPGGA,3*5B", lastRow("gps"));
    }

    @Test
    public void menuSavesAndExits() throws Exception {
        // Log names have one-second resolution.
        Thread.sleep(1100);
        menu(R.id.menuSave);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved: "));
        // Save closes the current cell log and starts a new one, so two files exist.
        File[] saved = new File(appFolder, "cell").listFiles();
        // Sorted by name, the older log comes first, since names carry the time.
        Arrays.sort(saved);
        assertEquals(2, saved.length);
        List<String> savedRows = java.nio.file.Files.readAllLines(saved[0].toPath());
        assertEquals("SAVE", savedRows.get(savedRows.size() - 1).split(",")[1]);
        // The new log holds only its header so far.
        assertEquals(1, rows("cell").size());
        assertTrue(exits(() -> menu(R.id.menuExit)));
        // The EXIT row goes into the current log as the app ends.
        assertEquals("EXIT", lastRow("cell").split(",")[1]);
    }

    @Test
    public void menuTogglesSettings() throws Exception {
        menu(R.id.menuVersion);
        assertEquals("Version 1.0  (1) release", ShadowToast.getTextOfLatestToast());
        menu(R.id.menuFlush);
        assertFalse(app.actionBar.isShowing());
        // After flush the map is in satellite view; the satellite item turns it off and comes back
        // unchecked.
        assertTrue(app.mapView.isSatellite());
        assertFalse(menu(R.id.menuSatellite).isChecked());
        assertFalse(app.mapView.isSatellite());
        menu(R.id.menuLargeStep);
        menu(R.id.menuLongTime);
        // Large step and long time together give a request of 100 m and 10 s.
        assertTrue(shadowOf(app.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .anyMatch(r -> r.getMinUpdateDistanceMeters() == 100f && r.getIntervalMillis() == 10000L));
        menu(R.id.menuCell);
        assertNull(app.cellStream);
        // Log names have one-second resolution; the log turned back on starts with its header.
        Thread.sleep(1100);
        menu(R.id.menuCell);
        // Turned back on, the cell log starts a new file whose first row is the header.
        assertTrue(rows("cell").get(0).startsWith("id,source,mUTC,"));
        menu(R.id.menuGps);
        assertNull(app.gpsStream);
        // Sound and debug start off, so one click checks each of them.
        assertTrue(menu(R.id.menuSound).isChecked());
        assertTrue(menu(R.id.menuDebug).isChecked());
        menu(R.id.menuAirplane);
        // The airplane item opens the system airplane-mode settings.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void longClicksToggleActionBarAndExtras() throws Exception {
        menu(R.id.menuFlush);
        app.findViewById(R.id.txt_message_1).performLongClick();
        settle();
        assertTrue(app.actionBar.isShowing());
        fix(LocationManager.GPS_PROVIDER, 39.1, -94.58, 8);
        app.findViewById(R.id.txt_message_10).performLongClick();
        assertTrue(line(4), line(4).startsWith("GPS  39.10000 -94.58000 h 0"));
        assertTrue(line(5), line(5).startsWith("R   8 vel 0.00 azi   0"));
        app.findViewById(R.id.txt_message_9).performLongClick();
        assertTrue(line(4), line(4).startsWith("GPS 39.10000 -94.58000"));
    }

    void touch() {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, and that alone counts as a touch.
        app.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
    }

    @Test
    public void touchBrightensAndTheScreenDimsLater() throws Exception {
        lte();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        touch();
        assertEquals("TOUCH", lastRow("cell").split(",")[1]);
        // -1 means no brightness override, so the window follows the system setting.
        assertEquals(-1f, app.getWindow().getAttributes().screenBrightness, 0f);
        // The touch puts the 15 s cell-info poll off.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Timeline: the poll due at 15 s was moved by the touch at 10 s to 25 s, so none has come
        // by 20 s.
        assertEquals(1, count("CELLINFO"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // At 25 s the moved poll fires.
        assertEquals(2, count("CELLINFO"));
        ShadowLooper.idleMainLooper(44, TimeUnit.SECONDS);
        // At 69 s, 59 s after the touch, the screen is still bright.
        assertEquals(-1f, app.getWindow().getAttributes().screenBrightness, 0f);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // At 70 s, 60 s after the touch, ScreenDimTask has set an override.
        assertTrue(app.getWindow().getAttributes().screenBrightness >= 0f);
    }

    @Test
    public void settingsSurvivePauseAndRecreation() throws Exception {
        menu(R.id.menuSatellite);
        menu(R.id.menuLongTime);
        controller.pause().resume();
        assertFalse(app.mapView.isSatellite());
        controller.recreate();
        // recreate builds a new activity, so app must point to it again.
        app = controller.get();
        assertFalse(app.mapView.isSatellite());
        // The long-time setting survived as a 10 s interval.
        assertTrue(shadowOf(app.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .anyMatch(r -> r.getIntervalMillis() == 10000L));
    }

    @Test
    public void uncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        }, "worker");
        thread.start();
        // join waits for the thread, and so for the handler, which runs on that thread before it
        // ends.
        thread.join();
        List<String> crash = rows("crash");
        assertEquals("Thread worker", crash.get(0));
        // The second line is the exception's toString, the first line of its stack trace.
        assertEquals("java.lang.IllegalStateException: broken on purpose", crash.get(1));
    }
}
