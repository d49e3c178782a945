/*
 * Runs a sticky foreground service that keeps the scanner alive: it brings up Bluetooth, GPS and
 * the OBDSender, drives periodic timers on one Handler, and switches this work off and on from
 * motion readings. onStartCommand handles the notification's Start, Pause and Kill actions and a
 * null-action restart; these end in Start, in Stop, or in stopping the service. Start and Stop
 * share the mRunning flag with the timer runnables, three of which reschedule themselves only
 * while it is set. They also share it with suspendActivity and resumeActivity, which
 * onSensorChanged calls when the accelerometer average or the gyroscope rotation crosses its
 * limit. Static fields such as mDestroyed, mInstance, mBluetooth and the battery receiver are read
 * by other classes and outlive a single instance.
 */
package com.daltavan.scan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

public class MasterControlService extends Service
                                   implements    SensorEventListener,
                                                 WebServices.WebServiceCallback {

    
    /**
     * The service itself, set in the constructor; every sensor register and unregister call in
     * this class passes this static reference.
     */
    protected static SensorEventListener                    mMeAsSensorEventListener = null;
    /**
     * Static, so the Bluetooth scanner outlives a service instance; onStartCommand and Start
     * create it lazily, and onDestroy destroys and clears it.
     */
    private static Bluetooth mBluetooth = null;
    /**
     * Fetched again from the system on each enableMotionSensors call; mSensor is scratch space
     * reused for whichever sensor is being registered or unregistered.
     */
    private SensorManager mSensorManager;
    private Sensor mSensor;             // needed for doze mode
    /**
     * Static and read by the broadcast receiver and the sensor callback. onDestroy sets it first
     * so late callbacks do nothing, and mAwaken or a null-action start clears it again.
     */
    protected static boolean mDestroyed = false;


    /**
     * True between Start and Stop. The timer runnables read it to decide whether to work and
     * reschedule, and resumeActivity uses it to tell a cold resume from one that is already
     * running.
     */
    private  boolean mRunning = false;

    private GPSTracker mGpsTracker = null;

    // sensor state and calculations
    private static final float RAD_TO_DEGREES = (float) (180 / Math.PI);
    private float[] magneticForce = new float[3];
    /**
     * Last gyroscope reading in degrees per second, kept so each event can be compared with the
     * one before it.
     */
    private float[] mOldRotation = {0.0F, 0.0F, 0.0F};

    /**
     * Previous accelerometer vector; each event measures its Euclidean distance from this vector
     * and then overwrites it.
     */
    private double[] oldGravity = {0, 0, 0};
    private int mCallTimes;
    private double mTotalValues;
    /**
     * Base stillness threshold for the averaged accelerometer change. onSensorChanged divides it
     * by AdvancedActivity.Sensitivity, so a higher sensitivity lowers the bar for counting as
     * movement.
     */
    private final double MAX_TO_BE_STILL = 0.35;
    /**
     * Refreshed on every above-threshold average, on strong rotation and on a resume request. The
     * phone is declared still only after more than 40 whole seconds pass without a refresh.
     */
    private Date mLastMoveTime = new Date();
    /**
     * Refreshed on every below-threshold average. A STILL phone resumes only after more than 25
     * whole seconds pass without a refresh, so it needs sustained movement.
     */
    private Date mLastStillTime = new Date();

    /**
     * Starts as MOVING, so a fresh service does not suspend until 40 quiet seconds have passed
     * since construction.
     */
    private MoveState mMoveState = MoveState.MOVING;

    /**
     * Holds recent accelerometer change magnitudes. It is averaged once it has at least four
     * entries and trimmed so it returns to ten entries after each average.
     */
    private ArrayList<Double> mValueQueue = new ArrayList<Double>();    // moving average is stored in here
    private boolean mLastPowerCableCheckResult = false;
    private Date mLastPowerCableCheckDate = null;




    // Receives "com.daltavan.mcp" broadcasts
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Handles MCP_BROADCAST intents. A non-empty MAIN_ACTIVITY extra re-applies the doze
        // setting and resumes without forcing. An MCP_CHANGE of MCP_RESUME marks the phone as
        // moving now and, unless the saved pause status is enabled, forces a resume and tells the
        // main screen. Intents that arrive after onDestroy are only logged. Any exception goes to
        // the error log.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String actionStr = "null";
                if ((intent != null) && (intent.getAction() != null)) {
                    actionStr = intent.getAction();
                }
                Log.d("AutoMapDD", "MCP.BroadcastReceiver.onReceive, Destroyed=" + mDestroyed + ", action=" + actionStr);
                if (!mDestroyed) {
                    Log.d("AutoMapDD", "MCP.BroadcastReceiver.onReceive");
                    String message = intent.getStringExtra("MAIN_ACTIVITY");
                    if ((message != null) && (message.length() > 0)) {
                        enableMotionSensors(AdvancedActivity.DozeEnabled);
                        resumeActivity(false /*force*/);
                    }
                    message = intent.getStringExtra(Constants.ACTION.MCP_CHANGE);
                    if (message != null) {
                        Log.d("AutoMapDD", "MCP.BroadcastReceiver.onReceive, Destroyed=" + mDestroyed + ", MCP_CHANGE=" + message);
                        if (message.equals(Constants.ACTION.MCP_RESUME)) {
                            // Resetting the state and the move time here means the sensor logic
                            // will not suspend again until another 40 quiet seconds pass.
                            mMoveState = MoveState.MOVING;
                            mLastMoveTime = new Date();

                            SharedPreferences prefs = getSharedPreferences("AutoMap", MODE_PRIVATE);
                            String pauseStatus = prefs.getString(Constants.USER_PREFS.PAUSE_STATUS, Constants.USER_PREFS.PAUSE_DISABLED);
                            boolean paused = false;
                            // A missing or blank status, or any value other than PAUSE_ENABLED,
                            // counts as not paused.
                            if ((pauseStatus != null) && (pauseStatus.trim().length() > 0)) {
                                if (pauseStatus.equals(Constants.USER_PREFS.PAUSE_ENABLED)) {
                                    paused = true;
                                }
                            }

                            if (!paused) {
                                Log.d("AutoMapDD", "MCP.BroadcastReceiver.onReceive, Resuming sensor");
                                resumeActivity(true /*force*/);
                                broadcastMainMessage(Constants.ACTION.SENSOR_RESUME);
                            } else {
                                Log.d("AutoMapDD", "MCP.BroadcastReceiver.onReceive, NOT Resuming sensor");
                            }

                            Log.d("AutoMapDD", Constants.ACTION.MCP_RESUME);
                        }
                    }

                }
            } catch (Exception exc) {
                mErrorLog.Report(exc);
            }
        }
    };
    //end onReceive

    // utility class
    class MoveClass {
        public Date TimeSaved = new Date();
        public Double Movement = 0.0;
    }

    /**
     * Last constructed service; GetInstance hands it to other classes and to the battery receiver.
     */
    private static MasterControlService mInstance = null;
    public static ErrorLog mErrorLog = null;

    private static int mNotificationCount = 0;
    private static String mResultStr = "";

    /**
     * Level as reported in EXTRA_LEVEL by the last battery broadcast, or 0 when that extra is
     * absent.
     */
    public static Double BatteryLevel = 0.0;
    /**
     * Static receiver that takes one battery reading per enable. Registering for the sticky
     * ACTION_BATTERY_CHANGED delivers the current state at once. onReceive then unregisters
     * itself, so each ten-minute re-enable by mCheckPhoneBattery yields one reading.
     */
    public static BroadcastReceiver BatteryReceiver = new BroadcastReceiver() {
        public String BatteryPercentage = "";

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    BatteryPercentage = String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
                    BatteryLevel = (double) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    // Unregistering through the service keeps mBatteryChangeEnabled in step, so
                    // the next enable registers again instead of being skipped as a duplicate.
                    MasterControlService.GetInstance().EnableBatteryChangeNotice(false);
                }
            } catch (Exception exc) {
                // we will fail quietly
            }
        }
    };    //BatteryReceiver
    private enum STATE { START, RUNNING, STOP, RESTART }
    /**
     * Motion state kept by onSensorChanged; switching to STILL suspends the scanner and timers,
     * and switching back resumes them.
     */
    private enum MoveState { MOVING, STILL }


    /**
     * Timer stuff
     */
    private boolean mBatteryChangeEnabled = false;
    /**
     * Delays in milliseconds for the watchdog (mAwaken) and for each OBD send cycle; both are
     * 120,000 ms, which is 2 minutes.
     */
    private int mAwakenTime = 120000; // 2 minutes
    private int mSendPacketTime = 120000; // 2 minutes
    /**
     * While running, asks for one battery reading every PHONE_BATTERY_REPORT_TIME (10 × 60,000 =
     * 600,000 ms). Once mRunning is false it does not repost itself, so the chain ends.
     */
    private Runnable mCheckPhoneBattery = new Runnable() {
        @Override
        public void run() {
            try {
                if (mRunning) {
                    EnableBatteryChangeNotice(true);
                    mPacketHandler.postDelayed(mCheckPhoneBattery, PHONE_BATTERY_REPORT_TIME);
                }
            } catch (Exception exc) {
                mErrorLog.Report(exc);
            }
        }
    };
    /**
     * Watchdog that restarts the service with START_ACTION when onDestroy has run or no OBDSender
     * is held yet. It clears mDestroyed and sets mRunning before calling startService. The repost
     * sits in its own try, so a failure in the check does not end the chain. Unlike the other
     * timers, it keeps going whether or not mRunning is set.
     */
    private Runnable mAwaken = new Runnable() {
        @Override
        public void run() {
            try {
                boolean needAwake = true;
                if (mSender != null) {
                    needAwake = false;
                }
                Log.d("AutoMapDDD", "MCP.mAwaken mDestroyed=" + mDestroyed + ", needAwake=" + needAwake);
                // Removing first keeps at most one pending copy, because the repost below always
                // adds one.
                mPacketHandler.removeCallbacks(mAwaken);
                if (mDestroyed || needAwake) {
                    mDestroyed = false;
                    mRunning = true;
                    Intent startIntent = new Intent(getBaseContext(), MasterControlService.class);
                    startIntent.setAction(Constants.ACTION.START_ACTION);
                    startService(startIntent);
                }
            } catch (Exception exc) {
                Log.e("AutoMapDDE", "MCP.mAwaken" + "   ERROR exc=" + exc.getMessage());
                mErrorLog.Report(exc);
            }
            // this needs to happen here too
            try {
                mPacketHandler.postDelayed(mAwaken, mAwakenTime);
            } catch (Exception exc) {
                mErrorLog.Report(exc);
            }
        }
    }; //mAwaken
    /**
     * While running, sends queued OBD data every mSendPacketTime ms, fetching the OBDSender
     * singleton if none is held. When mRunning is false it returns before the repost, which ends
     * the chain. removePacketTimers also calls run() directly to flush once, which is why it then
     * removes the repost this leaves behind.
     */
    private Runnable mSendPackets = new Runnable() {
        @Override
        public void run() {
            try {
                boolean bok = false;
                if (mSender != null) {
                    bok = true;
                }
                Log.d("AutoMapDD", "mcp.() calling OBDSender  bok=" + bok);
                mPacketHandler.removeCallbacks(mSendPackets);
                if (!mRunning) {
                    return;
                }
                if (mSender == null) {
                    mSender = OBDSender.GetInstance();
                }
                mSender.SendNewOBDs();
            } catch (Exception exc) {
                mErrorLog.Report(exc);
            }
            try {
                mPacketHandler.postDelayed(mSendPackets, mSendPacketTime);
            } catch (Exception exc) {
                mErrorLog.Report(exc);
            }
        }
    };   //mSendPackets

    /**
     * While running, asks the sender to drop old OBD records, passing 30, every TEN_HOURS (60,000
     * × 60 × 10 = 36,000,000 ms, within int range). It stops rescheduling once mRunning is false.
     */
    private Runnable mLongTimerForDeletingPackets = new Runnable() {
        @Override
        public void run() {
            try {
                if (!mRunning) {
                    return;
                }
                if (mSender == null) {
                    mSender = OBDSender.GetInstance();
                }
                mSender.RemoveOldOBDs(30);
            } catch (Exception exc) {
                mErrorLog.Report(exc);
            }
            try {
                Log.d("AutoMapDD", "MCP.mLongTimerForDeletingPackets");
                mPacketHandler.postDelayed(mLongTimerForDeletingPackets, TEN_HOURS);
            } catch (Exception exc) {
                mErrorLog.Report(exc);
            }
        }
    };  //mLongTimerForDeletingPackets

    private final int ONE_MINUTE = 60000;
    private final int FOUR_MINUTES = 240000;
    private final int PHONE_BATTERY_REPORT_TIME = 10 * ONE_MINUTE;   // 10 minutes
    private final int TEN_HOURS = ONE_MINUTE * 60 * 10;

    /**
     * Kept once obtained. onStartCommand creates it through CreateInstance when no singleton
     * exists, and calls Start on it for every start command.
     */
    private OBDSender mSender = null;

    private MainActivity mMainActivity = null;

    // service code starts here
    public MasterControlService() {
        // Field initializers, including mPacketHandler and the runnables, have already run here
        // even though the handler is declared below, so posting is valid. The static instance and
        // listener are set, and the first watchdog check is queued 10,000 ms out, all before
        // onStartCommand runs.
        mErrorLog = ErrorLog.GetInstance();
        try {
            Log.d("AutoMapdDD", "MCP.MasterControlService()");
            mInstance = this;
            mMeAsSensorEventListener = this;
            mPacketHandler.postDelayed(mAwaken, 10000);   // wait 10 seconds and check
        } catch (Exception exc) {
            Log.e("AutoMapDDE", "MCP.MasterControlService()" + "   ERROR exc=" + exc.getMessage());
            mErrorLog.Report(exc);
        }
    }

    /**
     * Single handler for every timer, bound to the looper of the thread that constructs the
     * service, which for a Service is the main thread. Its messages are ignored; only posted
     * runnables matter, and the synchronized blocks lock on it.
     */
    private Handler mPacketHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        }
    };

    /**
     * Brings up the shared helpers, then acts on the intent action. A null action and START_ACTION
     * both clear the pause flag, refresh the notification and set bDoRestart. PAUSE_ACTION stops
     * all work and saves the paused status. KILL_ACTION removes notifications and stops the
     * service. cp counts completed steps so a failure before the error log exists can be located
     * in logcat. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int cp = 0;
        try {
            // After onDestroy, only an intent whose action is null clears mDestroyed here and
            // marks the service running; any other action leaves mDestroyed as it was.
            if (mDestroyed) {
                boolean gotIntent = (intent != null);
                String actionStr = "null";
                if (gotIntent) {
                    actionStr = intent.getAction();
                    if (actionStr == null) {
                        actionStr = "null";
                        mDestroyed = false;
                        mRunning = true;
                    }
                }
                Log.d("AutoMapDD", "MCP.onStartCommand, mDestroyed=true, gotIntent=" + gotIntent + ", action=" + actionStr);
            }
            cp++;
            // The code allows ErrorLog.GetInstance to return null, in which case the fallback
            // builds a log that writes to ErrorLog.txt.
            if (mErrorLog == null) {
                mErrorLog = ErrorLog.GetInstance();
                if (mErrorLog == null) {
                    mErrorLog = ErrorLog.GetInstance(this, "ErrorLog.txt", false);
                }
            }
            cp++;
            if (mBluetooth == null) {
                mBluetooth = Bluetooth.GetInstance(this);
            }
            cp++;
            // Each helper is fetched as a singleton first and created only if none exists, so
            // repeated start commands reuse the same objects.
            if (mGpsTracker == null) {
                mGpsTracker = GPSTracker.GetInstance();
            }
            if (mGpsTracker == null) {
                mGpsTracker = GPSTracker.CreateInstance(this);
            }
            cp++;
            if (mSender == null) {
                mSender = OBDSender.GetInstance();
            }
            cp++;
            if (mSender == null) {
                mSender = OBDSender.CreateInstance(this);
            }
            // Called for every start command, whatever the action, including KILL_ACTION.
            mSender.Start();
            cp++;
            // A null intent gets only the helper setup above and a 50 ms sleep; no action branch
            // runs.
            if (intent == null) {
                Log.e("AutoMapDD", "MCP.onStartCommand, intent=null");
                Thread.sleep(50);
            } else {

                String actionStr = intent.getAction();
                if (actionStr == null) {
                    // service was restarted
                    Log.d("AutoMapDD", "MCP.onStartCommand, intent.action=null");
                } else {
                    Log.d("AutoMapDD", "MCP.onStartCommand, intent.action=" + actionStr);
                }

                boolean bDoRestart = false;
                if (actionStr == null) {
                    // service was restarted
                    SharedPreferences prefs = getSharedPreferences("AutoMap", MODE_PRIVATE);
                    // A restart clears any saved pause, so the service comes back running even if
                    // it was paused before it was killed.
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString(Constants.USER_PREFS.PAUSE_STATUS, Constants.USER_PREFS.PAUSE_DISABLED);
                    prefsEditor.commit();

                    // reset packet timers
                    try {
                        // Removing before posting leaves one pending watchdog; Start later clears
                        // and reposts all timers again.
                        mPacketHandler.removeCallbacks(mAwaken);
                    } catch (Exception exc) {
                        mErrorLog.Report(exc);
                    }
                    try {
                        mPacketHandler.postDelayed(mAwaken, mAwakenTime);
                    } catch (Exception exc) {
                        mErrorLog.Report(exc);
                    }

                    setNotification(true);
                    mNotificationCount++;
                    bDoRestart = true;


                    // This is the only place the MCP_BROADCAST receiver is registered, so
                    // MAIN_ACTIVITY and MCP_RESUME messages are handled only after a null-action
                    // start. onDestroy's unregister tolerates the case where it never was
                    // registered.
                    IntentFilter filter = new IntentFilter(Constants.ACTION.MCP_BROADCAST);
                    registerReceiver(mMessageReceiver, filter);

                } else if (actionStr.equals(Constants.ACTION.START_ACTION)) {

                    SharedPreferences prefs = getSharedPreferences("AutoMap", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString(Constants.USER_PREFS.PAUSE_STATUS, Constants.USER_PREFS.PAUSE_DISABLED);
                    prefsEditor.commit();

                    setNotification(true);
                    bDoRestart = true;

                    // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade after a button
                    // press; the second broadcast tells the main screen which button was pushed.
                    Intent broadcastIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    sendBroadcast(broadcastIntent);
                    Intent intentResult = new Intent();
                    intentResult.setAction("com.daltavan.scan.main");
                    intentResult.putExtra(Constants.ACTION.BUTTON_PUSH, Constants.ACTION.START_ACTION);
                    sendBroadcast(intentResult);


                } else if (actionStr.equals(Constants.ACTION.PAUSE_ACTION)) {

                    // Stop(true) flushes queued packets and clears every timer while mRunning is
                    // still true. suspendActivity then finds the service already stopped and
                    // mainly stops Bluetooth.
                    Stop(true);

                    suspendActivity(true);
                    enableMotionSensors(false);

                    // The paused status is saved before setNotification, so the notification shows
                    // PAUSED and the service leaves the foreground while keeping the notification.
                    SharedPreferences prefs = getSharedPreferences("AutoMap", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString(Constants.USER_PREFS.PAUSE_STATUS, Constants.USER_PREFS.PAUSE_ENABLED);
                    prefsEditor.commit();

                    setNotification(true);

                    Intent broadcastIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    sendBroadcast(broadcastIntent);
                    Intent intentResult = new Intent();
                    intentResult.setAction("com.daltavan.scan.main");
                    intentResult.putExtra(Constants.ACTION.BUTTON_PUSH, Constants.ACTION.PAUSE_ACTION);
                    sendBroadcast(intentResult);

                } else if (actionStr.equals(Constants.ACTION.KILL_ACTION)) {


                    Intent broadcastIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    sendBroadcast(broadcastIntent);

                    // The kill broadcast goes out only while the main activity is alive;
                    // notifications are cancelled either way below.
                    if (!MainActivity.mDestroyed) {
                        Log.d("AutoMapDD", "MCP.onStartCommand, creating exitIntent()");
                        Intent intentResult = new Intent();
                        intentResult.setAction("com.daltavan.scan.main");
                        intentResult.putExtra(Constants.ACTION.BUTTON_PUSH, Constants.ACTION.KILL_ACTION);
                        sendBroadcast(intentResult);

                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();

                    }


                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();


                    // stopForeground(true) removes the foreground notification before stopSelf
                    // ends the service, which leads to onDestroy.
                    stopForeground(true);
                    stopSelf();
                }


                // Shared restart for null-action and START_ACTION starts. Sensors come back only
                // when doze is enabled. The state is reset to moving as of now, so the 40-second
                // still timer starts fresh. Start(true) restarts the timers even if mRunning is
                // already set.
                if (bDoRestart) {
                    if (AdvancedActivity.DozeEnabled) {
                        enableMotionSensors(true);
                    }
                    mMoveState = MoveState.MOVING;
                    mLastMoveTime = new Date();
                    // start the main control service
                    Start(true /*force*/);

                    Bluetooth.mDestroyed = false;
                    mBluetooth.Start(this);
                }
            }


        } catch (Exception exc) {
            // With no error log, the CP value in logcat shows how far setup got; for example, CP=3
            // means the step after Bluetooth, the GPSTracker setup, threw.
            if (mErrorLog == null) {
                Log.e("AutoMapDD", "MCP.onStartCommand, CP=" + cp + ", ERROR=" + exc.toString());
            } else {
                mErrorLog.Report(exc);
            }
        }
        return START_STICKY;
    }   // end of open onStartCommand


    /**
     * Shuts down in an order that keeps late callbacks quiet. mDestroyed is set first; then the
     * sensors are released, activity is suspended, both receivers are unregistered, the foreground
     * notification is cancelled and the Bluetooth scanner is destroyed. cp records progress for
     * the log message if a step throws. super.onDestroy runs before the final Stop call.
     */
    @Override
    public void onDestroy() {
        Log.d("AutoMapDD", "MCP.onDestroy");
        int cp = 0;
        try {
            if (mErrorLog != null) {
                mErrorLog.ReportStatusForceSimple("MainActivity:onDestroy()");
            }
            cp++;
            Log.d("AutoMapDD", "MCP.onDestroy1");
            mDestroyed = true;
            enableMotionSensors(false);
            cp++;
            suspendActivity(true);
            mRunning = false;

            cp++;
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which can happen for either receiver here, so the error is ignored.
            try {
                unregisterReceiver(mMessageReceiver);
            } catch (Exception exc) {

            }
            cp++;

            try {
                unregisterReceiver(BatteryReceiver);
            } catch (Exception exc) {

            }

            cp++;
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            cp++;
            notificationManager.cancel(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE);
            cp++;
            if (mBluetooth != null) {
                mBluetooth.Destroy();
                mBluetooth = null;      // a restarted service makes a new scanner
            }
        } catch (Exception exc) {
            Log.e("AutoMapDD", "MCP.onDestroy, exception=" + exc.getMessage());
        }

        Log.d("AutoMapDD", "MCP.onDestroyend, CP=" + cp);
        super.onDestroy();
        Stop(true /*stopAll*/);


    }

    /**
     * Start the background control service
     */
    public void Start(boolean force) {
        // Without force, a call while mRunning is already true does nothing beyond the logging and
        // the lazy Bluetooth fetch. The body sets mRunning before enabling sensors, turns web
        // service activity on, then resets all timers. An exception part way leaves mRunning true
        // with only the earlier steps done.
        mErrorLog.ReportStatusForceSimple("MCP.Start(" + force + ")");
        Log.d("AutoMapDD", "MCP.Start." + force);
        if (mBluetooth == null) {
            mBluetooth = Bluetooth.GetInstance(this);
        }
        if (force || !mRunning) {
            try {
                mRunning = true;
                enableMotionSensors(true);
                WebServices.EnableAllActivity(true);
                startPacketTimers();

            } catch (Exception exc) {
                Log.e("AutoMapDDD", "MCP.Start " + "ERROR" + "  exc=" + exc.getMessage());
                mErrorLog.Report(exc);
                mErrorLog.ReportStatusForceSimple("MCP.Start(" + force + ") had a failure");
            }
        }
    }

    /**
     * Stop this service
     */
    public void Stop(boolean stopAll) {
        // Does nothing when not running. stopAll is passed on as removeAll, which also flushes and
        // cancels packet sending. mRunning is cleared even when a step throws, so the
        // self-rescheduling timers end on their next run.
        if (mRunning) {
            Log.d("AutoMapDD", "MCP.Stop");


            try {
                WebServices.EnableAllActivity(false);
                removePacketTimers(stopAll /*removeAll*/);
                mErrorLog.ReportStatusForceSimple("MCP.Stop(" + stopAll + ")");
            } catch (Exception exc) {
                mErrorLog.Report(exc);
                mErrorLog.ReportStatusForceSimple("MCP.Stop(" + stopAll + ") had a failure");
            }
            mRunning = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns the most recently constructed service, or null before one exists, after logging and
     * reporting that null; callers must check the result.
     */
    public static MasterControlService GetInstance() {
        if (mInstance == null) {
            Log.d("AutoMap", "BackgroundService " + "GetInstance is NULL");
            if (mErrorLog != null) {
                mErrorLog.Report("BackgroundService " + "GetInstance() is null");
            }
        }
        return mInstance;
    }

    public boolean IsRunning() {
        return mRunning;
    }


    /**
     * Builds and posts the ongoing notification with Start, Pause and Kill buttons, choosing its
     * status from the argument and the saved preferences. For example, paused always shows PAUSED;
     * otherwise it shows RUNNING when motionSensorOn is true or doze is off, and DOZING in every
     * other case. The same notification keeps the service in the foreground unless it is paused.
     */
    private void setNotification(boolean motionSensorOn) {

        SharedPreferences prefs = getSharedPreferences("AutoMap", MODE_PRIVATE);
        String pauseStatus = prefs.getString(Constants.USER_PREFS.PAUSE_STATUS, Constants.USER_PREFS.PAUSE_DISABLED);
        boolean paused = false;
        if ((pauseStatus != null) && (pauseStatus.trim().length() > 0)) {
            if (pauseStatus.equals(Constants.USER_PREFS.PAUSE_ENABLED)) {
                paused = true;
            }
        }
        // DozeEnabled defaults to true, so with no saved preference a false argument shows DOZING.
        boolean dozed = prefs.getBoolean("DozeEnabled", true);


        String statusText = "";
        int iconID = 0;


        Intent intent = new Intent(this, MasterControlService.class);
        intent.setAction(Constants.ACTION.START_ACTION);
        // All three service PendingIntents use request code 0, but their actions differ, so
        // Android keeps them as separate intents rather than one replacing another.
        PendingIntent pendingStartIntent = PendingIntent.getService(this, 0,
                intent, 0);
        intent = new Intent(this, MasterControlService.class);
        intent.setAction(Constants.ACTION.PAUSE_ACTION);
        PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0,
                intent, 0);
        intent = new Intent(this, MasterControlService.class);
        intent.setAction(Constants.ACTION.KILL_ACTION);
        PendingIntent pendingKillIntent = PendingIntent.getService(this, 0,
                intent, 0);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Constants.ACTION.START_ACTION);
        // Tapping the notification starts MainActivity in a fresh task, clearing any existing one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        statusText = "DOZING";
        iconID = R.mipmap.notify_white;
        if (motionSensorOn || !dozed) {
            iconID = R.mipmap.notify_green;
            statusText = "RUNNING";
        }
        if (paused) {
            iconID = R.mipmap.notify_yellow;
            statusText = "PAUSED";
        }
        // On API 23 and above (greater than LOLLIPOP_MR1, which is 22) the white icon is used
        // whatever the status, for both small and large icon, so only the text shows the state.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            iconID = R.mipmap.notify_white;
        }
        Bitmap icon = BitmapFactory.decodeResource(getResources(), iconID);


        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("AutoMap Scanner")
                .setTicker("AutoMap Scanner")
                .setContentText("Scan")
                .setSmallIcon(iconID)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(statusText))
                .addAction(android.R.drawable.ic_media_play,
                        "Start", pendingStartIntent)
                .addAction(android.R.drawable.ic_media_pause,
                        "Pause", pendingPauseIntent)
                .addAction(R.mipmap.kill,
                        "Kill", pendingKillIntent).build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);

        // stopForeground(false) removes foreground status but leaves the notification visible;
        // otherwise the notification is bound to the foreground service under the same id.
        if (paused) {
            stopForeground(false);
        } else {
            startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
        }

    }


    @Override
    public void onWebServiceResult(WebServices.ResultPackets result) {
    }

    @Override
    public void onWebServiceResult(String login, String password) {
        try {
            if (!mDestroyed) {
                Log.d("AutoMapDD", "MCP.onWebServiceResult");
                if (login.equals("ERROR")) {
                    Intent i = new Intent(this, KitKatActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    Toast.makeText(this, "PLEASE RE-ENTER PASSWORD", Toast.LENGTH_SHORT).show();
                } else if (login.equals(WebServices.LOST_CONNECTION)) {

                    Intent intent = new Intent();
                    intent.setAction("com.daltavan.scan.main");
                    intent.putExtra("MAIN_RESULT", WebServices.LOST_CONNECTION);
                    sendBroadcast(intent);

                } else {

                    Intent intent = new Intent();
                    intent.setAction("com.daltavan.scan.main");
                    intent.putExtra("MAIN_RESULT", "");
                    sendBroadcast(intent);

                    //update Prefs
                    SharedPreferences prefs = getSharedPreferences("AutoMap", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("login", login);
                    prefsEditor.putString("password", password);
                    prefsEditor.commit();

                    OBDSender sender = OBDSender.GetInstance();
                    if (sender != null)
                        sender.UpdateFromSettings();
                }
            }
        } catch (Exception exc) {
            mErrorLog.Report(exc);
        }
    }       //onWebServiceResult


    // WebServices.WebServiceCallback
    @Override
    public Context GetContext() {
        return this;
    }

    /**
     * These routines monitor the sensor activity and figure out what state the phone is in
     */

    // For DOZE mode

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Three checks come before the event is read, in order. A destroyed service, or doze
        // turned off, drops the sensors. A phone on a power cable is treated as moving, resuming
        // without force if it was still, and the event's values are ignored. Only otherwise is the
        // reading used.
        try {
            if (mDestroyed) {
                enableMotionSensors(false);
            } else if (!AdvancedActivity.DozeEnabled) {
                enableMotionSensors(false);
            } else if (isConnectedToPowerCable()) {
                if (mMoveState == MoveState.STILL) {
                    // if it's not moving make it seem as if it's moving
                    mMoveState = MoveState.MOVING;
                    resumeActivity(false /*force*/);
                }
            } else switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    magneticForce[0] = event.values[0];
                    magneticForce[1] = event.values[1];
                    magneticForce[2] = event.values[2];
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    // The change is the distance between this vector and the previous one; for
                    // example, (0, 0, 9.8) followed by (0.3, 0, 9.4) gives sqrt(0.09 + 0 + 0.16) =
                    // 0.5.
                    float[] GravityLocal = new float[3];
                    GravityLocal[0] = event.values[0];
                    GravityLocal[1] = event.values[1];
                    GravityLocal[2] = event.values[2];
                    double sumSquares = 0;
                    for (int i = 0; i < 3; i++) {
                        double diff = GravityLocal[i] - oldGravity[i];
                        sumSquares += diff * diff;
                        oldGravity[i] = GravityLocal[i];
                    }
                    mTotalValues = Math.sqrt(sumSquares);       //Raw value

                    mValueQueue.add(mTotalValues);

                    // Averaging waits for four samples. The mean covers every queued sample before
                    // the oldest is dropped, so up to 11 values feed one average and the queue
                    // settles at 10.
                    if (mValueQueue.size() > 3) {
                        Double total = 0.0;

                        for (int i = 0; i < mValueQueue.size(); i++) {
                            total += mValueQueue.get(i);
                        }

                        total = total / mValueQueue.size();

                        if (mValueQueue.size() > 10) {
                            mValueQueue.remove(0);
                        }

                        // Worked limit: with Sensitivity 2, max = 0.35 / 2 = 0.175, so a sustained
                        // average change of 0.5 counts as moving.
                        Double max =MAX_TO_BE_STILL;

                        max = max / AdvancedActivity.Sensitivity;

                        // it's moving
                        if (total > max) {
                            if (mMoveState == MoveState.STILL) {
                                Date tempTime = new Date();
                                // Both time gaps use whole seconds from integer division: 25,999
                                // ms gives 25 and fails, while 26,000 ms gives 26 and resumes.
                                // Because mLastStillTime advances on every quiet average, this
                                // needs more than 25 seconds of uninterrupted movement.
                                if ((tempTime.getTime() - mLastStillTime.getTime()) / 1000 > 25) {
                                    resumeActivity(true /*force*/);
                                    broadcastMainMessage(Constants.ACTION.SENSOR_START);
                                    // Clearing the queue makes the next decision wait for four
                                    // fresh samples, so readings from the still period do not drag
                                    // the average.
                                    mValueQueue.clear();
                                    mMoveState = MoveState.MOVING;
                                }
                            }
                            mLastMoveTime = new Date();


                        } else {
                            if (mMoveState == MoveState.MOVING) {
                                Date tempTime = new Date();
                                // Same whole-second rule: 41,000 ms or more since the last
                                // above-threshold average suspends the timers without a flush,
                                // tells the main screen, and redraws the notification with the
                                // motion flag off, which shows DOZING when doze is on.
                                if ((tempTime.getTime() - mLastMoveTime.getTime()) / 1000 > 40) {
                                    suspendActivity(false /*stopAll*/);
                                    broadcastMainMessage(Constants.ACTION.SENSOR_STOP);
                                    setNotification(false);
                                    // clear the queue
                                    mValueQueue.clear();

                                    mMoveState = MoveState.STILL;
                                }
                            }
                            mLastStillTime = new Date();
                        }
                    }



                    break;
                case Sensor.TYPE_GYROSCOPE:
                    // With Sensitivity below 4.1 the gyroscope is unregistered on its first event,
                    // in line with enableMotionSensors, which registers it only above 4.1; the
                    // current event is still processed.
                    if (AdvancedActivity.Sensitivity < 4.1) {
                        if (mSensorManager == null) {
                            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                        }
                        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                        if (mSensor != null) {
                            mSensorManager.unregisterListener(mMeAsSensorEventListener, mSensor);
                        }
                    }
                    float[] newRotation = new float[3];
                    float totalRotation = 0;

                    // Readings are angular rates in radians per second, converted to degrees per
                    // second, and movement is the summed absolute change per axis. For example, a
                    // jump from (0, 0, 0) to (1, 0.5, 0.2) rad/s gives about 57.3 + 28.6 + 11.5 =
                    // 97.4, just under the 100 limit.
                    newRotation[0] = event.values[0] * RAD_TO_DEGREES;
                    newRotation[1] = event.values[1] * RAD_TO_DEGREES;
                    newRotation[2] = event.values[2] * RAD_TO_DEGREES;
                    for (int i = 0; i < 3; i++) {
                        totalRotation += Math.abs(newRotation[i] - mOldRotation[i]);
                        mOldRotation[i] = newRotation[i];
                    }
                    if (totalRotation > 100) {
                        if (mMoveState == MoveState.STILL) {
                            // Rotation resumes without force and with no 25-second wait, unlike
                            // the accelerometer path; the move time is refreshed below so the
                            // still timer restarts.
                            resumeActivity(false /*force*/);
                            broadcastMainMessage(Constants.ACTION.SENSOR_ROTATION);
                            mMoveState = MoveState.MOVING;
                        }
                        mCallTimes = 0;
                        mTotalValues = 0;
                        mLastMoveTime = new Date();
                    }
                    break;
            }   //switch
        } catch (Exception exc) {
            mErrorLog.Report(exc);
        }
    }       //onSensorChanged




    /**
     * Stops the service work and the Bluetooth scanner. suspendAll is passed through as stopAll,
     * so true also flushes and cancels packet sending. GetInstance returns the last constructed
     * service. A failure while stopping Bluetooth, including a null scanner, is ignored.
     */
    private void suspendActivity(boolean suspendAll) {
        try {
            mErrorLog.ReportStatusForceSimple("MainActivity:suspendActivity(" + suspendAll + ")");
            Log.d("AutoMapDD", "MCP.suspendActivity");

            // Stop runs while the flag is still set; the scanner then stops with it cleared, so it
            // schedules no next scan.
            MasterControlService mcp = MasterControlService.GetInstance();
            if (mcp != null) {
                mcp.Stop(suspendAll /*stopAll*/);
            }
            if (mRunning) {
                mRunning = false;
            }

            try {
                mBluetooth.Stop();
            } catch (Exception exc) {
            }

        } catch (Exception exc) {
            mErrorLog.Report(exc);
        }
    }

    /**
     * Restarts work unless the service is destroyed. From a stopped state it marks the service
     * running, resets the Bluetooth counters, starts the scanner and forces Start, because with
     * mRunning already set an unforced Start would skip its work. From a running state it passes
     * the caller's force to Start, so false adds nothing beyond logging.
     */
    private void resumeActivity(boolean force) {
        try {
            mErrorLog.ReportStatusForceSimple("MainActivity:resumeActivity(" + force + ")");
            Log.d("AutoMapDD", "MCP.resumeActivity");

            if (!mDestroyed) {

                if (!mRunning) {
                    mRunning = true;
                    force = true;   // Start puts back the timers that Stop removed

                    OBDSender.BlueToothCount.TotalSeenSinceRestart = 0L;
                    OBDSender.BlueToothCount.StartTime = new Date();


                    mBluetooth.Start();
                }
                Start(force /*force*/);
            }
        } catch (Exception exc) {
            mErrorLog.Report(exc);
        }
    }

    /**
     * Reads the plug state from the sticky ACTION_BATTERY_CHANGED intent, which registerReceiver
     * returns when given a null receiver, so nothing stays registered. For example, a call 1,500
     * ms after a check returns the stored answer. Only AC and USB count as connected; any other
     * EXTRA_PLUGGED value, or -1 when it is missing, counts as not connected.
     */
    public boolean isConnectedToPowerCable() {

        // the plug state is cached for 2 seconds
        long timeSinceLastCheckMillis = 99999999;
        if (mLastPowerCableCheckDate != null) {
            Date now = new Date();
            timeSinceLastCheckMillis = now.getTime() - mLastPowerCableCheckDate.getTime();
        }

        if (timeSinceLastCheckMillis > 2000) {
            Intent i = this.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            int plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            mLastPowerCableCheckResult = ((plugged == BatteryManager.BATTERY_PLUGGED_AC) || (plugged == BatteryManager.BATTERY_PLUGGED_USB));
            mLastPowerCableCheckDate = new Date();
        }

        return mLastPowerCableCheckResult;


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Allowed while the service is alive, or for disabling at any time. It first refreshes the
     * notification with enable as its motion flag. It then removes the accelerometer and gyroscope
     * listeners, so each call starts from no registration. When enabling, it registers the
     * accelerometer with a 1,000,000 µs (one second) sampling period, and the gyroscope only when
     * Sensitivity is above 4.1; at exactly 4.1 neither this method nor onSensorChanged touches the
     * gyroscope.
     */
    private void enableMotionSensors(boolean enable) {
        try {

            if ((!MasterControlService.mDestroyed) || (!enable)) {
                setNotification(enable);
                // unregister from sensors
                Log.d("AutoMapDD", "MCP.enableMotionSensors(" + enable + ")");
                mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                if (mSensorManager == null) {

                } else {
                    try {
                        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                        if (mSensor != null) {
                            mSensorManager.unregisterListener(mMeAsSensorEventListener, mSensor);
                        }
                            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                            if (mSensor != null) {
                                mSensorManager.unregisterListener(mMeAsSensorEventListener, mSensor);
                            }
                    } catch (Exception innerExc) {
                        mErrorLog.Report(innerExc);
                    }
                    if (enable) {
                        int delay = 1000000;
                        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                        if (mSensor != null) {
                            mSensorManager.registerListener(mMeAsSensorEventListener, mSensor, delay);
                        }
                        if (AdvancedActivity.Sensitivity > 4.1) {
                            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                            if (mSensor != null) {
                                mSensorManager.registerListener(mMeAsSensorEventListener, mSensor, delay);
                            }
                        }
                    }
                }
            }

        } catch (Exception exc) {
            mErrorLog.Report(exc);
        }
    }

    /**
     * Tells the main screen about a motion change by sending the given SENSOR_START, SENSOR_STOP,
     * SENSOR_ROTATION or SENSOR_RESUME value under the SENSOR_CHANGE extra.
     */
    private void broadcastMainMessage(String message) {
        Intent intent = new Intent("com.daltavan.scan.main");
        intent.putExtra(Constants.ACTION.SENSOR_CHANGE, message);
        sendBroadcast(intent);
        Log.d("AutoMap","com.daltavan.sensor.change: " + message );
    }

    /**
     * mBatteryChangeEnabled mirrors the registration, so a call with the current value does
     * nothing, avoiding a second register or an unregister of a receiver that is not registered.
     * The flag changes only after the call succeeds.
     */
    public void EnableBatteryChangeNotice(boolean enable) {
        try {
            if (enable != mBatteryChangeEnabled) {
                if (enable) {
                    registerReceiver(BatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                } else {
                    unregisterReceiver(BatteryReceiver);
                }
                mBatteryChangeEnabled = enable;
            }
        } catch (Exception exc) {
            mErrorLog.Report(exc);
        }
    }

    /**
     * Cancels the battery, cleanup and watchdog timers. With removeAll it runs mSendPackets once
     * on this thread; since Stop has not yet cleared mRunning, that sends what is queued and
     * reposts itself, so the repost is removed straight after and the whole queue is then emptied.
     * Without removeAll, mSendPackets stays queued and ends itself on its next run once mRunning
     * is false.
     */
    private void removePacketTimers(boolean removeAll) {
        mErrorLog.ReportStatusForceSimple("MCP.removePacketTimers(" + removeAll + ")");
        synchronized (mPacketHandler) {
            Log.d("AutoMapDD", "removePacketTimers");
            // unregister
            try {
                mPacketHandler.removeCallbacks(mCheckPhoneBattery);
                mPacketHandler.removeCallbacks(mLongTimerForDeletingPackets);  // 10 hour
                mPacketHandler.removeCallbacks(mAwaken);
                if (removeAll) {
                    // save what ever is queued up (best effort)
                    mSendPackets.run();
                    mPacketHandler.removeCallbacks(mSendPackets);
                    mPacketHandler.removeCallbacksAndMessages(null);
                }
            } catch (Exception exc) {
            }
        }   //synchronized
    }

    /**
     * Clears every pending callback first, so repeated Start calls cannot stack duplicate timers.
     * It then schedules the first packet send at 5,000 ms, old-record cleanup at 36,000,000 ms and
     * the watchdog at 120,000 ms, after which each runnable reschedules itself.
     */
    private void startPacketTimers() {
        mErrorLog.ReportStatusForceSimple("MCP.startPacketTimers()");
        synchronized (mPacketHandler) {
            try {
                mPacketHandler.removeCallbacksAndMessages(null);
            } catch (Exception exc) {
            }
            try {

                Log.d("AutoMapDD", "MCP.startPacketTimers");

                mPacketHandler.postDelayed(mCheckPhoneBattery, 2000);   // wait 2 seconds and fire off full battery report.
                mPacketHandler.postDelayed(mSendPackets, 5000);
                mPacketHandler.postDelayed(mLongTimerForDeletingPackets, TEN_HOURS);
                mPacketHandler.postDelayed(mAwaken, mAwakenTime);
            } catch (Exception exc) {
            }
        }
    }
    //END OF START PACKET TIMERS
}
