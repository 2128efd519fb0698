/*
 * Turns app lifecycle, push and user activity into JSON events, queues them in EventStore and
 * posts uploads of the whole queue to the reporter thread. saveEvent inserts a one-time "init"
 * event with the device state ahead of the first event saved while "mkto.reported" is unset.
 * onStart counts activities and opens one app session; onStop lowers the count and posts a delayed
 * check that ends the session once no activity is left. reportEvents skips uploading while a
 * report runs, when secure mode lacks credentials, or, unless immediate, within the session
 * timeout.
 */
package com.dorderia.events;

import android.content.Context;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;

import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import dorderia.device.DeviceState;
import dorderia.util.ApiClient;
import dorderia.util.DorderiaUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lead session tracker for collecting events like session , checkpoints , push notifications , user creation
 *
 */
public final class SessionTracker
{
    /**
     * Created by the first getInstance call that passes a non-null context and kept for the life
     * of the process.
     */
    private static SessionTracker instance;

    /**
     * The context from that first call; every preference and store access in this class goes
     * through it.
     */
    Context context;

    final int flushLimit = 2000;

    /**
     * Volatile so a value written on the reporter thread is seen by threads calling reportEvents;
     * true from the start of a posted report until it finishes or gives up.
     */
    volatile boolean isReporting = false;

    /**
     * True for a debuggable app, which halves the gap between non-immediate reports from 300000 ms
     * to 150000 ms.
     */
    boolean shortSessionTimeout = false;

    /**
     * Wall-clock milliseconds at the end of the last upload whose post call returned; 0 lets the
     * next non-immediate report through at once.
     */
    private long lastReportTime = 0;

    /**
     * Started minus stopped activities; changed under the tracker's lock and read by the delayed
     * session check.
     */
    int activityCount = 0;

    // session completion tasks
    ConcurrentHashMap<String, Long> pendingSessions = new ConcurrentHashMap<String, Long>();

    private SessionTracker(Context ctx)
    {
        this.context = ctx;
        shortSessionTimeout = DorderiaUtils.isDebuggable(context);
    }

    /**
     * A null context just returns the current instance, which is null until some call has passed a
     * context.
     */
    public static synchronized SessionTracker getInstance(Context ctx)
    {
        if (ctx != null)
        {
            // initialize only once

            if (instance == null)
                instance = new SessionTracker(ctx);

        }
        return instance;
    }

    /**
     * Clears the time of the last report, so that the next untimed report is not held back by a
     * report made before this initialization. Open sessions are kept.
     */
    public final void reset()
    {
        synchronized (this)
        {
            lastReportTime = 0;
        }
    }

    /**
     * Enabled after a fresh configuration or a newly stored secure signature: the queued events
     * are reported at once. Disabled, they wait for the next report as usual.
     */
    public final void setEnabled(boolean enabled)
    {
        if (enabled)
            reportEvents(true);
    }

    /**
     * Creates a JSONObject for push event
     * 
     * @param campaignId
     * @param subType
     * @return
     * @throws JSONException
     */
    private static JSONObject createPushJson(long campaignId, String subType) throws JSONException
    {
        // Produces {"subtype": subType, "cid": campaignId}, which the push tracking methods nest
        // under "push".
        JSONObject pushObj = new JSONObject();
        pushObj.put("subtype", subType);
        pushObj.put("cid", campaignId);
        return pushObj;
    }

    /**
     * Starts an app session
     */
    private boolean startAppSession()
    {
        synchronized (this)
        {
            try
            {
                // Returns true only for the call that creates the entry; an onStart while the
                // session is open keeps the original start time.
                if (!pendingSessions.containsKey("mkt_app_session"))
                {
                    DorderiaUtils.logInfo("Starting app session");
                    // nanoTime is monotonic, so the duration computed at the end is unaffected by
                    // wall-clock changes.
                    pendingSessions.put("mkt_app_session", System.nanoTime());
                    return true;
                }

            }
            catch (Exception e)
            {
                DorderiaUtils.logError("Failed to start app session");
            }
        }
        return false;
    }

    /**
     * Called when an activity onStart is invoked to start a new session
     */
    public final void onStart()
    {
        synchronized (this)
        {

            activityCount++;
            boolean sessionStarted = startAppSession();
            // A newly opened session triggers an immediate report; otherwise the report still
            // waits for the timeout gap.
            reportEvents(sessionStarted);
        }
    }

    /**
     * Called when an activity onStop is invoked to stop ongoing session
     */
    public final void onStop()
    {
        synchronized (this)
        {
            // The count drops at once, but whether the session ends is decided by the delayed task
            // posted next, which WorkerThread runs 2000 ms later.
            activityCount--;

            TaskExecutor.postDelayedEvent(new Runnable() {
                @Override
                public final void run()
                {
                    // Checked and ended under the tracker's lock, so an onStart meanwhile keeps the
                    // session open.
                    synchronized (SessionTracker.this)
                    {
                        try
                        {
                            // Example: stopping one activity and starting another within 2 seconds
                            // brings activityCount back to 1, so this check fails and the session
                            // continues.
                            if (activityCount <= 0 && pendingSessions != null && !pendingSessions.isEmpty()
                                    && pendingSessions.containsKey("mkt_app_session"))
                            {
                                long startTime = pendingSessions.get("mkt_app_session");
                                // The entry is removed before the duration is checked, so even a
                                // session too short to record is closed and the next onStart opens
                                // a new one.
                                pendingSessions.remove("mkt_app_session");

                                if (startTime > 0)
                                {
                                    long endTime = System.nanoTime();
                                    long duration = endTime - startTime;
                                    try
                                    {
                                        // Conversion truncates, so a session of 0.9 seconds
                                        // becomes 0 and is dropped by the next check without an
                                        // event.
                                        duration = TimeUnit.SECONDS.convert(duration, TimeUnit.NANOSECONDS);
                                        if (duration > 0)
                                        {
                                            JSONObject sessionObj = createEventJson("session");
                                            sessionObj.put("name", "mkt_app_session");
                                            sessionObj.put("duration", duration);
                                            sessionObj.put("type", "internal");
                                            saveEvent(sessionObj.toString());
                                            // A non-immediate report, so the session event is sent
                                            // only if the timeout gap has already passed,
                                            // otherwise with a later report.
                                            reportEvents(false);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        DorderiaUtils.logError("Failed to create session JSON Object");
                                    }

                                }
                                DorderiaUtils.logInfo("Ending app session");
                            }
                        }
                        catch (Exception e)
                        {
                            DorderiaUtils.logError("Failed to save session time");
                        }
                    }
                }

            });

            // This report is posted before the delayed task saves any session event, so that event
            // goes out with a later report.
            reportEvents(false);
        }
    }

    /**
     * Records app open event
     */
    public final void recordAppOpen()
    {
        // Queues an internal checkpoint and raises the stored "mkt_app_open" counter by one; no
        // report is requested here.
        saveCheckpoint("mkt_app_open", "internal", null);
        int appOpenCount = DorderiaUtils.getInt(context, "mkt_app_open");
        DorderiaUtils.saveInt(context, "mkt_app_open", ++appOpenCount);
    }

    /**
     * Creates a custom checkpoint event
     * 
     * @param checkpointName
     * @param metaData
     */
    public final void trackEvent(final String checkpointName, final JSONObject metaData)
    {
        synchronized (this)
        {
            // Saving and reporting happen on the event thread, so trackEvent returns before the
            // checkpoint is stored; the tracker lock is held only while posting.
            TaskExecutor.postEvent(new Runnable() {
                @Override
                public final void run()
                {
                    saveCheckpoint(checkpointName, "custom", metaData);
                    reportEvents(false);
                }
            });
        }
    }

    /**
     * Saves a checkpoint event to the queue
     * 
     * @param checkpointName
     * @param type
     * @param metaData
     */
    public final void saveCheckpoint(String checkpointName, String type, JSONObject metaData)
    {
        synchronized (this)
        {
            try
            {
                JSONObject eventObj = createEventJson("checkpoint");

                eventObj.put("name", checkpointName);
                // Null metadata leaves the "metadata" key out entirely.
                if (metaData != null)
                    eventObj.put("metadata", metaData);
                eventObj.put("type", type);
                saveEvent(eventObj.toString());

                // Only custom checkpoints are logged; internal ones such as "mkt_app_open" are
                // saved silently.
                if (type.equalsIgnoreCase("custom"))
                    DorderiaUtils.logInfo(checkpointName + " saved successfully.");

            }
            catch (Exception e)
            {
                DorderiaUtils.logError("Failed to create & save checkpoint");
            }
        }
    }

    /**
     * Creates an event JSONObject
     * 
     * @param eventType
     * @return
     * @throws JSONException
     */
    private JSONObject createEventJson(String eventType) throws JSONException
    {
        synchronized (this)
        {
            JSONObject eventObj = new JSONObject();
            eventObj.put("event_type", eventType);
            // Seconds since the epoch, with milliseconds dropped: 1234567 ms becomes 1234.
            eventObj.put("timestamp", (System.currentTimeMillis() / 1000));
            return eventObj;
        }
    }

    /**
     * Updates test device push token
     * 
     * @param pushToken
     */
    public final void updateTestDevice(String pushToken)
    {
        try
        {
            // Only devices flagged "mkto.testDevice" in preferences get this event; no report is
            // requested here, so it goes out with the caller's immediate report.
            if (DorderiaUtils.getBoolean(context, "mkto.testDevice"))
            {
                JSONObject event = createEventJson("update_test_device");

                event.put("push_token", pushToken);

                saveEvent(event.toString());
                DorderiaUtils.logInfo("Updating test device push token.");
            }
        }
        catch (Exception e)
        {
            DorderiaUtils.logError("failed to create user JSON Object");
        }
    }

    /**
     * Sends GCM push init event
     * 
     * @param pushToken
     * @param senderId
     */
    public final void sendPushInit(String pushToken, String senderId)
    {
        try
        {
            // Resulting event:
            // {"event_type":"push","timestamp":…,"push":{"subtype":"init","push_token":…,"gcm_project_number":…}}.
            JSONObject event = createEventJson("push");

            JSONObject pushObject = new JSONObject();
            pushObject.put("subtype", "init");
            pushObject.put("push_token", pushToken);
            pushObject.put("gcm_project_number", senderId);
            event.put("push", pushObject);

            saveEvent(event.toString());
            // The test-device update is queued after the init event, so both are in the store when
            // the immediate report below loads it.
            updateTestDevice(pushToken);

            reportEvents(true);

        }
        catch (Exception e)
        {
            DorderiaUtils.logError("Failed to create user JSON Object");
        }
    }

    /**
     * Sets push delivered event
     * 
     * @param campaignId
     */
    public final void trackPushDelivered(long campaignId)
    {
        try
        {
            JSONObject event = createEventJson("push");
            event.put("push", createPushJson(campaignId, "delivered"));
            saveEvent(event.toString());

            // Push and user events report immediately, bypassing the session timeout gap.
            reportEvents(true);
        }
        catch (Exception e)
        {
            DorderiaUtils.logError("Failed to create push JSON Object");
        }
    }

    /**
     * Tracks an opened push
     * 
     * @param campaignId
     */
    public final void trackPushOpened(long campaignId)
    {
        try
        {
            JSONObject event = createEventJson("push");
            event.put("push", createPushJson(campaignId, "opened"));
            saveEvent(event.toString());
            reportEvents(true);
        }
        catch (Exception e)
        {
            DorderiaUtils.logError("Failed to create push open JSON Object");
        }
    }

    /**
     * Sends a user data event
     * 
     * @param leadData
     */
    public final void sendUserData(JSONObject leadData)
    {
        try
        {
            JSONObject event = createEventJson("user");
            event.put("user", leadData);
            saveEvent(event.toString());
            reportEvents(true);
        }
        catch (Exception e)
        {
            DorderiaUtils.logError("Failed to create push JSON Object");
        }
    }

    /**
     * Notifies that an push has been opened
     * 
     * @param campaignId
     */
    public final void postPushOpened(final long campaignId)
    {
        TaskExecutor.postEvent(new Runnable() {
            @Override
            public final void run()
            {
                // Runs on the event thread; ids of 0 or less are rejected, so a campaign id that
                // came back as 0 is never tracked.
                if (campaignId <= 0)
                {
                    DorderiaUtils.logError("Invalid campaign id");
                }
                else
                {
                    trackPushOpened(campaignId);
                }
            }
        });

    }

    /**
     * Attempts to report all available events in queue
     * 
     * @param immediately when true, reports regardless of the time since the last report
     */
    public final void reportEvents(boolean immediately)
    {
        // Read without a lock; a request made while a report is running is dropped rather than
        // queued, and its events stay stored for a later report.
        if (isReporting)
            DorderiaUtils.warmUp();
        else
        {

            Runnable reporter = new Runnable() {

                @Override
                public final void run()
                {
                    // Set when the reporter starts running; every path below sets it back to false
                    // before returning.
                    isReporting = true;
                    if (Dorderia.isSDKInitalized())
                    {
                        if (Dorderia.isSecureModeEnabled())
                        {
                            String accessKey = DorderiaUtils.getString(context, "mkto.accessKey");
                            String signature = DorderiaUtils.getString(context, "mkto.signature");
                            String email = DorderiaUtils.getString(context, "mkto.email");
                            long timestamp = DorderiaUtils.getLong(context, "mkto.timestamp", 0L);

                            // Secure mode needs all four stored credentials before anything is
                            // loaded; otherwise the queue is left untouched and this attempt ends.
                            if (!DorderiaUtils.isComplete(accessKey, signature, timestamp, email))
                            {
                                DorderiaUtils
                                        .logError("App is in Secure mode but could not found valid Security Token , Please set valid Security Signature using setSecureSignature method.");
                                isReporting = false;
                                return;
                            }
                        }

                        boolean allowReport = immediately;
                        if (!allowReport)
                        {
                            long sessionTimeout = shortSessionTimeout ? 150000
                                    : // 2.5 minutes
                                    300000;// 5 minutes
                            // Example: with the 300000 ms timeout and a last report at time T, a
                            // non-immediate request at T+200000 is skipped and one at T+300001
                            // proceeds.
                            allowReport = (lastReportTime < System.currentTimeMillis() - sessionTimeout);
                        }

                        if (allowReport)
                        {
                            try
                            {

                                EventStore store = EventStore.getInstance(context);
                                // The whole queue is sent in one request, built from the rows
                                // present at this moment.
                                EventBatch eventBatch = store.loadEvents();

                                if (eventBatch == null || eventBatch.ids.length == 0)
                                {
                                    DorderiaUtils.warmUp();
                                    isReporting = false;
                                    return;
                                }

                                String postUrl = "/report/events/";
                                String payload = eventBatch.payload;

                                DorderiaUtils.warmUp();

                                if (Dorderia.isSecureModeEnabled())
                                {
                                    String accessKey = DorderiaUtils.getString(context, "mkto.accessKey");
                                    String signature = DorderiaUtils.getString(context, "mkto.signature");
                                    String email = DorderiaUtils.getString(context, "mkto.email");
                                    long timestamp = DorderiaUtils.getLong(context, "mkto.timestamp", 0L);
                                    // The credentials are read again and URL-encoded into the
                                    // query string; the timestamp is inserted as a plain number.
                                    postUrl = String.format("/report/events/?ak=%s&sign=%s&ts=%s&email=%s", URLEncoder.encode(accessKey, "UTF-8"),
                                            URLEncoder.encode(signature, "UTF-8"), timestamp, URLEncoder.encode(email, "UTF-8"));

                                    DorderiaUtils.warmUp();

                                }

                                JSONObject jsonObj = ApiClient.post(postUrl, payload, context);

                                // Only this batch's rows are deleted, so events inserted during
                                // the upload stay queued; without success the batch stays and is
                                // resent with newer rows next time.
                                if (jsonObj.optBoolean("success"))
                                {
                                    // remove saved events on successful reporting
                                    store.removeEvents(eventBatch.ids);
                                }
                                synchronized (SessionTracker.this)
                                {
                                    // Updated even when the response lacks success, so a failed
                                    // upload still delays the next non-immediate report; an
                                    // exception from post skips this update.
                                    lastReportTime = System.currentTimeMillis();
                                    // save last report time
                                    DorderiaUtils.saveLong(context, "last_report", lastReportTime);
                                }

                                DorderiaUtils.logInfo("Submitted all data successfully");
                            }
                            catch (MktoException ex)
                            {
                                // Failures are swallowed; the batch remains in the store for a
                                // later attempt.
                                DorderiaUtils.warmUp();
                            }
                            catch (Exception e)
                            {
                                DorderiaUtils.warmUp();
                            }
                            finally
                            {
                                isReporting = false;
                            }
                        }
                        else
                        {
                            DorderiaUtils.warmUp();
                            isReporting = false;
                        }
                    }
                    else
                    {
                        DorderiaUtils.logError("Failed to report data, DorderiaSDK is not initialized.");
                        isReporting = false;
                    }

                }

            };

            synchronized (this)
            {

                // Posting only queues the reporter; TaskExecutor runs it inline when called on the
                // reporter thread itself or when Flags.runSynchronously is set.
                TaskExecutor.postReport(reporter);
            }
        }

    }

    /**
     * Saves called event
     * 
     * @param eventJson
     */
    private void saveEvent(String eventJson)
    {
        synchronized (this)
        {
            // check if init event been reported
            boolean eventReported = DorderiaUtils.getBoolean(context, "mkto.reported");
            // The first event saved while the "mkto.reported" flag is unset gets an init event
            // with the device state inserted ahead of it.
            if (!eventReported)
            {
                // create init event
                JSONObject deviceState = DeviceState.getDeviceState(context);
                try
                {
                    JSONObject event = createEventJson("init");
                    event.put("device_state", deviceState);

                    EventStore store = EventStore.getInstance(context);
                    store.insertEvent(event.toString());
                }
                catch (Exception e)
                {
                    DorderiaUtils.logError("Failed to create user JSON Object");
                }
                // The flag is set even if building the init event failed, so it is attempted only
                // once while the stored flag lasts.
                DorderiaUtils.saveBoolean(context, "mkto.reported", true);
            }
            // save current event

            EventStore.getInstance(context).insertEvent(eventJson);
        }
    }

    /**
     * Sends GCM push unregister event
     */
    public final void sendPushUnregister()
    {
        try
        {
            JSONObject event = createEventJson("push");

            JSONObject pushObject = new JSONObject();
            pushObject.put("subtype", "unregister");

            event.put("push", pushObject);

            saveEvent(event.toString());
            // An empty token clears the test device's stored token, and only for devices flagged
            // as test devices.
            updateTestDevice("");

            reportEvents(true);

        }
        catch (Exception e)
        {
            DorderiaUtils.logError("Failed to create user JSON Object");
        }
    }
}
