/*
 * Tests ErrorLog's write modes and write timing, reading back the files in external storage and
 * the rows of its database. Each case sets the mode and a write time of 10 seconds, then reloads
 * them into the one shared ErrorLog instance.
 */
package com.daltavan.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ErrorLogTest extends AppTestBase {

    private ErrorLog logWithMode(int mode) {
        // CheckPrefs is needed because ErrorLog reads these preferences only when asked.
        prefs.edit().putInt("scanWriteMode", mode).putInt("scanWriteTime", 10).commit();
        ErrorLog log = ErrorLog.GetInstance();
        log.CheckPrefs();
        return log;
    }

    /**
     * An absent file reads as "", so two missing files together still compare equal to "".
     */
    private String file(String name) throws Exception {
        File f = new File(app.getExternalFilesDir(null), name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    private int dbRows() {
        // Checked first because opening the database would create it.
        if (!app.getDatabasePath("ErrorLog.db").exists())
            return 0;
        SQLiteDatabase db = app.openOrCreateDatabase("ErrorLog.db", 0, null);
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM log", null);
        c.moveToFirst();
        int rows = c.getInt(0);
        c.close();
        db.close();
        return rows;
    }

    @Test
    public void eachWriteModeBitHasItsOwnPlace() throws Exception {
        // With mode 0 nothing is written anywhere, even when forced, and the queue is emptied.
        ErrorLog log = logWithMode(0);
        log.Report("first error");
        log.ReportStatusForceSimple("first status");
        assertEquals("", file("ErrorLog.txt") + file("StatusLog.txt"));
        assertEquals(0, dbRows());

        // logWithMode returns the same singleton as log, so its result is ignored; the forced
        // status write also flushes the queued error to the error file, while the status itself
        // goes nowhere.
        logWithMode(4);
        log.Report("second error");
        log.ReportStatusForceSimple("second status");
        assertTrue(file("ErrorLog.txt").contains("ERROR second error"));
        assertFalse(file("ErrorLog.txt").contains("status"));
        assertEquals("", file("StatusLog.txt"));

        logWithMode(2);
        log.ReportStatusForceSimple("third status");
        assertTrue(file("StatusLog.txt").contains("STATUS third status"));
        assertEquals(0, dbRows());

        // Only the fourth status reaches the table, since every earlier entry was cleared under
        // modes without the database bit.
        logWithMode(1);
        log.ReportStatusForceSimple("fourth status");
        assertEquals(1, dbRows());
        assertFalse(file("StatusLog.txt").contains("fourth"));
    }

    @Test
    public void reportsWaitForTheWriteTimeUnlessForced() throws Exception {
        // 6 selects both files (2 + 4).
        ErrorLog log = logWithMode(6);
        log.Report("early error");
        log.ReportStatus("early status");
        // Less than 10 seconds of looper time have passed since the last write, so both entries
        // are still queued.
        assertEquals("", file("ErrorLog.txt") + file("StatusLog.txt"));
        // After 11 seconds the next entry finds the write time passed and writes all three queued
        // entries.
        advance(11);
        log.ReportStatus2("later status");
        assertTrue(file("ErrorLog.txt").contains("early error"));
        assertTrue(file("StatusLog.txt").contains("early status"));
        assertTrue(file("StatusLog.txt").contains("later status"));
    }
}
