/*
 * Keeps event JSON strings in one SQLite table until they are reported. insertEvent adds a row and
 * then trims the table toward 1000 rows. loadEvents returns every row as one newline-joined
 * payload with the matching row ids, and removeEvents deletes just those ids once the caller has
 * sent them. Each public call opens the writable database, does its work and closes the database
 * and helper again, holding the store's monitor throughout, so calls from different threads run
 * one at a time. The store and its DbHelper are process-wide singletons.
 */
package com.dorderia.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import dorderia.util.DorderiaUtils;

import org.json.JSONObject;

/**
 * Local SQLite store for events queued for reporting
 */
public final class EventStore
{
    /**
     * Closed after every call by closeDatabase, yet kept, because getWritableDatabase reopens the
     * database on the next openDatabase.
     */
    private DbHelper helper;

    private static EventStore instance;

    /**
     * Column 0 is the row id and column 1 the event text; the cursor code below reads by these
     * positions.
     */
    private String[] eventFields = new String[] { " _id ", "event" };

    /**
     * Non-null only between openDatabase and closeDatabase within one public call.
     */
    private SQLiteDatabase database;

    private EventStore(Context ctx)
    {
        helper = DbHelper.getInstance(ctx);

    }

    /**
     * Only the first caller's context is used, and DbHelper reduces it to the application context.
     */
    public static synchronized EventStore getInstance(Context ctx)
    {

        // initialize only once
        if (instance == null)
            instance = new EventStore(ctx);

        return instance;
    }

    /**
     * Opens the database if it is not open yet
     */
    private void openDatabase()
    {
        synchronized (this)
        {
            // An already open database is reused; otherwise a writable one is opened, which
            // creates or upgrades the table through DbHelper on first use.
            if (helper != null && (database == null || !database.isOpen()))
                database = helper.getWritableDatabase();
        }

    }

    /**
     * Closes the helper and the database
     */
    private void closeDatabase()
    {
        synchronized (this)
        {
            // Closing the helper closes the database it handed out; resetting the field to null
            // makes the next openDatabase open a fresh one.
            if (helper != null)
                helper.close();

            if (database != null && database.isOpen())
            {
                database.close();
                database = null;
            }
        }

    }

    /**
     * Saves an event
     */
    public final void insertEvent(String eventJson)
    {
        synchronized (this)
        {
            // ignore null or empty events
            if (TextUtils.isEmpty(eventJson))
                return;

            // save event in database
            openDatabase();
            // Trimming runs only after the insert, so the table can briefly hold 1001 rows before
            // excess rows are removed.
            if (database != null)
            {
                ContentValues cv = new ContentValues();
                cv.put("event", eventJson);
                database.insert("vessel_events", null, cv);
                trimEvents(database, "vessel_events");
            }

            closeDatabase();
        }
    }

    /**
     * Removes the oldest events once the table holds more than 1000
     */
    private void trimEvents(SQLiteDatabase database, String eventsTable)
    {
        // Rows are visited in the order the query returns. Example: with 1003 rows where the first
        // is a "push" event and the next three are checkpoints, the push row is skipped and the
        // three checkpoints are deleted, leaving 1000. Rows whose event_type is push, init, user
        // or missing are never deleted, so the table can stay above 1000.
        synchronized (this)
        {
            // Delete events if count exceeds max limit 1000.
            Cursor countCursor = null;
            try
            {
                // The deletes run inside a transaction; if anything throws, for example a row that
                // is not valid JSON, setTransactionSuccessful is skipped and the deletes made so
                // far are rolled back.
                database.beginTransaction();
                countCursor = database.query(eventsTable, eventFields,
                        null, null, null, null, null);

                // if items exceed 1000, remove excess events from the top, keeping push/user/init events
                if (countCursor.getCount() > 1000)
                {
                    countCursor.moveToFirst();
                    // The cursor's count is fixed when the query runs, so the remaining total is
                    // tracked by decrementing this copy per deletion.
                    int eventCount = countCursor.getCount();
                    SQLiteStatement statement = database.compileStatement("DELETE from " + eventsTable + " where  _id = ?");
                    // check if max allow count still exceeds
                    while (eventCount > 1000 && !countCursor.isAfterLast())
                    {
                        // remove events other than push/user/init from top
                        String eventLog = countCursor.getString(1);
                        JSONObject eventJson = new JSONObject(eventLog);
                        String eventType = eventJson.optString("event_type", "");
                        // A missing event_type becomes "" through the default and is therefore
                        // treated like the protected types.
                        if (!TextUtils.isEmpty(eventType) && !eventType.equalsIgnoreCase("push")
                                && !eventType.equalsIgnoreCase("init") && !eventType.equalsIgnoreCase("user"))
                        {
                            statement.bindLong(1, countCursor.getLong(0));// set id column
                            statement.execute();
                            eventCount--;
                        }

                        countCursor.moveToNext();
                    }

                }
                database.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                DorderiaUtils.logError("Failed to close & save all session");
            }
            finally
            {
                if (countCursor != null)
                    countCursor.close();
                // Ends the transaction on every path, committing only if it was marked successful
                // above.
                if (database.inTransaction())
                    database.endTransaction();
            }

        }
    }

    /**
     * Loads up all events joined by new line
     */
    public final synchronized EventBatch loadEvents()
    {
        // Returns null only when no database is available; an empty table gives an empty payload
        // and a zero-length id array, which SessionTracker treats as nothing to report.
        openDatabase();

        if (database == null)
        {
            closeDatabase();
            return null;
        }

        StringBuilder eventBuilder = new StringBuilder();
        Cursor eventsCursor = database.query("vessel_events", eventFields, null, null, null, null, null);
        eventsCursor.moveToFirst();
        List<String> ids = new ArrayList<String>();
        boolean first = true;
        // Example: rows (1, "{a}") and (2, "{b}") give the payload "{a}\n{b}" and ids {"1", "2"};
        // ids travel as strings and are bound back as strings in removeEvents.
        while (!eventsCursor.isAfterLast())
        {
            if (!first)
            {
                eventBuilder.append('\n');
            }
            else
            {
                first = false;
            }
            // merges all events separated by new line
            eventBuilder.append(eventsCursor.getString(1));
            ids.add(eventsCursor.getString(0));
            eventsCursor.moveToNext();
        }

        eventsCursor.close();
        closeDatabase();

        return new EventBatch(eventBuilder.toString(), ids.toArray(new String[ids.size()]));
    }

    /**
     * Removes saved events
     * @param ids of events to be removed
     */
    public final synchronized void removeEvents(String[] ids)
    {
        openDatabase();

        // Only the listed ids are deleted, so rows inserted after loadEvents stay queued; an empty
        // array deletes nothing.
        SQLiteStatement sqlDelete = database.compileStatement("delete from vessel_events where _id =?");

        for (String eventId : ids)
        {
            sqlDelete.bindString(1, eventId);
            sqlDelete.execute();
        }

        closeDatabase();
    }

    /**
     * Database helper class for creating event db
     */
    final static class DbHelper extends SQLiteOpenHelper
    {
        private static DbHelper sharedHelper;

        private DbHelper(Context context)
        {
            // Database file "vessel" at schema version 2; raising the version runs onUpgrade on
            // the next open.
            super(context, "vessel", null, 2);
        }

        public static synchronized DbHelper getInstance(Context ctx)
        {
            if (sharedHelper == null)
            {
                sharedHelper = new DbHelper(ctx.getApplicationContext());
            }

            return sharedHelper;
        }

        /**
         * Creates events db
         */
        @Override
        public final void onCreate(SQLiteDatabase database)
        {
            database.execSQL("create table vessel_events( _id INTEGER PRIMARY KEY, event TEXT NOT NULL);");
        }

        /**
         * recreates the events table when the db version changes
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Any version change drops the table, discarding every unsent event, and recreates it
            // empty.
            if (oldVersion != newVersion)
            {
                db.execSQL("DROP TABLE IF EXISTS vessel_events");
                db.execSQL("create table vessel_events( _id INTEGER PRIMARY KEY, event TEXT NOT NULL);");
            }

        }
    }

}
