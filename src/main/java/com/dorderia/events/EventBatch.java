package com.dorderia.events;

/**
 * Events loaded from the store for one report: their JSON lines joined by new lines, and their row
 * ids in the same order
 */
public final class EventBatch
{
    public final String payload;

    /**
     * ids[i] is the row id of the i-th line of payload.
     */
    public final String[] ids;

    EventBatch(String payload, String[] ids)
    {
        this.payload = payload;
        this.ids = ids;
    }
}
