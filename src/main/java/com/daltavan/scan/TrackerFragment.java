/*
 * Keeps one tab of rows in step with broadcasts of the module action, each row showing an entry's
 * key, its value rescaled by the same formula the seek bar uses, and the time it arrived. The seek
 * bar reads and writes the static threshold OBDSender.ShowTestRssi, which the other tab fragments
 * share, and onResume re-applies it. onCreateView wires the bar and then registers the receiver;
 * onDestroyView unregisters it. Each broadcast runs two passes over linearlayout1: one refreshes
 * or blanks existing rows, the other puts unseen keys into blank rows.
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
 * Tab for broadcasts with the action "com.daltavan.show.module". Each row shows the leading id, the
 * scaled value and the time it was received.
 */
public class TrackerFragment extends Fragment {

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
	public static TrackerFragment create(int page) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
        TrackerFragment fragment = new TrackerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public TrackerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only fragments built through create carry arguments; one made with the bare constructor
		// gets null from getArguments and this line throws.
		mPage = getArguments().getInt(ARG_PAGE);
	}

    @Override
    public void onResume() {
        try {
            SeekBar rssiControl = (SeekBar) rootView.findViewById(R.id.seekBar1);
            // Progress is set by (rssi + 110) * 10 / 7, rounded up so that it converts back to the
            // same threshold; for example -110 becomes 0 and -40 becomes 100.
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
			// The label shows bar progress, not the rssi value, and starts at the progress
			// computed just above.
			barLabel.setText("Detect   >=   " + barProgress);
			rssiControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					TextView barLabel = (TextView) rootView.findViewById(R.id.seekBar_label);
					// Truncating division maps progress 100 to 700 / 10 - 110 = -40 and progress
					// 51 to -75, which onResume turns back into (35 * 10 + 6) / 7 = 50, so a
					// resume can move the bar slightly.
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

			IntentFilter filter = new IntentFilter(Constants.SHOW_ACTION.SHOW_MODULE);
			rootView.getContext().registerReceiver(mMessageReceiver, filter);

		} catch (Exception exc) {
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
                    String messages[] = intent.getStringArrayExtra(Constants.SHOW_ACTION.SHOW_MODULE);
                    if (messages != null) {
                        boolean bFoundMessage = false;
                        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.linearlayout1);
                        int count = layout.getChildCount();
                        // check for already existing message
                        for (int j = 0; j < count; j++) {
                            bFoundMessage = false;
                            // Each child of linearlayout1 is cast to TextView; a child of another
                            // type throws and is reported by the catch below.
                            TextView textView = (TextView) layout.getChildAt(j);
                            String viewMessage = textView.getText().toString();
                            for (int i = 0; i < messages.length; i++) {
                                // obdid is the trimmed text before the first comma, and a row
                                // matches when its text contains it as a substring; the first
                                // matching message replaces the row with its formatted text, which
                                // starts with the same key, so the row still matches on the next
                                // broadcast.
                                String obdid = messages[i].split(",")[0].trim();
                                if (viewMessage.contains(obdid)) {
                                    textView.setText(formatStr(messages[i]));
                                    bFoundMessage = true;
                                    break;
                                }
                            }
                            if (bFoundMessage == false) {
                                // A row whose key is missing from this broadcast is cleared so the
                                // placement pass can reuse it.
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
                                // Only zero-length text counts as blank, so a row holding just
                                // spaces is treated as occupied and never chosen as emptySpot.
                                if ((viewMessage.length() == 0) && (emptySpot == -1)) {
                                    emptySpot = j;
                                }
                                String obdid = messages[i].split(",")[0].trim();
                                if (viewMessage.contains(obdid)) {
                                    bFoundMessage = true;
                                    break;
                                }
                            }
                            if ((bFoundMessage == false) && (emptySpot == -1)) {
                                // When no blank row remains for an unseen key, the handler
                                // returns, leaving the rest of the array unplaced until a later
                                // broadcast frees rows.
                                return;
                            }
                            if (bFoundMessage == false) {
                                TextView textView = (TextView) layout.getChildAt(emptySpot);
                                // Placing fills the row, so a later duplicate key in the same
                                // array finds it and is skipped.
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
     * Builds "key,    scaled,     HH:mm:ss" from a "key,value" message using the local clock;
     * value -75 gives 35 * 10 / 7 = 50, and -80 gives 300 / 7 = 42.
     */
    protected String formatStr(String message) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        String dtStr = df.format(new Date());
        String args[] = message.split(",");
        String key = args[0].trim();
        // A message with no comma has no args[1], and a non-integer value makes Integer.valueOf
        // throw; either exception escapes to onReceive's catch and ends processing of that
        // broadcast.
        String valueStr = args[1].trim();
        int value = Integer.valueOf(valueStr);
        int scaled = (value + 110) * 10 / 7;
        String result = key + ",    " + scaled + ",     " + dtStr;
        return result;
    }

}
