package com.dorderia;

import android.app.Activity;
import android.app.Application;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The README's example: an app, played under Robolectric, that uses the SDK against the server's
 * stand-in already running on this machine (java stubs/DorderiaServer.java), then prints what the
 * stand-in received. Not part of the test suite: run it with mvn -q test -Dtest=DorderiaExample
 */
@RunWith(RobolectricTestRunner.class)
public class DorderiaExample
{
    private static final String RECEIVED = "http://localhost:18089/received/demo-secret/";

    @Test
    public void run() throws Exception
    {
        // Counted first, so that only this run's lines are waited for and printed.
        int before = received().size();
        Application app = RuntimeEnvironment.getApplication();
        Dorderia.getInstance(app).initializeSDK("123-ABC-456", "demo-secret");
        // initializeSDK returns before its server call ends.
        waitFor(Dorderia::isSDKInitalized);

        // an activity shown for a second and a half; its session ends 2 s after it stops
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Dorderia.onStart(activity);
        Thread.sleep(1500);
        Dorderia.onStop(activity);
        waitFor(() -> {
            // The shadow clock is moved 500 ms on each poll, so the session's 2 s end can pass.
            // The session end arrives as the second new line.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            return received().size() > before + 1;
        });

        DorderiaActionMetaData metaData = new DorderiaActionMetaData();
        metaData.setActionType("Shopping");
        Dorderia.reportAction("Bought", metaData);
        DorderiaLead lead = new DorderiaLead();
        lead.setFirstName("Ada");
        lead.setEmail("ada@example.org");
        Dorderia.getInstance(app).associateLead(lead);
        // Two more lines are expected: the action and the lead.
        waitFor(() -> received().size() > before + 3);

        System.out.println("The stand-in received:");
        received().subList(before, received().size()).forEach(System.out::println);
    }

    private static java.util.List<String> received()
    {
        try (InputStream in = new URL(RECEIVED).openStream())
        {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // An empty body means no events, not one empty line.
            return text.isEmpty() ? java.util.List.of() : java.util.List.of(text.split("\n"));
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Start the stand-in first: java stubs/DorderiaServer.java", e);
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        // Up to 100 polls 100 ms apart, about 10 s in all.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        if (!condition.getAsBoolean())
            throw new AssertionError("the stand-in did not receive the events in time");
    }
}
