/*
 * Tests the advanced screen through Robolectric: which preferences its checkboxes and spinner
 * store and how they show again, when Done closes it, and what it prints in foundEditText.
 * searchFor sends one sighting through OBDSender, and replyFor feeds a server reply, each under a
 * given filter. Several cases trace how text, "*" and negative-number filters decide what is
 * printed.
 */
package com.daltavan.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AdvancedTest extends AppTestBase {

    /**
     * setup takes the activity through create, start and resume, as a real launch would.
     */
    private AdvancedActivity open() {
        return Robolectric.buildActivity(AdvancedActivity.class).setup().get();
    }

    private boolean checked(AdvancedActivity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    @Test
    public void checkboxesAndSensitivityAreStoredAndShownAgain() {
        AdvancedActivity screen = open();
        // DozeEnabled is on by default, so the click below turns it off.
        assertTrue(checked(screen, R.id.dozeOnCheckBox));
        screen.findViewById(R.id.showCountCheckBox).performClick();
        screen.findViewById(R.id.superFastCheckBox).performClick();
        screen.findViewById(R.id.dozeOnCheckBox).performClick();
        screen.findViewById(R.id.mustContainCheckBox).performClick();
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(5);
        // Lets the spinner's selection callback, which runs from the main looper, store its value
        // before the checks.
        idle();
        assertTrue(prefs.getBoolean("ShowCount", false));
        assertTrue(prefs.getBoolean("SuperFast", false));
        assertFalse(prefs.getBoolean("DozeEnabled", true));
        assertTrue(prefs.getBoolean("MustContain", false));
        assertEquals(4.0f, prefs.getFloat("Sensitivity", 0), 0.001);

        AdvancedActivity again = open();
        assertTrue(checked(again, R.id.showCountCheckBox));
        assertTrue(checked(again, R.id.superFastCheckBox));
        assertFalse(checked(again, R.id.dozeOnCheckBox));
        // MustContain was stored true above, yet the reopened screen is expected to show its box
        // unchecked.
        assertFalse(checked(again, R.id.mustContainCheckBox));
        assertEquals(5, ((Spinner) again.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void doneSavesTheFilterAndClosesUnlessMustContain() {
        AdvancedActivity screen = open();
        ((EditText) screen.findViewById(R.id.editText)).setText("b201");
        screen.findViewById(R.id.mustContainCheckBox).performClick();
        screen.findViewById(R.id.doneButton).performClick();
        assertEquals("b201", prefs.getString("ContainingText", ""));
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.mustContainCheckBox).performClick();
        screen.findViewById(R.id.doneButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void locationPreferenceShowsTheFilterControls() {
        // Built with create only; without the "location" preference the filter checkbox is
        // expected to be invisible.
        assertEquals(View.INVISIBLE, Robolectric.buildActivity(AdvancedActivity.class).create().get()
                .findViewById(R.id.mustContainCheckBox).getVisibility());
        prefs.edit().putBoolean("location", true).commit();
        AdvancedActivity screen = Robolectric.buildActivity(AdvancedActivity.class).create().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mustContainCheckBox).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.foundEditText).getVisibility());
    }

    /**
     * Clears the output, sets the static filter and passes one sighting with a fresh fix of
     * accuracy 7 and 16 zero bytes to OBDSender, then returns what the screen shows.
     */
    private String searchFor(AdvancedActivity screen, String filter, String obdID, int rssi) {
        ((EditText) screen.findViewById(R.id.foundEditText)).setText("");
        AdvancedActivity.ContainingText = filter;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAccuracy(7);
        fix.setTime(System.currentTimeMillis());
        OBDSender.CreateInstance(app).SendOrSaveOneOBD(obdID, new byte[16], fix, new Date(), rssi);
        idle();
        return ((EditText) screen.findViewById(R.id.foundEditText)).getText().toString();
    }

    /** The server's reply to a batch of the two modules saved just before. */
    private String replyFor(AdvancedActivity screen, String filter) {
        // Saved under the filter "none" so they print nothing; they are the two modules the reply
        // below describes.
        searchFor(screen, "none", "0a:ff:b2:01", -61);
        searchFor(screen, "none", "0a:ff:b2:02", -62);
        // The reply states when each packet was seen, in the day-month-year form built here from
        // the current time.
        String time = new java.text.SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date());
        // "OK" followed by one section per packet, each after "###" and made of comma-separated
        // key=value pairs.
        String reply = "OK###MAC=0a:ff:b2:01, packetSeenTime=" + time + ", rssi=-61, vin=1FTFW1ET5DFC10312, stocknumber=STK1001"
                + "###MAC=0a:ff:b2:02, packetSeenTime=" + time + ", rssi=-62, vin=2HGFC2F59JH512345, stocknumber=STK1002";
        ((EditText) screen.findViewById(R.id.foundEditText)).setText("");
        AdvancedActivity.ContainingText = filter;
        OBDSender sender = OBDSender.CreateInstance(app);
        // Hands the reply to the sender's result handler directly, with no network call;
        // ResultPackets is an inner class, so it needs a WebServices instance to build it.
        sender.onWebServiceResult(new WebServices(sender).new ResultPackets(reply));
        idle();
        return ((EditText) screen.findViewById(R.id.foundEditText)).getText().toString();
    }

    @Test
    public void searchOutputShowsMatchingSightingsAndServerReplies() {
        AdvancedActivity screen = open();
        screen.findViewById(R.id.mustContainCheckBox).performClick();
        // "b201" matches address 0a:ff:b2:01 and "b202" does not; a match prints the address,
        // three spaces, RSSI, then GPSAcc on the next line.
        assertTrue(searchFor(screen, "b201", "0a:ff:b2:01", -60).startsWith("0a:ff:b2:01   RSSI=-60  \r\n  GPSAcc=7"));
        assertEquals("", searchFor(screen, "b202", "0a:ff:b2:01", -60));
        assertTrue(searchFor(screen, "*", "0b:10:20:30", -90).startsWith("0b:10:20:30   RSSI=-90"));
        // A negative filter acts as an RSSI floor: with -70, a sighting at -65 prints and one at
        // -75 prints nothing.
        assertTrue(searchFor(screen, "-70", "0b:10:20:30", -65).startsWith("0b:10:20:30   RSSI=-65"));
        assertEquals("", searchFor(screen, "-70", "0b:10:20:30", -75));
        // A broadcast with the ADVANCED_ACTIVITY extra replaces the output with that text.
        app.sendBroadcast(new Intent("com.daltavan.scan.advanced").putExtra("ADVANCED_ACTIVITY", "0b:10:20:30   RSSI=-65"));
        idle();
        assertEquals("0b:10:20:30   RSSI=-65", ((EditText) screen.findViewById(R.id.foundEditText)).getText().toString());

        // Reply lines drop the address's first byte; "10312" matches the end of the VIN, and
        // "stk1002" the stock number STK1002 whatever the case.
        assertTrue(replyFor(screen, "10312").startsWith("ff:b2:01   RSSI=-61 \r\nVIN=1FTFW1ET5DFC10312"));
        assertTrue(replyFor(screen, "stk1002").startsWith("ff:b2:02   RSSI=-62 \r\nStockNumber=STK1002"));
        // "1002" is expected to print nothing, although it is part of STK1002.
        assertEquals("", replyFor(screen, "1002"));
    }
}
