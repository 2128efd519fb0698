/*
 * Tests the test-device deeplink. Opening it asks in a dialog whether to add the device, with a
 * name field prefilled. Yes registers the name with the server in a background task, and a Success
 * or Error dialog follows. Bad links and empty names are refused, and the question survives the
 * screen going to the background.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import dorderia.util.DorderiaUtils;

/**
 * The test device deeplink that DorderiaActivity answers
 */
@RunWith(RobolectricTestRunner.class)
public class TestDeviceTest
{
    private static final String LINK = "dorderia://add?secret=test-secret&token=qa%40example.org";

    @Test
    public void theDeeplinkRegistersTheNamedDeviceAndShowsSuccess() throws Exception
    {
        StandIn.init("test-secret");
        DorderiaActivity activity = open(LINK);
        assertEquals("Add this device as Test Device?", shownMessage());
        // The name field starts with the device's own name until the user edits it.
        assertEquals(DorderiaUtils.getDeviceName(), activity.deviceNameInput.getText().toString());

        activity.deviceNameInput.setText("QA phone");
        answer("Success");

        Map<String, String> device = StandIn.server.testDevice("test-secret", "QA phone");
        assertEquals("qa@example.org", device.get("token"));
        // The default Robolectric screen is not large, so it counts as a phone.
        assertEquals("phone", device.get("device_type"));
    }

    /**
     * The "large" qualifier makes the screen size large, which makes the device type "tablet".
     */
    @Test
    @Config(qualifiers = "large")
    public void aNameTheServerAlreadyHasGivesTheError() throws Exception
    {
        StandIn.init("test-secret");
        // This registers the name first, so the deeplink below asks for a name the server already
        // has.
        Dorderia.addTestDevice("QA tablet", "qa@example.org");
        assertEquals("tablet", StandIn.server.testDevice("test-secret", "QA tablet").get("device_type"));

        open(LINK).deviceNameInput.setText("QA tablet");
        answer("Error");
    }

    @Test
    public void aLinkWithoutTokenOrForAnotherAppAndAnEmptyNameAreRefused() throws Exception
    {
        StandIn.init("test-secret");
        // A link with no token is refused as invalid. A link whose secret is for another app is
        // refused as not matching.
        open("dorderia://add?secret=test-secret");
        assertEquals("The deeplink is invalid. Please try again...", shownMessage());
        open("dorderia://add?secret=other-secret&token=qa%40example.org");
        assertEquals("The URL does not match this application.", shownMessage());

        DorderiaActivity activity = open(LINK);
        activity.deviceNameInput.setText("");
        // An empty name sets an error on the field instead of starting the registration.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter valid device name", activity.deviceNameInput.getError().toString());
    }

    @Test
    public void theQuestionStaysAcrossHomeAndAClosedScreenShowsNoLateAnswer() throws Exception
    {
        StandIn.init("test-secret");
        ActivityController<DorderiaActivity> screen = Robolectric.buildActivity(DorderiaActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
        AlertDialog asking = ShadowAlertDialog.getLatestAlertDialog();
        // This lifecycle path is the one the screen takes going to Home and coming back. The same
        // dialog must still be showing afterwards.
        screen.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        assertTrue(asking.isShowing());

        screen.get().deviceNameInput.setText("Closed phone");
        // Tapping Yes starts the background registration, and the waiting dialog becomes the
        // latest one.
        asking.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
        screen.pause().stop().destroy();
        // the registration still ends, and its answer reaches the main thread
        StandIn.await(() -> {
            // Each pass runs the main thread's queue so the task's result can be delivered after
            // the screen is destroyed.
            shadowOf(Looper.getMainLooper()).idle();
            return screen.get().registerTask.getStatus() == AsyncTask.Status.FINISHED;
        });
        assertNotNull(StandIn.server.testDevice("test-secret", "Closed phone"));
        // The waiting dialog is still the latest, so no Success or Error dialog opened on the
        // closed screen.
        assertSame(waiting, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static DorderiaActivity open(String link)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        DorderiaActivity activity = Robolectric.buildActivity(DorderiaActivity.class, intent).create().get();
        // The question dialog is posted to the main thread, and running its queue shows the dialog
        // before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String shownMessage()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps Yes and waits for the dialog that answers it */
    private static void answer(String title) throws Exception
    {
        AlertDialog asking = ShadowAlertDialog.getLatestAlertDialog();
        asking.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main thread is run on each poll until a new dialog with the expected title replaces
        // the question, since the answer arrives from the background task.
        StandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != asking && title.equals(shadowOf(latest).getTitle().toString());
        });
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
