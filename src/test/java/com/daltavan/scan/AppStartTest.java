/*
 * Tests start-up against the scan service: a stored login it refuses leads to the login screen,
 * whether found from the main screen or from the service, and an unreachable server shows LOST
 * CONNECTION until a check ten seconds later finds it again.
 */
package com.daltavan.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.net.URL;

import org.junit.Test;

import scanservice.ScanService;

public class AppStartTest extends AppTestBase {

    @Test
    public void storedLoginThatTheServerRefusesOpensTheLoginScreen() throws Exception {
        storeLogin("driver1", "wrong");
        launchMain();
        // Polled, because the login check answers on another thread.
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(KitKatActivity.class.getName());
        });
    }

    @Test
    public void loginThatTheServiceFindsRefusedOpensTheLoginScreenInANewTask() throws Exception {
        storeLogin("driver1", "wrong");
        // Calls VerifyLogin directly on a WebServices built around the running service.
        new WebServices(startService(new Intent(app, MasterControlService.class))).VerifyLogin();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(KitKatActivity.class.getName(), next[0].getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity, such as a service.
        assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void unreachableServerShowsLostConnectionAndIsCheckedAgainTenSecondsLater() throws Exception {
        storeLogin("driver1", "secret1");
        // The port is kept so the restarted server listens at the address "serviceUrl" already
        // holds.
        int port = new URL(server.url()).getPort();
        server.stop();
        MainActivity main = launchMain().get();
        TextView result = main.findViewById(R.id.resultTextView);
        // Moves the main looper's clock ten seconds on, so a check that waits that long can run.
        advance(10);
        waitFor(() -> "LOST CONNECTION".equals(result.getText().toString()));

        server = new ScanService(port, new File("stubs/scanservice"));
        // Another ten seconds brings the next check, which finds the server and clears the text.
        advance(10);
        waitFor(() -> result.getText().toString().isEmpty());
    }
}
