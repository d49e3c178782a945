package com.daltavan.scan;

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
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(KitKatActivity.class.getName());
        });
    }

    @Test
    public void unreachableServerShowsLostConnectionAndIsCheckedAgainTenSecondsLater() throws Exception {
        storeLogin("driver1", "secret1");
        int port = new URL(server.url()).getPort();
        server.stop();
        MainActivity main = launchMain().get();
        TextView result = main.findViewById(R.id.resultTextView);
        advance(10);
        waitFor(() -> "LOST CONNECTION".equals(result.getText().toString()));

        server = new ScanService(port, new File("stubs/scanservice"));
        advance(10);
        waitFor(() -> result.getText().toString().isEmpty());
    }
}
