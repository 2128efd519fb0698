/*
 * Builds one Android status-bar notification from a push payload JSON and shows it with a tap
 * intent that opens an activity. The constructor reads title, message and action from the JSON and
 * stamps the current time. showNotification then fills a missing title from the app label, swaps
 * in the app icon and posts through NotificationManager, using the legacy Notification constructor
 * below API 16 and Notification.Builder from API 16 on. A tap opens DorderiaActivity carrying the
 * action and the campaign id. Every post uses notification id 0, so a new push replaces the one
 * still shown.
 */
package dorderia.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.dorderia.Dorderia;
import com.dorderia.DorderiaActivity;
import com.dorderia.DorderiaConfig;
import com.dorderia.errors.MktoException;

import dorderia.util.DorderiaUtils;

import org.json.JSONObject;

/**
 * Helper class to show the notification
 *
 */
public final class PushNotification
{
    // icon to use
    private int icon;
 
    // title for the notification
    private String title;
    
    // message for the notification
    private String message;
    
    // time stamp to show
    private long timestamp;
    
    // action name
    private String action;

    public PushNotification(JSONObject notificationJson)
    {
        // Stays the system default app icon unless showNotification finds an app icon greater than
        // zero.
        icon = android.R.drawable.sym_def_app_icon;
        // optString returns an empty string for a missing key, so title becomes "" rather than
        // null; isEmpty still treats that as unset, which lets the app label fill it later.
        setTitle(notificationJson.optString("title"));

        message = notificationJson.optString("message");

        timestamp = System.currentTimeMillis();

        action = notificationJson.optString("action");
    }

    /**
     * Sets title for the notification, only if none is set yet
     */
    private void setTitle(CharSequence newTitle)
    {
        // The first non-empty value wins, so once the payload title is set, the app label passed
        // in later is ignored; null and "" both count as unset.
        if (TextUtils.isEmpty(title) && newTitle != null)
        {
            title = newTitle.toString();
        }
    }
    
    /**
     * create launch intent
     */
    private static PendingIntent createLaunchIntent(Context context, String key, String value,
            long campaignId)
    {
        Intent notificationIntent = new Intent(context, DorderiaActivity.class);
        // The action extra is added only when it is non-empty, so a payload with no action leaves
        // the key out entirely.
        if (!TextUtils.isEmpty(value))
        {
            notificationIntent.putExtra(key, value);
        }
        
        // add the campaign id to the bundle
        notificationIntent.putExtra("mkto.campaignId", campaignId);

        // PendingIntent matching ignores extras, so with this fixed action, the same target class
        // and request code 0, each call matches the previous PendingIntent; FLAG_CANCEL_CURRENT
        // cancels that one so the new campaign id and action extras take effect.
        notificationIntent.setAction("mkto.dummyAction");

        // With SINGLE_TOP, if DorderiaActivity is already on top, it receives the intent through
        // onNewIntent instead of starting a second instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }
    
    /**
     * Shows the notification
     */
    @SuppressWarnings("deprecation")
    public final void showNotification(Context context, long campaignId) throws MktoException
    {
        // get application info to use
        try
        {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // This fills the title only when the payload gave none, because setTitle keeps the
            // first non-empty value.
            setTitle(pm.getApplicationLabel(appInfo));
            int ic = appInfo.icon;
            // A resource id of 0 means the app declares no icon, so the default system icon is
            // kept.
            if (ic > 0) icon = ic;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // This failure is not fatal: the notification still shows with whatever title and icon
            // it already has.
            DorderiaUtils.logError("Failed to get application info");
        }
        
        // create the notification
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) // fallback for API < 16
        {
            try
            {
                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                final PendingIntent intent = createLaunchIntent(context,
                        "mkto.primary", action, campaignId);

                Notification notification = new Notification(icon, message,
                        timestamp);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_LIGHTS;

                // On the legacy path, title, message and tap intent are attached through
                // setLatestEventInfo, since there is no builder below API 16.
                notification.setLatestEventInfo(context, title, message, intent);
                // Id 0 with no tag, so each notification replaces the previous one posted from
                // this class.
                nm.notify(0, notification);
                DorderiaUtils.logInfo("Push notification shown to the user.");

            }
            catch (Exception exp)
            {
                // Any failure while building or posting reaches the caller as MktoException.
                throw new MktoException("Failed to show push notification");
            }
        }
        else
        {
            try
            {
                NotificationManager nm = (NotificationManager) context.getSystemService
                        (Context.NOTIFICATION_SERVICE);
                final PendingIntent intent = createLaunchIntent(context,
                        "mkto.primary", action, campaignId);
                Notification.Builder builder = new Notification.Builder(context)
                        .setTicker(title).setWhen(timestamp)
                        .setContentTitle(title).setContentText(message)
                        .setContentIntent(intent);

                // A null config means no customization: the small icon stays -1 and no large icon
                // is set.
                DorderiaConfig.Notification mconfig = Dorderia.getInstance(context).getNotificationConfig();
                int notificationSmallIcon = -1;
                if (mconfig != null)
                {
                    DorderiaUtils.logInfo("Applying notification configuration");
                    notificationSmallIcon = mconfig.getNotificationSmallIcon();

                    Bitmap largeIcon = mconfig.getNotificationLargeIcon();
                    if (largeIcon != null)
                    {
                        builder.setLargeIcon(largeIcon);
                    }
                }

                // A negative value means no small icon was configured; for example, with no config
                // it is -1 here, so the app icon or the default icon is used.
                if (notificationSmallIcon < 0)
                {
                    notificationSmallIcon = icon;
                }
                builder.setSmallIcon(notificationSmallIcon);

                Notification notification;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    notification = builder.getNotification();
                }
                else
                {
                    notification = builder.build();
                }
                // AUTO_CANCEL removes the notification when it is tapped, and DEFAULT_LIGHTS uses
                // the device's default light pattern, matching the legacy branch so both paths
                // behave alike.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_LIGHTS;

                nm.notify(0, notification);
                DorderiaUtils.logInfo("Push notification shown to the user.");

            }
            catch (Exception exp)
            {
                throw new MktoException("Failed to show push notification");
            }
        }
    }
}
