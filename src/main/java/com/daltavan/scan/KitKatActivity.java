/*
 * Runs a login and settings screen whose state lives in the private "AutoMap" shared preferences.
 * When the login button is pressed, decodeLogin first checks whether the login text is a command
 * such as writetime, writemode, gpsquality, locate, query or help. If it is, the setting is stored
 * and a reply is shown in the login field; otherwise the login and encoded password are staged
 * under "loginToSet" and "passwordToSet", the confirmed keys are cleared, and
 * WebServices.VerifyLogin is started. The outcome returns through onWebServiceResult, which stores
 * the confirmed pair and closes the screen. After each settings change the OBDSender singleton,
 * when present, is told to reread its settings, and the back paths leave only once a confirmed
 * login is stored.
 */
package com.daltavan.scan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.telephony.TelephonyManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Acts as a TextWatcher for both input fields, so that any edit shows the login button again, and
 * as the WebServices callback that receives the verification outcome.
 */
public class KitKatActivity extends AppCompatActivity
    implements TextWatcher, WebServices.WebServiceCallback {

    /**
     * Default write-mode bitmask, on the bit scale listed by the writemode help text (1 is the db
     * bit).
     */
    public static final int DEFAULT_SCAN_WRITE_MODE = 1;
    /**
     * Default write interval in seconds; it lies inside the 10 to 3600 range that the writetime
     * command accepts.
     */
    public static final int DEFAULT_SCAN_WRITE_TIME = 180;
    /**
     * Holds this activity for the anonymous click listener and for Toasts, where a bare this would
     * refer to the listener.
     */
    protected KitKatActivity mMe;
    private ErrorLog mErrorLog = null;
    /**
     * Device ID read in onCreate and used as the key seed in encodePassword; it keeps its empty
     * default if the lookup throws.
     */
    private String mPhoneID = "";

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks out the size bits of screenLayout and compares them with XLARGE, the largest size
        // constant, so only extra-large layouts give true.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**-------------------------------------------------------------------------
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // This one static listener is shared by every bound preference, so it works only from
            // its two arguments and keeps no state of its own.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value that is not among the entry values, and
                // the ternary then clears the summary instead of indexing out of range.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    // Resolves the stored URI string to a Ringtone so its display title can be
                    // used as the summary.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    // A null ringtone means the URI could not be resolved, so the summary is
                    // cleared rather than showing a raw URI.
                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference framework save the new value; this listener only
            // updates the summary text.
            return true;
        }
    };

    /**-------------------------------------------------------------------------
     * Binds a preference's summary to its value and shows the current value
     * right away.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        //------------------------------------------
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        //------------------------------------------
        // Trigger the listener immediately with the preference's current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
            PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }

    /**-------------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //------------------------------------------
        super.onCreate(savedInstanceState);
        //------------------------------------------
        mMe = this;
        //------------------------------------------
        setContentView(R.layout.kitkat);
        //------------------------------------------
        mErrorLog = ErrorLog.GetInstance();
        //------------------------------------------
        try {
            // Any exception here, for example a missing phone-state permission, is swallowed and
            // mPhoneID stays empty.
            mPhoneID = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception exc) {
        }
        // One shared handler serves all five views; the wifi layout acts like either wifi button
        // and flips the setting.
        for (int id : new int[]{R.id.loginButton, R.id.onwifi_btn, R.id.offwifi_btn, R.id.wifiRealativeLayout, R.id.backButton})
            findViewById(id).setOnClickListener(myButtonClickhandler);
        ((EditText) findViewById(R.id.loginEditText)).addTextChangedListener(this);
        ((EditText) findViewById(R.id.passwordEditText)).addTextChangedListener(this);
        // Restores the stored wifi-only flag, defaulting to false, so that exactly one of the two
        // wifi buttons is visible.
        boolean wifiOnly = getSharedPreferences("AutoMap", MODE_PRIVATE).getBoolean("wifionly", false);
        // onwifi_btn is visible when wifi-only is on, and offwifi_btn when it is off; the toggle
        // code relies on this pairing.
        findViewById(R.id.onwifi_btn).setVisibility(wifiOnly ? View.VISIBLE : View.GONE);
        findViewById(R.id.offwifi_btn).setVisibility(wifiOnly ? View.GONE : View.VISIBLE);
    }

    protected boolean canConnectToInternet()
    {
        // Starts false but is read only on the exception path, where it has already been set to
        // true.
        boolean retval = false;
        try
        {
            //------------------------------------------
            ConnectivityManager connManager = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);
            //------------------------------------------
            NetworkInfo networkInfo =
                connManager.getActiveNetworkInfo();
            // Connected only when an active network exists and reports a live connection; a null
            // active network means none is available.
            if (networkInfo != null && networkInfo.isConnected())
            {
                return true;
            }
            return false;
            //------------------------------------------
        }
        catch (Exception exc)
        {
            // If the check throws, the error is reported and true is returned, so a failed check
            // lets the login attempt go ahead.
            retval = true;
            mErrorLog.Report(exc);
        }
        return retval;
    }

    /**-------------------------------------------------------------------------
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //------------------------------------------
        boolean retval = false;
        // The id is checked against both action_settings and backButton; since these are separate
        // if blocks, action_settings also falls into the else branch below.
        int id = item.getItemId();
        //------------------------------------------
        if (id == R.id.action_settings) {
            // Closes the screen, but because the backButton test follows separately,
            // super.onOptionsItemSelected still runs for this item.
            finish();
        }
        //------------------------------------------
        if (id == R.id.backButton) {

            // Leaving is allowed only once onWebServiceResult has stored a confirmed login; a new
            // login attempt clears it first.
            SharedPreferences prefs =
                this.getSharedPreferences("AutoMap", MODE_PRIVATE);
            String login = prefs.getString("login", "");
            //------------------------------------------
            if ((login != null) && (login.length() > 0)) {
                finish();
            } else {
                Toast.makeText(mMe, "PLEASE ENTER LOGIN/PASSWORD", Toast.LENGTH_SHORT).show();
            }
            // Marks the back item as handled whether or not the screen closed.
            retval = true;
        } else {
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    /**-------------------------------------------------------------------------
     */
    View.OnClickListener myButtonClickhandler =
        new View.OnClickListener() {
            //------------------------------------------
            @Override
            public void onClick(View v) {
                //-----------------------------------------------
                try {
                    // May be null when the background service is not running, so each use below is
                    // guarded.
                    OBDSender obdService = OBDSender.GetInstance();
                    switch (v.getId()) {
                        case R.id.loginButton:
                            //------------------------------------------
                            // User has entered a new login, verify
                            //------------------------------------------
                            if (!canConnectToInternet()) {
                                // With no usable network the login text is not even checked for
                                // commands, so commands also need a connection.
                                Toast.makeText(mMe, "MISSING INTERNET CONNECTION", Toast.LENGTH_SHORT).show();
                            } else {
                                //-------------------------------------------
                                // get the entered login
                                //-------------------------------------------
                                EditText login = (EditText)
                                    findViewById(R.id.loginEditText);
                                //-------------------------------------------
                                // Hide the Login button
                                //-------------------------------------------
                                v.setVisibility(View.INVISIBLE);
                                //-------------------------------------------
                                // See if it is a magic command
                                //-------------------------------------------
                                String commandReply = decodeLogin();
                                //-------------------------------------------
                                // If it is a magic command (e.g. writetime)
                                // show its result (no verify of Login)
                                //-------------------------------------------
                                if (!commandReply.isEmpty()) {
                                    //-------------------------------------------
                                    login.setText(commandReply);
                                } else {
                                    //-------------------------------------------
                                    // Get the entered password
                                    //-------------------------------------------
                                    EditText password = (EditText)
                                        findViewById(R.id.passwordEditText);
                                    //-------------------------------------------
                                    // Get the settings storage area
                                    //-------------------------------------------
                                    SharedPreferences prefs =
                                        getSharedPreferences("AutoMap", MODE_PRIVATE);
                                    // All staged values go through one editor and are written in a
                                    // single commit below.
                                    SharedPreferences.Editor prefsEditor = prefs.edit();
                                    //-------------------------------------------
                                    prefsEditor.putString("loginToSet", login.getText().toString());
                                    //-------------------------------------------
                                    String passwordEntered = password.getText().toString();
                                    // The confirmed "password" is cleared just below on every
                                    // attempt, so it is usually empty here and any non-empty entry
                                    // gets encoded.
                                    String prevPassword =prefs.getString("password", "" );
                                     // When the entry equals the stored value, for example both
                                     // empty, "passwordToSet" is not written and keeps whatever an
                                     // earlier attempt left there.
                                     if (!passwordEntered.equals(prevPassword))
                                    {
                                        // Encodes the password with the device-ID key; on failure
                                        // the plain text comes back and is stored instead.
                                        String passwordToSet = encodePassword( passwordEntered );
                                        // Stages the encoded password for WebServices to send, as
                                        // the login is staged under "loginToSet".
                                        prefsEditor.putString("passwordToSet", passwordToSet);
                                    }
                                    //-------------------------------------------
                                    prefsEditor.putString("login", "");
                                    // Clearing the confirmed pair means the back paths refuse to
                                    // leave until verification succeeds and stores it again.
                                    prefsEditor.putString("password", "");
                                    //-------------------------------------------
                                    prefsEditor.commit();
                                    //------------------------------------------
                                    WebServices ws = new WebServices(mMe);
                                    // The outcome is delivered through onWebServiceResult(login,
                                    // password), which also closes the screen on success.
                                    ws.VerifyLogin();
                                    //------------------------------------------
                                    // Notify the running background service of
                                    // changes
                                    //------------------------------------------
                                    if (obdService != null) {
                                        // Runs right after the commit, so the service rereads
                                        // prefs in which the confirmed login is now empty.
                                        obdService.UpdateFromSettings();
                                    }
                                    //-------------------------------------------
                                    // no need for Keyboard to be seen
                                    //-------------------------------------------
                                    InputMethodManager imm = (InputMethodManager)
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // Hides the keyboard using the pressed button's window token.
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    //------------------------------------------
                                }
                            }
                            // For a command, setText on the login field fires onTextChanged, which
                            // shows the login button again right away.
                            break;
                        case R.id.onwifi_btn:
                        case R.id.offwifi_btn:
                        // All three views share one toggle that reads the current state from which
                        // button is visible.
                        case R.id.wifiRealativeLayout: {
                            //------------------------------------------
                            // Toggle the WiFi only setting
                            //------------------------------------------
                            int idOn;
                            // idOff is the button to hide and idOn is the one to show once the
                            // flag is flipped.
                            int idOff;
                            boolean wifiOnly;
                            // offwifi_btn being visible means wifi-only is now off, so the new
                            // value is true; otherwise it becomes false.
                            if (findViewById(R.id.offwifi_btn).getVisibility() == View.VISIBLE) {
                                wifiOnly = true;
                                idOff = R.id.offwifi_btn;
                                idOn = R.id.onwifi_btn;
                            } else {
                                wifiOnly = false;
                                idOff = R.id.onwifi_btn;
                                idOn = R.id.offwifi_btn;
                            }
                            //------------------------------------------
                            SharedPreferences prefs =
                                getSharedPreferences("AutoMap", MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            //------------------------------------------
                            prefsEditor.putBoolean("wifionly", wifiOnly);
                            // Commits the flag before the buttons swap and the service is
                            // notified, so UpdateFromSettings sees the new value.
                            prefsEditor.commit();
                            //------------------------------------------
                            // Reverse the button visibility
                            //------------------------------------------
                            findViewById(idOff).setVisibility(View.GONE);
                            // Keeps the invariant that exactly one wifi button is visible and that
                            // it matches the stored flag.
                            findViewById(idOn).setVisibility(View.VISIBLE);
                            //------------------------------------------
                            // Notify the running background service of
                            // changes
                            //------------------------------------------
                            if (obdService != null) {
                                // Lets the running service pick up the new wifi-only setting at
                                // once.
                                obdService.UpdateFromSettings();
                            }
                            break;
                        }
                        // Same exit rule as the backButton menu item, but here the service is
                        // notified first, even when the screen stays open.
                        case R.id.backButton: {
                            //-------------------------------------------
                            // Notify the running background service of
                            // changes
                            //-------------------------------------------
                            if (obdService != null) {
                                obdService.UpdateFromSettings();
                            }
                            //-------------------------------------------
                            SharedPreferences prefs =
                                getSharedPreferences("AutoMap", MODE_PRIVATE);
                            // A login stored by a successful verification is required; the empty
                            // default covers the never-verified case.
                            String login = prefs.getString("login", "");
                            //-------------------------------------------
                            if ((login != null) && (login.length() > 0)) {
                                finish();
                            } else {
                                Toast.makeText(mMe, "PLEASE ENTER LOGIN/PASSWORD", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                    }
                } catch (Exception exc) {
                    // Any exception from the handlers is reported and the click is otherwise
                    // ignored.
                    mErrorLog.Report(exc);
                }
                //------------------------------------------
            }
            //------------------------------------------
        };

    /**-------------------------------------------------------------------------
     */
    private String decodeLogin() {
        // Returns a reply for a recognised command, or an empty string, which the caller takes to
        // mean the text is a login name.
        EditText login;
        // Stays empty for unknown words, values outside the accepted cases and any exception, and
        // all of these fall through to a normal login.
        String retval = "";
        try {
            login = (EditText) findViewById(R.id.loginEditText);
            //------------------------------------------
            // remove '=' and extra blanks
            //------------------------------------------
            String toTest = login.getText().toString().
                replace("=", "").replace("  ", " ").replace("  ", " ");
            // With the example above this yields ["writetime", "60"], the name and value pair the
            // switch expects.
            String[] nameValue = toTest.split(" ");
            //------------------------------------------
            if ((nameValue.length > 1) || login.getText().toString().
                toLowerCase().trim().equals("help") ||
                login.getText().toString().
                    toLowerCase().trim().equals("query")) {
                // The switch has no default, so an unknown first word leaves retval empty and the
                // text is treated as a login.
                switch (nameValue[0].toLowerCase()) {
                    // Sets GPS quality from a word value rather than a number.
                    case "gpsquality":
                        //------------------------------------------
                        // enter name value pair
                        //------------------------------------------
                        if (nameValue[1].toLowerCase().contains("help")) {
                            retval = "gpsquality [high] | [low]";
                        } else {
                            String usage = "gpsquality [high] | [low]";
                            // Assigned only by the two accepted cases; any other word returns
                            // usage before the save.
                            int theValue;

                            // Maps "low" to 1 and "high" to 2, matched without regard to case.
                            switch (nameValue[1].toLowerCase()) {
                                case "low": {
                                    theValue = 1;
                                    break;
                                }
                                case "high": {
                                    theValue = 2;
                                    break;
                                }
                                default:
                                    // Returns usage at once, so nothing is written for an
                                    // unrecognised quality word.
                                    return usage;
                            }
                            SharedPreferences prefs =
                                getSharedPreferences("AutoMap", MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            // Stores the numeric level under "gpsQuality", where other code can
                            // read it.
                            prefsEditor.putInt("gpsQuality", theValue);
                            prefsEditor.commit();

                            // Echoes the value in the case it was typed, for example
                            // "gpsquality=High  REGISTERED".
                            retval = "gpsquality=" + nameValue[1] + "  REGISTERED";
                        }
                        break;
                    // "locate 1" turns location search on and "locate 0" turns it off.
                    case "locate":
                        //------------------------------------------
                        Integer theLocate = Integer.parseInt(nameValue[1]);
                        // Values other than 1 or 0 leave retval empty and also fall through to a
                        // login attempt.
                        if (theLocate == 1) {
                            SharedPreferences prefs =
                                getSharedPreferences("AutoMap", MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putBoolean("location", true);
                            prefsEditor.commit();
                            retval = "search location on";
                        } else if (theLocate == 0) {
                            SharedPreferences prefs =
                                getSharedPreferences("AutoMap", MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putBoolean("location", false);
                            prefsEditor.commit();
                            retval = "search location off";
                        }
                        break;
                    // The write mode is a four-bit mask; for example 5 is 1 + 4, the db and
                    // errFile bits of the help text.
                    case "writemode":
                        //------------------------------------------
                        if (nameValue[1].toLowerCase().contains("help")) {
                            // Usage listing the meaning of each bit.
                            retval = "writemode bitmapped(1=db,2=statFile,4=errFile,8=errWebService)";
                        } else {
                            Integer theNumber = Integer.parseInt(nameValue[1]);
                            // Accepts 0 to 15, every combination of the four bits.
                            if ((theNumber >= 0) && (theNumber <= 15)) {
                                SharedPreferences prefs =
                                    getSharedPreferences("AutoMap", MODE_PRIVATE);
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                prefsEditor.putInt("scanWriteMode", theNumber);
                                prefsEditor.commit();
                                // Runs after the commit so ErrorLog rereads its preferences with
                                // the new mode.
                                ErrorLog.GetInstance().CheckPrefs();
                                retval = "writemode=" + theNumber.toString()
                                    + " REGISTERED";
                            } else {
                                // Returns early for an out-of-range number, skipping the save.
                                return "writemode bitmapped(1=db,2=statFile,4=errFile,8=ErrService";
                            }
                        }
                        break;
                    // Sets the number of seconds between writes.
                    case "writetime":
                        //------------------------------------------
                        // enter name value pair
                        //------------------------------------------
                        if (nameValue[1].toLowerCase().contains("help")) {
                            // Usage text only; nothing is saved.
                            retval = "writetime numberOfSecondsToWaitBetweenWrites";
                        } else {
                            // For "writetime 60" this gives 60, which falls inside the range and
                            // is stored.
                            Integer theNumber = Integer.parseInt(nameValue[1]);
                            // Accepts 10 to 3600 seconds inclusive, so 5 or 7200 get the range
                            // message instead.
                            if ((theNumber >= 10) && (theNumber <= 3600)) {
                                SharedPreferences prefs =
                                    getSharedPreferences("AutoMap", MODE_PRIVATE);
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                prefsEditor.putInt("scanWriteTime", theNumber);
                                prefsEditor.commit();
                                retval = "writetime=" + theNumber.toString()
                                    + " seconds REGISTERED";
                            } else {
                                // Returns early with the valid range when the number is out of
                                // bounds.
                                return "writetime numberOfSecondsToWaitBetweenWrites (10 to 3600)";
                            }
                        }
                        break;
                    // Reached from a bare "query", because the entry test lets that one-word text
                    // through.
                    case "query":
                        //------------------------------------------
                        // show the current write settings
                        //------------------------------------------
                        SharedPreferences prefs = getSharedPreferences("AutoMap", MODE_PRIVATE);
                        // A -1 shown here means the key has never been set, because -1 is the read
                        // default.
                        int writeMode = prefs.getInt("scanWriteMode", -1);
                        int writeTime = prefs.getInt("scanWriteTime", -1);
                        // Reports both stored values together with the bit legend, for example
                        // "writetime=60, writemode=5 bitmapped(...)".
                        retval = "writetime=" + writeTime + ", writemode=" + writeMode + " bitmapped(1=db,2=statFile,4=errFile,8=errWebService)";
                        break;
                    case "help":
                        // Lists only the command names, not their values.
                        retval = "gpsquality writemode writetime";
                        break;
                }
            }
        } catch (Exception exc) {
            //------------------------------------------
            // not name value pair
            //------------------------------------------
        }
        // Non-empty only when a command was recognised and handled.
        return retval;
    }

    /**-------------------------------------------------------------------------
     */
    private String encodePassword(String thePassword) {
        //------------------------------------------
        if (thePassword.length() > 0) {
            // Separates the plain prefix from the Base64 body of the encoded form.
            String encodeMarker = ":";
            //------------------------------------------
            try {
            /*
             * Use seed (phone ID) to create the encode key
             */
            String keyStr = mPhoneID;
            //------------------------------------------
            // Create the raw key value
            //------------------------------------------
            byte[] keyBytes = keyStr.getBytes();
            // Builds a 32-byte key, which AES takes as a 256-bit key.
            byte[] key = new byte[32];
            // Repeats the ID bytes cyclically; a 15-byte ID fills bytes 0 to 14, then 0 to 14
            // again, then 0 and 1. A zero-length ID makes the modulo throw, and the catch below
            // returns the plain password.
            for (int i=0; i<key.length; i++)
                key[i] = keyBytes[i%keyBytes.length];

            //------------------------------------------
            // Create the encode key
            //------------------------------------------
            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            // The bare "AES" name takes the provider's default mode and padding, and no IV is
            // passed to init.
            Cipher cipher = Cipher.getInstance("AES");
            //------------------------------------------
            cipher.init(Cipher.ENCRYPT_MODE, sks);
            // getBytes with no charset uses the platform default encoding for the password text.
            byte[] encodePasswordBytes = cipher.doFinal(thePassword.getBytes());
            // Base64 DEFAULT flags wrap long lines and end the text with a newline.
            String encryptedData = Base64.encodeToString(encodePasswordBytes, 0, encodePasswordBytes.length, Base64.DEFAULT);

            /*
             * prefix the first letter and the length (both not encoded) to
             * the encoded password
             */
            String temp = thePassword.substring(0, 1) + thePassword.length()
                + encodeMarker + encryptedData;
            // For "secret" the result is "s6:" followed by the Base64 ciphertext, since the first
            // letter and the length are kept in plain form.
            return temp;
            } catch(Exception exc){
                 // Reports the error and falls through to return the password unencoded.
                 mErrorLog.Report(exc);
            }
        }
        // Also the path for an empty password, which comes back unchanged.
        return thePassword;
    }

    /**-------------------------------------------------------------------------
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**-------------------------------------------------------------------------
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any change in either field shows the login button again after it was hidden on press,
        // including text set by a command reply.
        Button toShow = (Button) findViewById(R.id.loginButton);
        // Stays visible until the next press hides it.
        toShow.setVisibility(View.VISIBLE);
    }

    /**-------------------------------------------------------------------------
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    /**-------------------------------------------------------------------------
     */
    @Override
    public void onWebServiceResult(WebServices.ResultPackets result) {

    }

    /**-------------------------------------------------------------------------
     */
    @Override
    public void onWebServiceResult(String login, String password) {
        //------------------------------------------
        if (login.equals("ERROR")) {
            //------------------------------------------
            Toast.makeText(mMe, "INVALID LOGIN/PASSWORD", Toast.LENGTH_SHORT).show();
        } else if (login.equals(WebServices.LOST_CONNECTION)) {
            // Same message style as the other Toasts; here this is the activity itself, so it
            // equals mMe.
            Toast.makeText(this, "NO INTERNET, CANNOT VERIFY", Toast.LENGTH_SHORT).show();
        } else {
            //------------------------------------------
            SharedPreferences prefs =
                getSharedPreferences("AutoMap", MODE_PRIVATE);
            // Only a verified result reaches this branch, and it fills the confirmed keys that the
            // back paths test.
            SharedPreferences.Editor prefsEditor = prefs.edit();
            //------------------------------------------
            prefsEditor.putString("login", login);
            // Stores the password value passed back by WebServices as the confirmed one, which the
            // next login press compares against.
            prefsEditor.putString("password", password);
            // Commit finishes the write before the service is told to reread.
            prefsEditor.commit();
            //------------------------------------------
            // Notify the running background service of
            // changes
            //------------------------------------------
            OBDSender obdService = OBDSender.GetInstance();
            if (obdService != null) {
                // Lets the background service pick up the newly confirmed credentials.
                obdService.UpdateFromSettings();
            }
            // Closing here is the only exit path that follows a successful verification.
            finish();
        }
    }

    @Override
    public Context GetContext() {
        // Gives WebServices a Context through the callback interface.
        return this;
    }

    /**
     * Set up the support action bar, if there is one.
     */
    private void setupActionBar() {
        // getSupportActionBar returns null when the theme has no action bar, hence the check.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Accepts only the base PreferenceFragment and the three nested fragments below, matched by
     * fully qualified class name.
     */
    protected boolean isValidFragment(String fragmentName) {
        // Any other fragment name gives false.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows general preferences only.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        /**
         * Loads the general preference screen and binds summaries for two of its keys.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflates the preferences from the XML resource before findPreference can locate them
            // by key.
            addPreferencesFromResource(R.xml.pref_general);
            // Needed so the home item reaches this fragment's onOptionsItemSelected.
            setHasOptionsMenu(true);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.
            bindPreferenceSummaryToValue(findPreference("example_text"));
            // Each bind also fires the listener once, so the summary shows the stored value at
            // once.
            bindPreferenceSummaryToValue(findPreference("example_list"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up starts KitKatActivity through a new Intent instead of popping the fragment.
                startActivity(new Intent(getActivity(), KitKatActivity.class));
                return true;
            }
            // Other menu items go to the default handling.
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows notification preferences only.
     */
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Same pattern as GeneralPreferenceFragment, with the notification screen.
            super.onCreate(savedInstanceState);
            // The ringtone key bound below must exist in this XML, or findPreference returns
            // nothing to bind.
            addPreferencesFromResource(R.xml.pref_notification);
            // Enables the home handling in onOptionsItemSelected.
            setHasOptionsMenu(true);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.
            bindPreferenceSummaryToValue(findPreference("notifications_new_message_ringtone"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up starts a new KitKatActivity, as in the other fragments.
                startActivity(new Intent(getActivity(), KitKatActivity.class));
                return true;
            }
            // Other items use default handling.
            return super.onOptionsItemSelected(item);
        }
    }

    /**---------------
     * This fragment shows data and sync preferences only.
     */
    public static class DataSyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Same pattern again, with the data and sync screen.
            super.onCreate(savedInstanceState);
            // Supplies the "sync_frequency" preference bound below.
            addPreferencesFromResource(R.xml.pref_data_sync);
            // Enables the home handling in onOptionsItemSelected.
            setHasOptionsMenu(true);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.
            bindPreferenceSummaryToValue(findPreference("sync_frequency"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up starts a new KitKatActivity.
                startActivity(new Intent(getActivity(), KitKatActivity.class));
                return true;
            }
            // Other items use default handling.
            return super.onOptionsItemSelected(item);
        }
    }

}
