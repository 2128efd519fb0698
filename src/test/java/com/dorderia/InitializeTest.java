/*
 * Tests initialisation. It covers which settings are saved from the server's config, when a
 * restart asks the server again, which keys and versions are refused, and that server calls
 * respect the network timeout.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorderia.util.DorderiaUtils;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest
{
    @Test
    public void initialisesWithTheServersConfigAndSavesTheKey() throws Exception
    {
        Dorderia sdk = StandIn.init("other-secret");

        // These preferences are what later starts read, so the test checks them directly instead
        // of through the SDK.
        assertEquals("other-secret", DorderiaUtils.getString(sdk.context, "mkto.secretkey"));
        assertEquals(1L, DorderiaUtils.getLong(sdk.context, "mkto.syncTimeOut", 0L));
        // A non-empty ETag shows that the config answer was saved, so later GETs can send it.
        assertFalse(DorderiaUtils.getString(sdk.context, "initETag").isEmpty());
    }

    @Test
    public void aNewKeyOrVersionFetchesTheConfigAndEveryStartKeepsReporting() throws Exception
    {
        Dorderia sdk = StandIn.init("test-secret");
        Dorderia.reportAction("One", null);
        StandIn.awaitEvent("test-secret", "\"One\"");

        // another key in the same process: its config is fetched and reports start afresh
        sdk.initializeSDK("123-ABC-456", "other-secret");
        // initializeSDK returns before the new config is applied. The test waits until the key has
        // switched, then settles the queued work.
        StandIn.await(() -> "other-secret".equals(sdk.secretKey));
        StandIn.settle();
        Dorderia.reportAction("Two", null);
        StandIn.awaitEvent("other-secret", "\"Two\"");

        // a restart with the same key and version asks the server nothing
        int initCalls = StandIn.server.initCalls("other-secret");
        StandIn.init("other-secret");
        Dorderia.reportAction("Three", null);
        StandIn.awaitEvent("other-secret", "\"Three\"");
        // An unchanged count proves the saved config was reused, even though the restart reported
        // an event.
        assertEquals(initCalls, StandIn.server.initCalls("other-secret"));

        // Storing a version code that differs from the app's makes the next start treat the
        // version as new, which costs one extra config call.
        DorderiaUtils.saveString(sdk.context, "version_code", "0");
        StandIn.init("other-secret");
        assertEquals(initCalls + 1, StandIn.server.initCalls("other-secret"));

        // so does a restart with another munchkin id and the same key
        Dorderia.getInstance(StandIn.freshApp()).initializeSDK("789-XYZ-012", "other-secret");
        // Nothing here waits for initialisation, so settle lets the config call finish before the
        // count is checked.
        StandIn.settle();
        assertEquals(initCalls + 2, StandIn.server.initCalls("other-secret"));
    }

    @Test
    public void refusesAnEmptyKeyAKeyTheServerDoesNotKnowAndABlockedVersion() throws Exception
    {
        // An empty key is refused before any server call, and only a log shows it.
        Dorderia.getInstance(StandIn.freshApp()).initializeSDK("123-ABC-456", "");
        StandIn.awaitLog("Invalid appSecretKey or munchkinId");
        Dorderia.getInstance(StandIn.freshApp()).initializeSDK("123-ABC-456", "no-such-secret");
        StandIn.awaitLog("failed to initialize");
        assertFalse(Dorderia.isSDKInitalized());

        // the server blocks version 1 in its answer; the next start of that version refuses
        StandIn.init("blocked-secret");
        Dorderia.getInstance(StandIn.freshApp()).initializeSDK("123-ABC-456", "blocked-secret");
        StandIn.awaitLog("Current version is blocked");
        assertFalse(Dorderia.isSDKInitalized());
    }

    @Test
    public void serverCallsGiveUpAfterTheNetworkTimeout() throws Exception
    {
        try (ServerSocket silent = new ServerSocket(0))
        {
            Application app = StandIn.freshApp();
            // The socket accepts connections into its backlog but never answers, so the request
            // hangs until the read timeout.
            StandIn.point(app, silent.getLocalPort());
            // This must come after freshApp, which resets the timeout to 10000 ms.
            Dorderia.setNetworkTimeout(300);
            long start = System.nanoTime();
            Dorderia.getInstance(app).initializeSDK("123-ABC-456", "test-secret");

            StandIn.awaitLog("failed to initialize");
            // With 300 ms per call, failing within 3 s shows the 10000 ms default was not used.
            assertTrue(System.nanoTime() - start < 3_000_000_000L);
        }
    }
}
