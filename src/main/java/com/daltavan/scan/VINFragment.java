/*
 * Fills one tab's rows from broadcasts of the VIN action, each row holding the leading VIN, its
 * value rescaled onto the seek bar's scale and the local time of receipt. The seek bar shares the
 * static threshold OBDSender.ShowTestRssi with the other tab fragments, so onCreateView and
 * onResume both load the bar from it and the listener writes it back. The receiver is registered
 * in onCreateView and unregistered in onDestroyView. Each broadcast first refreshes or blanks
 * existing rows by VIN, then places VINs not yet shown into blank rows.
 */
package com.daltavan.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Tab for broadcasts with the action "com.daltavan.show.vin". It shows the leading VIN, the scaled
 * value and the receive time, one per row.
 */
public class VINFragment extends Fragment {

	/**
	 * The argument key for the page number this fragment represents.
	 */
	public static final String ARG_PAGE = "ARG_PAGE";

	private static TextView mCalledTimesTextView = null;
    private static String mResultStr = "";
    private ErrorLog mErrorLog = null;

    /**
	 * The fragment's page number, which is set to the argument value for
	 * {@link #ARG_PAGE}.
	 */
	private int mPage;

	View rootView = null;


    /**
	 * Factory method for this fragment class. Constructs a new fragment for the
	 * given page number.
	 */
	public static VINFragment create(int page) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
        VINFragment fragment = new VINFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public VINFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments exist only when the fragment was built through create; with the bare
		// constructor getArguments returns null and this throws.
		mPage = getArguments().getInt(ARG_PAGE);
	}

    @Override
    public void onResume() {
        try {
            SeekBar rssiControl = (SeekBar) rootView.findViewById(R.id.seekBar1);
            // The shared threshold is mapped onto the seek bar by (rssi + 110) * 10 / 7, rounded
            // up so that it converts back to the same threshold; for example -89 gives 30.
            int barProgress = ((OBDSender.ShowTestRssi + 110) * 10 + 6) / 7;
            rssiControl.setProgress(barProgress);
            OBDSender.ShowIsOn = true;
            rssiControl.refreshDrawableState();
        } catch (Exception exc) {
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mErrorLog = ErrorLog.GetInstance();
        rootView = inflater.inflate(R.layout.fragment_tabbed, container, false);
		try {
			SeekBar rssiControl = (SeekBar) rootView.findViewById(R.id.seekBar1);
			int barProgress = ((OBDSender.ShowTestRssi + 110) * 10 + 6) / 7;
			rssiControl.setProgress(barProgress);
			rssiControl.refreshDrawableState();
			TextView barLabel = (TextView) rootView.findViewById(R.id.seekBar_label);
			// The label shows bar progress rather than the rssi value, starting at the progress
			// just computed.
			barLabel.setText("Detect   >=   " + barProgress);
			rssiControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					TextView barLabel = (TextView) rootView.findViewById(R.id.seekBar_label);
					// Progress 30 gives 210 / 10 - 110 = -89, and progress 31 gives 217 / 10 = 21,
					// also -89, which onResume converts back to 30, so the bar can shift by one
					// step after a resume.
					int rssi = (progress * 7 / 10) - 110;
					OBDSender.ShowTestRssi = rssi;
					barLabel.setText("Detect   >=   " +  progress);
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			IntentFilter filter = new IntentFilter(Constants.SHOW_ACTION.SHOW_VIN);
			rootView.getContext().registerReceiver(mMessageReceiver, filter);

		} catch (Exception exc) {
			// Setup errors are reported, and the inflated view is still returned, so the page
			// shows even if the listener or receiver was not set up.
			mErrorLog.Report(exc);
		}

		return rootView;
	}

    @Override
    public void onDestroyView() {
        // Unregistering throws if registration in onCreateView failed, so the error is ignored.
        try {
            rootView.getContext().unregisterReceiver(mMessageReceiver);
        } catch (Exception exc) {
        }
        super.onDestroyView();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
                if (rootView != null) {
                    Log.d("AutoMapDD", "MainActivity.BroadcastReceiver.onReceive," + intent.getAction());
                    // An intent without this extra gives null, and the rows stay untouched.
                    String messages[] = intent.getStringArrayExtra(Constants.SHOW_ACTION.SHOW_VIN);
                    if (messages != null) {
                        boolean bFoundMessage = false;
                        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.linearlayout1);
                        int count = layout.getChildCount();
                        // check for already existing message
                        for (int j = 0; j < count; j++) {
                            bFoundMessage = false;
                            // All children of linearlayout1 are taken to be TextViews; a different
                            // child throws and is reported below.
                            TextView textView = (TextView) layout.getChildAt(j);
                            String viewMessage = textView.getText().toString();
                            for (int i = 0; i < messages.length; i++) {
                                // The VIN is the trimmed text before the first comma, matched as a
                                // substring of the row text; the first matching message refreshes
                                // the row with its formatted text, which begins with the same VIN,
                                // so the next broadcast can find it again.
                                String VIN = messages[i].split(",")[0].trim();
                                if (viewMessage.contains(VIN)) {
                                    textView.setText(formatStr(messages[i]));
                                    bFoundMessage = true;
                                    break;
                                }
                            }
                            if (bFoundMessage == false) {
                                // A row whose VIN this broadcast lacks is blanked, making it
                                // available for new VINs in the next pass.
                                textView.setText("");
                            }
                        }

                        // get first empty spot for new message
                        for (int i = 0; i < messages.length; i++) {
                            bFoundMessage = false;
                            int emptySpot = -1;
                            for (int j = 0; j < count; j++) {
                                TextView textView = (TextView) layout.getChildAt(j);
                                String viewMessage = textView.getText().toString();
                                // emptySpot records the first zero-length row seen before any
                                // match ends the scan; rows holding whitespace count as occupied.
                                if ((viewMessage.length() == 0) && (emptySpot == -1)) {
                                    emptySpot = j;
                                }
                                String VIN = messages[i].split(",")[0].trim();
                                if (viewMessage.contains(VIN)) {
                                    bFoundMessage = true;
                                    break;
                                }
                            }
                            if ((bFoundMessage == false) && (emptySpot == -1)) {
                                // Without a blank row for an unseen VIN, the handler returns here
                                // and the remaining messages wait for a later broadcast.
                                return;
                            }
                            if (bFoundMessage == false) {
                                TextView textView = (TextView) layout.getChildAt(emptySpot);
                                // After this write the row is occupied and contains the VIN, so a
                                // repeated VIN later in the same array matches it and is not added
                                // again.
                                textView.setText(formatStr(messages[i]));
                            }
                        }
                    }
                }
			}
			catch (Exception exc) {
				mErrorLog.Report(exc);
			}
		}
	};

    /**
     * Turns "VIN,value" into "VIN,    scaled,  HH:mm:ss" with the local time; value -89 gives 21 *
     * 10 / 7 = 30, and -100 gives 100 / 7 = 14.
     */
    protected String formatStr(String message) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        String dtStr = df.format(new Date());
        String args[] = message.split(",");
        String VIN = args[0].trim();
        // If the message has no comma, args[1] does not exist, and a value that is not an integer
        // makes Integer.valueOf throw; either way the exception reaches onReceive's catch and the
        // rest of that broadcast is skipped.
        String valueStr = args[1].trim();
        int value = Integer.valueOf(valueStr);
        int scaled = (value + 110) * 10 / 7;
        String result = VIN + ",    " + scaled + ",  " + dtStr;
        return result;
    }

}
