/*
 * Runs Bluetooth LE scanning in repeating cycles on the main-thread handler and passes each
 * advertisement it hears to PacketReceiver. Start() picks the legacy adapter scan below API 21 or
 * a low-latency BluetoothLeScanner scan from API 21 up, then posts mStopRunnable five seconds
 * later. mStopRunnable compares how far OBDSender.BlueToothCount.TotalOBDSeen has grown. With
 * three or more new packets it keeps the scan running; with fewer it sets mDelayStopTime and calls
 * Stop(), which posts mStartRunnable to begin the next cycle. The scan callbacks count packets
 * that PacketReceiver accepts, and checkForShowCount broadcasts count summaries. Destroy() sets
 * the static mDestroyed flag, which halts every later step.
 */
package com.daltavan.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

/**
 * Singleton that cycles BLE scanning on the main looper: Start() scans, mStopRunnable checks
 * progress every 5 seconds, Stop() halts the scan and posts mStartRunnable after mDelayStopTime.
 * Scanning is only set up on KitKat (API 19) or later.
 */
@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class Bluetooth
{
	/**
	 * Shared by every catch block below; assigned in the constructor before anything else can
	 * fail.
	 */
	static ErrorLog mErrorLog = null;
	/**
	 * Static, so it survives across instances; IsRunning() on it gates scanning, and its
	 * sendBroadcast carries UI updates.
	 */
	private static MasterControlService mParent = null;
	private static CatchBeaconKitKat mCatchBeaconKitKat = null;
	private static Bluetooth mInstance = null;
	/**
	 * Static; once true, Start returns at once, both runnables do nothing and Stop only stops the
	 * scan without posting another start.
	 */
	public static boolean mDestroyed = false;

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Bound to the main looper, so the posted runnables, and the scan restarts they trigger, run
	 * on the main thread; handleMessage is empty because only runnables are posted here.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
		}
	};

	private PacketReceiver mPacketReceiver = null;
	
	
	// Lollipop support ------------------------------------
	protected ScanSettings				mBleScanSettings = null;
	private BluetoothLeScanner			mLeScanner = null;
	
	
	private CatchBeaconLollipop			mCatchBeaconLollipop = null;
	/**
	 * Milliseconds between Stop() and the next Start(); mStopRunnable sets it to 100, 500 or 2500
	 * depending on recent traffic.
	 */
	private int							mDelayStopTime = 100;
	
	private Bluetooth(MasterControlService _parent)
	{
		// Assigned before the rest of construction, so GetInstance sees the instance even if
		// construction later throws.
		mInstance = this;
		mErrorLog = ErrorLog.GetInstance();
		try
		{
			mParent = _parent;
			mPacketReceiver = PacketReceiver.CreateInstance(_parent);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			{
				BluetoothManager bluetoothManager = (BluetoothManager) mParent.getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
				// When the adapter is off, the main screen is asked by broadcast to prompt the
				// user; construction still goes on and Start() is still called.
				if (!mBluetoothAdapter.isEnabled())
				{
					Intent broadcastIntent = new Intent("com.daltavan.scan.main");
					broadcastIntent.putExtra(Constants.ACTION.BLUETOOTH_CHANGE, Constants.ACTION.PHONE_BLUETOOTH_NEED_ON);
					_parent.sendBroadcast(broadcastIntent);
				}

				// Resets the since-restart totals that checkForShowCount uses for its running
				// average.
				OBDSender.BlueToothCount.TotalSeenSinceRestart = 0L;
				OBDSender.BlueToothCount.StartTime = new Date();

				Start();
			}
		}
		catch (Exception exc)
		{
			mErrorLog.Report(exc);
		}
	}

	/**
	 * Only the first call builds the scanner; later calls ignore their argument and return the
	 * existing instance, so use Start(MasterControlService) to switch parents.
	 */
	public static Bluetooth GetInstance(MasterControlService _parent)
	{
		if (mInstance == null)
		{
			mInstance = new Bluetooth(_parent);
		}
		return mInstance;
	}

	public void Destroy()
	{
		Log.d("AutoMapDD", "Bluetooth.Destroy()");

		// Set before the callbacks are removed and Stop() is called, so Stop() returns after
		// halting the scan instead of posting mStartRunnable again.
		mDestroyed = true;
		// A restarted service gets a new scanner instead of this destroyed one.
		mInstance = null;

		if (mPacketReceiver != null)
		{
			mPacketReceiver.Destroy();

		}

		if (mHandler != null)
		{
			try
			{
				Log.d("AutoMapDD", "Bluetooth.stopLesson");
				mHandler.removeCallbacks(mStartRunnable);
				mHandler.removeCallbacks(mStopRunnable);
				// A null token removes every callback and message still queued on this handler,
				// not only the two runnables.
				mHandler.removeCallbacksAndMessages(null);
			}
			catch (Exception exc)
			{
			}
		}

		Stop();

	}

	private boolean useLollipop()
	{
		// True from API 21 up; that selects the BluetoothLeScanner path in Start and Stop.
		boolean retVal = false;
		try
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			{
				retVal = true;
			}
		}
		catch (Exception exc)
		{
			mErrorLog.Report(exc);
		}
		return retVal;
	}

	public void Start(MasterControlService _parent)
	{

		// The question is are we restarting the same service or a new service?
		// If we have a new parent service we need to destroy the old one first.

		if ((mParent != null) && (mParent != _parent))
		{
			Log.e("AutoMapSS", "Bluetooth.Start()   PARENT CHANGED,  Destroying old parent");
			// The old parent is shut down while mParent still points to it, before the new one
			// replaces it.
			mParent.onDestroy();
		}

		mParent = _parent;
		// The receiver is revived before Start() so that incoming packets have somewhere to go.
		mPacketReceiver.Revive();
		Start();
	}

	// Called from here to continue scanning
	public void Start()
	{
		try
		{
			mErrorLog.ReportStatusForceSimple("Bluetooth:Start(), parentRunning=" + mParent.IsRunning());
			// Checked before the parent check, so a destroyed scanner never restarts, even under a
			// running parent.
			if (mDestroyed)
			{
				Log.d("AutoMapDD", "Bluetooth.Start exitting already destroyed");
				return;
			}

			if (!mParent.IsRunning())
			{
				Log.d("AutoMapDD", "Bluetooth.Start exitting parent not running");
				return;
			}

			Log.d("AutoMapDD", "Bluetooth.Start");

			if (useLollipop() == false)
			{
				if (mCatchBeaconKitKat == null)
				{
					mCatchBeaconKitKat = new CatchBeaconKitKat();
				}
				// Below API 21 the single shared KitKat callback is reused on every cycle.
				mBluetoothAdapter.startLeScan(mCatchBeaconKitKat);
			}
			else
			{
				if (mLeScanner == null)
				{
					mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

				}

				if (mBleScanSettings == null)
					mBleScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

				if (mCatchBeaconLollipop == null)
				{
					mCatchBeaconLollipop = new CatchBeaconLollipop();
				}

				// Restart the scan from scratch on every cycle
				mLeScanner.stopScan(mCatchBeaconLollipop);

				// A null filter list reports every advertisement nearby; filtering happens in the
				// callback and in PacketReceiver.
				mLeScanner.startScan(null, mBleScanSettings, mCatchBeaconLollipop);
			}
		}
		catch (Exception exc)
		{
			mErrorLog.Report(exc);
		}

		try
		{
			if (mDestroyed == false)
			{
				// Each Start queues exactly one check five seconds later, even when starting the
				// scan threw.
				mHandler.postDelayed(mStopRunnable, 5000);
			}
		}
		catch (Exception exc)
		{
			mErrorLog.Report(exc);
		}

	}

	// Stops scanning and, while the parent is running, schedules the next start
	public void Stop()
	{
		try
		{
			mErrorLog.ReportStatusForceSimple("Bluetooth:Stop() mDestroyed=" + mDestroyed);
			Log.d("AutoMapDD", "Bluetooth.Stop()  mDestroyed=" + mDestroyed);

			if (useLollipop() == false)
			{
				// Stop scanning...
				if (mCatchBeaconKitKat != null)
					mBluetoothAdapter.stopLeScan(mCatchBeaconKitKat);
			}
			else
			{
				if (mCatchBeaconLollipop != null)
				{
					if (mLeScanner != null)
					{
						mLeScanner.stopScan(mCatchBeaconLollipop);
					}
				}
			}

			if (mDestroyed == true)
			{
				// After Destroy() nothing is rescheduled; the scan simply stays stopped.
				return;
			}
		}
		catch (Exception exc)
		{
			mErrorLog.Report(exc);
		}

		try
		{
			// With the parent stopped, no restart is queued, so cycling ends until Start is called
			// again from outside.
			if (mParent.IsRunning() == false)
			{
				Log.e("AutoMap", "Bluetooth.Stop() mParent is NOT running");
			}
			else 
			{
				if (mDestroyed == false)
				{
					mHandler.postDelayed(mStartRunnable, mDelayStopTime);
				}
			}
		}
		catch (Exception exc)
		{
			mErrorLog.Report(exc);
		}

	}

	/**
	 * These three statics feed only the timing log lines in the scan callbacks.
	 */
	static Date lastDate = new Date();
	static Date firstDate = new Date();
	static int totalModuleReads = 0;

	// Runs every 5 seconds while scanning. If few packets were counted since the
	// last run, the scan is stopped and restarted after a delay that depends on
	// how many were seen.
	private Runnable mStopRunnable = new Runnable()
	{
		@Override
		public void run()
		{

			try
			{
				if (mDestroyed == true)
					return;

				// Number of packets counted since the previous run
				long deltaCount = OBDSender.BlueToothCount.TotalOBDSeen - mLastSeenAtStopRunnable;
				// The baseline moves on every run, so each check sees only the last five seconds.
				// Example: TotalOBDSeen 41 with baseline 40 gives deltaCount 1, a 500 ms delay and
				// then Stop().
				mLastSeenAtStopRunnable = OBDSender.BlueToothCount.TotalOBDSeen;

				Log.d("AutoMapDD", "Bluetooth.mStopRunnable() deltaCount=" + deltaCount);
				// With three or more packets the scan is left running and the check repeats;
				// Stop() is not called.
				if (deltaCount >= 3)
				{
					if (mDestroyed == false)
					{
						mHandler.postDelayed(mStopRunnable, 5000);
					}
				}
				else
				{
					switch ((int) deltaCount)
					{
						case 0:
							// Silence for a whole interval also triggers a login check with the
							// web services.
							mDelayStopTime = 2500;		// long delay before the next scan
							// We have not seen any advertisement packets in last 5 seconds,
							// We may not be logged in any more, let's check with web services now if we are still logged in.
							WebServices ws = new WebServices(mParent);
							ws.VerifyLogin();
							break;
						case 1:
							mDelayStopTime = 500;		// .5 second delay
							break;
						case 2:
							mDelayStopTime = 100;		// .1 sec delay
							break;
						case 3:
							mDelayStopTime = 100;
							break;
						default:
					}
				
					// Stop() posts mStartRunnable after the mDelayStopTime chosen above, which
					// closes the cycle.
					Stop();
				}

			}
			catch (Exception exc)
			{
				mErrorLog.Report(exc);
			}

		}
	};

	static ScanResult mOldResult = null;

	/**
	 * TotalOBDSeen value at the previous mStopRunnable run; static, so it persists across
	 * instances.
	 */
	private static long mLastSeenAtStopRunnable = 0L;

	/**
	 * Posted by Stop(); checks mDestroyed again, because Destroy() may have run between posting
	 * and execution.
	 */
	private Runnable mStartRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			try
			{
				Log.d("AutoMapDD", "Bluetooth.mStartRunnable,  mDestroyed=" + mDestroyed);

				if (mDestroyed == false)
					Start();
			}
			catch (Exception exc)
			{
				mErrorLog.Report(exc);
				
			}

		}
	};

	/**
	 * Legacy callback: every advertisement is timed, logged and passed with its raw record bytes
	 * to PacketReceiver.
	 */
	protected class CatchBeaconKitKat implements BluetoothAdapter.LeScanCallback
	{

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			try
			{
				checkForShowCount();
				Date currDate = new Date();
				long deltaTime = currDate.getTime() - lastDate.getTime();
				Double doubleTime = new Double(deltaTime);
				doubleTime = doubleTime / 1000.0;
				totalModuleReads++;
				deltaTime = currDate.getTime() - firstDate.getTime();
				Double avgTime = new Double(deltaTime);
				avgTime = avgTime / totalModuleReads;
				avgTime = avgTime / 1000.0;

				Log.d("AutoMapSS", "onLeScan() timeSinceLastRead=" + doubleTime.toString() + " secs, avgTime=" + avgTime.toString());

				lastDate = currDate;

				synchronized (this)
				{
					// Only packets that PacketReceiver accepts raise TotalOBDSeen, the count
					// mStopRunnable and checkForShowCount watch.
					if (mPacketReceiver.GotBluetoothScan(device.getAddress(), rssi, scanRecord) == true)
					{
						OBDSender.BlueToothCount.TotalOBDSeen++;
					}
				}
			}
			catch (Exception exc)
			{
				mErrorLog.Report(exc);
			}
		}
	}

	/**
	 * Returns true when a result matches the previous one in both the first manufacturer-data
	 * entry, byte for byte, and the RSSI. The very first result returns false. Example: same bytes
	 * but RSSI -60 after -62 counts as new.
	 */
	private boolean isRedundant(ScanResult _newResult)
	{

		boolean retVal = false;
		try
		{
			if (mOldResult == null)
			{
				mOldResult = _newResult;
			}
			else

			{

				boolean same = true;
				if (	(_newResult.getScanRecord() == null) || 	(_newResult.getScanRecord().getManufacturerSpecificData() == null) || 			 
							(mOldResult.getScanRecord() == null) || 	(mOldResult.getScanRecord().getManufacturerSpecificData() == null))
				{
					// A missing record or missing manufacturer data on either side always counts
					// as different.
					same = false;
				}
				
				else
				{

				byte[] newBytes = _newResult.getScanRecord().getManufacturerSpecificData().valueAt(0);
				byte[] oldBytes = mOldResult.getScanRecord().getManufacturerSpecificData().valueAt(0);

				if ((newBytes == null) || (oldBytes == null))
				{
					same = false;
				}
				else
				{
					int newLen = newBytes.length;
					int oldLen = oldBytes.length;
					if (newLen == oldLen)
					{
						for (int i = 0; i < newLen; i++)
						{
							if (newBytes[i] != oldBytes[i])
							{
								same = false;
								break;
							}
						}
					}
					else
					{
						same = false;
					}
				}
				}

				if (_newResult.getRssi() != mOldResult.getRssi())
				{
					same = false;
				}

				if (same)
				{
					retVal = true;
				}
				else
				{
					retVal = false;
				}
				// The comparison base always becomes the newest result, so only back-to-back
				// repeats are filtered.
				mOldResult = _newResult;

			}
		}
		catch (Exception exc)
		{
			mErrorLog.Report(exc);
		}

		return retVal;
	}

	/**
	 * API 21+ callback. Single results are checked for repeats, timed and handed to
	 * PacketReceiver; batch results are handed over directly.
	 */
	protected class CatchBeaconLollipop extends ScanCallback
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			try
			{

				// Repeats return before counting, timing or the show-count update.
				if (isRedundant(result) == true)
				{
					Log.d("AutoMap Count Redundant", "found redundant");
					return;
					
				}

				checkForShowCount();

				Date currDate = new Date();
				long deltaTime = currDate.getTime() - lastDate.getTime();
				Double doubleTime = new Double(deltaTime);
				doubleTime = doubleTime / 1000.0;

				totalModuleReads++;
				deltaTime = currDate.getTime() - firstDate.getTime();
				Double avgTime = new Double(deltaTime);
				avgTime = avgTime / totalModuleReads;
				avgTime = avgTime / 1000.0;

				Log.d("AutoMapSS", "Bluetooth.onScanResult() timeSinceLastRead=" + doubleTime.toString() + " secs, avgTime=" + avgTime.toString());


				lastDate = currDate;

				synchronized (this)
				{
					String deviceID = result.getDevice().getAddress();
					int rssi = result.getRssi();
					ScanRecord sr = result.getScanRecord();
					// The full raw record is passed, the same form as the legacy callback's
					// scanRecord.
					byte[] bt = sr.getBytes();

					if (mPacketReceiver.GotBluetoothScan(deviceID, rssi, bt) == true)
					{
						OBDSender.BlueToothCount.TotalOBDSeen++;

					}
				}
				// Asks the scanner to deliver any results it is still holding back.
				mLeScanner.flushPendingScanResults(mCatchBeaconLollipop);
			}
			catch (Exception exc)
			{
				mErrorLog.Report(exc);
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			try
			{

				// Batch results are not added to TotalOBDSeen, whatever GotBluetoothScan returns.
				if (mDestroyed == true)
					return;

				Date currDate = new Date();
				long deltaTime = currDate.getTime() - lastDate.getTime();
				Double doubleTime = new Double(deltaTime);
				doubleTime = doubleTime / 1000.0;
				// An empty batch leaves lastDate alone, so the next interval still counts from the
				// last real read.
				if (results.size() > 0)
					lastDate = currDate;
				totalModuleReads += results.size();
				deltaTime = currDate.getTime() - firstDate.getTime();
				Double avgTime = new Double(deltaTime);
				avgTime = avgTime / totalModuleReads;
				avgTime = avgTime / 1000.0;

				Log.d("AutoMapSS", "onBatch size=" + results.size() + ", timeSinceLastRead=" + doubleTime.toString() + " secs, avgTime=" + avgTime.toString());

				synchronized (this)
				{
					for (int i = 0; i < results.size(); i++)
					{
						ScanResult curr = results.get(i);
						String deviceID = curr.getDevice().getAddress();
						int rssi = curr.getRssi();
						ScanRecord sr = curr.getScanRecord();
						byte[] bt = sr.getBytes();
						mPacketReceiver.GotBluetoothScan(deviceID, rssi, bt);
					}
				}
			}
			catch (Exception exc)
			{
				mErrorLog.Report(exc);
			}
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			mErrorLog.Report("OnScanFailed(" + errorCode + ")");

		}
	}

	public Long mTotalSeen = 0L;
	public Long mTotalRealSeen = 0L;
	public Long mTotalSent = 0L;
	public Long mTotalReceived = 0L;

	/**
	 * Start of the current throttle window in checkForShowCount.
	 */
	public Date mLastTimeShowCountWasUpdated = new Date();

	/**
	 * When TotalOBDSeen has changed and more than 2 seconds have passed, logs the average gap
	 * between packets and broadcasts a count summary to both screens. Example: 6 new packets over
	 * 3000 ms give 500 ms per packet, shown as 0.50.
	 */
	protected void checkForShowCount()
	{
		try
		{
			if (!OBDSender.BlueToothCount.TotalOBDSeen.equals(mTotalSeen))
			{
				int countShortTime = 0;

				Date currTime = new Date();
				long delta = currTime.getTime() - mLastTimeShowCountWasUpdated.getTime();
				if (delta > 2000)
				{


					long deltaCount = OBDSender.BlueToothCount.TotalOBDSeen - mTotalSeen;
					// The since-restart total grows only here, by the packets counted since the
					// last update.
					OBDSender.BlueToothCount.TotalSeenSinceRestart += deltaCount;

					Long deltaPerCount = delta / deltaCount;
					Double doubleTime = new Double(deltaPerCount);
					doubleTime = doubleTime / 1000.0;

					NumberFormat formatter4 = new DecimalFormat("#0.0000");

					Log.d("AutoMap Counter",
							"deltaTime(msecs)=" + delta + ", newCount=" +
									OBDSender.BlueToothCount.TotalOBDSeen + ", oldCount=" +
									mTotalSeen + ", avgTime=" + formatter4.format(doubleTime));

					mTotalSeen = OBDSender.BlueToothCount.TotalOBDSeen;
					mLastTimeShowCountWasUpdated = new Date();

					String showCount = "";

					// With ShowCount off, an empty string is still broadcast.
					if (AdvancedActivity.ShowCount == true)
					{
						showCount = OBDSender.BlueToothCount.TotalPacketsBack.toString();
						showCount += "  :  " + OBDSender.BlueToothCount.TotalSeenSinceRestart.toString();

						if (doubleTime < .4)
						{
							countShortTime++;
							if (countShortTime > 5)
							{
								Log.d("AutoMap Counter Issue",
										"####  deltaTime(msecs)=" + delta + ", newCount=" + OBDSender.BlueToothCount.TotalOBDSeen +
												", oldCount=" + mTotalSeen);

							}
						}

						NumberFormat formatter2 = new DecimalFormat("#0.00");
						showCount += "  :  " + formatter2.format(doubleTime);

						deltaCount = OBDSender.BlueToothCount.TotalSeenSinceRestart;
						// Milliseconds per packet since the counters were reset in the
						// constructor, shown in seconds with three decimals.
						deltaPerCount = (mLastTimeShowCountWasUpdated.getTime() - OBDSender.BlueToothCount.StartTime.getTime()) / deltaCount;
						doubleTime = new Double(deltaPerCount);
						doubleTime = doubleTime / 1000.0;

						NumberFormat formatter = new DecimalFormat("#0.000");
						showCount += "  :  " + formatter.format(doubleTime);


					}

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.daltavan.scan.main");
					broadcastIntent.putExtra("SHOW_COUNT", showCount);
					mParent.sendBroadcast(broadcastIntent);

					// The same intent, with its extra, is re-sent under the advanced screen's
					// action.
					broadcastIntent.setAction("com.daltavan.scan.advanced");
					mParent.sendBroadcast(broadcastIntent);

				}
			}
		}
		catch (Exception exc)
		{
			mErrorLog.Report(exc);
		}
	}
}
