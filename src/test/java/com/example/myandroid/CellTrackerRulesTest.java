/*
 * Unit tests of CellTracker's decoding and display rules. Each test drives the activity launched
 * by TrackerHarness through helpers such as gsm, cdma, cellInfo, fix and touch, then checks status
 * lines with line(n) or the newest CSV row with rows or lastRow. Some tests call app methods
 * directly and check the fields those methods set, such as netMcc, sectorMask, mmapRange or
 * baseCoordsValid. Every test starts from the harness's fresh launch, with the static log folders
 * and the home position cleared.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.util.Pair;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The rules that the jobs rest on, and their error paths. */
public class CellTrackerRulesTest extends TrackerHarness {

    @Test
    public void sectorDigitGuesses() {
        // Only 1 to 3 come back as sector digits. A cell id whose candidate digit falls outside
        // that range, as in 12345 or 0x12345, yields 0.
        assertEquals(3, app.guessSectorDigitGsm(12343));
        assertEquals(0, app.guessSectorDigitGsm(12345));
        assertEquals(2, app.guessSectorDigitGsm(0x12342));
        // The guess leaves sectorMask behind as a side effect. 15 covers the lowest hex digit, the
        // part that may differ between sibling cells of one site.
        assertEquals(15, app.sectorMask);
        assertEquals(0, app.guessSectorDigitGsm(0x12345));
        // 16777215 is the largest 24-bit id. Its digit is also out of range, so the result is 0.
        assertEquals(0, app.guessSectorDigitGsm(16777215));
        // CDMA: Sprint and Verizon by bits 8 to 11, US Cellular by the lowest digit, others none.
        assertEquals(2, app.guessSectorDigitCdma(4106, 0x1234));
        // For these SIDs the mask moves to 0xF00. The fold between cells then compares every digit
        // except the second hex digit.
        assertEquals(0xF00, app.sectorMask);
        // 0x0120 has 1 in bits 8 to 11.
        assertEquals(1, app.guessSectorDigitCdma(28, 0x0120));
        // 0x1233 ends in 3, and this SID uses the lowest digit.
        assertEquals(3, app.guessSectorDigitCdma(271, 0x1233));
        // The SID is not one with a sector rule, so the result is 0 even though the id ends in 1.
        assertEquals(0, app.guessSectorDigitCdma(9999, 0x1231));
    }

    @Test
    public void sectorStepFoldsAcrossTheThreeSectors() throws Exception {
        // The first cell only gives the next one something to compare against.
        gsm(7033, 0x12341);
        gsm(7033, 0x12343);
        // 0x12341 and 0x12343 differ only under the mask. The new cell is shown with its sector
        // name E and an R step, as sector 1 goes to 3.
        assertTrue(line(1), line(1).contains("(0x12343) E  R "));
        gsm(7033, 0x12341);
        // 3 to 1 wraps around the three sectors and counts as L. 1 to 2 below also counts as L, so
        // a step of +1 modulo 3 is L and -1 is R.
        assertTrue(line(1), line(1).contains("(0x12341) SW L "));
        gsm(7033, 0x12342);
        assertTrue(line(1), line(1).contains("(0x12342) NW L "));
        // Another site on the same area shows no step.
        gsm(7033, 0x22343);
        // 0x22343 differs above the masked digit. The sector name still shows, but blanks stand
        // where the step would be.
        assertTrue(line(1), line(1).contains("(0x22343) E    "));
        // CDMA steps the same way within a site.
        cdma(4106, 2, 0x1134, Integer.MAX_VALUE, Integer.MAX_VALUE);
        cdma(4106, 2, 0x1334, Integer.MAX_VALUE, Integer.MAX_VALUE);
        assertTrue(line(1), line(1).contains("(0x1334) E  R "));
    }

    @Test
    public void operatorStringsSplitIntoMccAndMnc() {
        telephony.setNetworkOperator("310260");
        // The first three characters become the MCC and the rest the MNC, so "310260" gives 310
        // and 260.
        app.updateNetworkInfo();
        assertEquals(310, app.netMcc);
        assertEquals(260, app.netMnc);
        telephony.setNetworkOperator("31026");
        app.updateNetworkInfo();
        // Five digits leave a two-digit MNC, 26.
        assertEquals(26, app.netMnc);
        telephony.setNetworkOperator("310");
        app.updateNetworkInfo();
        assertEquals(310, app.netMcc);
        // With only an MCC present, the MNC is reported as -1.
        assertEquals(-1, app.netMnc);
        telephony.setNetworkOperator("310A6");
        app.updateNetworkInfo();
        // The MCC still parses when the MNC part is not a number.
        assertEquals(310, app.netMcc);
        assertEquals(-1, app.netMnc);
        // An empty operator keeps what was known.
        telephony.setNetworkOperator("310260");
        app.updateNetworkInfo();
        telephony.setNetworkOperator("");
        app.updateNetworkInfo();
        assertEquals(260, app.netMnc);
    }

    @Test
    public void packedBaseCoordinatesUnwrapNearHome() {
        // Coordinates are in units of 1/14400 degree. 563036 / 14400 ≈ 39.0997, which is near the
        // home latitude 39.1, so the full values nearest home are chosen.
        assertEquals(Pair.create(563036, -1361932), CellTracker.pcscCoordinateFixup(938776412, 0, 39.1, -94.58));
        // Across a 65536-unit block boundary the nearer block wins.
        int latitude = 655160;
        int longitude = -1361932;
        // The low 16 bits of the longitude go in the high half and the low 16 bits of the latitude
        // in the low half. This is the layout that the fixup takes apart.
        int packed = ((longitude & 0xFFFF) << 16) | (latitude & 0xFFFF);
        // 655360 is 10 × 65536. The home value 655460 lies 100 units above that boundary, and the
        // true latitude 655160 lies 200 units below it. The candidate in the lower block is the
        // nearer one, so 655160 is restored rather than 655160 + 65536.
        assertEquals(Pair.create(latitude, longitude), CellTracker.pcscCoordinateFixup(packed, 0, 655460 / 14400.0, -94.58));
        // With a home of 0, 0 the fixup returns 0, 0 instead of a position.
        assertEquals(Pair.create(0, 0), CellTracker.pcscCoordinateFixup(packed, 0, 0, 0));
        // Without a home fix a packed value leaves no base position; nor does a table without the row.
        app.bsLatRaw = packed;
        app.convertBaseStation();
        assertFalse(app.baseCoordsValid);
        app.bsLatRaw = Integer.MAX_VALUE;
        app.convertBaseStation();
        assertFalse(app.baseCoordsValid);
    }

    @Test
    public void mmapWireFormatAgainstTheService() throws Exception {
        // app.mmapUrl points at the local LookupService through the settings that pointLookupsAt
        // wrote.
        HttpURLConnection connection = (HttpURLConnection) new URL(app.mmapUrl).openConnection();
        connection.setDoOutput(true);
        // Writing the request also records the mode it used, in mmapMode.
        app.writeMmapRequest(connection.getOutputStream(), 310, 4106, 2, 4660, false);
        assertEquals(4, app.mmapMode);
        // readMmapData returns the result code from the reply. 0 means the position and range
        // fields were filled from the service's cell table.
        assertEquals(0, app.readMmapData(connection.getInputStream()));
        assertEquals(39.099, app.mmapLatitude, 1e-9);
        assertEquals(1200, app.mmapRange);
        // Another protocol version is only logged; a result other than 0 clears the position.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(bytes);
        // This reply is built by hand with a different first field and a result of 1.
        reply.writeShort(20);
        reply.writeByte(1);
        reply.writeInt(1);
        assertEquals(1, app.readMmapData(new ByteArrayInputStream(bytes.toByteArray())));
        // The nonzero result resets the latitude and range to zero.
        assertEquals(0.0, app.mmapLatitude, 0.0);
        assertEquals(0, app.mmapRange);
        // An incomplete identity asks nothing and shows IDLE.
        gsm(65535, 74561);
        assertTrue(line(7), line(7).startsWith("MMAP IDLE for "));
        // No lookup ran, so no map marker was created.
        assertNull(app.catMarker);
    }

    @Test
    public void badRegisteredCellInfosAreRejected() throws Exception {
        cellInfo(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setTac(1).setCi(2).setPci(504).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-9).build()).build());
        assertFalse(line(10), line(10).startsWith("LTE 1:2"));
        cellInfo(CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setLac(100).setCid(70000).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).setBer(0).build()).build());
        assertEquals("", line(1));
        // This entry differs from the accepted WCDMA entry below only in its PSC, 512 against 7.
        cellInfo(CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("310").setMnc("260").setLac(100).setCid(300).setPsc(512).build())
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().build()).build());
        assertEquals("", line(1));
        // This entry differs from the accepted CDMA entry below in its SID, 0 against 4106, and in
        // its zero base coordinates.
        cellInfo(new CellInfoCdma(0, true, 0L, new CellIdentityCdma(2, 0, 4660, 0, 0, "", ""),
                new CellSignalStrengthCdma(-85, -75, -90, -60, 6)));
        assertEquals("", line(1));
        // The same entries pass when sound, or when unregistered but first.
        cellInfo(CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("310").setMnc("260").setLac(100).setCid(300).setPsc(7).build())
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().build()).build());
        // WCDMA is shown on the GSM line as LAC:CID:PSC, with the CID in hex: 300 is 0x012C.
        assertTrue(line(1), line(1).startsWith("GSM  100:300:7 (0x012C)"));
        cellInfo(CellInfoGsmBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setLac(100).setCid(200).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).setBer(0).build()).build());
        // This entry is unregistered but is the only one in the list, so it is first and is
        // accepted. 200 is shown as 0x0C8.
        assertTrue(line(1), line(1).startsWith("GSM  100:200 (0x0C8)"));
        cellInfo(new CellInfoCdma(0, true, 0L, new CellIdentityCdma(2, 4106, 4660, -1361932, 563036, "", ""),
                new CellSignalStrengthCdma(-85, -75, -90, -60, 6)));
        assertTrue(line(1), line(1).startsWith("CDMA 4106:2:4660 (0x1234)"));
        // The CellSignalStrengthCdma arguments are dBm, then Ec/Io in tenths of a dB, so -75 is
        // shown as -7.5.
        assertTrue(line(2), line(2).startsWith("CDMA dBm  -85 EcIo -7.5"));
        // The accepted entry also logs a cell row, tagged CELLINFO in the second CSV column.
        assertEquals("CELLINFO", lastRow("cell").split(",")[1]);
    }

    void touch(long at) {
        // Each call gives its own uptime, so the test sets the spacing between touches.
        app.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
    }

    @Test
    public void touchRowsAreNotRepeated() throws Exception {
        long now = SystemClock.uptimeMillis();
        touch(now);
        touch(now + 2000);
        // The count is taken after the first two touches, so only rows added later are counted.
        int before = rows("cell").size();
        assertEquals("TOUCH", lastRow("cell").split(",")[1]);
        gsm(7033, 74561);
        touch(now + 4000);
        touch(now + 4500);
        // +2 is the row for the new GSM cell plus a single TOUCH row. The touch half a second
        // later adds none.
        assertEquals(before + 2, rows("cell").size());
        assertEquals("TOUCH", lastRow("cell").split(",")[1]);
    }

    @Test
    public void cellLogRotatesAfter3334Rows() throws Exception {
        // This writes 3332 rows on top of whatever the launch has already written.
        for (int i = 1; i < 3333; i++) app.writeCellRow(CellEvent.SSI);
        // Log names are stamped to the second. The pause keeps the file opened at rotation from
        // taking the old file's name.
        Thread.sleep(1100);
        app.writeCellRow(CellEvent.SSI);
        File[] files = new File(appFolder, "cell").listFiles();
        assertEquals(2, files.length);
        java.util.Arrays.sort(files);
        // The first file by name is the full one. The row written after rotation is alone in the
        // newest file.
        assertEquals(3335, java.nio.file.Files.readAllLines(files[0].toPath()).size());
        assertEquals(1, rows("cell").size());
    }

    @Test
    public void ipLineShowsTheSimPairOnlyWhenItDiffers() {
        // The SIM pair equals the network pair, so no bracketed SIM pair appears. lteMnc 410 does
        // not change that.
        app.netMcc = app.simMcc = 310;
        app.netMnc = app.simMnc = 260;
        app.lteMnc = 410;
        app.publicIp = "203.0.113.255";
        app.updateIpLine();
        assertTrue(line(8), line(8).contains(" MCC:MNC 310:260 ") && !line(8).contains("("));
        app.simMnc = 410;
        app.updateIpLine();
        // Once the SIM MNC differs, the SIM pair follows in brackets.
        assertTrue(line(8), line(8).contains(" MCC:MNC 310:260 (310:410)"));
        app.publicIp = "10.1.2.3\n";
        app.updateIpLine();
        // This address ends in a newline. It is shown without the newline, and the MCC:MNC part is
        // left out.
        assertTrue(line(8), line(8).contains(" 10.1.2.3 ") && !line(8).contains("MCC"));
    }

    @Test
    public void bearingNamesTheCompassSector() throws Exception {
        // The bearings below are measured from this fix at 39.1, -94.58.
        fix("gps", 39.1, -94.58, 8);
        app.findViewById(R.id.txt_message_9).performLongClick();
        // At latitude 39.1, 0.05° of latitude spans the same distance as 0.05 / cos(39.1°) ≈
        // 0.0645° of longitude. The diagonal offsets therefore point at true 45° bearings.
        double east = 0.05 / Math.cos(Math.toRadians(39.1));
        String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        double[][] offsets = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        for (int i = 0; i < names.length; i++) {
            // Each pass uses a new BID, so each is a new cell. The base coordinates are converted
            // to 1/14400-degree units, the same scale as the packed test.
            cdma(4106, 2, 5000 + i, (int) Math.round((39.1 + 0.05 * offsets[i][0]) * 14400),
                    (int) Math.round((-94.58 + east * offsets[i][1]) * 14400));
            Matcher matcher = Pattern.compile(" d (\\d+) (\\S+)").matcher(line(6));
            assertTrue(line(6), matcher.find());
            assertEquals(line(6), names[i], matcher.group(2));
        }
    }

    @Test
    public void lteCellIdDecodesTheVerizonSector() throws Exception {
        // A CDMA cell with SID 28 comes first. The LTE line below still shows no bracketed value
        // for the 310:260 pair.
        cdma(28, 1, 100, Integer.MAX_VALUE, Integer.MAX_VALUE);
        lte();
        // CI 26300001 is shown in hex as 0x1914E61, followed only by the PCI 77.
        assertTrue(line(10), line(10).startsWith("LTE 12345:26300001 (0x1914E61) 77") && !line(10).contains("77 ("));
        cellInfo(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("311").setMnc("480").setTac(12345).setCi(256513).setPci(77).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-9).build()).build());
        // For the 311:480 pair, a derived value, (258), follows the PCI after CI 256513, which is
        // 0x3EA01 in hex.
        assertTrue(line(10), line(10).startsWith("LTE 12345:256513 (0x3EA01) 77 (258)"));
    }
}
