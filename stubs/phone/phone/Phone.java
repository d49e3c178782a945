/*
 * The stand-in phone for the start command: runs the app inside Robolectric and does Android's part
 * around it. It starts the scan service stand-in on 127.0.0.1 and points "serviceUrl" at it, turns
 * Bluetooth on, grants the manifest's permissions, gives the phone an IMEI, launches MainActivity as
 * the launcher does, creates the activities and the service the app starts, and reads typed lines
 * (see README). Not a test: surefire does not pick it up; run it with mvn -q exec:java@phone.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import scanservice.ScanService;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private Application app;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private ServiceController<? extends android.app.Service> service;
    private Map<String, String> shown = new LinkedHashMap<>();
    private Toast lastToast;
    private Object lastDialog;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ScanService server = new ScanService(0, new File("stubs/scanservice"));
        app.getSharedPreferences("AutoMap", Context.MODE_PRIVATE).edit().putString("serviceUrl", server.url()).commit();
        System.out.println("scan service stand-in at " + server.url());
        shadowOf(adapter()).setEnabled(true);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants every permission the manifest requests before the app starts, so the app never
        // meets the run-time permission request that a real phone shows the user for dangerous
        // permissions.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, "com.daltavan.scan.MainActivity");
        open(launch);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!screens.isEmpty() && (line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty() || w[0].startsWith("#"))
                continue;
            System.out.println("> " + line.trim());
            try {
                if (w[0].equals("quit"))
                    break;
                command(w);
            } catch (Exception exc) {
                System.out.println("  ? " + exc);
            }
            settle();
        }
        server.stop();
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private Activity top() {
        return screens.peek().get();
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0)
            throw new IllegalArgumentException("no view id " + name);
        return id;
    }

    private void command(String[] w) throws Exception {
        switch (w[0]) {
            case "tap":
                top().findViewById(id(w[1])).performClick();
                break;
            case "type":
                ((EditText) top().findViewById(id(w[1]))).setText(w.length > 2 ? w[2] : "");
                break;
            case "menu":
                shadowOf(top()).clickMenuItem(id(w[1]));
                break;
            case "back":
                top().onBackPressed();
                break;
            case "ad": {
                String hex = w[2].substring(w[2].indexOf(' ') + 1).replaceAll("\\s", "");
                byte[] record = new byte[hex.length() / 2];
                for (int i = 0; i < record.length; i++)
                    record[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                int rssi = Integer.parseInt(w[2].split(" ")[0]);
                ScanResult result = new ScanResult(adapter().getRemoteDevice(w[1]), ScanRecord.parseFromBytes(record), rssi,
                        SystemClock.elapsedRealtimeNanos());
                // Hands the result to every registered scan callback as an all-matches callback
                // and ignores any scan filters or settings the app passed, which a real phone
                // applies before it reports a result.
                for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                break;
            }
            case "gps": {
                String[] v = (w[1] + " " + w[2]).split(" ");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(v[0]));
                fix.setLongitude(Double.parseDouble(v[1]));
                fix.setAccuracy(Float.parseFloat(v[2]));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                break;
            }
            case "wait":
                for (int s = Integer.parseInt(w[1]); s > 0; s--) {
                    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
                    settle();
                }
                break;
            case "show":
                shown.clear();
                break;
            default:
                System.out.println("  ? commands: tap ID | type ID TEXT | menu ID | back | ad ADDRESS RSSI HEX | gps LAT LON ACCURACY | wait N | show | quit");
        }
    }

    /** Lets the app's web calls answer, starts what the app asked for, and prints what changed. */
    private void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (service == null)
                    service = Robolectric.buildService(loadClass(started), started).create();
                // Each start reaches onStartCommand with flags 0 and start id 1, where Android
                // gives each start request to a running service a new, rising start id.
                service.get().onStartCommand(started, 0, 1);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName()))
                    open(started);
                else
                    System.out.println("  (the app asks the phone for " + started.getAction() + ")");
            }
            while (!screens.isEmpty() && top().isFinishing()) {
                // The finishing activity is stopped and destroyed before the one below it restarts
                // and resumes; Android resumes the one below first and only then stops and
                // destroys the finishing one.
                screens.pop().pause().stop().destroy();
                if (!screens.isEmpty())
                    screens.peek().restart().resume();
            }
        }
        report();
    }

    @SuppressWarnings("unchecked")
    private <T> Class<T> loadClass(Intent intent) throws ClassNotFoundException {
        return (Class<T>) Class.forName(intent.getComponent().getClassName());
    }

    private void open(Intent intent) throws Exception {
        if (!screens.isEmpty())
            screens.peek().pause().stop();
        Class<? extends Activity> c = loadClass(intent);
        screens.push(Robolectric.buildActivity(c, intent).setup());
    }

    private void report() {
        if (screens.isEmpty()) {
            System.out.println("  the app has closed");
            return;
        }
        Map<String, String> now = new LinkedHashMap<>();
        now.put("screen", top().getClass().getSimpleName() + " \"" + top().getTitle() + "\"");
        collect(top().getWindow().getDecorView(), now);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(101);
        if (n != null)
            now.put("notification", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        for (Map.Entry<String, String> e : now.entrySet())
            if (!e.getValue().equals(shown.get(e.getKey())))
                System.out.println("  " + e.getKey() + " = " + e.getValue());
        for (String key : shown.keySet())
            if (!now.containsKey(key))
                System.out.println("  " + key + " (gone)");
        shown = now;
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (ShadowAlertDialog.getLatestAlertDialog() != lastDialog) {
            lastDialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("  dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }

    private void collect(View view, Map<String, String> out) {
        if (!view.isShown())
            return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
        } else if (view instanceof TextView && (view.getId() != View.NO_ID || ((TextView) view).length() > 0)) {
            String name = view.getId() == View.NO_ID ? "text" : app.getResources().getResourceEntryName(view.getId());
            String key = name;
            for (int i = 2; out.containsKey(key); i++)
                key = name + "#" + i;
            String text = ((TextView) view).getText().toString().replace("\r", "").replace("\n", " | ");
            out.put(key, "\"" + text + "\"" + (view.isEnabled() ? "" : " (disabled)"));
        }
    }
}
