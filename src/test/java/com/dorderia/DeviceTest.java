/*
 * Checks that the device id is stable for an install, and that the first report after install
 * sends an init event carrying the device state before the app's own event.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
    @Test
    public void theDeviceIdStaysTheSameForTheInstall() throws Exception
    {
        String id = Dorderia.getInstance(StandIn.freshApp()).getDeviceId();

        // 32 lowercase hex digits is the form of an MD5 hex digest.
        assertTrue(id.matches("[0-9a-f]{32}"));
        // freshApp drops the singletons, so this id comes from a new SDK object in the same app.
        // It must still match the first one.
        assertEquals(id, Dorderia.getInstance(StandIn.freshApp()).getDeviceId());
    }

    @Test
    public void theFirstEventAfterInstallFollowsAnInitEventWithTheDeviceState() throws Exception
    {
        StandIn.init("test-secret");
        Dorderia.reportAction("First", null);
        // Waiting for the app's own event ensures the init event sent ahead of it has already
        // arrived.
        StandIn.awaitEvent("test-secret", "\"First\"");

        JSONObject init = new JSONObject(StandIn.received("test-secret").get(0));
        assertEquals("init", init.getString("event_type"));
        JSONObject state = init.getJSONObject("device_state");
        assertEquals(35, state.getJSONObject("build").getInt("api-level"));
        assertTrue(state.getJSONObject("network").getBoolean("availability"));
        assertTrue(state.getBoolean("new_user"));
        // The second event after init is a checkpoint, so "First" is third at the earliest.
        assertEquals("checkpoint", new JSONObject(StandIn.received("test-secret").get(1)).getString("event_type"));
    }
}
