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
 * Fragment for one page of a tabbed view that shows rows received by broadcast under the action
 * "com.daltavan.show.stocknumber", with a seek bar that sets the detection threshold shared through
 * OBDSender.ShowTestRssi.
 */
public class StockNumberFragment extends Fragment {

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
	public static StockNumberFragment create(int page) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
        StockNumberFragment fragment = new StockNumberFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public StockNumberFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPage = getArguments().getInt(ARG_PAGE);
	}

    @Override
    public void onResume() {
        // rootView is null if onResume runs before onCreateView has inflated the layout; the empty
        // catch absorbs that case and any lookup failure, so the threshold is not refreshed then.
        try {
            SeekBar rssiControl = (SeekBar) rootView.findViewById(R.id.seekBar1);
            // The shared threshold is mapped to seek bar progress by (rssi + 110) * 10 / 7, rounded
            // up; for example -75 gives 35 * 10 / 7 = 50, and -110 gives 0. Rounding up makes the
            // progress convert back to the same threshold.
            int barProgress = ((OBDSender.ShowTestRssi + 110) * 10 + 6) / 7;
            rssiControl.setProgress(barProgress);
            // ShowIsOn is set only when the seek bar update succeeds, because an exception earlier
            // in the block skips this line.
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
			barLabel.setText("Detect   >=   " + barProgress);
			rssiControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					TextView barLabel = (TextView) rootView.findViewById(R.id.seekBar_label);
					// This is the inverse of the mapping above: progress 50 gives 50 * 7 / 10 -
					// 110 = -75. Every change, including one set by code, writes the result back
					// to the shared threshold.
					int rssi = (progress * 7 / 10) - 110;
					OBDSender.ShowTestRssi = rssi;
					// The label shows the raw progress value, not the converted threshold, so it
					// matches the scale used in the rows written by formatStr.
					barLabel.setText("Detect   >=   " +  progress);
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			IntentFilter filter = new IntentFilter(Constants.SHOW_ACTION.SHOW_STOCKNUMBER);
			// The receiver is registered on the view's context every time the view is created, and
			// removed in onDestroyView.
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
                    // intent.getAction() is called here without a null guard, so a null intent
                    // throws and is reported through the catch below.
                    Log.d("AutoMapDD", "MainActivity.BroadcastReceiver.onReceive," + intent.getAction());
                    String messages[] = intent.getStringArrayExtra(Constants.SHOW_ACTION.SHOW_STOCKNUMBER);
                    if (messages != null) {
                        boolean bFoundMessage = false;
                        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.linearlayout1);
                        int layoutChildCount = layout.getChildCount();
                        // clear rows whose entry is no longer in the broadcast
                        for (int j = 0; j < layoutChildCount; j++) {
                            bFoundMessage = false;
                            TextView textView = (TextView) layout.getChildAt(j);
                            String viewMessage = textView.getText().toString();
                            for (int i = 0; i < messages.length; i++) {
                                String newMessage = messages[i];
                                String key = newMessage.split(",")[0].trim();
                                if (viewMessage.contains(key)) {
                                    bFoundMessage = true;
                                    break;
                                }
                            }
                            if (bFoundMessage == false) {
                                textView.setText("");
                            }
                        }
                        // update existing rows, otherwise put the message into the first empty row
                        for (int i = 0; i < messages.length; i++) {
                            String newMessage = messages[i];
                            bFoundMessage = false;
                            int emptySpot = -1;
                            for (int j = 0; j < layoutChildCount; j++) {
                                TextView textView = (TextView) layout.getChildAt(j);
                                String viewMessage = textView.getText().toString();
                                // The first blank row, after trimming, is remembered as the
                                // insertion point, but only rows before a match are checked. When
                                // no row is free, a new key is dropped and the loop moves on to
                                // the next message.
                                if ((viewMessage.trim().length() == 0) && (emptySpot == -1)) {
                                    emptySpot = j;
                                }
                                String key = newMessage.split(",")[0].trim();
                                if (viewMessage.contains(key)) {
                                    bFoundMessage = true;
                                    textView.setText(formatStr(newMessage));
                                    break;
                                }
                            }
                            if ((bFoundMessage == false) && (emptySpot >= 0)) {
                                TextView textView = (TextView) layout.getChildAt(emptySpot);
                                textView.setText(formatStr(newMessage));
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
     * Formats "key,value" as "key,    scaled,  HH:mm:ss" using the same (value + 110) * 10 / 7
     * scale as the seek bar; -40 gives 100. A message without a comma throws
     * ArrayIndexOutOfBoundsException, and a non-integer value throws NumberFormatException; both
     * are reported by the receiver's catch.
     */
    protected String formatStr(String message) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        String dtStr = df.format(new Date());
        String args[] = message.split(",");
        String key = args[0].trim();
        String valueStr = args[1].trim();
        int value = Integer.valueOf(valueStr);
        int scaled = (value + 110) * 10 / 7;
        String result = key + ",    " + scaled + ",  " + dtStr;
        return result;
    }

}
