/*
 * Filters Bluetooth scan records for manufacturer data carrying a fixed two-byte signature, keeps
 * read-timing statistics, and passes each matching packet with the current GPS location to an
 * OBDSender. One instance is kept in a static field: CreateInstance builds it or reuses it,
 * stopping the old sender and tracker before creating new ones. Destroy sets a flag that makes
 * GotBluetoothScan ignore scans until Revive or CreateInstance clears it. Packets of 22 bytes have
 * their payload and device ID cut out of the packet; 26-byte packets are forwarded whole.
 */
package com.daltavan.scan;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PacketReceiver
{
    private final static String LOGTAG = "AutoMap";
    /**
     * Set by the constructor and reused by every later CreateInstance call.
     */
    private static PacketReceiver mInstance = null;

    private static ErrorLog mErrorLog = null;

    private OBDSender mSender = null;
    private GPSTracker mGPSLocator = null;
    private Context mParentContext = null;
    private boolean mBeingDestroyed = false;
    private Location mLocation=null;
    private static final int FOUR_MINUTES = 4 * 60 * 1000;

    private PacketReceiver(Context parent)
    {
        mParentContext = parent;
        if (mErrorLog==null) mErrorLog = ErrorLog.GetInstance();
        mInstance = this;
    }

    /**
     * On a repeat call the old sender is stopped and the old tracker destroyed before replacements
     * are made. The destroyed flag is also cleared, so calling this after Destroy brings scanning
     * back.
     */
    public static PacketReceiver CreateInstance(Context parent)
    {
        if (mInstance==null) mInstance = new PacketReceiver(parent);
        else {
            mInstance.mSender.Stop();
            mInstance.mGPSLocator.Destroy();
        }
        mInstance.mBeingDestroyed = false;
        mInstance.mParentContext = parent;

        mInstance.mSender = OBDSender.CreateInstance(parent);
        mInstance.mGPSLocator = GPSTracker.CreateInstance(parent);

        mInstance.initialize();

        return mInstance;
    }

    /**
     * Only reports missing collaborators to the error log; it does not stop setup or throw.
     */
    private void initialize()
    {
        if (mErrorLog==null) mErrorLog = ErrorLog.GetInstance();

        if (mSender==null) mErrorLog.Report("BluetoothScanner:initialize() mSender is null");
        if (mGPSLocator==null) mErrorLog.Report("BluetoothScanner:initialize() mGPSLocator is null");
    }

    /**
     * Revive only clears the flag and does not restart the stopped sender or tracker;
     * CreateInstance does both.
     */
    public void Destroy()
    {
        mBeingDestroyed = true;
        mSender.Stop();
        mGPSLocator.Destroy();
    }

    public void Revive()
    {
        mBeingDestroyed = false;
    }

    /**
     * These three counters are static and start when the class loads, so the first delta and the
     * average are measured from load time, not from the first matching read.
     */
    private static int m_totalReads = 0;
    private static Date m_firstRead = new Date();
    private static Date m_lastRead = new Date();
    private String m_deltaTime = "";
    private String m_avgTime = "";
    private String m_lastTime = "";

    /**
     * Returns true only if a signature match was found. It returns false when destroyed or when
     * nothing matched. Exceptions are reported and swallowed, and a true already set is kept.
     */
    public boolean GotBluetoothScan(String deviceAddress, int rssi, byte[] scanRecord) {
        Log.d("AutoMapSS","Bluetooth.GotBluetoothScan()");
        boolean bGotGoodScan = false;
        if (mBeingDestroyed) return false;
        try
        {
            List<AdRecord> records = AdRecord.parseScanRecord(scanRecord);

            if (records.size() > 0) {
                byte[] advertisingPacket = null;
                boolean isAutoMap = false;
                // Each manufacturer record of 22 or 26 bytes overwrites both the packet and the
                // match flag, so the last such record in the scan decides the result.
                for (int i=0; i < records.size(); i++) {
                    AdRecord rec = records.get(i);
                    byte[] testRecData = rec.getData();

                    if (rec.getType()==-1) { //Manufacturer Specific Data
                        if (testRecData.length==22) {
                            advertisingPacket = testRecData;
                            if (( -21 == advertisingPacket[0]) && (1 == advertisingPacket[1]))
                                isAutoMap = true;
                            else
                                isAutoMap=false;
                        }
                        else if (testRecData.length==26) { //code for old hardware..extract only .manufacturer data
                            String message = "Detected old OBDID="+deviceAddress;
                            Log.d("AutoMap",message);
                            mErrorLog.ReportStatus(message);

                            advertisingPacket = testRecData;
                            if (( -21 == advertisingPacket[0]) && (1 == advertisingPacket[1]))
                                isAutoMap = true;
                            else
                                isAutoMap=false;
                        }
                    }
                }

                if (isAutoMap) {
                    bGotGoodScan = true; //This is OUR scan record...let caller know it was not a false positive

                    Date now = new Date();
                    m_deltaTime = "DeltaTime="+getDeltaTime(now, m_lastRead);
                    m_lastRead = now;
                    long nowTime = now.getTime();
                    long firstTime = m_firstRead.getTime();
                    long avgTime = 0;
                    m_totalReads++;
                    // Example: 3 matches, the third arriving 90 s after class load, give 90000 / 3
                    // = 30000 ms, shown as "30.000 Seconds".
                    avgTime = (nowTime - firstTime) / m_totalReads;
                    m_avgTime = m_totalReads+" Reads, Average Read Time = "+formatDeltaTime(avgTime);
                    // Uses the phone's default locale for the month name.
                    SimpleDateFormat df = new SimpleDateFormat("MMM-dd   HH : mm : ss.SSS");
                    m_lastTime = "Last Read = "+df.format(m_lastRead);
                    byte[] encryptedPacket = advertisingPacket;
                    //new packet format: payload and device ID are extracted from the packet
                    if (advertisingPacket.length==22) {
                        encryptedPacket = getEncryptedPacket(advertisingPacket);
                        deviceAddress = mixNewDeviceID(advertisingPacket);
                    }
                    // Without a location the scan still counts as good and updates the statistics,
                    // but the packet is neither sent nor saved.
                    Location location = mGPSLocator.GetLocation();
                    if (null==location)
                        mErrorLog.Report("PacketReceiver:GotBluetoothScan() location=null");
                    else
                        mSender.SendOrSaveOneOBD(deviceAddress, encryptedPacket, location, now, rssi);
                }
            }
        }
        catch (Exception exc)
        {
            mErrorLog.Report(exc);
        }

        return bGotGoodScan;
    }

    /**
     * Copies bytes 6 to 21, the last 16 bytes of a 22-byte packet.
     */
    private byte[] getEncryptedPacket(byte[] packet)
    {
        byte[] encryptedPacket = new byte[16];
        for (int i=0; i < 16 ; i++) {
            encryptedPacket[i] = packet[6+i];
        }

        return encryptedPacket;
    }

    /**
     * Writes bytes 2, 5, 4, 3 in that order as lowercase hex. For example, bytes 0x0A, 0x01, 0x02,
     * 0xFF at positions 2 to 5 give "0a:ff:02:01". The & 0xFF stops negative bytes from being
     * sign-extended.
     */
    private String mixNewDeviceID(byte[] packet)
    {
        StringBuilder sb = new StringBuilder(packet.length*2);
        sb.append(String.format("%02x:",packet[2] & 0xFF));
        sb.append(String.format("%02x:",packet[5] & 0xFF));
        sb.append(String.format("%02x:",packet[4] & 0xFF));
        sb.append(String.format("%02x",packet[3] & 0xFF));

        return sb.toString();
    }

    private static String getDeltaTime(Date dateNewer, Date dateOlder) {
        long nowM = dateNewer.getTime();
        long lastM = dateOlder.getTime();
        long deltaTime = nowM - lastM;

        return formatDeltaTime(deltaTime);
    }

    /**
     * Each unit is its total minus the next larger unit's total, leaving the remainder, and units
     * that are zero are left out. For example, 90061001 ms gives "1 Days 1 Hours 1 Minutes 1.001
     * Seconds". Zero or a negative delta gives an empty string.
     */
    private static String formatDeltaTime(long deltaTime) {
        String message = "";
        int totalDays = (int)(deltaTime/(1000L * 60L * 60L * 24L));
        if (totalDays>0) message += totalDays+" Days ";
        int totalHours = (int)(deltaTime/(1000L * 60L * 60L));
        int hours = totalHours - (totalDays*24);
        if (hours>0) message += hours+" Hours ";
        int totalMinutes = (int)(deltaTime/(1000L * 60L));
        int minutes = totalMinutes - (totalHours*60);
        if (minutes>0) message += minutes+" Minutes ";
        int totalSeconds = (int)(deltaTime/(1000L));
        int seconds = totalSeconds - (totalMinutes*60);
        int milliseconds = (int)(deltaTime - (totalSeconds * 1000L));
        if (seconds>0 || milliseconds>0)
            message += seconds+"."+String.format("%03d", milliseconds)+" Seconds";
        return message;
    }

}
