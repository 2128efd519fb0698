/*
 * Handles intents started by DorderiaBroadcastReceiver. A GCM registration result is handled in
 * one of three ways: an error is logged; a new token is reported and stored; or an unregistration
 * clears the token and is reported. A GCM message carrying a "vs" payload is parsed for a campaign
 * id. When the SDK is initialized, that campaign is shown as a notification and reported as
 * delivered. All reporting goes through the SessionTracker singleton, and after either branch
 * completeWakefulIntent ends the wakeful start the receiver began.
 */
package com.dorderia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorderia.errors.MktoException;
import com.dorderia.events.SessionTracker;

import dorderia.push.PushNotification;
import dorderia.util.DorderiaUtils;

import org.json.JSONObject;

/**
 * Handles GCM registration and message intents forwarded by DorderiaBroadcastReceiver, then
 * releases the wakeful start.
 */
public class DorderiaIntentService extends IntentService
{
    public DorderiaIntentService()
    {
        // The name handed to IntentService names the worker thread on which onHandleIntent runs.
        super("MktoIntentService");
    }

    /**
     * Handles various push callbacks , registration & receiving messages
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();
        // The intent must carry an action; actions matching neither string skip straight to
        // completeWakefulIntent.
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION"))
        {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            Context ctxt = getApplicationContext();
            String senderId = DorderiaUtils.getString(ctxt, "mkto.sender_id");

            // Extras are tested in the order error, registration id, unregistered, so an intent
            // with an error is only logged even if it also carries an id.
            if (error != null)
            {
                DorderiaUtils.logError("Failed to register gcm: " + error);
            }
            else if (!TextUtils.isEmpty(registrationId))
            {
                // The token is reported first, with the sender id read from "mkto.sender_id", and
                // sendPushInit asks for an immediate report; the token is then stored under
                // "mkto.push_token".
                SessionTracker.getInstance(ctxt).sendPushInit(registrationId, senderId);
                DorderiaUtils.logInfo("Received a push token from GCM, registering device with Dorderia");
                DorderiaUtils.saveString(ctxt, "mkto.push_token", registrationId);
            }
            else if (!TextUtils.isEmpty(unregistered))
            {
                DorderiaUtils.logInfo("Unregistered device from GCM");
                // The stored token is removed before the unregister event is queued and
                // immediately reported.
                DorderiaUtils.removePreference(ctxt, "mkto.push_token");
                SessionTracker.getInstance(ctxt).sendPushUnregister();
            }
        }
        else if (action.equals("com.google.android.c2dm.intent.RECEIVE"))
        {
            synchronized (this)
            {

                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    DorderiaUtils.warmUp();
                    // Messages without a non-empty "vs" extra are ignored apart from releasing the
                    // wakeful start below.
                    String vesselPayload = extras.getString("vs");
                    if (!TextUtils.isEmpty(vesselPayload))
                    {
                        DorderiaUtils.logInfo("Received a push notification.");
                        long discoveredCampaignId = -1;
                        try
                        {
                            JSONObject payloadObject = new JSONObject(vesselPayload);
                            // optLong yields 0 when "cid" is missing or not numeric, so {} or
                            // {"cid":"abc"} takes the error branch; the starting -1 matters only
                            // if parsing throws first.
                            discoveredCampaignId = payloadObject.optLong("cid");
                            if (discoveredCampaignId <= 0)
                            {
                                DorderiaUtils.logError("Failed to get campaign id from Dorderia push message");
                            }
                            else
                            {
                                DorderiaUtils.logInfo("Received a new campaign with id :" + discoveredCampaignId);
                                Context ctx = getApplicationContext();
                                // With the SDK not initialized, a valid campaign is logged but
                                // neither shown nor tracked as delivered.
                                if (Dorderia.isSDKInitalized())
                                {
                                    PushNotification pNotification = new PushNotification(payloadObject);
                                    pNotification.showNotification(ctx, discoveredCampaignId);
                                    SessionTracker.getInstance(ctx).trackPushDelivered(discoveredCampaignId);
                                }
                            }

                        }
                        catch (MktoException e2)
                        {
                            // MktoException is caught first so its own message is logged;
                            // malformed JSON and any other exception get the generic message.
                            DorderiaUtils.logError(e2.getMessage());
                        }
                        catch (Exception e)
                        {
                            DorderiaUtils.logError("Failed to unpack Dorderia push message.");
                        }
                    }
                }
            }
        }
        // Reached after both action branches, so the wakeful start begun by the receiver is ended
        // even when the message was ignored or failed to parse.
        DorderiaBroadcastReceiver.completeWakefulIntent(intent);
    }
}
