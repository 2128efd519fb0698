package com.dorderia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dorderia.events.EventStore;
import com.dorderia.events.SessionTracker;
import com.dorderia.events.TaskExecutor;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import dorderia.stub.DorderiaServer;

/**
 * The server's stand-in, started once for the run on a free port, and the SDK restarted in the
 * test's app and pointed at it.
 */
final class StandIn
{
    /**
     * One server serves the whole run, and each key keeps its own list of events.
     */
    static DorderiaServer server;

    // how many events of each app the stand-in had when the test initialised the SDK
    private static final Map<String, Integer> seen = new HashMap<>();

    /** The test's app, with the SDK's singletons dropped as in a new process */
    static Application freshApp() throws Exception
    {
        if (server == null)
            server = DorderiaServer.start(0, Paths.get("stubs/apps.properties"));
        Application app = RuntimeEnvironment.getApplication();
        // Pointed on every call, since a test may have pointed the app at another port.
        point(app, server.port());
        // The static instances and the shared DB helper are nulled, so the next getInstance builds
        // new ones. Preferences are not cleared here.
        for (Field field : new Field[] { Dorderia.class.getDeclaredField("instance"),
                SessionTracker.class.getDeclaredField("instance"), EventStore.class.getDeclaredField("instance"),
                Class.forName("com.dorderia.events.EventStore$DbHelper").getDeclaredField("sharedHelper") })
        {
            field.setAccessible(true);
            field.set(null, null);
        }
        // Resets the timeout that a previous test may have shortened.
        Dorderia.setNetworkTimeout(10000);
        return app;
    }

    /** Points the app's server setting at a port of this machine */
    static void point(Application app, int port)
    {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("dorderia.server", "http://localhost:" + port);
    }

    static Dorderia init(String key) throws Exception
    {
        Dorderia sdk = Dorderia.getInstance(freshApp());
        // Counted before init, so received() returns only this test's events.
        seen.put(key, server.events(key).size());
        sdk.initializeSDK("123-ABC-456", key);
        // initializeSDK returns before its server call ends.
        await(Dorderia::isSDKInitalized);
        settle();
        return sdk;
    }

    /**
     * Waits until the SDK's event and reporter threads have run what was posted to them: a report
     * that runs takes no new events
     */
    static void settle() throws InterruptedException
    {
        // This relies on each executor running tasks in posting order. The latch's task runs only
        // after every task posted before it.
        CountDownLatch events = new CountDownLatch(1);
        TaskExecutor.postEvent(events::countDown);
        assertTrue(events.await(10, TimeUnit.SECONDS));
        // Events settle first, since an event task may post a report that must then be ahead of
        // this latch.
        CountDownLatch reports = new CountDownLatch(1);
        TaskExecutor.postReport(reports::countDown);
        assertTrue(reports.await(10, TimeUnit.SECONDS));
    }

    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 100 polls 50 ms apart, about 5 s, then the assert fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    static void awaitLog(String text) throws InterruptedException
    {
        await(() -> logCount(text) > 0);
    }

    static long logCount(String text)
    {
        // Counts messages logged under the MKTO tag during the whole test that contain the text.
        return ShadowLog.getLogsForTag("MKTO").stream().filter(item -> item.msg.contains(text)).count();
    }

    /** The event lines that the app reported since the test initialised it */
    static List<String> received(String key)
    {
        List<String> events = server.events(key);
        // A key not initialised through init counts from its first event.
        return events.subList(seen.getOrDefault(key, 0), events.size());
    }

    /** Waits for the first event of the app that holds the text, and returns it */
    static JSONObject awaitEvent(String key, String text) throws Exception
    {
        await(() -> received(key).stream().anyMatch(line -> line.contains(text)));
        // Returns the first match, which may not be the latest one.
        return new JSONObject(received(key).stream().filter(line -> line.contains(text)).findFirst().get());
    }
}
