/*
 * Collects sightings of OBD devices (ID, encrypted packet, location, time seen, RSSI) and keeps
 * one record per device ID in m_sentOrSeen until the server confirms it. SendOrSaveOneOBD is the
 * entry point for each sighting: in super-fast or show mode it publishes the sighting at once;
 * otherwise it runs the GPS spoof check and then stores the record or replaces the one kept.
 * SendNewOBDs later gathers every pending record and publishes them in one batch through
 * WebServices. Results come back through onWebServiceResult, which clears the pending flags and
 * feeds the advanced-search and show-list broadcasts, while RemoveOldOBDs prunes confirmed
 * records. CreateInstance must run before GetInstance, which otherwise returns null.
 */
package com.daltavan.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class OBDSender implements WebServices.WebServiceCallback {

	/**
	 * Used for system services, preferences, broadcasts and the main looper for toasts;
	 * CreateInstance replaces it on every call.
	 */
	private Context mParent = null;
	/**
	 * Singleton slot, assigned only by CreateInstance.
	 */
	private static OBDSender mInstance = null;
	/**
	 * Cache for getPhoneID; stays empty or null until a read gives an ID.
	 */
	private String mPhoneID = "";
	/**
	 * Static and shared; the constructor fills it only if it is still null.
	 */
	protected static ErrorLog mErrorLog = null;
	private static final String LOGTAG = "AutoMap";

	/**
	 * Stops SendNewOBDs from starting a second batch while one is being gathered; every exit after
	 * it is set resets it to false.
	 */
	protected boolean mBusyTransmittingMany = false;
	/**
	 * The login and password are copied into each new record, so a settings change affects only
	 * records created afterwards.
	 */
	private String mLogin = "";
	private String mPassword = "";
	/**
	 * When true, okToSend allows a batch only while wifi has an IP address.
	 */
	private boolean mWifiOnly = false;

	/**
	 * One record per OBD ID; each access in this class locks the map itself, because sightings,
	 * batch sends and server results can reach it from different calls.
	 */
	protected Map<String, OBDSeenData> m_sentOrSeen = new HashMap<String, OBDSeenData>();
	
	/**
	 * While false, SendOrSaveOneOBD, SendNewOBDs and RemoveOldOBDs return early and showToast does
	 * nothing.
	 */
	protected boolean mRunning = true;
	private WifiManager mWifiManager = null;
	private GPSSpoofTester mSpoofTester = null;
	/**
	 * Latched to true on the first detected spoof and never cleared here, so from then on
	 * sightings are no longer saved.
	 */
	private boolean mFoundSpoof = false;
	/**
	 * Records whether a poor-GPS warning was broadcast, so the clearing broadcast is sent once
	 * rather than on every good fix.
	 */
	private boolean mBadGPS = false;
    /**
     * Fetched lazily by the first OBDSeenData that finds it null, then shared by all later
     * records.
     */
    private GPSTracker mGpsTracker = null;
	
	private OBDSender(Context parent) {
		// The counters are static and onWebServiceResult adds to them, so they must exist before
		// any result arrives.
		if (OBDSender.BlueToothCount == null) {
			OBDSender.BlueToothCount = new BlueToothCountClass();
		}
		mParent = parent;
		if (mErrorLog == null)
			mErrorLog = ErrorLog.GetInstance();
		mSpoofTester = new GPSSpoofTester(parent);

		// Kept for okToSend, which reads the wifi connection info.
		mWifiManager = (WifiManager) parent.getSystemService(Context.WIFI_SERVICE);

		// Loads the credentials and the wifi-only flag before the first sighting is built.
		UpdateFromSettings();
	}

	/**
	 * The ID is cached after the first successful read. If the read throws or gives no ID, it is
	 * tried again on the next call.
	 */
	private String getPhoneID() {
		if (mPhoneID == null || mPhoneID.isEmpty() == true) {
			try {
				TelephonyManager tm = (TelephonyManager) mParent
						.getSystemService(Context.TELEPHONY_SERVICE);
				mPhoneID = tm.getDeviceId();
			} catch (Exception exc) {
			}
		}
		return mPhoneID;
	}

	/**
	 * Counters shared across instances; in this class only TotalPacketsBack is updated, by
	 * onWebServiceResult.
	 */
	public static BlueToothCountClass BlueToothCount = null;
	
	/**
	 * An inner class, so it can only be created from an OBDSender instance, as the constructor
	 * does.
	 */
	public class BlueToothCountClass {
		public Long TotalOBDSeen = 0L;
		public Long TotalPacketsBack = 0L;
		public Long TotalSeenSinceRestart = 0L;
		public Long TotalSent = 0L;
		public Long TotalReceived = 0L;
		public Date StartTime = new Date();
	}

	/**
	 * Later calls keep the existing instance and its stored records and only swap in the new
	 * context.
	 */
	public static OBDSender CreateInstance(Context parent) {
		if (mInstance != null) {
			mInstance.mParent = parent;
			return mInstance;
		}
		mInstance = new OBDSender(parent);
		return mInstance;
	}

	/**
	 * Returns null if CreateInstance was never called; the null case is logged and reported, not
	 * thrown.
	 */
	public static OBDSender GetInstance() {
		if (mInstance == null) {
			Log.e("AutoMap_Log", "OBDSender GetInstance is NULL");
			if (mErrorLog != null)
				mErrorLog.Report("OBDSender GetInstance() is null");			
		}
		return mInstance;
	}

	/**
	 * Reads the private "AutoMap" preferences, falling back to empty strings and false.
	 */
	public void UpdateFromSettings() {
		SharedPreferences prefs = mParent.getSharedPreferences("AutoMap",
				Context.MODE_PRIVATE);
		mLogin = prefs.getString("login", "");
		mPassword = prefs.getString("password", "");
		mWifiOnly = prefs.getBoolean("wifionly", false);
	}

	public void Start() {		
		mRunning = true;
	}

	public void Stop() {
		mRunning = false;
		Log.d("AutoMapDD","OBDSender.Stop");
	}

	
	/**
	 * The toast is posted to the main looper because it must be shown on the UI thread; mRunning
	 * is checked only when posting.
	 */
	public void showToast(final String message) {
		if (mRunning) {
			Handler h = new Handler(mParent.getMainLooper());
			h.post(new Runnable() {
		        @Override
		        public void run() {
		        	Log.d("AutoMapDD","OBDSender.showToast");
		            Toast.makeText(mParent, message, Toast.LENGTH_LONG).show();
		        }
		     });
		}
	}

	/**
	 * When true, each sighting is published at once, and result packets at or above ShowTestRssi
	 * are gathered into mOldPackets for the show lists.
	 */
	public static boolean ShowIsOn = false;
	/**
	 * Threshold in dBm: a packet at -65 is kept for the show lists, one at -75 is not.
	 */
	public static int ShowTestRssi = -70;

	
	/**
	 * Date.toString ends with the time-zone and year tokens; cutting at the last space twice
	 * leaves the day name, month, day and time.
	 */
	protected String formatDateShort(Date date) {
		String result = date.toString();
		int lastIndex = result.lastIndexOf(" "); // take off timezone
		result = result.substring(0, lastIndex);
		lastIndex = result.lastIndexOf(" "); // take off the year
		return result.substring(0, lastIndex);
	}
	
	/**
	 * One sighting of a device together with its send state; SendOrSaveOneOBD compares these to
	 * decide which record is kept.
	 */
	protected class OBDSeenData {

		public String OBDID = "";
		public String PhoneID = "";
		public double BatteryLevel = 0.0;
		public Location SeenLocation = null; 
		public byte[] EncryptedPacket = null;
		public Date TimeSeen = null;
		public Date TimeSent = null;
		/**
		 * RSSI in dBm; IamBetterThan compares it against -60 and -80.
		 */
		public int Rssi = 1;
		public String Login = "";
		public String Password = "";
		/**
		 * Stays true until a server result with a time seen at least as new clears it.
		 */
		public boolean NeedsToBeSent = true;
		/**
		 * Server status from a result, copied onto a record that replaces this one.
		 */
		public String ObdStatus = "";
		
		protected OBDSeenData(String obdID, String phoneID, byte[] encryptedPacket, Location gpsLocation, Date timeSeen, int rssi, String login, String password) {
			OBDID = obdID;
			PhoneID = phoneID;
			SeenLocation = gpsLocation;
			EncryptedPacket = encryptedPacket;
			TimeSeen = timeSeen;
			Rssi = rssi;
			 
			// TimeSent starts twelve months before TimeSeen, so an unsent record never looks
			// recently sent; a confirming result overwrites it with the real time.
			Calendar sentDateTime = Calendar.getInstance();  // make "sent" earlier than seen
			sentDateTime.setTime(TimeSeen);
			sentDateTime.add(Calendar.MONTH, -12); 
			TimeSent = sentDateTime.getTime();
			Login = login;
			Password = password;
			NeedsToBeSent = true;
		
            if (mGpsTracker == null)
            	mGpsTracker = GPSTracker.GetInstance();
		    
            // If the gpsTracker location is newer
            // than the seen location then use it
            if (mGpsTracker != null) {	
            	// The tracker's fix is used only when the record has no location or the fix is
            	// newer than the record's.
            	Location tempLoc = mGpsTracker.GetLocation();            	
            	// With no location of its own, the record takes the tracker's location. That
            	// location can itself be null, and then a location of its own is kept.
            	if (SeenLocation == null) {
            		Log.d("AutoMap", "Using GPSTracker Time. SeenLocation was null");
            		SeenLocation = tempLoc;
            	} else if (tempLoc != null) {
            		// Rounding example: a fix at second 37 is set back to second 36; one at second
            		// 36 is left as it is.
            		if (tempLoc.getTime() > SeenLocation.getTime()) {
                		// round the time stamp down to an even second
                		Date tempDate = new Date(tempLoc.getTime());
                		int sec = tempDate.getSeconds();
                		int evenSeconds = sec - (sec % 2);
                		if (sec != evenSeconds) {
                			tempDate.setSeconds(evenSeconds);
                			tempLoc.setTime(tempDate.getTime());
                		}
            		
	            		// These formatted times are used only in the log line.
	            		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	            		String otherDate = df.format(SeenLocation.getTime());
	            		String thisDate = df.format(tempLoc.getTime());
		            	
	            		SeenLocation = tempLoc; // this is NEWER so use it
		            	Log.d("AutoMap", "Using GPSTracker Time. OtherTime=" + otherDate + "  ThisDate=" + thisDate);
	            	}
            	}
            }
            

		}

		/**
		 * Matches on the same ID and a byte-for-byte identical packet; a null packet on either
		 * side throws NullPointerException.
		 */
		public boolean Equals(OBDSeenData data) {
			if (OBDID.equals(data.OBDID) == false)
				return false;
			if (EncryptedPacket.length == data.EncryptedPacket.length) {
				for (int i = 0; i < EncryptedPacket.length; i++)
					if (EncryptedPacket[i] != data.EncryptedPacket[i])
						return false;
				return true;
			}
			return false;
		}

		/**
		 * Decides in tiers: GPS presence first, then the in-car RSSI band, then the next-to-car
		 * band, and only then a weighted score.
		 */
		public boolean IamBetterThan(OBDSeenData other) {
			final boolean showExtraDebugInfo = false;
			
			try {
				// if this is a GOOD obd and previous is BAD then return true
				// if this is a BAD obd and previous is GOOD then return false
				
				boolean thisOBD_HasGps = (SeenLocation != null);
				// When neither record has GPS the newer sighting wins, and a tie in time goes to
				// this record.
				boolean otherOBD_HasGps = (other.SeenLocation != null);
				
				if (thisOBD_HasGps == false) {
					// if NEITHER has GPS then newest wins
					if (otherOBD_HasGps == false)
						return (TimeSeen.getTime() >= other.TimeSeen.getTime()); 
					
					return false; // if THIS does not have GPS and other DOES then OTHER wins
				}
				
				if (otherOBD_HasGps == false)
					return true; // if OTHER does not have GPS, then this OBD wins
				
				// An RSSI exactly at a threshold is neither above nor below it; for example this
				// at -55 and other at -60 falls through to newest wins.
				final double IN_CAR = -60;
				final double NEXT_TO_CAR = -80;
					
				// Positive when this record was seen later; the 30-minute checks below let a close
				// other record win only while this one is less than 30 minutes newer.
				long deltaTimeInMsec = TimeSeen.getTime() - other.TimeSeen.getTime();

				// if THIS is close to car and OTHER is far 
				if (Rssi > IN_CAR)
				{
					if (other.Rssi < IN_CAR)
						return true;  // if OTHER is farther than IN-CAR, then this OBD wins
					
					if (showExtraDebugInfo)
						mErrorLog.ReportStatusSeen("CP A");
					
					return TimeSeen.after(other.TimeSeen);  // otherwise newest wins
				}
				else
				// if OTHER is close to car, and THIS is far
				if (other.Rssi > IN_CAR && deltaTimeInMsec < 30 * 60 * 1000)  // if within 30 minutes
				{
					if (showExtraDebugInfo)
						mErrorLog.ReportStatusSeen("CP1");
					
					// Example: this at -75, other at -50, seen 40 minutes later: the window fails,
					// the next tier finds both above -80, and the newer record, this one, wins.
					return false; // other wins
				}
				
				// if THIS is close-ish to car and OTHER is far 
				if (Rssi > NEXT_TO_CAR)
				{
					if (other.Rssi < NEXT_TO_CAR)
						return true;  // if OTHER is farther than CLOSE-ISH, then this OBD wins
					
					if (showExtraDebugInfo)
						mErrorLog.ReportStatusSeen("CP B");
					
					return TimeSeen.after(other.TimeSeen);  // otherwise newest wins
				}
				else
				// if OTHER is close-ish to car, and THIS is far
				if (other.Rssi > NEXT_TO_CAR && deltaTimeInMsec < 30 * 60 * 1000)  // if within 30 minutes
				{
					if (showExtraDebugInfo)
						mErrorLog.ReportStatusSeen("CP2");
					
					return false; // other wins
				}
				
				// Example: this has a 5 s GPS gap (-5), 10 m accuracy (+1), is 2 minutes newer
				// (-2), RSSI -85 (-510) and is pending (+50), for -466; other has a 20 s gap
				// (-20), 20 m accuracy (+0.5), RSSI -90 (-540) and was sent, for -559.5, so this
				// wins.
				double myQuality = 0;
				double otherRecordQuality = 0;
		
				// gap between seen time and GPS time: the bigger the worse
				// GPS accuracy radius: the bigger the worse
				// RSSI: the stronger the better

				final double maxAccuracyWeight = 10;  // divided by the GPS accuracy in meters
				final double timeWeight = -1/(60 * 1000.0);  // -1 per minute newer than the other record
				final double deltaTimeWeight = -1/1000.0;  // -1 per second between seen time and GPS time
				final double rssiWeight = 6;  // per dB of RSSI

				myQuality += deltaTimeWeight * (Math.abs( TimeSeen.getTime() - SeenLocation.getTime() ));
				otherRecordQuality += deltaTimeWeight * (Math.abs( other.TimeSeen.getTime() - other.SeenLocation.getTime() ));

				// Accuracy is a float, so an accuracy of zero gives infinity rather than an
				// exception.
				myQuality += maxAccuracyWeight / SeenLocation.getAccuracy();
				otherRecordQuality += maxAccuracyWeight / other.SeenLocation.getAccuracy();
				
				// time difference to the other record
				
				myQuality += timeWeight * deltaTimeInMsec;
				
				// RSSI. Closer is always better				
				myQuality += rssiWeight * Rssi;
				otherRecordQuality += rssiWeight * other.Rssi;
				
				// records still waiting to be sent get a bonus
				if (NeedsToBeSent)
					myQuality += 50;
				
				if (other.NeedsToBeSent)
					otherRecordQuality += 50;
			
				if (myQuality > otherRecordQuality) {
					if (showExtraDebugInfo)
						mErrorLog.ReportStatusSeen("CP3");
					return true;			
				}
				
				if (showExtraDebugInfo)
					mErrorLog.ReportStatusSeen("CP4");
				return false;
			} catch (Exception exc) {
				// Any failure, such as a null TimeSeen, lets the new record replace the old one.
				mErrorLog.Report(exc);
				if (showExtraDebugInfo)
					mErrorLog.ReportStatusSeen("CP5");

				
				return true; // just assume it is the new one
			}
			
		}
	}

	/**
	 * Broadcasts a GPS banner (above 100 m reads as invalid, above 30 m as poor) and, when the
	 * advanced filter is on, a line for each sighting that matches it; a null location throws and
	 * is caught below, so nothing is broadcast.
	 */
	public void updateAdvancedActivityShow(String obdID, Location gpsLocation, Date timeSeen, int rssi)
	{
		try {
			if (gpsLocation.hasAccuracy() && gpsLocation.getAccuracy() > 30) {
				mBadGPS = true;
				Intent intent = new Intent();
				intent.setAction("com.daltavan.scan.main");
				if (gpsLocation.hasAccuracy() && gpsLocation.getAccuracy() > 100)
					intent.putExtra("GPS_INFO", "INVALID GPS LOCATION, try opening Google Maps");
				else
					intent.putExtra("GPS_INFO", "POOR GPS Accuracy, try opening Google Maps");
				mParent.sendBroadcast(intent);
			} else if (mBadGPS) {
				mBadGPS = false;
				Intent intent = new Intent();
				intent.setAction("com.daltavan.scan.main");
				intent.putExtra("GPS_INFO", "");
				mParent.sendBroadcast(intent);
			}
			if (AdvancedActivity.MustContain && AdvancedActivity.ContainingText.length() > 0) {
				String plainID = obdID.replace(":", "");
				String filter = AdvancedActivity.ContainingText.replace(" ", "").replace(":", "");
				// Colons and spaces are removed from both sides, so a filter such as "EE:FF"
				// matches an ID ending in "EEFF"; "*" matches every ID.
				if (filter.equals("*") || plainID.endsWith(filter)) {
					Integer gpsInt = new Integer((int) gpsLocation.getAccuracy());
					String message = obdID + "   RSSI=" + Integer.toString(rssi) + "  \r\n  GPSAcc=" + gpsInt.toString() + ",  " + formatDateShort(timeSeen);
					Intent intent = new Intent();
					intent.setAction("com.daltavan.scan.advanced");
					intent.putExtra("ADVANCED_ACTIVITY", message);
					mParent.sendBroadcast(intent);
					
					// A direct match clears the device found earlier by VIN or stock number.
					SearchVIN = "";
					SearchOBDID = "";
				} else {
					// try RSSI
					if (filter.substring(0,1).equals("-")) {
						try {
							// A filter starting with "-" is an RSSI limit: "-70" shows a sighting
							// at -65 but not one at -75.
							int rssiLimit = Integer.parseInt(filter);
							if (rssiLimit < rssi) {
								Integer gpsInt = new Integer((int) gpsLocation.getAccuracy());
								String message = obdID + "   RSSI=" + Integer.toString(rssi) + "  \r\n  GPSAcc=" + gpsInt.toString() + ",  " + formatDateShort(timeSeen);
								Intent intent = new Intent();
								intent.setAction("com.daltavan.scan.advanced");
								intent.putExtra("ADVANCED_ACTIVITY", message);
								mParent.sendBroadcast(intent);
								
								SearchVIN = "";
								SearchOBDID = "";
							}
						} catch (Exception exc) {
							mErrorLog.Report(exc);
						}
					} else {
						// try VIN or last few characters of the ID 
						if (SearchOBDID.length() > 0) {
							Integer gpsInt = new Integer((int) gpsLocation.getAccuracy());
							filter = SearchOBDID.replace(" ", "").replace(":", "");
							if (plainID.endsWith(filter)) {
								String message = SearchOBDID + "   RSSI=" + Integer.toString(rssi) + " \r\nVIN=" + SearchVIN + " \r\n   GPSAcc=" + gpsInt.toString() + ",  " + formatDateShort(timeSeen);
								Intent intent = new Intent();
								intent.setAction("com.daltavan.scan.advanced");
								intent.putExtra("ADVANCED_ACTIVITY", message);
								mParent.sendBroadcast(intent);	
							}
						}
					} 
				}
			}
		} catch (Exception exc) {
			mErrorLog.Report(exc);
		}		
	}
	
	public boolean SendOrSaveOneOBD(String obdID, byte[] encryptedPacket, Location gpsLocation, Date timeSeen, int rssi) {  
		// returns false when not running, when a GPS spoof is first detected or on error

		if (!mRunning)
			return false;
		
		try {
			// The advanced display is updated before the running, spoof and mode checks, so it
			// sees every sighting.
			updateAdvancedActivityShow(obdID, gpsLocation, timeSeen, rssi);

			if (AdvancedActivity.SuperFast || ShowIsOn) {
				// A failure in this path is reported and the sighting falls through to the normal
				// store below.
				OBDSeenData newRecord = new OBDSeenData(obdID, getPhoneID(), encryptedPacket, gpsLocation, timeSeen, rssi, mLogin, mPassword); 		
				sendOneNewOBD(newRecord);
				return true;
			}
		} catch (Exception exc) {
			mErrorLog.Report(exc);
		}

		// Once a spoof is found, sightings report success without being stored.
		if (mFoundSpoof)  // once a spoof was found, nothing more is saved
			return true;

		GPSSpoofTester.THREATLEVEL threat = mSpoofTester.DoTestIfItISTime();
		if (threat != GPSSpoofTester.THREATLEVEL.NO_THREAT && threat != GPSSpoofTester.THREATLEVEL.NOT_CHECKED_THREAT)
		{
			showToast("DETECTED  GPS  SPOOKER");
			mFoundSpoof = true;
			
			WebServices ws = new WebServices(this);
			ws.ReportSpoof(threat); // report the spoof to the server
			
			return false;
		}
		
		try {
			// A device seen for the first time is always stored; a record already kept decides the
			// replacement below.
			OBDSeenData newRecord = new OBDSeenData(obdID, getPhoneID(), encryptedPacket, gpsLocation, timeSeen, rssi, mLogin, mPassword); 
			OBDSeenData oldData = null;

			synchronized (m_sentOrSeen) {
				oldData = m_sentOrSeen.get(obdID);
			}

			if (oldData == null) {
				newRecord.NeedsToBeSent = true;
				synchronized (m_sentOrSeen) {
					m_sentOrSeen.put(newRecord.OBDID, newRecord);
				}
			} else {
				// save only if it should replace the old record
				newRecord.TimeSent = oldData.TimeSent;
				newRecord.NeedsToBeSent = true;
				newRecord.ObdStatus = oldData.ObdStatus;

				// replace if the old one was already sent or this one is better
				if (!oldData.NeedsToBeSent || newRecord.IamBetterThan(oldData)) {

					SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
					String seenTimeStr = df.format(newRecord.TimeSeen.getTime());
					// The log line reads SeenLocation, so it is only written for a record with a
					// location.
					if (newRecord.SeenLocation != null) {
						String gpsTimeStr = df.format(newRecord.SeenLocation.getTime());
						String deltaTime = getDeltaTime(newRecord.TimeSeen, newRecord.SeenLocation.getTime());
						String message = "SendOrSaveOneOBD(obdID=" + obdID + ", rssi=" + rssi + ", deltaTime=" + deltaTime + ", oldSent= " + !oldData.NeedsToBeSent + ", timeSeen=" + seenTimeStr + ", gpsSeenTime=" + gpsTimeStr + ", gpsAccuracy=" + newRecord.SeenLocation.getAccuracy();
						mErrorLog.ReportStatusSeen(message);
					}
										
					synchronized (m_sentOrSeen) {
						m_sentOrSeen.put(newRecord.OBDID, newRecord);
					}
				}
			}
		} catch (Exception exc) {
			mErrorLog.Report(exc);
			return false;
		}
		return true;
	}
	
	/**
	 * Subtracts the older time in milliseconds from the newer Date and formats the gap.
	 */
	private static String getDeltaTime(Date dateNewer, long dateOlder) {
		
		long nowM = dateNewer.getTime();
		long deltaTime = nowM - dateOlder;
		
		return formatDeltaTime(deltaTime);
	}

	/**
	 * Example: 90,061,500 ms gives "1 Days 1 Hours 1 Minutes 1.500 Seconds"; each unit is the
	 * total in that unit minus the part already counted in the larger unit. A gap of zero gives an
	 * empty string.
	 */
	private static String formatDeltaTime(long deltaTime) {
		String message = "";
		final int MILLISEC_IN_DAY = 1000 * 60 * 60 * 24;
		final int MILLISEC_IN_HOUR = 1000 * 60 * 60;
		final int MILLISEC_IN_MINUTE = 1000 * 60;
		final int MILLISEC_IN_SECOND = 1000;
		
		int days, hours, minutes, seconds, msec;
		int totalHours, totalMinutes, totalSeconds;
		days = (int) (deltaTime / MILLISEC_IN_DAY);
		if (days > 0)
			message += days + " Days ";

		totalHours = (int) (deltaTime / MILLISEC_IN_HOUR);
		hours = totalHours - (days * 24);
		if (hours > 0)
			message += hours + " Hours ";

		totalMinutes = (int) (deltaTime / MILLISEC_IN_MINUTE);
		minutes = totalMinutes - (totalHours * 60);
		if (minutes > 0)
			message += minutes + " Minutes ";

		totalSeconds = (int) (deltaTime / MILLISEC_IN_SECOND);
		seconds = totalSeconds - (totalMinutes * 60);
		msec = (int) (deltaTime - (totalSeconds * (long) MILLISEC_IN_SECOND));
		if (seconds > 0 || msec > 0)
			message += seconds + "." + String.format("%03d", msec) + " Seconds";

		return message;
	}
	
	/**
	 * With wifi-only set, only a nonzero wifi IP address allows sending. If the check throws,
	 * sending goes ahead.
	 */
	private boolean okToSend() {
		try {
			if (mWifiOnly == false) {
				return true; // wifionly not set, so go ahead
			}

			WifiInfo wi = mWifiManager.getConnectionInfo();
			int ipAddr = wi.getIpAddress();

			// only an assigned wifi IP address counts as connected
			return ipAddr != 0;

		} catch (Exception exc) {
			mErrorLog.Report(exc);
			return true; // go ahead
		}

	}

	/**
	 * Publishes one record at once, passing this object as the callback; a failure is reported and
	 * not retried here.
	 */
	private synchronized void sendOneNewOBD(OBDSeenData newRecord) {
		try {
			WebServices ws = new WebServices(this);
			ws.PublishData(newRecord);
		} catch (Exception exc) {
			mErrorLog.Report(exc);
		}

	}

	/**
	 * Returns how many records were handed to PublishData, not how many the server confirmed; they
	 * stay pending until a result clears them, so a later call sends them again.
	 */
	public int SendNewOBDs() {		
		Log.d(LOGTAG, "OBDSender.SendNewOBDs() mRunning=" + mRunning + ", mBusyTransmittingMany=" + mBusyTransmittingMany);
		int dataSentNow = 0;
		if (!mRunning || mBusyTransmittingMany)
			return 0;

		if (okToSend() == false) {
			Log.d(LOGTAG, "OBDSender.SendNewOBDs() NOT okToSend");
			return 0;
		}
		
		mBusyTransmittingMany = true;

		try {
			ArrayList<OBDSeenData> dataToSendNow = new ArrayList<OBDSeenData>();
			
			Log.d(LOGTAG, "OBDSender.SendNewOBDs() about to synchronized()");
			
			// Get obd(s)
			synchronized (m_sentOrSeen) {
				Log.d(LOGTAG, "OBDSender.SendNewOBDs() inside synchronized() m_sentOrSeen=" + m_sentOrSeen.size());
				
				
				Set<Map.Entry<String, OBDSeenData>> setMap = m_sentOrSeen.entrySet(); 
	            Iterator<Map.Entry<String, OBDSeenData>> iteratorMap = setMap.iterator(); 
	            while(iteratorMap.hasNext() )
	            { 
	                try {
		                Map.Entry<String, OBDSeenData> entry = iteratorMap.next();
		                OBDSeenData obdReadData = entry.getValue();
					
		                if (obdReadData.NeedsToBeSent)
		                	dataToSendNow.add(obdReadData);						
				    } catch (Exception exc) {
				    	mErrorLog.Report(exc);
				    }					
	            } 
			}
			
			Log.d(LOGTAG, "OBDSender.SendNewOBDs() dataToSendNow.size=" + dataToSendNow.size());

			
			if (dataToSendNow.size() <= 0) {
				mBusyTransmittingMany = false;
				return 0;
			}

			{
				OBDSeenData[] arrayToSend = dataToSendNow.toArray(new OBDSeenData[dataToSendNow.size()]);

				WebServices ws = new WebServices(this);
				ws.PublishData(arrayToSend);
			}

			dataSentNow = dataToSendNow.size();

		} catch (Exception exc) {
			mErrorLog.Report(exc);
		}
		
		mBusyTransmittingMany = false;
		
		return dataSentNow;
	}

	// return the number removed
	public int RemoveOldOBDs(int numberOfMinutesOld) {
		if (!mRunning)
			return 0;

		ArrayList<String> obdsToRemove = new ArrayList<String>();
		
		Calendar cutoffDateTime = Calendar.getInstance();
		cutoffDateTime.setTime(new Date());
		cutoffDateTime.add(Calendar.MINUTE, -1 * numberOfMinutesOld); // cutoff time

		
		Date cutoffDate = cutoffDateTime.getTime();

		synchronized (m_sentOrSeen) {

			try {
				Set<Map.Entry<String, OBDSeenData>> setMap = m_sentOrSeen
						.entrySet();
				Iterator<Map.Entry<String, OBDSeenData>> iteratorMap = setMap
						.iterator();
				while (iteratorMap.hasNext()) {
					Map.Entry<String, OBDSeenData> entry = iteratorMap
							.next();

					OBDSeenData obdReadData = entry.getValue();
					if (obdReadData.TimeSent.before(cutoffDate)
							&& obdReadData.NeedsToBeSent == false) {
						obdsToRemove.add(obdReadData.OBDID);
					}
				}

				// IDs are gathered first and removed after the loop, because removing from the map
				// while iterating its entry set throws ConcurrentModificationException.
				for (int i = 0; i < obdsToRemove.size(); i++) {
					m_sentOrSeen.remove(obdsToRemove.get(i));
				}

			} catch (Exception exc) {
				mErrorLog.Report(exc);
				Log.e("AutoMap removeOldOBDs()", exc.toString());
			}			
		}
		return obdsToRemove.size(); 
	}

	
	// returns True if it marked one as sent, false if did nothing 
	protected boolean setOneDeviceTransmitted(WebServices.ResultPacket resultPacket) {
		if (resultPacket.OBDID == null || resultPacket.OBDID.length() <= 0)
			return false;

		long myTimeInSeconds;
		long gotBackTimeInSeconds;
		
		try {
			
			synchronized (m_sentOrSeen) {
				// clear NeedsToBeSent status
				OBDSeenData obdData = m_sentOrSeen.get(resultPacket.OBDID);

				if (obdData != null) {
					gotBackTimeInSeconds = resultPacket.TimeSeen.getTime() / 1000; // Milliseconds / 1000 = Seconds
					myTimeInSeconds = obdData.TimeSeen.getTime() / 1000; // Milliseconds / 1000 = Seconds
					
					if (myTimeInSeconds <= gotBackTimeInSeconds) {
						obdData.TimeSent = new Date();
						obdData.NeedsToBeSent = false;
						m_sentOrSeen.put(resultPacket.OBDID, obdData);
						return true;
					}
				}
			}
			
		} catch (Exception exc) {
			mErrorLog.Report(exc);
		}
		
		return false; 
	}

	
	/**
	 * Set when a result matches the filter by VIN or stock number, so updateAdvancedActivityShow
	 * can follow that device by ID suffix; cleared by a direct ID or RSSI match.
	 */
	private String SearchOBDID = "";
	private String SearchStockNumber = "";
	private String SearchVIN = "";
	
	/**
	 * A VIN match is a suffix match on a VIN longer than 16 characters; a stock-number match must
	 * start at the first character, and is tried only when the VIN did not match.
	 */
	private void testOnePacketForAdvancedOutput(WebServices.ResultPacket resultPacket) {		
		if (AdvancedActivity.MustContain && AdvancedActivity.ContainingText.length() > 0) {
			boolean bFound = false;
			
			String vin = resultPacket.Vin;
			if (vin != null && vin.length() > 16) {
				String plainVIN = vin.replace(":", "").toLowerCase().replace(".","");
				String filter = AdvancedActivity.ContainingText.replace(" ", "").replace(":", "").toLowerCase();
				if (filter.equals("*") || plainVIN.endsWith(filter)) {
					int rssi = resultPacket.RSSI.intValue();
					String obdID = resultPacket.OBDID;
					Date timeSeen = resultPacket.TimeSeen;
					
					// An ID with colons is cut to its last 8 characters, so "AA:BB:CC:DD:EE:FF"
					// becomes "DD:EE:FF".
					if (obdID.contains(":") && obdID.length() >= 8)
						SearchOBDID = obdID.substring(obdID.length() - 8); 
					else
						SearchOBDID = obdID;
										
					SearchVIN = vin;					
					String message = SearchOBDID + "   RSSI=" + Integer.toString(rssi) + " \r\nVIN=" + SearchVIN + " \r\n  " + formatDateShort(timeSeen);
					Intent intent = new Intent();
					intent.setAction("com.daltavan.scan.advanced");
					intent.putExtra("ADVANCED_ACTIVITY", message);
					mParent.sendBroadcast(intent);
					bFound = true;
				}
			}
			
			String stockNumber = resultPacket.StockNumber;
			if (bFound == false && stockNumber != null && stockNumber.length() > 1) {
				String plainStockNumber = stockNumber.replace(":", "").toLowerCase().replace(".","");
				String filter = AdvancedActivity.ContainingText.replace(" ", "").replace(":", "").toLowerCase();
				int index = plainStockNumber.indexOf(filter); 
				if (filter.equals("*") || index == 0) {
					int rssi = resultPacket.RSSI.intValue();
					String obdID = resultPacket.OBDID;
					Date timeSeen = resultPacket.TimeSeen;
					
					if (obdID.contains(":") && obdID.length() >= 8)
						SearchOBDID = obdID.substring(obdID.length() - 8); 
					else
						SearchOBDID = obdID;
										
					SearchStockNumber = stockNumber;					
					String message = SearchOBDID + "   RSSI=" + Integer.toString(rssi) + " \r\nStockNumber=" + SearchStockNumber + " \r\n" + formatDateShort(timeSeen);
					Intent intent = new Intent();
					intent.setAction("com.daltavan.scan.advanced");
					intent.putExtra("ADVANCED_ACTIVITY", message);
					mParent.sendBroadcast(intent);
				}
			}

		}
	}
	
	@Override
	public void onWebServiceResult(WebServices.ResultPackets results) {

		try {
			// A one-item result keeps its record in the map, marked as sent; a larger result
			// removes each confirmed record from the map.
			BlueToothCount.TotalPacketsBack += results.Items.length;
			
			if (results.Items.length == 1) {
				setOneDeviceTransmitted(results.Items[0]);				
				
				testOnePacketForAdvancedOutput(results.Items[0]);

				// For the SHOW List
				if (ShowIsOn) {
					if (results.Items[0].RSSI >= ShowTestRssi)
						mOldPackets.add(results.Items[0]);
					updateOldPackets();
				}
			} else {
				Date now = new Date();
				synchronized (m_sentOrSeen) {
					for (int i = 0; i < results.Items.length; i++) {
						try {
							
							if (ShowIsOn) {
								if (results.Items[i].RSSI >= ShowTestRssi)
									mOldPackets.add(results.Items[i]);
							}

							OBDSeenData obdData = m_sentOrSeen.get(results.Items[i].OBDID);

							// A result for an ID no longer in the map is only logged.
							if (obdData == null) {
								mErrorLog.ReportStatus2("onPostExecute() OBDID=" + results.Items[i].OBDID + " not found");
							
							} else {
								mErrorLog.ReportStatus2("onPostExecute() got back OBDID=" + results.Items[i].OBDID + ", VIN=" + results.Items[i].Vin + ",  Battery=" + results.Items[i].Battery + ", SysTime=" + results.Items[i].SysTime + ",  Mileage=" + results.Items[i].Mileage);

								long myTimeInSeconds;
								long gotBackTimeInSeconds;
								gotBackTimeInSeconds = results.Items[i].TimeSeen.getTime() / 1000; // Milliseconds / 1000 = Seconds
								myTimeInSeconds = obdData.TimeSeen.getTime() / 1000; // Milliseconds / 1000 = Seconds

								testOnePacketForAdvancedOutput(results.Items[i]);
								
								// only clear if they got back at least the time
								// we have, else keep it for the next send
								if (myTimeInSeconds <= gotBackTimeInSeconds) {
									obdData.TimeSent = now;
									obdData.NeedsToBeSent = false;
									obdData.ObdStatus = results.Items[i].ObdStatus;

									// remove the old one
									m_sentOrSeen.remove(obdData.OBDID);
								}
							}
						} catch (Exception exc) {
							mErrorLog.Report(exc, "OBDID=" + results.Items[i].OBDID);
						}

					}
				}
				
				updateOldPackets();
			}
		} catch (Exception exc) {
			mErrorLog.Report(exc);
		}

	}

	@Override
	public void onWebServiceResult(String login, String password) {
		// not used
	}
	
	/**
	 * Show-mode packets; entries are filled, aged out and turned into the VIN, module and
	 * stock-number broadcasts by updateOldPackets.
	 */
	public ArrayList<WebServices.ResultPacket> mOldPackets = new ArrayList<WebServices.ResultPacket>();
	/**
	 * Show entries whose TimeSeen is older than this many seconds are dropped.
	 */
	public int mSecondsOld = 3;
	
	/**
	 * Does nothing unless show mode is on; then it fills in missing VINs, drops stale entries and
	 * broadcasts three lists, each line being a value followed by its RSSI.
	 */
	private void updateOldPackets() {
		if (!ShowIsOn)
			return;
		
		// now for the show read_out
		// fill in all empty VIN fields
		try {
			int i = 0;
			for (i = mOldPackets.size()-1; i >=0; i--) {

				WebServices.ResultPacket packet = mOldPackets.get(i);
				
				if (packet.Vin == null || packet.Vin.length() <= 0) {
					// IDs are compared without their first three characters, and only earlier
					// entries in the list are searched for a VIN.
					String testOBDID = packet.OBDID.substring(3);
					for (int j = 0; j < i; j++) {
						WebServices.ResultPacket testPacket = mOldPackets.get(j);
						if (testPacket.Vin != null && testPacket.Vin.length() > 0 && testPacket.OBDID.substring(3).equals(testOBDID) ) {
							packet.Vin = testPacket.Vin;
							break;
						}
					}
				}
				
			}
			
			// remove all old ones
			
			Date checkDateTime = new Date();
			long checkTime = checkDateTime.getTime() - (mSecondsOld * 1000); 
			// Walking backward keeps the remaining indices valid as entries are removed.
			for (i= mOldPackets.size()-1; i >= 0; i--) {
				if (mOldPackets.get(i).TimeSeen.getTime() < checkTime)
					mOldPackets.remove(i);
			}
			
			ArrayList<String> VINs = new ArrayList<String>();
			synchronized (mOldPackets) {
				for (i = 0; i < mOldPackets.size(); i++) {
					if (mOldPackets.get(i).Vin.trim().length() > 0)
						if (!VINs.contains(mOldPackets.get(i).Vin))
							VINs.add(mOldPackets.get(i).Vin + ",    " + mOldPackets.get(i).RSSI);
				}
			}
			
			String[] messages = VINs.toArray( new String[0] );
			
	        // now send through Broadcast
			Intent intent = new Intent();
			intent.setAction(Constants.SHOW_ACTION.SHOW_VIN);
			intent.putExtra(Constants.SHOW_ACTION.SHOW_VIN, messages);
			mParent.sendBroadcast(intent);
			
			// Build Module list.. and send the same way
			
			ArrayList<String> obdids = new ArrayList<String>();
			synchronized (mOldPackets) {
				for (i = 0; i < mOldPackets.size(); i++) {
					if (!obdids.contains(mOldPackets.get(i).OBDID.substring(3)))
						obdids.add(mOldPackets.get(i).OBDID.substring(3) + ",    " + mOldPackets.get(i).RSSI );
				}
			}
			
			messages = obdids.toArray( new String[0] );
			
	        // now send through Broadcast
			intent = new Intent();
			intent.setAction(Constants.SHOW_ACTION.SHOW_MODULE);
			intent.putExtra(Constants.SHOW_ACTION.SHOW_MODULE, messages);
			mParent.sendBroadcast(intent);
			
			ArrayList<String> stockNumbers = new ArrayList<String>();
			synchronized (mOldPackets) {
				for (i = 0; i < mOldPackets.size(); i++) {
					if (mOldPackets.get(i).StockNumber.trim().length() > 0)
						if (!stockNumbers.contains(mOldPackets.get(i).StockNumber))
							stockNumbers.add(mOldPackets.get(i).StockNumber + ",    " + mOldPackets.get(i).RSSI);
				}
			}
			

			messages = stockNumbers.toArray( new String[0] );
			
	        // now send through Broadcast
			intent = new Intent();
			intent.setAction(Constants.SHOW_ACTION.SHOW_STOCKNUMBER);
			intent.putExtra(Constants.SHOW_ACTION.SHOW_STOCKNUMBER, messages);
			mParent.sendBroadcast(intent);
							
		} catch (Exception exc) {
			mErrorLog.Report(exc);
		}
		
	}

	/**
	 * Gives WebServices the current context; after a later CreateInstance this is the newest one.
	 */
	@Override
	public Context GetContext() {
		return mParent;
	}
}
