/*
 * Robolectric tests that start from a stored login and check the main screen's version text. They
 * also check that each of its three menu items starts the settings, show or advanced screen, and
 * that each screen can be built from the intent it received. A second test checks that recreating
 * the activity, as a rotation does, leaves the process alive and the control service running.
 */
package com.daltavan.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

public class MainActivityTest extends AppTestBase {

    @Test
    public void launcherShowsVersionAndMenuOpensTheThreeScreens() {
        storeLogin("driver1", "secret1");
        MainActivity main = launchMain().get();
        assertEquals("Version: 1.0", ((TextView) main.findViewById(R.id.versionTextView)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        // getNextStartedActivity removes the oldest intent from Robolectric's queue of started
        // activities, so each menu click is checked before the next one.
        assertEquals(KitKatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_show);
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(TabbedActivity.class.getName(), show.getComponent().getClassName());
        // The screen is built from the intent the menu started, so it gets whatever extras the
        // main screen put on it; setup runs create, start and resume.
        TabbedActivity tabbed = Robolectric.buildActivity(TabbedActivity.class, show).setup().get();
        idle();
        assertNotNull(tabbed.findViewById(R.id.seekBar1));

        shadowOf(main).clickMenuItem(R.id.action_advancedSettings);
        Intent advanced = shadowOf(app).getNextStartedActivity();
        assertEquals(AdvancedActivity.class.getName(), advanced.getComponent().getClassName());
        AdvancedActivity screen = Robolectric.buildActivity(AdvancedActivity.class, advanced).setup().get();
        // For the advanced screen, the only check is that its spinner has at least one entry.
        assertTrue(((Spinner) screen.findViewById(R.id.spinner)).getAdapter().getCount() > 0);
    }

    @Test
    public void rotationRecreatesTheMainScreenAndKeepsTheProcess() {
        storeLogin("driver1", "secret1");
        ActivityController<MainActivity> main = launchMain();
        // recreate destroys the activity and builds a new instance, as a configuration change
        // does; main.get() then returns that new instance, so the version check below reads the
        // rebuilt view.
        main.recreate();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals("Version: 1.0", ((TextView) main.get().findViewById(R.id.versionTextView)).getText().toString());
        // The service singleton must still report running after the activity is rebuilt.
        assertTrue(MasterControlService.GetInstance().IsRunning());
    }
}
