/*
 * Shows one tab of rows that mirror string arrays arriving by broadcast, beside a seek bar that
 * edits the detection threshold in the static OBDSender.ShowTestRssi. onCreateView inflates the
 * layout, sets the bar from that shared value, attaches a listener that writes it back, and
 * registers a receiver whose action and extra name both come from mBroadCastType. onDestroyView
 * unregisters that receiver. Each broadcast blanks rows whose key is gone, refreshes rows whose
 * key is still present and places new keys in the first blank row. onResume re-reads the threshold
 * because the other tab fragments write the same field.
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

public class TabbedFragment extends Fragment {

	/**
	 * The argument key for the page number this fragment represents.
	 */
	public static final String ARG_PAGE = "ARG_PAGE";

	private static TextView mCalledTimesTextView = null;
    private static String mResultStr = "";
    /**
     * Used both as the IntentFilter action and as the extra name the message array is read under;
     * the filter takes the value it holds when onCreateView runs, so it has to be set before then.
     */
    protected String mBroadCastType = "";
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
	public static TabbedFragment create(int page) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
		TabbedFragment fragment = new TabbedFragment();

		fragment.setArguments(args);
		return fragment;
	}

	public TabbedFragment() {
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
            // The threshold is converted to progress by (rssi + 110) * 10 / 7, rounded up so that
            // it converts back to the same threshold; for example -75 becomes 50.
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
			rssiControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					TextView barLabel = (TextView) rootView.findViewById(R.id.seekBar_label);
					// Inverse of the progress formula with truncating division: progress 50 gives
					// 350 / 10 = 35, so -75, and progress 51 gives 357 / 10 = 35 as well, so
					// several bar positions share one threshold.
					int rssi = (progress * 7 / 10) - 110;
					OBDSender.ShowTestRssi = rssi;
					// This label shows the threshold in rssi units and is written only from this
					// listener, which is attached after the first setProgress.
					barLabel.setText("Detect   >=   " + rssi);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			IntentFilter filter = new IntentFilter(mBroadCastType);
			// The receiver is registered on every view creation with the current value of
			// mBroadCastType, and removed in onDestroyView.
			rootView.getContext().registerReceiver(mMessageReceiver, filter);

		} catch (Exception exc) {
			// Setup failures are reported, but rootView is still returned, so the page appears
			// even without a working listener or receiver.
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
                    // The extra holds an array of "key,rest" strings; an intent without it yields
                    // null and changes nothing.
                    String messages[] = intent.getStringArrayExtra(mBroadCastType);
                    if (messages != null) {
                        boolean bFoundMessage = false;
                        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.linearlayout1);
                        int count = layout.getChildCount();
                        // check for already existing message
                        for (int j = 0; j < count; j++) {
                            bFoundMessage = false;
                            // Every child of linearlayout1 is cast to TextView; any other child
                            // type throws and is reported by the catch below.
                            TextView textView = (TextView) layout.getChildAt(j);
                            String viewMessage = textView.getText().toString();
                            for (int i = 0; i < messages.length; i++) {
                                // The key is the trimmed text before the first comma and matching
                                // is a substring test, so key 12 also matches a row showing 123;
                                // the first matching message in array order replaces the row with
                                // its raw text.
                                String key = messages[i].split(",")[0].trim();
                                if (viewMessage.contains(key)) {
                                    textView.setText(messages[i]);
                                    bFoundMessage = true;
                                    break;
                                }
                            }
                            if (bFoundMessage == false) {
                                // Rows whose key is absent from this broadcast are blanked, which
                                // frees them for the placement pass below.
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
                                // The first row with zero-length text is noted before that row's
                                // key test, and the scan stops at a match, so emptySpot can stay
                                // -1 when a match comes first; a match skips placement anyway.
                                if ((viewMessage.length() == 0) && (emptySpot == -1)) {
                                    emptySpot = j;
                                }
                                String key = messages[i].split(",")[0].trim();
                                if (viewMessage.contains(key)) {
                                    bFoundMessage = true;
                                    break;
                                }
                            }
                            // When a new message finds no blank row, the whole handler returns,
                            // so the messages still left in the array are not processed.
                            if ((bFoundMessage == false) && (emptySpot == -1)) {
                                return;
                            }
                            if (bFoundMessage == false) {
                                TextView textView = (TextView) layout.getChildAt(emptySpot);
                                // Once filled, the row is no longer empty and contains this key,
                                // so a later message in the same array with the same key matches
                                // it and is not placed twice.
                                textView.setText(messages[i]);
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

}
