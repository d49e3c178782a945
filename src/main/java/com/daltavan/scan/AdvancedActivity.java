/*
 * Provides a screen of advanced scan settings: show count, super fast mode, doze with a
 * sensitivity level, and a "must contain" text filter. These settings live in static fields and
 * are mirrored in the "AutoMap" shared preferences. On creation, GetPrefs loads the stored values,
 * then the checkboxes and the sensitivity spinner are filled from them; each checkbox or spinner
 * change updates its field and commits it at once. A broadcast receiver shows incoming scan text
 * with a short beep, shows a count, and tracks an RSSI value. While the screen is paused, the
 * receiver keeps the text so onResume can show it. The Done button writes every setting back,
 * broadcasts to the main action, and closes the screen unless MustContain is set.
 */
package com.daltavan.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class AdvancedActivity extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener
{
    /**
     * Lets GetPrefs reset SuperFast, MustContain and ContainingText only on its first call after
     * the class is loaded; later calls keep whatever values those fields hold.
     */
    private static boolean mFirstTimeRunning = true;
    /**
     * Static, so the spinner entries are built once and reused by every later instance of this
     * screen; it is created with the application context rather than the activity.
     */
    private static ArrayAdapter<String> mAdapter = null;
    /**
     * True from onCreate/onResume until onPause; static code and the receiver check it before
     * touching views.
     */
    private static boolean ScreenActive = false;
    /**
     * Last scan text received while the screen was paused, shown again in onResume.
     */
    private static String Message = "";
    public static boolean ShowCount = false;
    public static boolean SuperFast = false;
    public static boolean DozeEnabled = true;
    public static boolean MustContain = false;
    public static String ContainingText = "";
    /**
     * Stored as a float in preferences, so values come back with float rounding (see
     * initializeSpinner for how that is matched).
     */
    public static Double Sensitivity = 1.0;
    /**
     * Last accepted RSSI reading, starting at -60; it only moves when a new reading differs from
     * it by more than 5.
     */
    static int oldRssi = -60;
    ErrorLog mErrorLog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);
        mErrorLog = ErrorLog.GetInstance();
        try
        {
            // Must be set before initialize(), which fills the checkboxes only while the screen
            // counts as active.
            ScreenActive = true;

            initialize();

            View view = findViewById(R.id.doneButton);
            view.setOnClickListener(myButtonClickhandler);

            IntentFilter intentFilter = new IntentFilter("com.daltavan.scan.advanced");
            // Registered here and unregistered in onDestroy, so messages arrive only while this
            // activity exists.
            registerReceiver(mMessageReceiver, intentFilter);
            SharedPreferences sharedPreferences = getSharedPreferences("AutoMap", Context.MODE_PRIVATE);
            // The "location" preference decides whether the filter checkbox and the two text
            // fields are shown at first.
            boolean showExtraInfo = sharedPreferences.getBoolean("location", false);
            boolean visible = false;
            if (showExtraInfo == true) visible = true;

            findViewById(R.id.mustContainCheckBox).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.editText).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.foundEditText).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

            visible = false;
            // The sensitivity spinner and its label only appear while doze is enabled.
            if (DozeEnabled == true) visible = true;
            findViewById(R.id.spinner).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.sensitiyivyLabelTextView).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        catch (Exception exc)
        {
            mErrorLog.Report(exc);
        }
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered, for example when onCreate failed before registering it; that case is
            // swallowed so super.onDestroy still runs.
            unregisterReceiver(mMessageReceiver);
        }
        catch (Exception exc)
        {
            // ignore.
        }

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        ScreenActive = false;

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        ScreenActive = true;


        super.onResume();

        if (ScreenActive)
        {
            // Shows the filter views and restores the text that the receiver stored in Message
            // while the screen was paused.
            EditText outputEditText = (EditText)findViewById(R.id.foundEditText);
            if (outputEditText != null)
            {
                findViewById(R.id.mustContainCheckBox).setVisibility(View.VISIBLE);
                findViewById(R.id.editText).setVisibility(View.VISIBLE);
                findViewById(R.id.foundEditText).setVisibility(View.VISIBLE);

                outputEditText.setText(Message);

                boolean visible = false;
                if (DozeEnabled == true) visible = true;
                findViewById(R.id.spinner).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.sensitiyivyLabelTextView).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        try
        {
            // Parses the sensitivity from the entry label. For example, "0.1 (Minimum ...)" has
            // "(" at index 4, so it is cut to "0.1 " and trimmed to 0.1. Padded entries such as "
            // 0.2   " have no parenthesis and are only trimmed.
            String textValue = parent.getItemAtPosition(pos).toString();
            int posOfParen = textValue.indexOf("(");
            if (posOfParen > 0) textValue = textValue.substring(0, posOfParen);
            Sensitivity = Double.parseDouble(textValue.trim());
            SharedPreferences sharedPreferences = getSharedPreferences("AutoMap", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            // Committed at once, so the choice persists even if the screen is left without
            // pressing Done.
            prefsEditor.putFloat("Sensitivity", new Float(Sensitivity));
            prefsEditor.commit();
        }
        catch (Exception exc)
        {
            mErrorLog.Report(exc);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * Handles the four settings checkboxes by view id. Each case copies the new checked state into
     * its static field and commits it to preferences at once; an unknown id changes nothing.
     */
    public void onCheckboxClicked(View view)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("AutoMap", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch(view.getId())
        {
            case R.id.showCountCheckBox:
                ShowCount = checked;
                prefsEditor.putBoolean("ShowCount", ShowCount);
                prefsEditor.commit();
                break;

            case R.id.superFastCheckBox:
                SuperFast = checked;
                prefsEditor.putBoolean("SuperFast", SuperFast);
                prefsEditor.commit();
                break;

            case R.id.dozeOnCheckBox:
                DozeEnabled = checked;
                prefsEditor.putBoolean("DozeEnabled", DozeEnabled);
                prefsEditor.commit();

                boolean visible = false;
                if (DozeEnabled == true) visible = true;
                // Views are only touched while the screen is active; the preference and field are
                // updated either way.
                if (ScreenActive)
                {
                    findViewById(R.id.spinner).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    findViewById(R.id.sensitiyivyLabelTextView).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }

                // Tells the main screen, through the "com.daltavan.scan.main" action, that the
                // doze setting changed.
                Intent main_Intent = new Intent();
                main_Intent.setAction("com.daltavan.scan.main");
                main_Intent.putExtra("MAIN_ACTIVITY", "1");
                sendBroadcast(main_Intent);

                // Turning doze off also sends the resume broadcast to "com.daltavan.mcp". Turning
                // it on sends only the main broadcast.
                if (DozeEnabled == false)
                {
                    Intent mcpIntent = new Intent();
                    mcpIntent.setAction(Constants.ACTION.MCP_BROADCAST);
                    mcpIntent.putExtra(Constants.ACTION.MCP_CHANGE, Constants.ACTION.MCP_RESUME);
                    sendBroadcast(mcpIntent);
                }
                break;

            case R.id.mustContainCheckBox:
                MustContain = checked;
                prefsEditor.putBoolean("MustContain", MustContain);
                prefsEditor.commit();
                break;
        }
    }

    /**
     * Static, so it takes the activity whose preferences and views it reads. DozeEnabled,
     * Sensitivity and ShowCount are reloaded from preferences on every call, with defaults true,
     * 1.0 and false. SuperFast, MustContain and ContainingText are not read back; they are only
     * reset and saved on the first call.
     */
    static void GetPrefs(AppCompatActivity parentActivity)
    {
        try
        {
            SharedPreferences sharedPreferences = parentActivity.getSharedPreferences("AutoMap", Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                // Get text imputed if the screen is up.
                if (ScreenActive == true)
                {
                    // Picks up any text typed into the filter field before the other settings are
                    // loaded, so an edit in progress is not lost.
                    EditText editText = (EditText)parentActivity.findViewById(R.id.editText);
                    if (editText != null)
                    {
                        ContainingText = editText.getText().toString();
                    }
                }

                DozeEnabled = sharedPreferences.getBoolean("DozeEnabled", true);
                Sensitivity = new Double(sharedPreferences.getFloat("Sensitivity", new Float(1.0)));
                ShowCount = sharedPreferences.getBoolean("ShowCount", false);

                if (mFirstTimeRunning == true)
                {
                    SuperFast = false;
                    ContainingText = "";
                    MustContain = false;
                    // Writes the reset values so the stored preferences match the fields after the
                    // first run.
                    SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                    prefsEditor.putString("ContainingText", ContainingText);
                    prefsEditor.putBoolean("MustContain", MustContain);
                    prefsEditor.putBoolean("SuperFast", SuperFast);
                    prefsEditor.commit();
                    mFirstTimeRunning = false;
                }
            }
        }
        catch (Exception exc)
        {
            ErrorLog.GetInstance().Report(exc);
        }
    }

    /**
     * Loads the preferences, always clears MustContain for this visit, and copies the settings
     * into the views only when they exist. It always returns true.
     */
    private boolean initialize()
    {
        GetPrefs(this);

        MustContain = false;

        try
        {
            // The superFastCheckBox lookup guards against a layout without these views; the other
            // lookups assume they are present.
            if ((ScreenActive) && (findViewById(R.id.superFastCheckBox) != null))
            {
                ((CheckBox)findViewById(R.id.showCountCheckBox)).setChecked(ShowCount);
                ((CheckBox) findViewById(R.id.superFastCheckBox)).setChecked(SuperFast);
                ((CheckBox) findViewById(R.id.dozeOnCheckBox)).setChecked(DozeEnabled);
                ((CheckBox) findViewById(R.id.mustContainCheckBox)).setChecked(MustContain);
                ((EditText)findViewById(R.id.editText)).setText(ContainingText);

                initializeSpinner();
            }
        }
        catch (Exception exc)
        {
            ErrorLog.GetInstance().Report(exc);
        }

        return true;
    }

    /**
     * Binds the shared adapter and this listener to the spinner only if they are not already set,
     * then selects the entry whose value matches Sensitivity.
     */
    private void initializeSpinner()
    {
        try
        {
            Spinner s = (Spinner) findViewById(R.id.spinner);
            if (s != null)
            {
                if (mAdapter == null)
                {
                    ArrayList<String> array = new ArrayList<>();

                    array.add("0.1 (Minimum Sensitivty=Minimum Battery Use)");
                    array.add("                0.2                       ");
                    array.add("                0.5                       ");
                    array.add("             1 (Normal)                   ");
                    array.add("                 2                        ");
                    array.add("                 4                        ");
                    array.add("                 6                        ");
                    array.add("10 (Maximum Sensivity=Maximum Battery Use)");
                    // The labels carry both the value and a description, and the same parsing is
                    // used here and in onItemSelected. Any new entry must start with a number that
                    // Double.parseDouble accepts.
                    mAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, array);
                }

                if (s.getAdapter() == null) s.setAdapter(mAdapter);

                if (s.getOnItemSelectedListener() == null) s.setOnItemSelectedListener(this);

                int loop = 0;
                int total = mAdapter.getCount();
                for (loop = 0; loop < total; loop++)
                {
                    String textValue = mAdapter.getItem(loop);
                    int posOfParen = textValue.indexOf("(");
                    if (posOfParen > 0) textValue = textValue.substring(0, posOfParen);
                    Double entryValue = Double.parseDouble(textValue.trim());
                    // Both values are scaled by 1000 and truncated so that float rounding does not
                    // break the match. A stored 0.1f reads back as 0.100000001..., so it becomes
                    // 100, which equals 0.1 * 1000 truncated to 100.
                    int entryInt = (int)(entryValue * 1000);
                    int sensInt = (int)(Sensitivity * 1000);

                    if (entryInt == sensInt)
                    {
                        s.setSelection(loop, false);
                        // Ends the loop with loop past total; after the loop's own increment it
                        // cannot equal total, so the fallback below is skipped.
                        loop = total + 1;
                    }
                }

                // loop equals total only when every entry was checked without a match. Index 4 is
                // the "2" entry.
                if (loop == total)
                {
                    // No entry matched the current sensitivity.
                    s.setSelection(4, false);
                }
            }
        }
        catch (Exception exc)
        {
            mErrorLog.Report(exc);
        }
    }

    /**
     * Saves all six settings in one commit and tells the main screen, through the main action, to
     * pick them up.
     */
    protected void returnToMain()
    {
        // Get prefs again in case user changed text.
        if (ScreenActive == true)
        {
            // Reads the filter text straight from the field, since typing in it does not update
            // ContainingText.
            ContainingText = ((EditText)findViewById(R.id.editText)).getText().toString();
        }

        // Return settings
        SharedPreferences sharedPreferences = getSharedPreferences("AutoMap", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putBoolean("ShowCount", ShowCount);
        prefsEditor.putBoolean("SuperFast", SuperFast);
        prefsEditor.putBoolean("DozeEnabled", DozeEnabled);
        prefsEditor.putFloat("Sensitivity", new Float(Sensitivity));
        prefsEditor.putBoolean("MustContain", MustContain);
        prefsEditor.putString("ContainingText", ContainingText);
        prefsEditor.commit();
        Intent main_Intent = new Intent();
        main_Intent.setAction("com.daltavan.scan.main");
        main_Intent.putExtra("MAIN_ACTIVITY", "1");
        sendBroadcast(main_Intent);

        // With MustContain on, the screen stays open after saving.
        if (MustContain == false) finish();
    }

    View.OnClickListener myButtonClickhandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                int id = v.getId();

                switch (id)
                {
                    case R.id.doneButton:
                    {
                        if (v != null)
                        {
                            // Hides the soft keyboard before saving so it does not stay up after
                            // the screen closes.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }

                        returnToMain();
                    }
                    break;

                    default:
                        break;
                }
            }
            catch (Exception exc)
            {
                mErrorLog.Report(exc);
            }
        }
    };

    /**
     * Receives "com.daltavan.scan.advanced" broadcasts carrying scan text in the
     * "ADVANCED_ACTIVITY" extra and a count in "SHOW_COUNT"; either extra may be absent.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Get extra data included in the Intent
                String message = intent.getStringExtra("ADVANCED_ACTIVITY");

                if ((message != null) && (message.length() > 0))
                {
                    // The search is case-insensitive. For example, in "id=5 RSSI=-72 x" the value
                    // after "rssi=" is cut at the next space, giving -72.
                    int posOfRssi = message.toLowerCase().indexOf("rssi=");
                    if (posOfRssi >= 0)
                    {
                        // The RSSI value is taken from after "rssi=" up to the next space, or to
                        // the end when it is the last item.
                        String afterRssi = message.substring(posOfRssi + 5);
                        posOfRssi = afterRssi.indexOf(" ");
                        if (posOfRssi < 0) posOfRssi = afterRssi.length();
                        // A value that is not a number throws here and is reported, which also
                        // skips the display and count steps below.
                        Integer found = Integer.parseInt(afterRssi.substring(0, posOfRssi).trim());

                        // Hysteresis of 5. With oldRssi at -60, a reading of -54 is accepted,
                        // while -56 or -64 are ignored and -66 is accepted.
                        if (found > oldRssi + 5)
                        {
                            oldRssi = found;
                        }
                        else if (found < oldRssi - 5)
                        {
                            oldRssi = found;
                        }
                    }

                    if (ScreenActive == true)
                    {
                        EditText outputEditText = (EditText)findViewById(R.id.foundEditText);
                        if (outputEditText != null)
                        {
                            outputEditText.setText(message);

                            findViewById(R.id.mustContainCheckBox).setVisibility(View.VISIBLE);
                            findViewById(R.id.editText).setVisibility(View.VISIBLE);
                            findViewById(R.id.foundEditText).setVisibility(View.VISIBLE);

                            // Plays a 150 ms beep for each message shown. The thread sleeps 160 ms
                            // so the tone can finish before the generator is released.
                            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                            tg.startTone(ToneGenerator.TONE_CDMA_PIP, 150);  // 150 is duration in ms
                            Thread.sleep(160, 0);
                            tg.release();
                        }
                    }
                    else
                    {
                        // While paused, the text is kept for onResume instead of being written to
                        // a hidden view.
                        Message = message;
                    }
                }

                // Also check for count.
                message = intent.getStringExtra("SHOW_COUNT");
                // The count is applied whether or not the screen is active, but only if its view
                // is found.
                if (message != null)
                {
                    TextView countText = (TextView)findViewById(R.id.countAdvancedTextView);
                    if (countText != null)
                    {
                        countText.setText(message);
                    }
                }

                // message now holds the SHOW_COUNT extra, which may be null, so that is the value
                // logged.
                Log.d("receiver", "Got message: " + message);
            }
            catch (Exception exc)
            {
                mErrorLog.Report(exc);
            }
        }
    };
}
