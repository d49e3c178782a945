package com.daltavan.scan;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.provider.Settings;

/**
 * Looks for signs that the GPS fixes are faked: a fix from a mock provider, or mock locations
 * allowed in the phone's settings. It checks at most once per CHECK_INTERVAL.
 */
public class GPSSpoofTester {
    public enum THREATLEVEL {
        NO_THREAT,
        NOT_CHECKED_THREAT,
        MOCK_SETTINGS_THREAT,
        MOCK_LOCATION_THREAT,
    }

    private static final long CHECK_INTERVAL = 60 * 1000;
    private final Context mContext;
    /**
     * -1 marks "never checked", so the first call always checks.
     */
    private long mLastCheckTime = -1;

    public GPSSpoofTester(Context context) {
        mContext = context;
    }

    /** NOT_CHECKED_THREAT until the check interval has passed since the last check. */
    public THREATLEVEL DoTestIfItISTime() {
        long now = SystemClock.elapsedRealtime();
        if (mLastCheckTime >= 0 && now - mLastCheckTime < CHECK_INTERVAL)
            return THREATLEVEL.NOT_CHECKED_THREAT;
        // Stamped before checking, so every result, threat or not, starts a new interval.
        mLastCheckTime = now;

        GPSTracker tracker = GPSTracker.GetInstance();
        // With no tracker or no fix yet, the provider test is skipped and only the settings are
        // read.
        Location location = tracker == null ? null : tracker.GetLocation();
        if (location != null && location.isFromMockProvider())
            return THREATLEVEL.MOCK_LOCATION_THREAT;
        String allowMock = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        // A missing setting or "0" both count as mock locations off.
        if (allowMock != null && !allowMock.equals("0"))
            return THREATLEVEL.MOCK_SETTINGS_THREAT;
        return THREATLEVEL.NO_THREAT;
    }
}
