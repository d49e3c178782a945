/*
 * End-to-end Robolectric tests of the scanning path. Each test starts the control service or main
 * screen, sets a GPS fix, and delivers Bluetooth advertisements. It then inspects OBDSender's
 * m_sentOrSeen map and the requests recorded in server.calls. The tests cover batching and the
 * reply that clears a batch, old-hardware records keyed by the scanner's address, single sends in
 * super-fast mode, the GPS accuracy notice, mock-location reporting and the Bluetooth-off dialog.
 */
package com.daltavan.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScanTest extends AppTestBase {
    private OBDSender sender;

    @Before
    public void loggedIn() {
        storeLogin("driver1", "secret1");
    }

    /**
     * The OBDSender singleton is read only after the service has started.
     */
    private void startScanning() {
        startService(new Intent(app, MasterControlService.class));
        sender = OBDSender.GetInstance();
    }

    @Test
    public void moduleSightingsAreSavedSentInTheNextBatchAndRemovedByTheReply() throws Exception {
        // With a French default locale, the batch must still carry a US-style month name in
        // packetSeenTimes and a dot in "77.0".
        Locale.setDefault(Locale.FRANCE);
        // The sticky broadcast carries battery level 77, which comes back in the batch as
        // phoneBattery "77.0".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 77));
        startScanning();
        gpsFix(42.33, -83.04, 5);
        // The advertisement bytes 0x0a, 0x01, 0xb2, 0xff are stored under the key 0a:ff:b2:01, as
        // the lookup below shows.
        advertise("11:22:33:44:55:66", -55, moduleRecord(0x0a, 0x01, 0xb2, 0xff));
        advertise("11:22:33:44:55:67", -65, moduleRecord(0x0a, 0x02, 0xb2, 0xff));
        assertEquals(2, sender.m_sentOrSeen.size());
        OBDSender.OBDSeenData seen = sender.m_sentOrSeen.get("0a:ff:b2:01");
        assertEquals(-55, seen.Rssi);
        assertEquals(16, seen.EncryptedPacket.length);
        assertEquals(6, seen.EncryptedPacket[0]);

        // Once five seconds pass, the batch is sent. The map empties only after the reply removes
        // the sent records, so the test waits for that rather than for the request.
        advance(5);
        waitFor(() -> sender.m_sentOrSeen.isEmpty());
        Map<String, String> batch = server.calls.get(server.calls.size() - 1);
        assertEquals("UpdateLocations", batch.get("method"));
        assertTrue(batch.get("MACs").contains("0a:ff:b2:01"));
        // Both sightings share one fix, so the latitude appears twice, comma-joined in sighting
        // order.
        assertEquals("42.33,42.33", batch.get("latitudes"));
        assertTrue(batch.get("packetSeenTimes").startsWith(new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date())));
        assertEquals("356938035643809", batch.get("phoneIMEI"));
        assertEquals("77.0", batch.get("phoneBattery"));
    }

    @Test
    public void oldHardwareRecordsKeepTheScannerAddressAndOthersAreNotSaved() {
        startScanning();
        int[] old = new int[26];
        old[0] = 0xEB;
        old[1] = 0x01;
        // This EB 02 record and the module record after it both arrive before any fix, so both are
        // dropped.
        advertise("11:22:33:44:55:66", -70, scanRecord(new int[]{0xEB, 0x02, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20}));
        advertise("11:22:33:44:55:66", -71, moduleRecord(0x0a, 0x01, 0xb2, 0xff));
        assertTrue("no GPS fix, nothing saved", sender.m_sentOrSeen.isEmpty());

        gpsFix(42.33, -83.04, 5);
        // A 26-value record that starts EB 01 and is otherwise zero is stored under the scanner's
        // own MAC address. The earlier records are not replayed, so the map holds only this one.
        advertise("11:22:33:44:55:66", -72, scanRecord(old));
        assertNotNull(sender.m_sentOrSeen.get("11:22:33:44:55:66"));
        assertEquals(1, sender.m_sentOrSeen.size());
    }

    @Test
    public void superFastPublishesEachSightingAloneAndTheReplyMarksItSent() throws Exception {
        startScanning();
        gpsFix(42.33, -83.04, 5);
        advertise("11:22:33:44:55:66", -55, moduleRecord(0x0a, 0x01, 0xb2, 0xff));
        // SuperFast is a static flag set on the class. Only the second sighting goes out alone as
        // UpdateLocation, and no UpdateLocations batch is made.
        AdvancedActivity.SuperFast = true;
        advertise("11:22:33:44:55:66", -56, moduleRecord(0x0a, 0x01, 0xb2, 0xff));
        // The reply marks the record sent (NeedsToBeSent false) and counts one packet back in
        // TotalPacketsBack.
        waitFor(() -> !sender.m_sentOrSeen.get("0a:ff:b2:01").NeedsToBeSent);
        assertEquals(1, callsTo("UpdateLocation"));
        assertEquals(0, callsTo("UpdateLocations"));
        assertEquals(1L, (long) OBDSender.BlueToothCount.TotalPacketsBack);
    }

    @Test
    public void gpsAccuracyNoticesOnTheMainScreen() {
        // Launching the main screen brings up the sender without an explicit service start.
        MainActivity main = launchMain().get();
        sender = OBDSender.GetInstance();
        TextView notice = main.findViewById(R.id.gpsErrorTextView);
        // Accuracy 50 gives the POOR notice and 150 gives the INVALID one; 5 clears the text. The
        // clock moves one second between sightings.
        gpsFix(42.33, -83.04, 50);
        advertise("11:22:33:44:55:66", -55, moduleRecord(0x0a, 0x01, 0xb2, 0xff));
        assertEquals("POOR GPS Accuracy, try opening Google Maps", notice.getText().toString());
        advance(1);
        gpsFix(42.33, -83.04, 150);
        advertise("11:22:33:44:55:66", -56, moduleRecord(0x0a, 0x01, 0xb2, 0xff));
        assertEquals("INVALID GPS LOCATION, try opening Google Maps", notice.getText().toString());
        advance(1);
        gpsFix(42.33, -83.04, 5);
        advertise("11:22:33:44:55:66", -57, moduleRecord(0x0a, 0x01, 0xb2, 0xff));
        assertEquals("", notice.getText().toString());
    }

    @Test
    public void mockLocationIsReportedToTheServerAndNothingMoreIsSaved() throws Exception {
        startScanning();
        // The last argument marks the fix as a mock location. This sends one ReportSpoof request
        // with threat MOCK_LOCATION_THREAT.
        gpsFix(42.33, -83.04, 5, true);
        advertise("11:22:33:44:55:66", -55, moduleRecord(0x0a, 0x01, 0xb2, 0xff));
        waitFor(() -> callsTo("ReportSpoof") == 1);
        assertEquals("MOCK_LOCATION_THREAT", server.calls.get(server.calls.size() - 1).get("threat"));
        advance(1);
        gpsFix(42.33, -83.04, 5, false);
        advertise("11:22:33:44:55:66", -56, moduleRecord(0x0a, 0x01, 0xb2, 0xff));
        // Even after a genuine fix, the sighting that follows the spoof report is not saved.
        assertTrue(sender.m_sentOrSeen.isEmpty());
    }

    @Test
    public void bluetoothOffOffersSettingsOnceAndAsksTheServiceToResume() {
        // With the adapter disabled, launching offers the settings dialog, and the status line
        // still reports a start on opening the app.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        MainActivity main = launchMain().get();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Bluetooth is not enabled. Do you want to go to settings menu?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(((TextView) main.findViewById(R.id.CalledTimes)).getText().toString().endsWith("STARTED DUE TO OPENING THE APP"));

        ShadowAlertDialog.reset();
        // After the dialog is cleared, an ask-enable broadcast to the main screen must not open a
        // second dialog.
        app.sendBroadcast(new Intent("com.daltavan.scan.main").putExtra("com.daltavan.bluetooth.change", "com.daltavan.bluetooth_askEnable"));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
