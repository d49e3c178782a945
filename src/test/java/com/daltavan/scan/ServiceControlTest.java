/*
 * Robolectric tests of how MasterControlService is started, paused, stopped and dozed. Control
 * comes from the main-screen buttons, the notification actions, accelerometer readings, the power
 * cable, the advanced screen's doze checkbox and screen resumes. The tests read the state from
 * three places: the pauseStatus preference, the big text of notification 101, and the CalledTimes
 * status line. Private timing fields of the service are backdated by reflection, so the still and
 * moving periods pass without real waiting. A last test checks that only missing permissions are
 * requested.
 */
package com.daltavan.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

public class ServiceControlTest extends AppTestBase {
    private SensorManager sensors;

    /**
     * Every test starts logged in, with an accelerometer registered and the battery reported
     * unplugged.
     */
    @Before
    public void phoneWithSensorsOnBattery() {
        storeLogin("driver1", "secret1");
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        plugged(0);
    }

    private void plugged(int plugged) {
        // Sticky, so a receiver that registers later still gets the latest state; EXTRA_PLUGGED 0
        // means not on a charger.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    private String notificationText() {
        // Every check also requires exactly three actions on notification 101. The big text
        // carries the state word, such as RUNNING, PAUSED or DOZING.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals(3, n.actions.length);
        return n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    private String status(MainActivity main) {
        return ((TextView) main.findViewById(R.id.CalledTimes)).getText().toString();
    }

    /**
     * The click only queues a service intent in Robolectric. Popping it and delivering it with
     * startService is what lets the service act on the command.
     */
    private void tapAndDeliver(MainActivity main, int id) {
        main.findViewById(id).performClick();
        startService(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startStopAndKillOnTheMainScreenReachTheService() {
        MainActivity main = launchMain().get();
        MasterControlService service = MasterControlService.GetInstance();
        assertEquals("RUNNING", notificationText());

        tapAndDeliver(main, R.id.stopScan_textView);
        // Stopping writes pauseStatus.enabled, so a later resume of the screen keeps scanning
        // paused, as the last doze test shows.
        assertEquals("com.daltavan.pauseStatus.enabled", prefs.getString("com.daltavan.pauseStatus", ""));
        assertEquals("PAUSED", notificationText());
        assertFalse(service.IsRunning());
        assertTrue(main.findViewById(R.id.startScanning_textView).isEnabled());
        assertFalse(main.findViewById(R.id.stopScan_textView).isEnabled());
        assertTrue(status(main).endsWith("STOPPED DUE TO BUTTON PUSH"));

        tapAndDeliver(main, R.id.startScanning_textView);
        assertEquals("com.daltavan.pauseStatus.disabled", prefs.getString("com.daltavan.pauseStatus", ""));
        assertEquals("RUNNING", notificationText());
        assertTrue(service.IsRunning());
        assertFalse(main.findViewById(R.id.startScanning_textView).isEnabled());
        assertTrue(status(main).endsWith("STARTED DUE TO BUTTON PUSH"));

        // Kill finishes the activity and makes the service call stopSelf. The shadow only records
        // stopSelf, so onDestroy is called directly.
        tapAndDeliver(main, R.id.killScan_textView);
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        advance(130);
        // Even 130 s later, no restart of the service has been queued.
        assertNull(shadowOf(app).getNextStartedService());

        // A new instance started with startId 2 registers a BLE scan callback once idle, so
        // scanning resumes without the main screen.
        Robolectric.buildService(MasterControlService.class).create().get().onStartCommand(new Intent(app, MasterControlService.class), 0, 2);
        idle();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void notificationActionsPauseAndStartLikeTheButtons() throws Exception {
        MainActivity main = launchMain().get();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        // Action 1 pauses and action 0 starts. Each PendingIntent's saved intent is delivered to
        // the service by hand, as the buttons' intents are.
        startService(shadowOf(n.actions[1].actionIntent).getSavedIntent());
        assertEquals("PAUSED", notificationText());
        assertTrue(status(main).endsWith("STOPPED DUE TO BUTTON PUSH"));
        startService(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertEquals("RUNNING", notificationText());
        assertTrue(status(main).endsWith("STARTED DUE TO BUTTON PUSH"));
    }

    /**
     * Sends readings whose x alternates as (i % 2) * x, with gravity on z. For example, x = 5 and
     * times = 5 gives x values 0, 5, 0, 5, 0. With x = 0 every reading is that of a phone lying
     * still.
     */
    private void accelerometer(MasterControlService service, float x, int times) {
        for (int i = 0; i < times; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{(i % 2) * x, 0, 9.8f}).build());
        }
        idle();
    }

    /**
     * Always looks the name up on MasterControlService, and setAccessible reaches its private
     * fields.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = MasterControlService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void stillPhoneDozesAndMovementOrPowerCableWakesIt() throws Exception {
        MainActivity main = launchMain().get();
        MasterControlService service = MasterControlService.GetInstance();
        // The service registers itself as the accelerometer listener while it runs.
        assertTrue(shadowOf(sensors).hasListener(service));
        accelerometer(service, 0, 12);
        assertTrue("still for less than 40 s", service.IsRunning());
        // Moving the last movement 41 s back crosses the stillness limit, so the next still
        // reading dozes the service. The status text names 45 seconds regardless.
        setField(service, "mLastMoveTime", new Date(System.currentTimeMillis() - 41000));
        accelerometer(service, 0, 1);
        assertFalse(service.IsRunning());
        assertTrue(status(main).endsWith("STOPPED due to the phone's being still for 45 seconds"));
        assertEquals("DOZING", notificationText());

        // Moving the last still time 26 s back, then sending alternating readings, counts as
        // sustained movement and restarts scanning.
        setField(service, "mLastStillTime", new Date(System.currentTimeMillis() - 26000));
        accelerometer(service, 5, 5);
        assertTrue(service.IsRunning());
        assertTrue(status(main).endsWith("STARTED due to the phone's movement for 30 seconds"));

        accelerometer(service, 0, 12);
        setField(service, "mLastMoveTime", new Date(System.currentTimeMillis() - 41000));
        accelerometer(service, 0, 1);
        assertFalse(service.IsRunning());
        advance(6);
        plugged(BatteryManager.BATTERY_PLUGGED_AC);
        // Clearing the last cable-check date makes the next sensor event re-read the plugged state
        // at once. The AC cable then wakes the service.
        setField(service, "mLastPowerCableCheckDate", null);
        accelerometer(service, 0, 1);
        assertTrue(service.IsRunning());
        gpsFix(42.33, -83.04, 5);
        advertise("11:22:33:44:55:66", -55, moduleRecord(0x0a, 0x01, 0xb2, 0xff));
        advance(6);
        // One batch after the cable wake shows the sighting path works again.
        waitFor(() -> callsTo("UpdateLocations") == 1);
    }

    @Test
    public void dozeOffOnTheAdvancedScreenOrOpeningTheAppResumesUnlessPaused() throws Exception {
        ActivityController<MainActivity> main = launchMain();
        MasterControlService service = MasterControlService.GetInstance();
        accelerometer(service, 0, 12);
        setField(service, "mLastMoveTime", new Date(System.currentTimeMillis() - 41000));
        accelerometer(service, 0, 1);
        assertFalse(service.IsRunning());

        // pause().resume() runs onPause then onResume on the same instance. Resuming the screen
        // restarts a dozed service and logs the start on opening the app.
        main.pause().resume();
        idle();
        assertTrue(service.IsRunning());
        assertTrue(status(main.get()).endsWith("STARTED DUE TO OPENING THE APP"));

        accelerometer(service, 0, 12);
        setField(service, "mLastMoveTime", new Date(System.currentTimeMillis() - 41000));
        accelerometer(service, 0, 1);
        assertFalse(service.IsRunning());
        AdvancedActivity advanced = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        // Unchecking doze saves DozeEnabled false, resumes the service and removes its sensor
        // listener. The extra still reading after it leaves the status line unchanged.
        advanced.findViewById(R.id.dozeOnCheckBox).performClick();
        idle();
        assertFalse(prefs.getBoolean("DozeEnabled", true));
        assertTrue(service.IsRunning());
        accelerometer(service, 0, 1);
        assertFalse(shadowOf(sensors).hasListener(service));
        assertTrue(status(main.get()).endsWith("STARTED DUE TO OPENING THE APP"));

        tapAndDeliver(main.get(), R.id.stopScan_textView);
        // After the stop button writes the paused state, resuming the screen no longer restarts
        // the service.
        main.pause().resume();
        idle();
        assertFalse(service.IsRunning());
    }

    @Test
    public void onlyMissingPermissionsAreAskedAndADenialToasts() {
        // Only fine location is denied, so it is the only permission requested.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launchMain().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(1, asked.length);
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // The request code 255 and a denied result must produce the toast that names the
        // permission.
        main.onRequestPermissionsResult(255, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot run without android.permission.ACCESS_FINE_LOCATION", ShadowToast.getTextOfLatestToast());
    }
}
