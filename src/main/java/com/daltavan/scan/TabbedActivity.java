/*
 * Keeps exactly one fragment in a single container and swaps in a fresh fragment for whichever of
 * three buttons is tapped, passing each fragment its index 0, 1 or 2. Pausing the screen clears
 * OBDSender's ShowIsOn flag.
 */
package com.daltavan.scan;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The Show screen: one tab at a time (VIN, stock number, module), switched by its three buttons.
 */
public class TabbedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);
        findViewById(R.id.vinTabButton).setOnClickListener(mTabClickHandler);
        findViewById(R.id.stockNumberTabButton).setOnClickListener(mTabClickHandler);
        findViewById(R.id.moduleTabButton).setOnClickListener(mTabClickHandler);
        // Only on first creation; after a recreation the fragment manager restores the fragment
        // that was showing, and adding one here would reset it to the first tab.
        if (savedInstanceState == null)
            showTab(VINFragment.create(0));
    }

    @Override
    protected void onPause() {
        OBDSender.ShowIsOn = false;
        super.onPause();
    }

    private void showTab(Fragment fragment) {
        // replace removes the fragment already in tabContainer, and with no back stack entry Back
        // leaves the screen instead of stepping through tabs.
        getFragmentManager().beginTransaction().replace(R.id.tabContainer, fragment).commit();
    }

    /**
     * One listener dispatches on the view id; each tap builds a new fragment, so switching tabs
     * does not keep a tab's earlier state.
     */
    private View.OnClickListener mTabClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.vinTabButton:
                    showTab(VINFragment.create(0));
                    break;
                case R.id.stockNumberTabButton:
                    showTab(StockNumberFragment.create(1));
                    break;
                case R.id.moduleTabButton:
                    showTab(TrackerFragment.create(2));
                    break;
            }
        }
    };
}
