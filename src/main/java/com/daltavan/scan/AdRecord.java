package com.daltavan.scan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One length/type/data structure of a BLE scan record.
 */
public class AdRecord {
    private final int mType;
    private final byte[] mData;

    public AdRecord(int type, byte[] data) {
        mType = type;
        mData = data;
    }

    /**
     * Splits a scan record into its structures: a length byte (type plus data), a type byte and
     * the data. A zero length ends the record, as does a structure running past its end.
     */
    public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
        List<AdRecord> records = new ArrayList<AdRecord>();
        int index = 0;
        while (index < scanRecord.length) {
            // Masked so lengths from 128 to 255 read as positive.
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length)
                break;
            records.add(new AdRecord(scanRecord[index + 1],
                    Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length)));
            index += length + 1;
        }
        // A length L covers bytes index+1 to index+L, so the last one must lie inside the array.
        // Example: 02 01 06 gives type 1 and one data byte.
        return records;
    }

    /** The type byte, signed: 0xFF (manufacturer specific data) reads -1. */
    public int getType() {
        return mType;
    }

    /**
     * Returns the held array itself, so a caller's changes show in this record.
     */
    public byte[] getData() {
        return mData;
    }
}
