/*
 * Queues timestamped error and status entries in one shared object and writes them out in batches
 * to the places the write-mode bits select. Every Report method goes through add, which stamps and
 * queues the entry and calls write only when forced or when the configured number of seconds has
 * passed since the last write. write sends ERROR entries to the error file and every other kind to
 * the status file, while the database table takes every kind. After the preferences change,
 * CheckPrefs must be called again before the new mode or time applies.
 */
package com.daltavan.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton log of errors and status lines. The "scanWriteMode" preference is bitmapped:
 * 1 = a SQLite table, 2 = the status file, 4 = the error file (the name given to GetInstance),
 * 8 = the error web service, which the service does not offer, so it selects nothing. Entries are
 * kept in memory and written out once "scanWriteTime" seconds have passed since the last write;
 * ReportStatusForceSimple writes at once.
 */
public class ErrorLog {
    /**
     * Bit values tested with & in write, so modes combine: 6 selects the status file and the error
     * file, 1 alone selects only the table.
     */
    private static final int MODE_DB = 1;
    private static final int MODE_STATUS_FILE = 2;
    private static final int MODE_ERROR_FILE = 4;
    private static final String STATUS_FILE_NAME = "StatusLog.txt";

    /**
     * The first GetInstance call with a context creates this instance, and every later call
     * returns it.
     */
    private static ErrorLog mInstance = null;
    private Context mContext;
    private String mFileName;
    /**
     * These defaults last only until the constructor's CheckPrefs replaces them with the stored
     * values.
     */
    private int mWriteMode = KitKatActivity.DEFAULT_SCAN_WRITE_MODE;
    private int mWriteTime = KitKatActivity.DEFAULT_SCAN_WRITE_TIME;
    /**
     * Set when the object is built, so the first timed write comes a full write time after
     * construction, not after the first entry.
     */
    private long mLastWriteTime = SystemClock.elapsedRealtime();
    /**
     * Each entry is {time, kind, message}, in that order, because write passes the array directly
     * as the INSERT's bind values and routes on index 1.
     */
    private final List<String[]> mPending = new ArrayList<String[]>();

    private ErrorLog(Context context, String fileName) {
        // The application context lets the singleton outlive whatever screen or service created
        // it.
        mContext = context.getApplicationContext();
        mFileName = fileName;
        CheckPrefs();
    }

    /** The flag is the caller's; no write mode here reads it. */
    public static synchronized ErrorLog GetInstance(Context context, String fileName, boolean flag) {
        // Later calls ignore their arguments, so the file name given first is the one used for the
        // life of the process.
        if (mInstance == null)
            mInstance = new ErrorLog(context, fileName);
        return mInstance;
    }

    /** Null until GetInstance(Context, String, boolean) has been called. */
    public static ErrorLog GetInstance() {
        return mInstance;
    }

    /** Reads the write mode and write time again. */
    public synchronized void CheckPrefs() {
        SharedPreferences prefs = mContext.getSharedPreferences("AutoMap", Context.MODE_PRIVATE);
        mWriteMode = prefs.getInt("scanWriteMode", KitKatActivity.DEFAULT_SCAN_WRITE_MODE);
        mWriteTime = prefs.getInt("scanWriteTime", KitKatActivity.DEFAULT_SCAN_WRITE_TIME);
    }

    public void Report(Exception exc) {
        Report(exc, "");
    }

    /**
     * The stack trace is appended after a space, so Report(exc) with its empty message stores text
     * that begins with a space.
     */
    public void Report(Exception exc, String message) {
        // Errors go to logcat at once, whatever the write mode; status kinds never reach logcat.
        Log.e("AutoMap", message, exc);
        add("ERROR", message + " " + Log.getStackTraceString(exc), false);
    }

    public void Report(String message) {
        Log.e("AutoMap", message);
        add("ERROR", message, false);
    }

    public void ReportStatus(String message) {
        add("STATUS", message, false);
    }

    public void ReportStatus2(String message) {
        add("STATUS2", message, false);
    }

    public void ReportStatusSeen(String message) {
        add("SEEN", message, false);
    }

    public void ReportStatusForceSimple(String message) {
        add("STATUS", message, true);
    }

    /**
     * Synchronized because reports come from several threads; write is only called from here, so
     * the queue is always read and cleared under this lock.
     */
    private synchronized void add(String kind, String message, boolean force) {
        // Wall-clock time is only for the entry text; the decision to write uses elapsedRealtime,
        // which clock changes do not affect.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        mPending.add(new String[]{time, kind, message});
        long now = SystemClock.elapsedRealtime();
        // With a write time of 10 and the last write at 5000 ms, an entry at 14999 ms waits (9999
        // < 10000) and one at 15000 ms writes the whole queue.
        if (force || now - mLastWriteTime >= mWriteTime * 1000L) {
            write();
            // Forced writes also restart the timer, and the time is updated even if write caught
            // an exception.
            mLastWriteTime = now;
        }
    }

    /**
     * Opens each selected place, appends every queued entry, then closes them, so nothing stays
     * open between writes; FileWriter's true flag appends instead of overwriting.
     */
    private void write() {
        try {
            SQLiteDatabase db = null;
            if ((mWriteMode & MODE_DB) != 0) {
                db = mContext.openOrCreateDatabase("ErrorLog.db", Context.MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS log (time TEXT, kind TEXT, message TEXT)");
            }
            FileWriter statusFile = (mWriteMode & MODE_STATUS_FILE) != 0
                    ? new FileWriter(new File(getDirectory(), STATUS_FILE_NAME), true) : null;
            FileWriter errorFile = (mWriteMode & MODE_ERROR_FILE) != 0
                    ? new FileWriter(new File(getDirectory(), mFileName), true) : null;
            for (String[] entry : mPending) {
                String line = entry[0] + " " + entry[1] + " " + entry[2] + "\n";
                if (db != null)
                    db.execSQL("INSERT INTO log (time, kind, message) VALUES (?, ?, ?)", entry);
                // With mode 4 alone a STATUS, STATUS2 or SEEN entry is written nowhere and is
                // still cleared below.
                if (entry[1].equals("ERROR")) {
                    if (errorFile != null)
                        errorFile.write(line);
                } else if (statusFile != null) {
                    statusFile.write(line);
                }
            }
            // Clearing happens after the loop, so entries whose places are switched off are
            // dropped, not kept for a later mode; if an exception is thrown before this, every
            // entry stays queued for the next write.
            mPending.clear();
            if (db != null)
                db.close();
            if (statusFile != null)
                statusFile.close();
            if (errorFile != null)
                errorFile.close();
        } catch (Exception exc) {
            // Failures are only logged, and the calling Report method never sees them.
            Log.e("AutoMap", "ErrorLog.write", exc);
        }
    }

    private File getDirectory() {
        // getExternalFilesDir returns null when shared storage is unavailable, in which case files
        // go to internal storage.
        File dir = mContext.getExternalFilesDir(null);
        return dir != null ? dir : mContext.getFilesDir();
    }
}
