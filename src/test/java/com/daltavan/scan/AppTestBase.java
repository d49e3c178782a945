/*
 * Prepares every test the same way and gives it helpers. Before each test, static fields are reset
 * to their load-time values, a scan service is started on a free port, and the ErrorLog singleton
 * is created. The phone's permissions, Bluetooth adapter and device id are also set. The helpers
 * drive the main looper, launch the main screen and the service as Android would, and build BLE
 * advertisements and GPS fixes that reach the app through Robolectric's shadows. After each test,
 * activity is turned off and the server stopped.
 */
package com.daltavan.scan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import scanservice.ScanService;

/**
 * Shared set-up for the app's tests: the phone's part (permissions, Bluetooth on, an IMEI), the
 * stand-in scan service on 127.0.0.1 with "serviceUrl" pointing at it, and the app's static
 * state put back as it was when its classes were loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Filled on the first restoreStatics call only; every later test reuses the same captured
     * values.
     */
    private static final Map<Field, Object> INITIAL_STATICS = new HashMap<>();
    protected Application app;
    protected SharedPreferences prefs;
    protected ScanService server;

    @Before
    public void setUpPhone() throws Exception {
        // Runs first so singletons are back to their load-time values before this set-up creates
        // any of them.
        restoreStatics();
        if (System.getenv("SHOWLOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        // Port 0 lets the server take any free port; url() then reports the address it chose.
        server = new ScanService(0, new File("stubs/scanservice"));
        prefs = app.getSharedPreferences("AutoMap", Context.MODE_PRIVATE);
        // Created early so app code calling ErrorLog.GetInstance() gets an instance rather than
        // null.
        ErrorLog.GetInstance(app, "ErrorLog.txt", false);
        prefs.edit().putString("serviceUrl", server.url()).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.INTERNET,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // The adapter is switched on so code that checks for Bluetooth goes on to scan.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    @After
    public void tearDownPhone() {
        WebServices.EnableAllActivity(false);
        server.stop();
    }

    /** Puts every non-final static field of the app's classes back to its value at class load. */
    private static void restoreStatics() throws Exception {
        // Reads the compiled classes from target/classes, so the tests need the build output
        // there; R classes are skipped.
        if (INITIAL_STATICS.isEmpty()) {
            for (File f : new File("target/classes/com/daltavan/scan").listFiles()) {
                String name = f.getName();
                if (!name.endsWith(".class") || name.startsWith("R$") || name.equals("R.class"))
                    continue;
                // The true argument runs each class's static initialiser, so the values captured
                // are those it sets at load.
                Class<?> c = Class.forName("com.daltavan.scan." + name.replace(".class", "").replace('/', '.'), true,
                        AppTestBase.class.getClassLoader());
                for (Field field : c.getDeclaredFields()) {
                    // Final fields cannot be set back and synthetic ones belong to the compiler,
                    // so only the rest are captured.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        INITIAL_STATICS.put(field, field.get(null));
                    }
                }
            }
        }
        // Each test starts from the captured values, so a singleton left by an earlier test is
        // null again.
        for (Map.Entry<Field, Object> entry : INITIAL_STATICS.entrySet())
            entry.getKey().set(null, entry.getValue());
    }

    protected void storeLogin(String login, String password) {
        // The ToSet pair is stored with the same values as login and password.
        prefs.edit().putString("login", login).putString("password", password)
                .putString("loginToSet", login).putString("passwordToSet", password).commit();
    }

    /** Launches the main screen as the launcher does, and creates the service it starts. */
    protected ActivityController<MainActivity> launchMain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        // Robolectric records the service start instead of running it, so it is taken from the
        // shadow and started by hand.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        startService(shadowOf(app).getNextStartedService());
        return main;
    }

    /** Hands an intent to the service as Android does, creating the service when there is none. */
    protected MasterControlService startService(Intent intent) {
        MasterControlService service = MasterControlService.GetInstance();
        // Creates the service only when none is running; Robolectric's create does not call
        // onStartCommand, so it is called below for both cases.
        if (service == null)
            service = Robolectric.buildService(MasterControlService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        idle();
        return service;
    }

    protected static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(long seconds) {
        // Moves the looper clock forward and runs every delayed task that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds (web service calls answer on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds of real time; the 20 ms sleep lets the server and worker
        // threads make progress between checks.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in 10 s");
            Thread.sleep(20);
        }
    }

    protected int callsTo(String method) {
        // Locked on the list because server threads can append calls while they are being counted.
        synchronized (server.calls) {
            return (int) server.calls.stream().filter(c -> c.get("method").equals(method)).count();
        }
    }

    protected static byte[] scanRecord(int... manufacturerData) {
        // The record is a flags structure (length 2, type 1, value 6) followed by a manufacturer
        // structure whose length byte counts the data plus its type byte 0xFF; 22 data bytes give
        // a 27-byte array with 23 at index 3.
        byte[] record = new byte[5 + manufacturerData.length];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        record[3] = (byte) (manufacturerData.length + 1);
        record[4] = (byte) 0xFF;
        for (int i = 0; i < manufacturerData.length; i++)
            record[5 + i] = (byte) manufacturerData[i];
        return record;
    }

    /** A 22-byte manufacturer record of a module: marker EB 01, id bytes 2..5, payload 6..21. */
    protected static byte[] moduleRecord(int id2, int id3, int id4, int id5) {
        int[] data = new int[22];
        data[0] = 0xEB;
        data[1] = 0x01;
        data[2] = id2;
        data[3] = id3;
        data[4] = id4;
        data[5] = id5;
        // Payload bytes 6 to 21 each hold their own index.
        for (int i = 6; i < 22; i++)
            data[i] = i;
        return scanRecord(data);
    }

    /** Hands an advertisement to the app's active scan callbacks, as the phone's scanner does. */
    protected void advertise(String address, int rssi, byte[] record) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Every scan callback the app has registered receives the result, stamped with the current
        // elapsed time.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(address),
                    ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos()));
        idle();
    }

    protected void gpsFix(double latitude, double longitude, float accuracy) {
        gpsFix(latitude, longitude, accuracy, false);
    }

    protected void gpsFix(double latitude, double longitude, float accuracy, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // A mock fix makes isFromMockProvider true, which is what GPSSpoofTester checks.
        location.setMock(mock);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Passed to the location manager's registered listeners, then the looper runs anything
        // they posted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }
}
