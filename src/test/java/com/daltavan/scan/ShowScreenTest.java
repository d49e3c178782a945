/*
 * Tests of the show screen's list, built from replies that are fed into
 * OBDSender.onWebServiceResult; each row is a TextView child of linearlayout1. The seek bar sets
 * the signal threshold in ShowTestRssi, and rows below it stay empty. The mSecondsOld setting
 * drops entries older than the limit. The tabs switch the first column between VIN, stock number
 * and module address.
 */
package com.daltavan.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ShowScreenTest extends AppTestBase {
    private OBDSender sender;

    /**
     * Builds "OK" followed by "###" plus each sighting with ", packetSeenTime=" and a time
     * secondsAgo in the past, all in dd-MMM-yyyy HH:mm:ss. For example, reply(300, "MAC=x,
     * rssi=-61") gives "OK###MAC=x, rssi=-61, packetSeenTime=" and a time five minutes earlier.
     */
    private void reply(int secondsAgo, String... sightings) {
        String time = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - secondsAgo * 1000L));
        StringBuilder sb = new StringBuilder("OK");
        for (String s : sightings)
            sb.append("###").append(s).append(", packetSeenTime=").append(time);
        // ResultPackets is an inner class of WebServices, so a WebServices instance is built
        // around the sender.
        sender.onWebServiceResult(new WebServices(sender).new ResultPackets(sb.toString()));
        idle();
    }

    private String row(TabbedActivity show, int index) {
        return ((TextView) ((LinearLayout) show.findViewById(R.id.linearlayout1)).getChildAt(index)).getText().toString();
    }

    @Test
    public void tabsListWhatTheServerReportsAtOrAboveTheThreshold() {
        sender = OBDSender.CreateInstance(app);
        ActivityController<TabbedActivity> screen = Robolectric.buildActivity(TabbedActivity.class).setup();
        TabbedActivity show = screen.get();
        idle();
        // Opening the screen sets ShowIsOn, with a default threshold of -70.
        assertTrue(OBDSender.ShowIsOn);
        assertEquals(-70, OBDSender.ShowTestRssi);
        ((SeekBar) show.findViewById(R.id.seekBar1)).setProgress(29);
        screen.pause().resume();
        screen.pause().resume();
        // Progress 29 reads back as -90 after the two pause and resume cycles.
        assertEquals(-90, OBDSender.ShowTestRssi);
        ((SeekBar) show.findViewById(R.id.seekBar1)).setProgress(58);
        // With a 600 s limit, sightings 300 s old count. At threshold 58, rssi -61 shows a score
        // of 70, while -80 leaves row 1 empty.
        sender.mSecondsOld = 600;
        reply(300, "MAC=0a:ff:b2:01, rssi=-61, vin=1FTFW1ET5DFC10312, stocknumber=STK1001",
                "MAC=0a:ff:b2:02, rssi=-80, vin=2HGFC2F59JH512345, stocknumber=STK1002");
        assertTrue(row(show, 0).startsWith("1FTFW1ET5DFC10312,    70,  "));
        assertEquals("", row(show, 1));

        reply(300, "MAC=0b:10:20:30, rssi=-50, vin=3VWDX7AJ2BM339872, stocknumber=STK2001");
        assertTrue(row(show, 0).startsWith("1FTFW1ET5DFC10312,    70,  "));
        // A later reply adds a new module as row 1, and row 0 keeps the earlier entry; -50 shows a
        // score of 85.
        assertTrue(row(show, 1).startsWith("3VWDX7AJ2BM339872,    85,  "));

        // With a 60 s limit, the 300 s old entry expires. Its row becomes blank instead of the
        // next row moving up, and rssi -40 shows a score of 100.
        sender.mSecondsOld = 60;
        reply(0, "MAC=0b:10:20:30, rssi=-40, vin=3VWDX7AJ2BM339872, stocknumber=STK2001");
        assertEquals("", row(show, 0));
        assertTrue(row(show, 1).startsWith("3VWDX7AJ2BM339872,    100,  "));

        show.findViewById(R.id.stockNumberTabButton).performClick();
        idle();
        // After switching to the stock-number tab, nothing is registered for the VIN broadcast,
        // and rows show STK2001 instead of the VIN.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.daltavan.show.vin")).isEmpty());
        reply(0, "MAC=0b:10:20:30, rssi=-50, vin=3VWDX7AJ2BM339872, stocknumber=STK2001");
        assertTrue(row(show, 0).startsWith("STK2001,    85,  "));

        show.findViewById(R.id.moduleTabButton).performClick();
        idle();
        SeekBar seekBar = show.findViewById(R.id.seekBar1);
        seekBar.setProgress(80);
        // On the module tab, progress 80 gives a threshold of -54 and the label "Detect   >=
        // 80". A module row shows the last three address bytes, such as 10:20:30.
        assertEquals(-54, OBDSender.ShowTestRssi);
        assertEquals("Detect   >=   80", ((TextView) show.findViewById(R.id.seekBar_label)).getText().toString());
        // At threshold 80, rssi -60 stays off the list until a later reply brings it to -50.
        reply(0, "MAC=0b:10:20:30, rssi=-50", "MAC=0a:ff:b2:01, rssi=-60");
        assertTrue(row(show, 0).startsWith("10:20:30,    "));
        assertEquals("", row(show, 1));
        reply(0, "MAC=0b:10:20:30, rssi=-50", "MAC=0a:ff:b2:01, rssi=-50");
        assertTrue(row(show, 1).startsWith("ff:b2:01,    "));

        // Pausing clears ShowIsOn.
        show.onPause();
        assertEquals(false, OBDSender.ShowIsOn);
    }
}
