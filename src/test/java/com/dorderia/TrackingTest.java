package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.dorderia.errors.MktoException;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import dorderia.util.DorderiaUtils;

/**
 * Sessions, actions and leads, from Dorderia's calls to the server's stand-in
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest
{
    @Test
    public void aSessionOverASecondReachesTheServerAndTheConfigIsFetchedAgain() throws Exception
    {
        StandIn.init("other-secret"); // its config is to be fetched again after 1 s
        // The count is taken before the session, so the check at the end passes only on a config
        // fetch made after it.
        int initCalls = StandIn.server.initCalls("other-secret");
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        // Wall time is read before `onStart`, so the elapsed seconds computed at the end bound the
        // whole session from above.
        long start = System.nanoTime();
        Dorderia.onStart(activity);
        // 2.1 s of real time puts the session over the one-second cut and gives a duration of at
        // least 2.
        Thread.sleep(2100);
        Dorderia.onStop(activity);
        // the session ends 2 s after the last stop
        StandIn.await(() -> {
            // Each poll moves Robolectric's system clock on by 500 ms, so delays measured by that
            // clock pass without real waiting.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            return StandIn.received("other-secret").stream().anyMatch(line -> line.contains("\"session\""));
        });

        JSONObject session = StandIn.awaitEvent("other-secret", "\"session\"");
        assertEquals("mkt_app_session", session.getString("name"));
        long duration = session.getLong("duration");
        // Integer division truncates: if 3.4 s have passed, the bound is 3, so a reported duration
        // of 2 or 3 passes and 4 fails.
        assertTrue(duration >= 2 && duration <= (System.nanoTime() - start) / 1_000_000_000L);
        // This app's config expires after 1 s, so activity after the session should make the SDK
        // ask for it again.
        StandIn.await(() -> StandIn.server.initCalls("other-secret") > initCalls);
    }

    @Test
    public void aSyncRecordedBeforeARebootFetchesTheConfigAtTheNextStart() throws Exception
    {
        Dorderia sdk = StandIn.init("test-secret"); // its config holds for an hour
        int initCalls = StandIn.server.initCalls("test-secret");
        // the clock since boot stood an hour further on when the last sync was recorded
        DorderiaUtils.saveLong(sdk.context, "mkto.lastSync", System.nanoTime() + 3_600_000_000_000L);

        Dorderia.onStart(Robolectric.buildActivity(Activity.class).get());
        // This passes only if the future stamp is treated as stale rather than as a sync less than
        // an hour old.
        StandIn.await(() -> StandIn.server.initCalls("test-secret") > initCalls);
    }

    @Test
    public void aSessionUnderASecondIsDropped() throws Exception
    {
        StandIn.init("test-secret");
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        Dorderia.onStart(activity);
        // Stopping right after starting keeps the session far below one second.
        Dorderia.onStop(activity);
        StandIn.await(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            // The wait is on a log line rather than on the server, because a dropped session sends
            // nothing to wait for.
            return StandIn.logCount("Ending app session") > 0;
        });
        // A later action gives a line whose arrival marks that the SDK has sent what it had; the
        // session check follows that arrival.
        Dorderia.reportAction("After", null);

        StandIn.awaitEvent("test-secret", "\"After\"");
        assertFalse(StandIn.received("test-secret").stream().anyMatch(line -> line.contains("\"session\"")));
    }

    @Test
    public void anActionReachesTheServerAsACustomCheckpointAndAnEmptyNameIsRefused() throws Exception
    {
        StandIn.init("test-secret");
        DorderiaActionMetaData metaData = new DorderiaActionMetaData();
        metaData.setActionType("Shopping");
        metaData.setActionMetric("3");

        // The empty name comes first; the counts at the end show it sent no checkpoint and logged
        // one refusal.
        Dorderia.reportAction("", metaData);
        Dorderia.reportAction("Bought", metaData);

        JSONObject action = StandIn.awaitEvent("test-secret", "\"checkpoint\"");
        assertEquals("Bought", action.getString("name"));
        assertEquals("custom", action.getString("type"));
        assertEquals("Shopping", action.getJSONObject("metadata").getString(DorderiaActionMetaData.KEY_ACTION_TYPE));
        assertEquals("3", action.getJSONObject("metadata").getString(DorderiaActionMetaData.KEY_ACTION_METRIC));
        assertEquals(1, StandIn.received("test-secret").stream().filter(line -> line.contains("\"checkpoint\"")).count());
        assertEquals(1, StandIn.logCount("invalid checkpoint name"));
    }

    @Test
    public void anAssociatedLeadReachesTheServerAsAUserEvent() throws Exception
    {
        Dorderia sdk = StandIn.init("test-secret");
        DorderiaLead lead = new DorderiaLead();
        lead.setFirstName("Ada");
        lead.setEmail("ada@example.org");

        // Unlike the static calls above, this goes through the instance that `init` returned.
        sdk.associateLead(lead);

        // The lead's fields arrive nested under a `user` object, keyed by the lead's own key
        // constants.
        JSONObject user = StandIn.awaitEvent("test-secret", "\"user\"").getJSONObject("user");
        assertEquals("Ada", user.getString(DorderiaLead.KEY_FIRST_NAME));
        assertEquals("ada@example.org", user.getString(DorderiaLead.KEY_EMAIL));
    }

    @Test
    public void aLeadCutsValuesTo200CharactersAndKeepsItsEmailWhenABadOneIsSet() throws Exception
    {
        DorderiaLead lead = new DorderiaLead();
        // 250 characters is 50 over the limit, so both the predefined city key and the custom
        // `Plan` field should be cut to 200.
        String longValue = "x".repeat(250);
        lead.setCity(longValue);
        lead.setCustomField("Plan", longValue);
        // A valid address is set first, so that after the refused one the test can check that the
        // earlier value was kept.
        lead.setEmail("ada@example.org");
        try
        {
            lead.setEmail("not-an-email");
            fail("a bad email was taken");
        }
        catch (MktoException expected)
        {
        }

        assertEquals(200, lead.getString(DorderiaLead.KEY_CITY).length());
        assertEquals(200, lead.getString("Plan").length());
        assertEquals("ada@example.org", lead.getString(DorderiaLead.KEY_EMAIL));
        // The log message names the field by its key, `city`.
        assertTrue(StandIn.logCount("Truncating field city to 200 characters") > 0);
    }
}
