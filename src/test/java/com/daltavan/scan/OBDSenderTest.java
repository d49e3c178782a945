/*
 * Unit tests of the rule IamBetterThan uses to pick between two sightings of one module. A GPS fix
 * outranks signal and age, and without a fix the newer sighting wins. With fixes, the signal
 * strength decides before age in the near bands, and weak sightings are compared by strength, with
 * an already-sent record losing ties. Two more tests check that SendOrSaveOneOBD keeps sightings
 * when the phone has no device ID, and that RemoveOldOBDs drops only sent records older than the
 * cutoff.
 */
package com.daltavan.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/** The best-sighting rule between two sightings of one module, and the clean-up of sent ones. */
public class OBDSenderTest extends AppTestBase {
    private OBDSender sender;
    /**
     * Taken once per test instance, so every sighting in a test is timed against the same instant.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void createSender() {
        sender = OBDSender.CreateInstance(app);
    }

    /**
     * Builds a sighting of module 0a:ff:b2:01 with a zeroed 16-byte packet. For example, seen(-90,
     * 60, true, 5) has a 5 m GPS fix and a seen date both 60000 ms before now. When withGps is
     * false the location is null and accuracy is ignored.
     */
    private OBDSender.OBDSeenData seen(int rssi, long secondsAgo, boolean withGps, float accuracy) {
        Location fix = null;
        if (withGps) {
            fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setAccuracy(accuracy);
            fix.setTime(now - secondsAgo * 1000);
        }
        // OBDSeenData is an inner class, so it is created through an OBDSender instance.
        return sender.new OBDSeenData("0a:ff:b2:01", "", new byte[16], fix, new Date(now - secondsAgo * 1000), rssi, "", "");
    }

    @Test
    public void gpsBeatsNoGpsAndNewerWinsWithoutGps() {
        // A -90 sighting a minute old with a fix beats a fresh -50 one without a fix, and the
        // reverse is false: having a fix outranks both signal and age.
        assertTrue(seen(-90, 60, true, 5).IamBetterThan(seen(-50, 0, false, 0)));
        assertFalse(seen(-50, 0, false, 0).IamBetterThan(seen(-90, 60, true, 5)));
        // When neither sighting has a fix, the fresh -90 beats the minute-old -50, so only age
        // counts.
        assertTrue(seen(-90, 0, false, 0).IamBetterThan(seen(-50, 60, false, 0)));
        assertFalse(seen(-50, 60, false, 0).IamBetterThan(seen(-90, 0, false, 0)));
    }

    @Test
    public void inCarAndNextToCarRssiDecideBeforeTime() {
        // -50 a minute old beats -70 fresh, a 20 dB gap outweighing age. A fresh -55 beats a
        // minute-old -50, so 5 dB loses to being newer. -75 a minute old still beats a fresh -85.
        assertTrue(seen(-50, 60, true, 5).IamBetterThan(seen(-70, 0, true, 5)));
        assertFalse(seen(-70, 0, true, 5).IamBetterThan(seen(-50, 60, true, 5)));
        assertTrue(seen(-55, 0, true, 5).IamBetterThan(seen(-50, 60, true, 5)));
        assertFalse(seen(-55, 60, true, 5).IamBetterThan(seen(-50, 0, true, 5)));
        assertTrue(seen(-75, 60, true, 5).IamBetterThan(seen(-85, 0, true, 5)));
        assertFalse(seen(-85, 0, true, 5).IamBetterThan(seen(-75, 60, true, 5)));
    }

    @Test
    public void farSightingsFallBackToTheScore() {
        // Both sightings are fresh and weak, so the stronger -85 wins.
        assertTrue(seen(-85, 0, true, 5).IamBetterThan(seen(-90, 0, true, 5)));
        assertFalse(seen(-90, 0, true, 5).IamBetterThan(seen(-85, 0, true, 5)));
        OBDSender.OBDSeenData sent = seen(-90, 0, true, 5);
        // A record marked sent loses to an unsent one that is 1 dB weaker, as the assert below
        // shows.
        sent.NeedsToBeSent = false;
        assertTrue(seen(-91, 0, true, 5).IamBetterThan(sent));
    }

    @Test
    public void sightingsAreKeptWithoutAPhoneIDOrATrackerFix() {
        // The telephony shadow now reports no device ID.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        GPSTracker.CreateInstance(app);
        sender.Start();
        // Both calls return true, and the two distinct module IDs give two map entries.
        assertTrue(sender.SendOrSaveOneOBD("0a:ff:b2:01", new byte[16], seen(-50, 0, true, 5).SeenLocation, new Date(now), -50));
        assertTrue(sender.SendOrSaveOneOBD("0a:ff:b2:02", new byte[16], seen(-50, 0, true, 5).SeenLocation, new Date(now), -50));
        assertEquals(2, sender.m_sentOrSeen.size());
    }

    @Test
    public void removeOldOBDsDropsOnlyRecordsSentBeforeTheCutoff() {
        OBDSender.OBDSeenData old = seen(-50, 0, true, 5);
        old.NeedsToBeSent = false;
        old.TimeSent = new Date(now - 31 * 60 * 1000);
        OBDSender.OBDSeenData recent = sender.new OBDSeenData("0a:ff:b2:02", "", new byte[16], null, new Date(now), -50, "", "");
        recent.NeedsToBeSent = false;
        recent.TimeSent = new Date(now - 29 * 60 * 1000);
        OBDSender.OBDSeenData pending = sender.new OBDSeenData("0b:10:20:30", "", new byte[16], null, new Date(now), -50, "", "");
        pending.TimeSent = new Date(now - 60 * 60 * 1000);
        // Records are put straight into the map under their OBDID, so the test controls each
        // record's state.
        sender.m_sentOrSeen.put(old.OBDID, old);
        sender.m_sentOrSeen.put(recent.OBDID, recent);
        sender.m_sentOrSeen.put(pending.OBDID, pending);
        assertEquals(1, sender.RemoveOldOBDs(30));
        assertFalse(sender.m_sentOrSeen.containsKey(old.OBDID));
        assertEquals(2, sender.m_sentOrSeen.size());
    }
}
