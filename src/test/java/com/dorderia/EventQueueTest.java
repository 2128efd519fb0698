/*
 * Tests the persistent event queue. It caps the stored events while keeping push, init and user
 * events, and it deletes sent events only after the server has accepted them.
 */
package com.dorderia;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dorderia.events.EventBatch;
import com.dorderia.events.EventStore;

import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventQueueTest
{
    @Test
    public void pastAThousandEventsTheOldestGoButPushInitAndUserEventsStay() throws Exception
    {
        EventStore store = EventStore.getInstance(StandIn.freshApp());
        // These three types go in first, so they are the oldest rows when the cap is reached.
        for (String type : new String[] { "push", "init", "user" })
            store.insertEvent("{\"event_type\":\"" + type + "\"}");
        // 3 + 1000 = 1003 rows, which is three over the cap of 1000.
        for (int i = 0; i < 1000; i++)
            store.insertEvent("{\"event_type\":\"checkpoint\",\"n\":" + i + "}");

        EventBatch batch = store.loadEvents();
        assertEquals(1000, batch.ids.length);
        String[] lines = batch.payload.split("\n");
        assertEquals("push", new JSONObject(lines[0]).getString("event_type"));
        assertEquals("user", new JSONObject(lines[2]).getString("event_type"));
        // The three dropped rows are checkpoints 0 to 2, the oldest ones, so the fourth line
        // starts at n = 3 while the three protected rows stay.
        assertEquals(3, new JSONObject(lines[3]).getInt("n"));
    }

    @Test
    public void eventsLeaveTheQueueOnlyOnceTheServerTookThem() throws Exception
    {
        Dorderia sdk = StandIn.init("test-secret");
        Application app = (Application) sdk.context;
        // Port 0 gives a free port, so nothing else can be listening there.
        try (ServerSocket failing = new ServerSocket(0))
        {
            StandIn.point(app, failing.getLocalPort());
            Dorderia.reportAction("Kept", null);
            // the report reaches a server that hangs up
            failing.setSoTimeout(5000);
            // Accepting one connection and closing it at once makes the report fail after it has
            // started. The 5 s timeout makes accept throw if no report arrives in time.
            try (Socket report = failing.accept())
            {
            }
        }
        // This gives the failed report time to finish before the server is switched back.
        Thread.sleep(500);
        StandIn.point(app, StandIn.server.port());
        // The user event that associateLead queues triggers a new report, which must also carry
        // the still-queued "Kept" event.
        sdk.associateLead(new DorderiaLead());

        StandIn.awaitEvent("test-secret", "\"user\"");
        // Exactly one copy means the failed attempt kept the event and the successful one did not
        // send it twice.
        assertEquals(1, StandIn.received("test-secret").stream().filter(line -> line.contains("\"Kept\"")).count());
        assertEquals(0, EventStore.getInstance(app).loadEvents().ids.length);
    }
}
