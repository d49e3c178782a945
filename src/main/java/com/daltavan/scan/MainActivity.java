/*
 * Runs the main scanner screen. On start it checks Bluetooth and runtime permissions, verifies the
 * saved login through WebServices and makes sure MasterControlService is running. It also turns
 * three text views into start, pause and kill controls that send action intents to that service.
 * Status comes back as broadcasts on the "com.daltavan.scan.main" action, which mMessageReceiver
 * writes into the status, result, GPS and count views. Much of the state is static (StatusMessage,
 * mResultStr, mDestroyed, Paused), so it outlives a single instance of the screen. Login answers
 * arrive in onWebServiceResult, and a lost connection schedules a retry through CheckConnection on
 * mPacketHandler.
 */
package com.daltavan.scan;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements WebServiceCallback so WebServices can hand login answers back to onWebServiceResult.
 */
public class MainActivity extends AppCompatActivity implements WebServices.WebServiceCallback {
    private static final String LOG_TAG = "AutoMap";
    /**
     * Set in onCreate. The later lifecycle methods report through it without checking it first.
     */
    private static ErrorLog mErrorLog = null;
    private GoogleApiClient client;
    /**
     * Set once onStart reaches its view setup and cleared in onDestroy. mCheckConnection
     * re-verifies the login only while it is true.
     */
    public boolean mRunning = false;
    /**
     * True from onPause until the next onResume.
     */
    public static boolean Paused = false;
    /**
     * True only between onResume and onPause. Clicks on the control views are ignored while it is
     * false.
     */
    private static boolean ScreenActive = false;
    /**
     * Last status line shown in the CalledTimes view. Because it is static, onStart and onResume
     * can put it back on a new instance.
     */
    private static String StatusMessage = "";
    /**
     * Holds this activity as the callback, because inside the Runnable "this" would be the
     * Runnable itself.
     */
    private WebServices.WebServiceCallback mMeWebServices = null;
    /**
     * Used as the Context for the service intents built inside the anonymous click listener.
     */
    protected AppCompatActivity mMyActivity = null;
    /**
     * Set in onDestroy unless the screen is only being re-created for a configuration change.
     * While it is true, onCreate, onStart, the receiver and onWebServiceResult skip their work.
     */
    protected static boolean mDestroyed = false;
    /**
     * Cached status view. onStart looks it up, and onResume and the receiver look it up again if
     * it is still null.
     */
    private static TextView mCalledTimesTextView = null;
    /**
     * Last MAIN_RESULT text, which onStart writes back into resultTextView.
     */
    private static String mResultStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Both references point at this instance, for use inside the anonymous inner classes
            // below.
            mMeWebServices = this;
            mMyActivity = this;

            // A device with no Bluetooth gets a null adapter. Both that case and a disabled
            // adapter lead to the system enable request.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // ensures Bluetooth is enabled on the device
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }

            // Request runtime permissions
            if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) {
                PermissionRequest.GetPermissions(this, false);
            }
            Log.d("AutoMapDD", "MainActivity.onCreate()");
            // Must run before any Report call, because the handlers below use mErrorLog directly.
            mErrorLog = ErrorLog.GetInstance(this, "ErrorLog.txt", false);
            // After a real destroy the screen stops here, before its layout is inflated.
            if ( mDestroyed && mErrorLog != null ) {
                mErrorLog.ReportStatusForceSimple("MainActivity:OnCreate(), but coming back from destroyed, so returning");
                return;
            }

            setContentView(R.layout.activity_main);
            mErrorLog.ReportStatusForceSimple("MainActivity:OnCreate()");
            Intent intent = getIntent();
            // An "EXIT" action on the launching intent closes the screen at once.
            if ( intent.getAction().equals("EXIT") ) {
                finish();
                Log.d("AutoMapDD", "MainActivity.onCreate() EXIT, finish");
                return;
            }
        } catch ( Exception exc) {
            // An exception is logged only if the log had already been obtained when it happened.
            if ( mErrorLog != null )
                mErrorLog.Report(exc);
        }

        // App Indexing API client
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mErrorLog.ReportStatusForceSimple("MainActivity:onCreateOptionsMenu()");
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Passes the grant results to PermissionRequest first, then to the superclass.
        PermissionRequest.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        Log.d("AutoMapDD", "MainActivity.onPause");
        mErrorLog.ReportStatusForceSimple("MainActivity:onPause()");
        // ScreenActive is cleared both before and after super.onPause, so no click is acted on
        // while the screen is pausing.
        ScreenActive = false;
        super.onPause();
        Paused = true;
        ScreenActive = false;
    }

    @Override
    protected void onStop() {
        Log.d("AutoMapDD", "MainActivity.onStop");
        mErrorLog.ReportStatusForceSimple("MainActivity:onStop()");
        super.onStop();

        // Ends the app-indexing view started in onStart, then disconnects the client that onStart
        // connected.
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.daltavan.scan/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    @Override
    protected void onStart() {
        // errCount counts the blocks that threw, and cp counts checkpoints reached. The increments
        // at the start of the setup, after the login block, after the status view, after the
        // service and view setup, and at the end give 5 on a full run.
        int errCount = 0;
        int cp = 0;
        Log.d("AutoMapDD", "MainActivity.onStart");
        mErrorLog.ReportStatusForceSimple("MainActivity:onStart()");

        super.onStart();

        try {
            // On API 19 or lower, KitKatActivity opens instead and the rest of onStart is skipped.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                Intent i = new Intent(this, KitKatActivity.class);
                startActivity(i);
                return;
            }
        } catch ( Exception excc ) {}

        // Request runtime permissions
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) {
            PermissionRequest.GetPermissions(this, false);
        }

        // Connected here so that AppIndexApi.start further down has a connected client.
        client.connect();

        // The whole setup runs only if the screen was not really destroyed before.
        if ( ! mDestroyed ) {
            mDestroyed = false;
            // Also clears the Bluetooth class's own destroyed flag.
            Bluetooth.mDestroyed = false;
            cp++;
            String versionName = "";
            try {

                // A missing or blank login opens KitKatActivity to ask for it again. The rest of
                // onStart still runs behind that screen.
                SharedPreferences prefs = this.getSharedPreferences("AutoMap", Context.MODE_PRIVATE);
                String login = prefs.getString("login", "");
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                if (login == null || login.trim().length() <= 0) {
                    // prompt for login again
                    Intent i = new Intent(this, KitKatActivity.class);
                    startActivity(i);
                }

                // Records which version is running; commit writes synchronously.
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("versionRunning", versionName);
                prefsEditor.commit();

                // Starts a login check whose answer comes back through onWebServiceResult.
                WebServices ws = new WebServices(this);
                ws.VerifyLogin(this);
                AdvancedActivity.GetPrefs(this);
                cp++;
            } catch (Exception exc) {
                errCount++;
                mErrorLog.Report(exc);
            }
            try {
                mRunning = true;
                mCalledTimesTextView = (TextView) findViewById(R.id.CalledTimes);
                // An empty status shows as "..." until a broadcast supplies a real one.
                if (StatusMessage.length() == 0)
                    StatusMessage = "...";
                mCalledTimesTextView.setText(StatusMessage);
                cp++;
            } catch (Exception exc) {
                errCount++;
                mErrorLog.Report(exc);
            }


            try {
                GPSTracker.CreateInstance(this);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);

                // With no service instance, MasterControlService is started. An instance that
                // reports it is not running is stopped and started again.
                MasterControlService service = MasterControlService.GetInstance();
                if ( service == null ) {
                    Intent i = new Intent(this, MasterControlService.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startService(i);
                    Log.d("AutoMapDDD", "MainActivity.onStart  started new MasterControlService");

                }
                else if ( ! service.IsRunning() ) {
                    Intent i = new Intent(this, MasterControlService.class);
                    stopService(i);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startService(i);
                    Log.d("AutoMapDDD", "MainActivity.onStart  restarted new MasterControlService");
                }

                TextView vTxt = ((TextView) findViewById(R.id.versionTextView));
                // versionName is still empty if the first block threw before reading it.
                vTxt.setText("Version: "+versionName);

                // All three views share one click handler, which tells them apart by view id.
                findViewById(R.id.startScanning_textView).setOnClickListener(myButtonClickhandler);
                findViewById(R.id.stopScan_textView).setOnClickListener(myButtonClickhandler);
                findViewById(R.id.killScan_textView).setOnClickListener(myButtonClickhandler);

                IntentFilter filter = new IntentFilter("com.daltavan.scan.main");
                // Only senders holding the app's C2D_MESSAGE permission reach mMessageReceiver.
                // onDestroy unregisters it.
                registerReceiver(mMessageReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
                LocalBroadcastManager.getInstance(this);
                TextView resultTextView = (TextView) findViewById(R.id.resultTextView);
                // Restores the last result text kept in the static mResultStr.
                if ( resultTextView != null )
                    resultTextView.setText(mResultStr);
                cp++;
            } catch (Exception exc) {
                errCount++;
                mErrorLog.Report(exc);
            }


            Action viewAction = Action.newAction(
                    Action.TYPE_VIEW,
                    "Main Page",
                    Uri.parse("http://host/path"),
                    Uri.parse("android-app://com.daltavan.scan/http/host/path")
            );
            // Pairs with AppIndexApi.end in onStop.
            AppIndex.AppIndexApi.start(client, viewAction);

            findViewById(R.id.killScan_textView).setEnabled(true);

            cp++;
            // A healthy run logs errCount=0 and CP=5.
            Log.d("AutoMapDDD", "MainActivity.OnStart() DONE  errCount=" + errCount + ", CP=" + cp+"  should be 5");
        }
    }


    @Override
    protected void onResume() {
        Log.d("AutoMapDD", "MainActivity.onResume");
        mErrorLog.ReportStatusForceSimple("MainActivity:onResume()");
        try {
            // Set before super.onResume, so clicks are accepted from here on.
            ScreenActive = true;
            Paused = false;
            super.onResume();
            // Falls back to a fresh lookup if onStart never cached the view.
            if (mCalledTimesTextView == null)
                mCalledTimesTextView = (TextView) findViewById(R.id.CalledTimes);

            if (mCalledTimesTextView != null) {
                mCalledTimesTextView.setText(StatusMessage);
            }

            // Announces the resume to listeners of MCP_BROADCAST with the MCP_RESUME value.
            Intent intent = new Intent();
            intent.setAction(Constants.ACTION.MCP_BROADCAST);
            intent.putExtra(Constants.ACTION.MCP_CHANGE, Constants.ACTION.MCP_RESUME);
            sendBroadcast(intent);

            Log.d("AutoMapDD", "MainActivity.onResume() done");
        } catch (Exception exc ) {
            mErrorLog.Report(exc);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if ( mErrorLog != null )
                mErrorLog.ReportStatusForceSimple("MainActivity:onDestroy()");
            // Undoes the registerReceiver call made in onStart.
            unregisterReceiver(mMessageReceiver);

            try {
                Log.d("AutoMapDD", "MainActivity.onDestroy1");
                // A configuration change (rotation) re-creates this screen at once, so it stays
                // "not destroyed" and the process, with the scanning service, is kept.
                mDestroyed = !isChangingConfigurations();
                mRunning = false;

                Log.d("AutoMapDD", "MainActivity.onDestroyend");
            }
            catch( Exception exc) {
                mErrorLog.Report(exc);
                if ( mErrorLog != null )
                    mErrorLog.ReportStatusForceSimple("MainActivity:onDestroy() had a failure");
            }
        } catch ( Exception exc ) {}

        // After a real finish, though not a rotation, the process is killed, which also drops
        // every static value above.
        super.onDestroy();
        if (!isChangingConfigurations())
            android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each of the three known items opens its screen and returns true. Other items, or an
        // exception, fall through to the superclass.
        boolean ret = true;
        try {
            Log.d("AutoMapDD", "MainActivity.onOptionsItemSelected");
            // Handle action bar item clicks here. The action bar will
            // automatically handle clicks on the Home/Up button, so long
            // as you specify a parent activity in AndroidManifest.xml.
            int id = item.getItemId();

            //noinspection SimplifiableIfStatement
            if (id == R.id.action_settings) {
                Intent i = new Intent(this, KitKatActivity.class);
                startActivity(i);
                return ret;
            } else if (id == R.id.action_show) {
                Intent i = new Intent(this, TabbedActivity.class);
                startActivity(i);
                return ret;
            } else if (id == R.id.action_advancedSettings) {
                Intent i = new Intent(this, AdvancedActivity.class);
                startActivity(i);
                return ret;
            }
        } catch ( Exception  exc ) {}
        ret = super.onOptionsItemSelected(item);
        return ret;
    }

    /**
     * Start and pause send their action to MasterControlService and swap which of the two views is
     * enabled. Kill sends KILL_ACTION and closes this screen.
     */
    View.OnClickListener myButtonClickhandler = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                if (ScreenActive) {
                    Log.d("AutoMapDD", "MainActivity.myButtonClickhandler");
                    int id = v.getId();
                    switch (id) {
                        case R.id.startScanning_textView:
                            Intent startIntent = new Intent(mMyActivity, MasterControlService.class);
                            startIntent.setAction(Constants.ACTION.START_ACTION);
                            startService(startIntent);
                            findViewById(R.id.startScanning_textView).setEnabled(false);
                            findViewById(R.id.stopScan_textView).setEnabled(true);
                            break;

                        case R.id.stopScan_textView:
                            Intent pauseIntent = new Intent(mMyActivity, MasterControlService.class);
                            pauseIntent.setAction(Constants.ACTION.PAUSE_ACTION);
                            startService(pauseIntent);
                            findViewById(R.id.startScanning_textView).setEnabled(true);
                            findViewById(R.id.stopScan_textView).setEnabled(false);
                            break;

                        case R.id.killScan_textView:
                            Intent killIntent = new Intent(mMyActivity, MasterControlService.class);
                            killIntent.setAction(Constants.ACTION.KILL_ACTION);
                            startService(killIntent);
                            finish();
                            break;

                        default:
                            break;
                    }
                }
            } catch ( Exception exc) {}
        }
    };

    /**
     * Set while the Bluetooth dialog is up so a second one is not opened; either button clears it.
     */
    static boolean mHaveRequestBluetooth = false;
    /**
     * A single broadcast may carry several extras, and each one is checked in turn. A recognised
     * BUTTON_PUSH value returns before the rest are read.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ( mDestroyed )
                    return;

                String message = "";

                Log.d("AutoMapDD", "MainActivity.BroadcastReceiver.onReceive,"+intent.getAction());
                // NOTE: This is the case of posting the 'BUTTON PRESS' on the scan screen

                message = intent.getStringExtra(Constants.ACTION.BUTTON_PUSH);
                // Covers button presses reported from elsewhere, such as the service. The screen
                // mirrors them in its status text and enabled state.
                if (message != null) {
                    Log.d("AutoMapDD", "MainActivity.BroadcastReceiver.BUTTON_PUSH, " + message);
                    SimpleDateFormat df = new SimpleDateFormat("MMM dd HH:mm");
                    String dtStr = df.format(new Date());
                    // A kill shows a shutdown status and closes the screen.
                    if (message.equals(Constants.ACTION.KILL_ACTION)) {
                        Log.d("AutoMapDD", "MainActivity.BroadcastReceiver.BUTTON_PUSH.KILL_ACTION");
                        StatusMessage = dtStr + ": BEING SHUTDOWN";
                        mCalledTimesTextView.setText(StatusMessage);
                        finish();
                        return;
                    } else if (message.equals(Constants.ACTION.START_ACTION)) {
                        Log.d("AutoMapDD", "MainActivity.BroadcastReceiver.BUTTON_PUSH.START_ACTION");
                        StatusMessage = dtStr + ": STARTED DUE TO BUTTON PUSH";
                        mCalledTimesTextView.setText(StatusMessage);
                        findViewById(R.id.startScanning_textView).setEnabled(false);
                        findViewById(R.id.stopScan_textView).setEnabled(true);
                        return;
                    } else if (message.equals(Constants.ACTION.PAUSE_ACTION)) {
                        Log.d("AutoMapDD", "MainActivity.BroadcastReceiver.BUTTON_PUSH.PAUSE_ACTION");
                        StatusMessage = dtStr + ": STOPPED DUE TO BUTTON PUSH";
                        mCalledTimesTextView.setText(StatusMessage);
                        findViewById(R.id.startScanning_textView).setEnabled(true);
                        findViewById(R.id.stopScan_textView).setEnabled(false);
                        findViewById(R.id.killScan_textView).setEnabled(true);
                        return;
                    }
                }


                // NOTE: This is for the case where the Bluetooth is not enabled, we should ask the user to enable Bluetooth
                message = intent.getStringExtra(Constants.ACTION.BLUETOOTH_CHANGE);
                if (message != null) {
                    Log.d("AutoMapDD", "MainActivity.BroadcastReceiver.BLUETOOTH_CHANGE, " + message);

                    // Opens the settings dialog, which is rate limited in
                    // showBluetoothSettingsAlert, and then re-sends MCP_RESUME.
                    if (message.equals(Constants.ACTION.PHONE_BLUETOOTH_NEED_ON)) {

                        showBluetoothSettingsAlert();

                        intent = new Intent();
                        intent.setAction(Constants.ACTION.MCP_BROADCAST);
                        intent.putExtra(Constants.ACTION.MCP_CHANGE, Constants.ACTION.MCP_RESUME);
                        MainActivity.this.sendBroadcast(intent);

                        Log.d("AutoMapDD", "MainActivity.BroadcastReceiver.Bluetooth.RequestUserEnable");
                    }
                }

                // NOTE: Scanning started or stopped by the motion sensors
                message = intent.getStringExtra(Constants.ACTION.SENSOR_CHANGE);
                if (message != null) {
                    Log.d("AutoMapDD", "MainActivity.BroadcastReceiver.SENSOR_CHANGE, " + message);
                    SimpleDateFormat df = new SimpleDateFormat("MMM dd, H:mm");
                    String dtStr = df.format(new Date());
                    // Each sensor value maps to a fixed status text; unknown values leave the
                    // status unchanged.
                    if (message.equals(Constants.ACTION.SENSOR_STOP)) {
                        StatusMessage = dtStr + ": STOPPED due to the phone's being still for 45 seconds";
                        mCalledTimesTextView.setText(StatusMessage);
                    } else if (message.equals(Constants.ACTION.SENSOR_START)) {
                        StatusMessage = dtStr + ": STARTED due to the phone's movement for 30 seconds";
                        mCalledTimesTextView.setText(StatusMessage);
                    } else if (message.equals(Constants.ACTION.SENSOR_ROTATION)) {
                        StatusMessage = dtStr + ": STARTED DUE TO THE PHONE'S ROTATION";
                        mCalledTimesTextView.setText(StatusMessage);
                    } else if ( message.equals(Constants.ACTION.SENSOR_RESUME) ) {
                        StatusMessage = dtStr + ": STARTED DUE TO OPENING THE APP";
                        mCalledTimesTextView.setText(StatusMessage);
                    }
                }
                // NOTE: Shows RUNNING or STOPPED in the center of the screen
                message = intent.getStringExtra("MAIN_ACTIVITY");
                // The shown state comes from the start view, not from the message text: an enabled
                // start view means scanning is stopped. When DozeEnabled is set or the view is
                // missing, tempStr puts the previous StatusMessage back.
                if (message != null && message.length() > 0) {
                    Log.d("AutoMapDD", "MainActivity.BroadcastReceiver.MAIN_ACTIVITY, " + message);
                    String tempStr = StatusMessage;
                    StatusMessage = "updating";
                    if (mCalledTimesTextView == null)
                        mCalledTimesTextView = (TextView) MainActivity.this.findViewById(R.id.CalledTimes);
                    if (mCalledTimesTextView != null) {
                        if (!AdvancedActivity.DozeEnabled) {
                            if (findViewById(R.id.startScanning_textView).isEnabled()) {
                                StatusMessage = "STOPPED";
                            } else {
                                StatusMessage = "RUNNING";
                            }
                            mCalledTimesTextView.setText(StatusMessage);
                            tempStr = StatusMessage;
                        }
                    }
                    StatusMessage = tempStr;
                }

                message = intent.getStringExtra("GPS_INFO");
                // The GPS text is shown as given, if the view exists.
                if (message != null) {
                    Log.d("AutoMapDD", "MainActivity.BroadcastReceiver.GPS_INFO, " + message);
                    TextView gpsErrorView = (TextView) MainActivity.this.findViewById(R.id.gpsErrorTextView);
                    if (gpsErrorView != null) {
                        gpsErrorView.setText(message);
                    }
                }

                // message holds whatever the last extra lookup returned.
                if (message != null && message.length() > 0)
                    Log.d("receiver", "Got message: " + message);


                message = intent.getStringExtra("MAIN_RESULT");
                // An empty MAIN_RESULT clears the view. The text is kept in mResultStr only when
                // the view exists, so that onStart can restore it.
                if (message != null) {
                    Log.d("AutoMapDD", "MainActivity.BroadcastReceiver.MAIN_RESULT, " + message);
                    TextView resultTextView = (TextView) MainActivity.this.findViewById(R.id.resultTextView);
                    if (resultTextView != null) {
                        resultTextView.setText(message);
                        mResultStr = message;
                    }
                }

                if (message != null && message.length() > 0)
                    Log.d("receiver", "Got message: " + message);


                message = intent.getStringExtra("SHOW_COUNT");
                // The count text is shown as given, if the view exists.
                if (message != null) {
                    TextView countTextView = (TextView) MainActivity.this.findViewById(R.id.countTextView);
                    if (countTextView != null) {
                        countTextView.setText(message);
                    }
                }

                if (message != null && message.length() > 0)
                    Log.d("receiver", "Got message: " + message);

            } catch ( Exception exc ) {
                mErrorLog.Report(exc);
            }
        }
    };


    /**
     * Created on the main thread, so it posts to that thread's looper. It serves only as a timer
     * for mCheckConnection and ignores any messages.
     */
    private Handler mPacketHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Posted by CheckConnection. It first drops any other pending copy of itself, then re-verifies
     * the login while the screen is running. A lost connection makes onWebServiceResult post it
     * again, so the check repeats every 10 seconds.
     */
    private Runnable mCheckConnection = new Runnable() {
        public void run() {
            try {
                mPacketHandler.removeCallbacks(mCheckConnection);
                if ( mRunning ) {
                    WebServices ws = new WebServices(mMeWebServices);
                    ws.VerifyLogin();
                }
            } catch ( Exception exc) {
                mErrorLog.Report(exc);
            }

        }
    };



    /**
     * Packet results are ignored by this screen.
     */
    public void onWebServiceResult(WebServices.ResultPackets result ) {
    }

    /**
     * Time of the last Bluetooth prompt. Starting at epoch zero means the first prompt is never
     * throttled.
     */
    static Date mLastRequestedBluetoothTime = new Date(0);



    /**
     * "ERROR" sends the user back to the login screen. LOST_CONNECTION is shown as the result and
     * retried in 10 seconds. Any other value is taken as the login: the result view is cleared,
     * login and password are stored, and an existing OBDSender reloads its settings.
     */
    public void onWebServiceResult( String returned, String password ) {
        try {
            if ( mDestroyed )
                return;
            Log.d("AutoMapDD", "MainActivity.onWebServiceResult");
            Intent intent;
            if (returned.equals("ERROR")) {
                // prompt for login again
                Intent i = new Intent(this, KitKatActivity.class);
                startActivity(i);
                Toast.makeText(this, "PLEASE RE-ENTER PASSWORD", Toast.LENGTH_SHORT).show();
            } else if (returned.equals(WebServices.LOST_CONNECTION)) {
                // Sent as a broadcast rather than written to the view directly, so the receiver
                // also updates mResultStr.
                intent = new Intent();
                intent.setAction("com.daltavan.scan.main");
                intent.putExtra("MAIN_RESULT", WebServices.LOST_CONNECTION);
                sendBroadcast(intent);
                CheckConnection(10);            // check again in 10 seconds
            } else {
                intent = new Intent();
                intent.setAction("com.daltavan.scan.main");
                intent.putExtra("MAIN_RESULT", "");
                sendBroadcast(intent);
                SharedPreferences prefs = this.getSharedPreferences("AutoMap", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString("login", returned);
                prefsEditor.putString("password", password);
                prefsEditor.commit();
                OBDSender sender = OBDSender.GetInstance();
                if ( sender != null )
                    sender.UpdateFromSettings();
            }
        } catch ( Exception  exc ) {
            mErrorLog.Report(exc);
        }
    }

    /**
     * Shows the "go to Bluetooth settings" dialog at most once at a time.
     */
    private void showBluetoothSettingsAlert() {
        Date now = new Date();
        // Calls within 120 seconds of the last prompt are ignored. For example, 90000 ms since the
        // last prompt gives 90 < 120, so the method returns. The time is recorded before the
        // dialog-open check, so a call blocked by an open dialog still restarts the window.
        if ( ((now.getTime() - mLastRequestedBluetoothTime.getTime())/1000L) < (120) )
            return;

        mLastRequestedBluetoothTime = now;

        if ( mHaveRequestBluetooth ) {
            return;
        }
        mHaveRequestBluetooth = true;

        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            // Setting Dialog Title
            alertDialog.setTitle("Bluetooth Settings");

            // Setting Dialog Message
            alertDialog.setMessage("Bluetooth is not enabled. Do you want to go to settings menu?");

            // On pressing Settings button
            alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared so that a later broadcast may prompt again.
                    mHaveRequestBluetooth = false;
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    MainActivity.this.startActivity(intent);
                }
            });

            // on pressing cancel button
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mHaveRequestBluetooth = false;
                    dialog.cancel();
                }
            });

            // Showing Alert Message
            alertDialog.show();
        } catch ( Exception exc) {
            mErrorLog.Report(exc);
            // Cleared when the dialog could not be shown, so a later call can try again.
            mHaveRequestBluetooth = false;
        }
    }



    /**
     * Gives callers the Context of this screen.
     */
    public Context GetContext() { return this; }

    /**
     * Replaces any pending check with one due after the given number of seconds. For example, 10
     * posts mCheckConnection 10000 ms later.
     */
    public void CheckConnection(int seconds) {
        synchronized( mPacketHandler ) {
            try {
                mPacketHandler.removeCallbacks(mCheckConnection);
            } catch ( Exception excc) {}
            try {
                Log.d("AutoMapDD","MCP.CheckConnection");
                mPacketHandler.postDelayed(mCheckConnection, (seconds*1000));
            } catch ( Exception exc) {}

        }
    }
}
