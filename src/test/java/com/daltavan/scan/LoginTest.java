/*
 * Tests the login screen with the service already running: an accepted or refused login, no
 * network, Back, the wifi-only toggle and how it holds sightings in OBDSender, and commands typed
 * into the login field. Each command's answer replaces the text in the login field.
 */
package com.daltavan.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;

import java.net.InetAddress;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

public class LoginTest extends AppTestBase {
    private KitKatActivity login;

    @Before
    public void openLoginScreen() {
        startService(new Intent(app, MasterControlService.class));
        login = Robolectric.buildActivity(KitKatActivity.class).setup().get();
    }

    private void type(String loginText, String password) {
        ((EditText) login.findViewById(R.id.loginEditText)).setText(loginText);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        // performClick would fire even on a hidden button, so its visibility is checked to match
        // what a user could tap.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
        login.findViewById(R.id.loginButton).performClick();
    }

    /**
     * Types a command into the login field with an empty password and returns the answer the
     * screen writes back into that field.
     */
    private String command(String text) {
        type(text, "");
        return ((EditText) login.findViewById(R.id.loginEditText)).getText().toString();
    }

    @Test
    public void acceptedLoginIsStoredAndClosesTheScreen() throws Exception {
        type("driver1", "secret1");
        waitFor(() -> login.isFinishing());
        assertEquals("driver1", prefs.getString("login", ""));
        // The stored password begins with "s7:" rather than being the typed text, and the server
        // receives the passwordToSet value.
        assertTrue(prefs.getString("password", "").startsWith("s7:"));
        assertEquals(prefs.getString("passwordToSet", ""), server.calls.get(0).get("password"));
        assertEquals(1, callsTo("VerifyLogin"));
    }

    @Test
    public void refusedLoginToastsAndStoresNothing() throws Exception {
        type("driver1", "wrong");
        waitFor(() -> "INVALID LOGIN/PASSWORD".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", prefs.getString("login", ""));
        assertFalse(login.isFinishing());
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        // A null active network means the phone has no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type("driver1", "secret1");
        // Allows any background thread time to reach the server before the call count is checked.
        Thread.sleep(300);
        idle();
        assertEquals("MISSING INTERNET CONNECTION", ShadowToast.getTextOfLatestToast());
        assertEquals(0, callsTo("VerifyLogin"));
    }

    @Test
    public void backClosesOnlyWithAStoredLogin() {
        // With no stored login, Back stays on the screen and asks for one.
        login.findViewById(R.id.backButton).performClick();
        assertFalse(login.isFinishing());
        assertEquals("PLEASE ENTER LOGIN/PASSWORD", ShadowToast.getTextOfLatestToast());
        storeLogin("driver1", "secret1");
        login.findViewById(R.id.backButton).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void wifiOnlyToggleIsStoredAndHoldsSendingWithoutAWifiAddress() throws Exception {
        // Pressing offwifi_btn stores wifionly as true and swaps which of the two buttons is
        // shown.
        login.findViewById(R.id.offwifi_btn).performClick();
        assertTrue(prefs.getBoolean("wifionly", false));
        assertEquals(View.VISIBLE, login.findViewById(R.id.onwifi_btn).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.offwifi_btn).getVisibility());
        KitKatActivity reopened = Robolectric.buildActivity(KitKatActivity.class).setup().get();
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.onwifi_btn).getVisibility());

        // Gives GPSTracker a fix, which the sighting below takes.
        gpsFix(42.3, -83.0, 5);
        OBDSender sender = OBDSender.GetInstance();
        sender.SendOrSaveOneOBD("0a:ff:b2:01", new byte[16], GPSTracker.GetInstance().GetLocation(), new Date(), -50);
        // With wifi-only on and no Wi-Fi address nothing is sent; switching it off lets the saved
        // sighting go.
        assertEquals(0, sender.SendNewOBDs());
        login.findViewById(R.id.onwifi_btn).performClick();
        assertFalse(prefs.getBoolean("wifionly", true));
        assertEquals(1, sender.SendNewOBDs());

        login.findViewById(R.id.offwifi_btn).performClick();
        // With wifi-only on again but a Wi-Fi address present, SendNewOBDs is expected to return
        // 1.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.200"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals(1, sender.SendNewOBDs());
    }

    @Test
    public void typedCommandsChangeSettingsAndAnswerUsageForBadValues() {
        assertEquals("gpsquality writemode writetime", command("help"));
        // With nothing stored, both settings read -1.
        assertEquals("writetime=-1, writemode=-1 bitmapped(1=db,2=statFile,4=errFile,8=errWebService)", command("query"));
        assertEquals("gpsquality=low  REGISTERED", command("gpsquality low"));
        assertEquals(1, prefs.getInt("gpsQuality", 0));
        // Values out of range answer a usage line and keep the setting: "writetime 5" is below 10,
        // so 60 stays.
        assertEquals("gpsquality [high] | [low]", command("gpsquality medium"));
        assertEquals("search location on", command("locate 1"));
        assertTrue(prefs.getBoolean("location", false));
        assertEquals("search location off", command("locate 0"));
        assertFalse(prefs.getBoolean("location", true));
        assertEquals("writemode=6 REGISTERED", command("writemode 6"));
        assertEquals(6, prefs.getInt("scanWriteMode", 0));
        assertEquals("writemode bitmapped(1=db,2=statFile,4=errFile,8=ErrService", command("writemode 16"));
        assertEquals("writetime=60 seconds REGISTERED", command("writetime 60"));
        assertEquals("writetime numberOfSecondsToWaitBetweenWrites (10 to 3600)", command("writetime 5"));
        assertEquals(60, prefs.getInt("scanWriteTime", 0));
        // No command reaches the server.
        assertEquals(0, callsTo("VerifyLogin"));
    }
}
