/*
 * Sends scanner sightings, spoof alerts and login checks to a SOAP service on background threads,
 * and hands the parsed replies to a callback. The public entry points gather their inputs, wrap
 * them in a Runnable and queue it on a SerialExecutor, which runs tasks one at a time, each on a
 * new thread. Each task calls one Invoke...WS method, which builds a ksoap2 request, posts it and
 * returns the reply text or LOST_CONNECTION. ResultPacket and ResultPackets parse location replies
 * as comma-separated key=value records, with batches split by "###". The static mRunning flag
 * gates queueing, thread start and callbacks, and mGotConnection makes handleConnection broadcast
 * only when connectivity changes; a WebServices must be constructed before use because the
 * constructor sets the shared error log and the service URL.
 */
package com.daltavan.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Month names in the service's "dd-MMM-yyyy" dates are English (Locale.US), whatever the device's
 * language.
 */
@SuppressLint("SimpleDateFormat")
public class WebServices {
	/**
	 * Static, so it is shared by every instance. EnableAllActivity and the constructor set it, and
	 * while it is false no work is queued, started or reported back.
	 */
	private static boolean mRunning = true;
	/**
	 * Static and replaced by each constructor with ErrorLog.GetInstance(). The error paths below
	 * call it without a null check, so it must be set before any work runs.
	 */
	public static ErrorLog mErrorLog = null;
	private static String
	WSDL_TARGET_NAMESPACE = "https://scanservice.example/scan";
	/**
	 * Default endpoint. The constructor replaces it with the "serviceUrl" preference when one is
	 * stored, and because it is static the most recently constructed instance's value applies to
	 * all instances.
	 */
	private static String
	URL = "https://scanservice.example/scan2/scan.asmx";
	/**
	 * Starts at -1, which is neither state, so the first handleConnection call of either kind
	 * always broadcasts.
	 */
	private static int mGotConnection = -1; // 0 means no, 1 means yes.
	public static final String LOST_CONNECTION = "LOST CONNECTION";
	
	private String mResult = "";
	/**
	 * Set once by the constructor. It receives parsed results and supplies the Context used for
	 * broadcasts.
	 */
	private WebServiceCallback mCallbackObject = null;
	
	@SuppressWarnings("unused")
	private long mCountToTrim = 0;

	/**
	 * Gives each command the SerialExecutor passes on its own new Thread. While mRunning is false
	 * the command is dropped without being started.
	 */
	protected SerialExecutor mExecutor = new SerialExecutor(new Executor() {
		@Override
		public void execute(Runnable command) {
			if (mRunning) {
				try {
					new Thread(command).start();
				}
				catch (Exception exc) {
					mErrorLog.Report (exc);
				}
			}
		}
	});
	
	/**
	 * Parses one reply record of comma-separated key=value pairs. Keys are matched
	 * case-insensitively, unknown keys are ignored, and any field whose key is missing keeps its
	 * default.
	 */
	public class ResultPacket {
		public String OBDID = "";
		public String OverallStatus = "";
		public String ObdStatus = "";
		public Date TimeSeen = null;
		public String Vin = "";
		public String StockNumber = "";
		public Double Battery = 0.0;
		public Double Fuel = 0.0;
		public Integer Mileage = 0;
		public Integer SysTime = 0;
		public Integer RunTime = 0;
		public Integer RSSI = 0;
		@SuppressWarnings("unused")
		private String mVersion = "";
		
		public ResultPacket (String result) {
			// For example "MAC=AA, Battery=12.6, Vin=.." yields OBDID "AA", Battery 12.6 and Vin
			// "". A pair whose value contains '=' splits into more than two parts and is skipped.
			// An empty value such as "rssi=" splits into one part and is also skipped.
			String []args = result.split(",");
			for (int i=0; i<args.length; i++)  {
				try { args[i] = args[i].trim();
					String[] keyValue = args[i].split("=");
					if ((keyValue == null) || (keyValue.length != 2))
						continue;
					String key = keyValue[0].trim().toLowerCase(), value=keyValue[1].trim();
					switch (key) {
					case "obdid": OBDID = value;
								  break;
					// Both "obdid" and "mac" fill OBDID, so if both appear the later pair wins.
					case "mac": OBDID = value;
								break;
					case "obdstatus": ObdStatus = value;
									  break;
					case "packetseentime": try {
											   SimpleDateFormat ft;
											   // Values containing a dash are parsed with English
											   // month abbreviations. Otherwise the slash form
											   // day/month/year is used, with the device's default
											   // locale. An unparseable value leaves TimeSeen null.
											   if (value.contains("-"))
												   ft = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
											   else
												   ft = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
											   TimeSeen = ft.parse(value); } catch (Exception exc) { }
										   break;						  
					// A VIN containing ".." is treated as absent and stored as empty.
					case "vin": if (value.contains(".."))
									Vin ="";
								else
								    Vin = value;
								break;
					case "version": mVersion = value; break;
					case "overallstatus": OverallStatus = value; break;
					case "stocknumber": StockNumber = value; break;
					// Parse failures here and in the numeric cases below are swallowed. The field
					// keeps its previous value, which is the default unless an earlier pair
					// already set it.
					case "battery": try { Battery = Double.parseDouble(value); } catch (Exception exc) { } break;
					case "fuel": try { Fuel = Double.parseDouble(value); } catch (Exception exc) { } break;
					case "mileage": try { Mileage = Integer.parseInt(value); } catch (Exception exc) { } break;
					case "rssi": try { RSSI = Integer.parseInt(value); } catch (Exception exc) { } break;
					case "systime": try { SysTime = Integer.parseInt(value); } catch (Exception exc) { } break;
					case "runtime": try { RunTime = Integer.parseInt(value); } catch (Exception exc) { } break;
					}
				} catch (Exception exc) {
					mErrorLog.Report (exc);
				}
			}
		}
		
		/**
		 * Prints OBDID under the label "MAC" and leaves out OverallStatus, StockNumber, Mileage
		 * and RSSI.
		 */
		public String toString () {
			String message = "MAC=" + OBDID + ", ObdStatus=" + ObdStatus
				 + ", TimeSeen=" + TimeSeen + ", Vin=" + Vin
				 + ", Battery=" + Battery + ", Fuel=" + Fuel 
				 + ", SysTime=" + SysTime + ", RunTime=" + RunTime;
			return message;
		}
	}
	
	public class ResultPackets {
		public ResultPacket[] Items = null;
		
		public ResultPackets (ResultPacket aPacket) {
			Items = new ResultPacket[1];
			Items[0] = aPacket;
		}
		
		/**
		 * The batch reply is split on "###", and the piece before the first marker is discarded.
		 * For example "OK###MAC=A###MAC=B" gives three pieces and two Items. A null reply, one of
		 * 5 characters or fewer, or one without "###" leaves Items null.
		 */
		public ResultPackets (String result) {
			if (result != null) {
				try {
					if (result.length() > 5) {
						String[] results;
						if (result.contains("###")) {
							 results = result.split("###");
							 Items = new ResultPacket[results.length-1];
							 for (int i=1; i<results.length; i++)
								 Items[i-1] = new ResultPacket (results[i]);
						}
					}
				} catch (Exception exc) {
					mErrorLog.Report(exc);
				}
			}
		}
		
	}

	/**
	 * Sends one sighting as UpdateLocation and returns the reply text. SSL, connect and
	 * unknown-host failures broadcast a lost connection and return LOST_CONNECTION. Other call
	 * failures return "Error occured". If building the request throws, for example on a null date,
	 * the method returns null.
	 */
	private String InvokeUpdateLocationWS (String obdID, byte[] packet, Date timeObdSeen,
			int rssi, Double latitude, Double longitude, float gpsAccuracy,
			Date timeGpsSeen, String phoneID, Double batteryLevel,
			String login, String password) {
		String resTxt = null;
		try {
			String SOAP_ACTION_UPDATE_LOCATION_ONE = "https://scanservice.example/scan/UpdateLocation";
			String WEB_METH_UPDATE_LOCATION_ONE = "UpdateLocation";
			SoapObject Request = new SoapObject (WSDL_TARGET_NAMESPACE, WEB_METH_UPDATE_LOCATION_ONE);	
			// Both dates use the same English-month "dd-MMM-yyyy HH:mm:ss" format that
			// ResultPacket accepts for dashed values.
			SimpleDateFormat ft = new SimpleDateFormat ("dd-MMM-yyyy HH:mm:ss", Locale.US);
			String formattedSeenDate = ft.format(timeObdSeen);
			String formattedGPSSeenDate = ft.format(timeGpsSeen);
			Request.addProperty(Marshaller.GetProp("MAC", obdID));
			PropertyInfo piPacket = Marshaller.GetProp("base64EncryptedPacket", packet);
			Request.addProperty(piPacket);
			Request.addProperty(Marshaller.GetProp("packetSeenTime", formattedSeenDate));
			Request.addProperty(Marshaller.GetProp("rssi", rssi));
			Request.addProperty(Marshaller.GetProp("latitude", latitude));
			Request.addProperty(Marshaller.GetProp("longitude", longitude));
			Request.addProperty(Marshaller.GetProp("gpsAccuracy", Float.valueOf(gpsAccuracy)));
			Request.addProperty(Marshaller.GetProp("gpsSeenTime", formattedGPSSeenDate));
			Request.addProperty(Marshaller.GetProp("phoneIMEI", phoneID));
			Request.addProperty(Marshaller.GetProp("phoneBattery", batteryLevel));
			Request.addProperty(Marshaller.GetProp("login", login));
			Request.addProperty(Marshaller.GetProp("password", password));
			Log.d("AutoMap","one request = " + Request.getName());
			SoapSerializationEnvelope Envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
			Envelope.setOutputSoapObject(Request);
			Log.d("AutoMap","one envelope = " +
					Envelope.enc + ":enc " +
					Envelope.encodingStyle + ":encodingStyle " +
					Envelope.env + ":env " +
					Envelope.xsi + ":xsi "
					);
			HttpTransportSE Transport = new HttpTransportSE(URL);
			try {
				// These envelope settings are applied before Transport.call because serialization
				// happens during the call. The marshals are registered again for each call because
				// every call builds a fresh envelope.
				Envelope.dotNet = true;
				Envelope.implicitTypes = true;
				Envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
				new Marshaller.MarshalDouble().register(Envelope);
				new Marshaller.MarshalFloat().register(Envelope);
				Transport.call (SOAP_ACTION_UPDATE_LOCATION_ONE, Envelope);
				// A reply that is not a SoapPrimitive throws ClassCastException, which is handled
				// by the generic catch below.
				SoapPrimitive resultsRequestSOAP = (SoapPrimitive) Envelope.getResponse();
				resTxt = resultsRequestSOAP.toString();
			} catch (SSLException exc1) {
				handleConnection (false);
				return LOST_CONNECTION;
			} catch (ConnectException exc2) {
				handleConnection (false);
				return LOST_CONNECTION;
			} catch (UnknownHostException exc3) {
				handleConnection (false);
				return LOST_CONNECTION;
			} catch (Exception exc) {
				mErrorLog.Report (exc);
				resTxt = "Error occured";
			}
		} catch (Exception exc) {
			mErrorLog.Report (exc);
		}
		// Reached after a success and after non-network failures alike, so both outcomes mark the
		// connection as up.
		handleConnection (true);
		return resTxt;
	}
	
	/**
	 * Broadcasts only on a change of state. For example, the calls true, true, false broadcast on
	 * the first and third calls only. The state is stored even when mRunning is false and nothing
	 * is sent, so that change is never broadcast later. Failures during the broadcast are
	 * swallowed.
	 */
	private void handleConnection (boolean gotConnection) {
		if (gotConnection) {
			if (mGotConnection == 1)
				return;
			mGotConnection = 1;
		} else {
			if (mGotConnection == 0)
				return;
			mGotConnection = 0;
		}
		try {
			Intent broadcastMessage = new Intent();
			broadcastMessage.setAction("com.daltavan.scan.main");
			if (gotConnection)
				broadcastMessage.putExtra("MAIN_RESULT", "");
			else
				broadcastMessage.putExtra("MAIN_RESULT", LOST_CONNECTION); 
			   if (mRunning) {
			        mCallbackObject.GetContext().sendBroadcast (broadcastMessage);
			   }
		} catch (Exception exc) {
		}
	}

	/**
	 * Same request, transport and error pattern as InvokeUpdateLocationWS. The threat is sent as
	 * its toString() text, and failures outside the call also return "Error occurred".
	 */
	private String InvokeReportSpoofWS (String login, String password, String phoneIMEI, String phoneNumber, GPSSpoofTester.THREATLEVEL threat) {
		String resultReturn = "";
		try {
			String SOAP_ACTION_REPORT_SPOOF = "https://scanservice.example/scan/ReportSpoof";
			String WEB_METH_REPORT_SPOOF = "ReportSpoof";
			SoapObject Request = new SoapObject(WSDL_TARGET_NAMESPACE, WEB_METH_REPORT_SPOOF);
			String threatStr = threat.toString();
			Request.addProperty(Marshaller.GetProp("login", login));
			Request.addProperty(Marshaller.GetProp("password", password));
			Request.addProperty(Marshaller.GetProp("phoneIMEI", phoneIMEI));
			Request.addProperty(Marshaller.GetProp("phoneNumber", phoneNumber));
			Request.addProperty(Marshaller.GetProp("threat", threatStr));
			SoapSerializationEnvelope Envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			Envelope.setOutputSoapObject(Request);
			HttpTransportSE Transport = new HttpTransportSE (URL);
			try {
				Envelope.dotNet = true;
				Envelope.implicitTypes = true;
				Envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
				new Marshaller.MarshalDouble().register(Envelope);
				new Marshaller.MarshalFloat().register(Envelope);
				Transport.call(SOAP_ACTION_REPORT_SPOOF, Envelope);
				SoapPrimitive response = (SoapPrimitive) Envelope.getResponse();
				resultReturn = response.toString();
			} catch (SSLException exc1) {
				handleConnection (false);
				return LOST_CONNECTION;
			} catch (ConnectException exc2) {
				handleConnection (false);
				return LOST_CONNECTION;
			} catch (UnknownHostException exc3) {
				handleConnection (false);
				return LOST_CONNECTION;
			} catch (Exception exc) {
				mErrorLog.Report (exc);
				resultReturn = "Error occurred";
			}			
		} catch (Exception exc) {
			mErrorLog.Report(exc);
			resultReturn = "Error occurred";
		}
		handleConnection (true);
		return resultReturn;
	}
	
	/**
	 * Sends the credentials, device identifiers and app version to VerifyLogin. ThreadVerifyLogin
	 * interprets the returned text.
	 */
	private String InvokeVerifyLoginWS (String login, String password, String phoneIMEI, String phoneNumber, String version) {
		String resultReturn = "";
		try {
			String SOAP_ACTION_VERIFY_LOGIN = "https://scanservice.example/scan/VerifyLogin";
			String WEB_METH_VERIFY_LOGIN = "VerifyLogin";
			SoapObject Request = new SoapObject(WSDL_TARGET_NAMESPACE, WEB_METH_VERIFY_LOGIN);
			Request.addProperty(Marshaller.GetProp("login", login));
			Request.addProperty(Marshaller.GetProp("password", password));
			Request.addProperty(Marshaller.GetProp("phoneIMEI", phoneIMEI));
			Request.addProperty(Marshaller.GetProp("phoneNumber", phoneNumber));
			Request.addProperty(Marshaller.GetProp("scannerAppVersion", version));
			Log.d("AutoMap","verify login = " + Request.getName());
			SoapSerializationEnvelope Envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			Envelope.setOutputSoapObject(Request);
			HttpTransportSE Transport = new HttpTransportSE (URL);
			try {
				Envelope.dotNet = true;
				Envelope.implicitTypes = true;
				Envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
				new Marshaller.MarshalDouble().register(Envelope);
				new Marshaller.MarshalFloat().register(Envelope);
				Transport.call(SOAP_ACTION_VERIFY_LOGIN, Envelope);
				SoapPrimitive response = (SoapPrimitive) Envelope.getResponse();
				resultReturn = response.toString();
			} catch (SSLException exc1) {
				handleConnection (false);
				return LOST_CONNECTION;
			} catch (ConnectException exc2) {
				handleConnection (false);
				return LOST_CONNECTION;
			} catch (UnknownHostException exc3) {
				handleConnection (false);
				return LOST_CONNECTION;
			} catch (Exception exc) {
				mErrorLog.Report (exc);
				resultReturn = "Error occurred";
			}			
		} catch (Exception exc) {
			mErrorLog.Report(exc);
			resultReturn = "Error occurred";
		}
		handleConnection (true);
		return resultReturn;
	}

	/**
	 * Batch form of InvokeUpdateLocationWS. The eight arrays run in parallel, so index i of each
	 * describes the same sighting. The phone ID, battery level and credentials are sent once for
	 * the whole batch.
	 */
	private String InvokeUpdateLocationsWS (
			String[] obdIDs,
			byte[][] packets,
			Date[] timeObdSeens,
			int[] rssis,
			Double[] latitudes,
			Double[] longitudes,
			float[] gpsAccuracies,
			Date[] timeGpsSeens,
			String phoneID,
			Double batteryLevel,
			String login,
			String password
		) {
		String resultReturn = "";
		try {
			String SOAP_ACTION_UPDATE_LOCATIONS = "https://scanservice.example/scan/UpdateLocations";
			String WEB_METH_UPDATE_LOCATIONS = "UpdateLocations";
			SoapObject Request = new SoapObject(WSDL_TARGET_NAMESPACE, WEB_METH_UPDATE_LOCATIONS);
			Request.addProperty(Marshaller.GetProp("MACs", obdIDs));
			Request.addProperty (Marshaller.GetProp("base64EncryptedPackets", packets));
			Request.addProperty(Marshaller.GetProp("packetSeenTimes", timeObdSeens));
			Request.addProperty(Marshaller.GetProp("rssis", rssis));
			Request.addProperty (Marshaller.GetProp("latitudes", latitudes));
			Request.addProperty(Marshaller.GetProp("longitudes", longitudes));
			Request.addProperty(Marshaller.GetProp("gpsAccuracies", gpsAccuracies));
			Request.addProperty(Marshaller.GetProp("gpsSeenTimes", timeGpsSeens));
			Request.addProperty(Marshaller.GetProp("phoneIMEI", phoneID));
			Request.addProperty(Marshaller.GetProp("phoneBattery", batteryLevel));
			Request.addProperty(Marshaller.GetProp("login", login));
			Request.addProperty(Marshaller.GetProp("password", password));
	        Log.d("AutoMap","many request = " + Request.getName());
			SoapSerializationEnvelope Envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			Envelope.setOutputSoapObject(Request);
			HttpTransportSE Transport = new HttpTransportSE (URL);
			try {
				Envelope.dotNet = true;
				Envelope.implicitTypes = true;
				Envelope.encodingStyle = "http://www.w3.org/2001/XMLSchema";
				new Marshaller.MarshalDouble().register(Envelope);
				new Marshaller.MarshalFloat().register(Envelope);
				Transport.call(SOAP_ACTION_UPDATE_LOCATIONS, Envelope);
				SoapPrimitive response = (SoapPrimitive) Envelope.getResponse();
				resultReturn = response.toString();
			} catch (SSLException exc1) {
				handleConnection (false);
				return LOST_CONNECTION;
			} catch (ConnectException exc2) {
				handleConnection (false);
				return LOST_CONNECTION;
			} catch (UnknownHostException exc3) {
				handleConnection (false);
				return LOST_CONNECTION;
			} catch (Exception exc) {
				mErrorLog.Report (exc);
				resultReturn = "Error occurred";
			}			
		} catch (Exception exc) {
			mErrorLog.Report(exc);
			resultReturn = "Error occurred";
		}
		handleConnection (true);
		return resultReturn;
	}

	/**
	 * The ResultPackets overload carries location replies. The (callerId, results) overload
	 * carries login outcomes, where callerId is the login on success or LOST_CONNECTION or "ERROR"
	 * on failure. GetContext supplies the Context for broadcasts.
	 */
	public static interface WebServiceCallback {
		void onWebServiceResult (ResultPackets results);
		void onWebServiceResult (String callerId, String results);
		Context GetContext ();
	}

	/**
	 * Also resets mRunning to true, so constructing an instance re-enables work after
	 * EnableAllActivity(false).
	 */
	public WebServices (WebServiceCallback callbackObject) {
		mErrorLog = ErrorLog.GetInstance();
		mCallbackObject = callbackObject;
		URL = callbackObject.GetContext().getSharedPreferences("AutoMap", Context.MODE_PRIVATE).getString("serviceUrl", URL);
		mRunning = true;
	}
	
	public static void EnableAllActivity (boolean enable) {
		mRunning = enable;
	}

	/**
	 * The battery level is read here on the caller's thread, so the value sent is the one at queue
	 * time, not at send time.
	 */
	public void PublishData (final OBDSender.OBDSeenData data) {
		if (mRunning) {
			MasterControlService service =  MasterControlService.GetInstance();
			double batteryLevel = service.BatteryLevel;
			ThreadOneCallWS runnable = new ThreadOneCallWS (data, batteryLevel);
			mExecutor.execute(runnable);
		}
	}
	
	public void PublishData (final OBDSender.OBDSeenData[] data) {
		if (mRunning) {
			MasterControlService service = MasterControlService.GetInstance();
			double batteryLevel = service.BatteryLevel;
			ThreadManyCallWS runnable = new ThreadManyCallWS (data, batteryLevel);
			mExecutor.execute(runnable);
		}
	}
	
	/**
	 * Skips the report unless both stored credentials have at least two non-blank characters. Any
	 * telephony failure, such as a missing permission, leaves the IMEI and phone number empty and
	 * the report still goes out.
	 */
	public void ReportSpoof (final GPSSpoofTester.THREATLEVEL threat) {
		if (mRunning) {
			MasterControlService backGroundService = MasterControlService.GetInstance();
			SharedPreferences preferences = backGroundService.getSharedPreferences("AutoMap", 
			Context.MODE_PRIVATE);
			String login = preferences.getString("loginToSet", "");
			String password = preferences.getString("passwordToSet", "");
			if ((login == null) || (login.trim().length() <= 1) ||
			(password == null) || (password.trim().length() <= 1))
				return;            
			String phoneIMEI = "";
			String phoneNumber = "";
			   try {
				   TelephonyManager telephonyManager = (TelephonyManager) backGroundService.getSystemService(Context.TELEPHONY_SERVICE);
				   phoneIMEI = telephonyManager.getDeviceId();
				   phoneNumber = telephonyManager.getLine1Number();
			   } catch (Exception exc) {}
			   ThreadReportSpoof runnable = new ThreadReportSpoof (login, password, phoneIMEI, phoneNumber, threat);
			   mExecutor.execute(runnable);
		}
	}
	
	/**
	 * Uses the service's application Context for the preference and telephony lookups.
	 */
	public void VerifyLogin () {
		MasterControlService backGroundService = MasterControlService.GetInstance();
		VerifyLogin (backGroundService.getApplicationContext());
	}
	
	/**
	 * Uses the same credential check as ReportSpoof. The version is read inside the telephony try,
	 * so a telephony failure also leaves the version empty.
	 */
	public void VerifyLogin (Context context) {
		if (mRunning) {
			SharedPreferences preferences = context.getSharedPreferences("AutoMap", 
					Context.MODE_PRIVATE);
			String login = preferences.getString("loginToSet", "");
			String password = preferences.getString("passwordToSet", "");
					if ((login == null) || (login.trim().length() <= 1) ||
						(password == null) || (password.trim().length() <= 1))
						return;            
					String phoneIMEI = "";
					String phoneNumber = "";
					String version = "";
					try {
						TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						phoneIMEI = telephonyManager.getDeviceId();
						phoneNumber = telephonyManager.getLine1Number();
						version = preferences.getString ("versionRunning", "");
					} catch (Exception exc) {}
					
			ThreadVerifyLogin runnable = new ThreadVerifyLogin (login, password, phoneIMEI, phoneNumber, version);
			mExecutor.execute(runnable);
		}
	}

	/**
	 * Queues tasks and starts them one at a time in submission order. Each queued wrapper starts
	 * the next task in its finally block, so a task that throws does not stall the queue. Both
	 * methods are synchronized because execute runs on caller threads while scheduleNext runs on
	 * worker threads.
	 */
	public class SerialExecutor implements Executor {

		final Queue tasks = new ArrayDeque();
		final Executor executor;
		Runnable active;

		SerialExecutor(Executor _executor) {
			executor = _executor;
		}

		public synchronized void execute(final Runnable r) {
			try {
				tasks.offer(new Runnable() {
				public void run() {
					try {
						r.run();
					} finally {
						scheduleNext();
					}
				}
			});
			// Starts a task only when none is active. Otherwise the running task's finally block
			// picks up the new one.
			if (active == null) {
				scheduleNext();
			}
			} catch (Exception exc) {
				mErrorLog.Report(exc);
			}
		}

		protected synchronized void scheduleNext() {
			// On an empty queue poll returns null, leaving active null, so the next execute call
			// starts at once.
			if ((active = (Runnable) tasks.poll()) != null) {
			executor.execute(active);
			}
		}
	}

	/**
	 * Sends one sighting and reports the parsed reply back through the callback.
	 */
	protected class ThreadOneCallWS implements Runnable {
		private OBDSender.OBDSeenData mData;
		private ResultPacket mResultPacket = null;
		private double mBatteryLevel = 0.0;

		public ThreadOneCallWS (OBDSender.OBDSeenData data, double batteryLevel) {
			mBatteryLevel = batteryLevel;
			mData = data;
		}
	    
		@Override
		public void run() {
			try {
				if (!mRunning)
					return;
				// A null SeenLocation or TimeSeen throws here. The catch below handles it, and
				// mResultPacket stays null, so no callback is made.
				OBDSender.OBDSeenData dataToSend = mData;
				Log.d("AutoMap_Log", 
					"ThreadOneCallWS:WebService.invokeUpdateLocationWS(" + dataToSend.OBDID + ") lat,lng=" + 
					dataToSend.SeenLocation.getLatitude() + "," + dataToSend.SeenLocation.getLongitude());
				mErrorLog.ReportStatus2("ThreadOneCallWS:OBDID=" + dataToSend.OBDID + ", dataToSend.TimeSeen=" + dataToSend.TimeSeen.toString());
				String resultStr = InvokeUpdateLocationWS (dataToSend.OBDID, dataToSend.EncryptedPacket, dataToSend.TimeSeen,
					dataToSend.Rssi, dataToSend.SeenLocation.getLatitude(), dataToSend.SeenLocation.getLongitude(),
					dataToSend.SeenLocation.getAccuracy(), new Date (dataToSend.SeenLocation.getTime()), 
					dataToSend.PhoneID, mBatteryLevel, dataToSend.Login, dataToSend.Password);
				mResultPacket = new ResultPacket(resultStr);
			} catch (Exception exc) {
				mErrorLog.Report(exc);
			}
			try {
				// LOST_CONNECTION and "Error occured" contain no key=value pairs, so they parse to
				// an empty OBDID and produce no callback. mRunning is checked again because the
				// network call may have taken a long time.
				if ((mCallbackObject != null) && (mResultPacket != null) && (mResultPacket.OBDID != null) && (mResultPacket.OBDID.length() > 0)){
					ResultPackets results = new ResultPackets (mResultPacket);
					if (!mRunning)
						return;
					mCallbackObject.onWebServiceResult(results);
				}
				Log.d("AutoMap_Result", "ThreadOneCallWS Packet: " + mResultPacket.toString());
			} catch (Exception exc) {
				mErrorLog.Report(exc);
				Log.e("AutoMap_Log", exc.toString());
			}
	    }

	}
	
	/**
	 * Sends a batch of sightings in a single call and reports the parsed packets back.
	 */
	protected class ThreadManyCallWS implements Runnable {
		private OBDSender.OBDSeenData[] mData;
		private ResultPackets mResultPackets = null;
		private Double mBatteryLevel = 0.0;
		
		public ThreadManyCallWS (OBDSender.OBDSeenData[] data, double batteryLevel) {
			mData = data;
			mBatteryLevel = batteryLevel;
		}
		
		public void run() {
		    if (!mRunning)
		        return;
			// The phone ID and credentials come from the last element, because each loop pass
			// overwrites them. An empty batch sends empty arrays with blank credentials.
			String phoneID = "", login = "", password = "";
			try {
				int numberOfOBDs = mData.length;
				String [] obdIDs = new String[numberOfOBDs];
				byte [][] encryptedPackets = new byte[numberOfOBDs][];
				Date[] dateTimes = new Date[numberOfOBDs];
				int [] rssis = new int[numberOfOBDs];
				OBDSender.OBDSeenData dataToSend = null;
				Log.d("AutoMap_Log", "ThreadManyCallWS:WebService.invokeUpdateLocationWS(size=" + numberOfOBDs + ")");
				mErrorLog.ReportStatus2("ThreadManyCallWS: numberOfOBDs=" + numberOfOBDs);
				Double [] latitudes = new Double[numberOfOBDs];
				Double [] longitudes = new Double[numberOfOBDs];
				float [] accuracies = new float[numberOfOBDs];
				Date[] gpsSeenTimes = new Date[numberOfOBDs];
				for (int i=0; i<numberOfOBDs; i++) {
					dataToSend = mData[i];
					obdIDs [i] = dataToSend.OBDID;
					encryptedPackets [i] = dataToSend.EncryptedPacket;
					dateTimes [i] = dataToSend.TimeSeen;
					rssis [i] = dataToSend.Rssi;
					latitudes [i] = dataToSend.SeenLocation.getLatitude();
					longitudes [i] = dataToSend.SeenLocation.getLongitude();
					accuracies [i] = dataToSend.SeenLocation.getAccuracy();	
					gpsSeenTimes [i] = new Date (dataToSend.SeenLocation.getTime());
					phoneID = dataToSend.PhoneID;
					login = dataToSend.Login;
					password = dataToSend.Password;
				}	
				String resultStr = WebServices.this.InvokeUpdateLocationsWS
				(
					obdIDs, encryptedPackets, dateTimes, rssis, 
					latitudes, longitudes, accuracies, gpsSeenTimes,
					phoneID, mBatteryLevel, login, password
				);			
				// Only replies that yield at least one packet reach the callback. LOST_CONNECTION
				// contains no "###", so it leaves Items null.
				mResultPackets = new ResultPackets(resultStr);
			} catch (Exception exc) {
				mErrorLog.Report(exc);
			}
			try {
				if ((mResultPackets != null) && (mResultPackets.Items != null)
						&& (mResultPackets.Items.length > 0)) {
					if (mCallbackObject != null) {
		                if (!mRunning)
		                    return;
						mCallbackObject.onWebServiceResult(mResultPackets);
					}
					Log.d("AutoMap_Result", "Many Packets: " + mResultPackets.toString());
				}
			} catch (Exception exc) {
				mErrorLog.Report(exc);
				Log.e("AutoMap_Log", exc.toString());
			}
	    }
	}
	
	/**
	 * Sends the spoof report without waiting on its result. The reply text is discarded.
	 */
	protected class ThreadReportSpoof implements Runnable {
		private String mLogin;
		private String mPassword;
		private String mPhoneIMEI;
		private String mPhoneNumber;
		GPSSpoofTester.THREATLEVEL mThreat;
		
		public ThreadReportSpoof (String login, String password, String phoneIMEI, String phoneNumber, GPSSpoofTester.THREATLEVEL threat) {
			mLogin = login;
			mPassword = password;
			mPhoneIMEI = phoneIMEI;
			mPhoneNumber = phoneNumber;
			mThreat = threat;			 
		}

		public void run() {
            if (!mRunning)
                return;
			try {
				InvokeReportSpoofWS (mLogin, mPassword, mPhoneIMEI, mPhoneNumber, mThreat);
			} catch (Exception exc) {
				mErrorLog.Report(exc);
			}
	    }	
	}
	
	/**
	 * Checks the stored login with the service and reports the outcome through the callback.
	 */
	protected class ThreadVerifyLogin implements Runnable {
		private String mLogin, mPassword, mPhoneIMEI, mPhoneNumber, mVersion;
		
		public ThreadVerifyLogin (String login, String password, String phoneIMEI, String phoneNumber, String version) {
			mLogin = login;
			mPassword = password;
			mPhoneIMEI = phoneIMEI;
			mPhoneNumber = phoneNumber;
			mVersion = version;			 
		}
		
		public void run() {
			if (!mRunning)
				return;
			String resultStr = "";
			try {
				resultStr = InvokeVerifyLoginWS (mLogin, mPassword, mPhoneIMEI, mPhoneNumber, mVersion);
				// Checked again after the network call so that no result is reported once activity
				// has been disabled.
				if (!mRunning)
				   return;
			} catch (Exception exc) {
				mErrorLog.Report(exc);
			}
			try {
				if ((mCallbackObject != null) && (mRunning)) {
					Looper.prepare(); // lets the callback create handlers on this worker thread
												// For example, a reply of
												// "Success,password=abc,role=x" contains "success",
												// so the text between "password=" and the next
												// comma, "abc", becomes the password passed back.
												// Without "password=" the original password is
												// passed back.
												String passwordKey = "password=";
					if (resultStr.toLowerCase().contains("success")) {
						int index = resultStr.toLowerCase().indexOf(passwordKey);
						if (index >= 0) {
							String afterKey = resultStr.substring(index+passwordKey.length());
							index = afterKey.indexOf(",");
							if (index >= 0)
								mPassword = afterKey.substring (0, index);
							else
								mPassword = afterKey;
						}
						mCallbackObject.onWebServiceResult(mLogin, mPassword);
					}
					else {
						// Any reply without "success", including "Error occurred", is reported as
						// "ERROR" unless it contains the exact text LOST_CONNECTION.
						if (resultStr.contains (LOST_CONNECTION))
							mCallbackObject.onWebServiceResult(LOST_CONNECTION, resultStr);
						else
							mCallbackObject.onWebServiceResult("ERROR", resultStr);
					}
				}
			} catch (Exception exc) {
				mErrorLog.Report(exc);
				Log.e("AutoMap_Log", exc.toString());
			}
		}
	}            	

}
