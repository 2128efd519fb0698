package com.dorderia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import dorderia.push.MktoWakefulBroadcastReceiver;

/**
 * Routes every received intent, whatever its action, to DorderiaIntentService in this package; that
 * service ends the wakeful start by calling completeWakefulIntent.
 */
public class DorderiaBroadcastReceiver extends MktoWakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Explicitly specify that DorderiaIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), DorderiaIntentService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
    }
}
